/*
 * Runs self checkout from the home screen: the camera permission request, the account picker, a
 * scanned barcode, a barcode typed by hand and the emailed receipt. Scans are simulated by drawing
 * a CODE_128 barcode into an NV21 frame and passing it to the shadow camera's preview callback,
 * where the scanner view decodes it. A failing checkout request is reported in a dialog, and the
 * same barcode can then be scanned again.
 */
package com.pritetor.easthamilton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.pritetor.ctaccountsmanager.CTAccountManager;

import java.time.LocalDate;
import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class SelfCheckoutTest extends LibraryAppTestCase {

    /** A camera preview frame (NV21) that shows the barcode. */
    private static byte[] frame(Camera camera, String barcode) throws Exception {
        // The code is drawn at the camera's own preview size so the frame matches what the scanner
        // reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix image = new MultiFormatWriter().encode(barcode, BarcodeFormat.CODE_128, size.width, size.height);
        // NV21 is a full luma plane followed by a chroma plane half its size, so 640 by 480 needs
        // 307200 plus 153600 bytes. Filling everything with 128 leaves the chroma neutral; only
        // the luma plane is then written, 0 for bars and 255 for spaces.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = image.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    @Test
    public void selfCheckoutAsksForTheCameraScansEntersBarcodesAndEmailsTheReceipt() throws Exception {
        HomeActivity home = home();
        tap(home, "Self Checkout");
        // The first tap only asks for the camera; granting it and replaying the result lets the
        // screen go on to the account check.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        dialog("No Accounts Configured");

        addBothAccounts();
        tap(home, "Self Checkout");
        shadowOf(dialog("Pick an account")).clickOnItem(1);
        CTSelfCheckoutActivity selfCheckout = open(CTSelfCheckoutActivity.class, started(home));

        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) selfCheckout.findViewById(R.id.cameraPreview)).getChildAt(0);
        // Read from the scanner view's own field, and read again before each later scan instead of
        // being reused.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "31234000100041"));
        ListView list = selfCheckout.findViewById(R.id.listView);
        // A successful checkout is due 21 days from today.
        String due = LocalDate.now().plusDays(21).toString();
        View checkedOut = row(list, 0);
        assertEquals("Winter Birds of Ontario", text(checkedOut, R.id.checkoutTitle));
        assertEquals(due, text(checkedOut, R.id.checkoutDueDate));

        tap(selfCheckout, "Enter Barcode");
        // A barcode the server refuses still gets a row, titled Unable to Checkout with the
        // barcode in place of the due date, and the receipt leaves it out.
        answer(dialog("Enter Barcode"), "39999999999999", AlertDialog.BUTTON_NEGATIVE);
        View refused = row(list, 1);
        assertEquals("Unable to Checkout", text(refused, R.id.checkoutTitle));
        assertEquals("39999999999999", text(refused, R.id.checkoutDueDate));

        tap(selfCheckout, "Email Receipt");
        // The send intent arrives wrapped in a chooser, so it is taken from the started intent's
        // EXTRA_INTENT.
        Intent email = started(selfCheckout).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String receipt = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(receipt.contains("Winter Birds of Ontario"));
        assertTrue(receipt.contains("Due Date:" + due));
        assertFalse(receipt.contains("39999999999999"));

        // a scan whose checkout fails says so, and the camera scans again
        CTAccountManager.sharedInstance(selfCheckout).setAPIVersion("v2/unknown", "ehpl");
        camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "31234000100042"));
        assertEquals("There was an error retrieving account details. Please try again later.", message(dialog("Error")));
        // With the working API version restored, the same barcode scans again and adds a third
        // row.
        CTAccountManager.sharedInstance(selfCheckout).setAPIVersion("v2", "ehpl");
        camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "31234000100042"));
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Winter Birds of Ontario", text(row(list, 2), R.id.checkoutTitle));

        // where dialogs use the Holo layout, which drops the empty message view, the barcode can still be entered
        selfCheckout.setTheme(android.R.style.Theme_Holo);
        tap(selfCheckout, "Enter Barcode");
        dialog("Enter Barcode");
    }
}
