/*
 * Shows a patron's library card. It inflates the card layout into the shared main layout's stub,
 * takes the patron account from the JSON in the launching intent or falls back to the first stored
 * account, and fills in the barcode, name and expiry labels. createBarcodeBitmap draws the barcode
 * as a Code 128 image from a one-row ZXing matrix whose columns are stretched to the requested
 * height. A screen view is reported to the analytics tracker once setup is done.
 */
package com.pritetor.easthamilton;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.Objects;

public class CTDigitalLibraryCardActivity extends CTBaseActivity {
    TextView lblPatronBarcode,lblPatronName,lblPatronExpiration;
    ImageView imgLibraryCard,imgBarcode;
    CTPatronAccount currentPatronAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = "DIGITAL LIBRARY CARD";
        // The stub must be inflated before the label lookups below, because views inside a
        // ViewStub's layout don't exist until inflate() runs.
        ViewStub viewStub = (ViewStub) findViewById(R.id.includeLayout);
        viewStub.setLayoutResource(R.layout.layout_digitalcard);
        viewStub.inflate();
        super.onCreate(savedInstanceState);
        lblPatronBarcode = (TextView)findViewById(R.id.lblBarcode);
        lblPatronName = (TextView)findViewById(R.id.lblName);
        lblPatronExpiration = (TextView)findViewById(R.id.lblExpiration);
        imgLibraryCard = (ImageView)findViewById(R.id.imgLibraryCard);
        imgBarcode = (ImageView)findViewById(R.id.imgBarcode);
        try {
            Gson gson = new Gson();
            // Gson returns null for a null string, so a missing extra becomes an exception through
            // requireNonNull. Malformed JSON also lands in the catch, which falls back to the
            // first stored account.
            currentPatronAccount = Objects.requireNonNull(gson.fromJson(getIntent().getStringExtra("CHOSENACCOUNT"), CTPatronAccount.class));
        } catch (Exception e) {
            currentPatronAccount = accountManager.getAllStoredAccounts().get(0);
        }
        try{
            lblPatronBarcode.setText(currentPatronAccount.barcode);
            lblPatronName.setText(currentPatronAccount.name);
            lblPatronExpiration.setText("Expires: "+currentPatronAccount.expirationDate);
            // The image is 260 by 60 dp, converted to pixels. Only WriterException is caught, so a
            // failed encode leaves the text labels filled and the image empty.
            imgBarcode.setImageBitmap(createBarcodeBitmap(currentPatronAccount.barcode,densityPixelsToPixels(260),densityPixelsToPixels(60)));
        }catch(WriterException ex){
            ex.printStackTrace();
        }
        gaTracker.setScreenName("DIGITAL LIBRARY CARD");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        }
    private Bitmap createBarcodeBitmap(String barcode, int width, int height) throws WriterException {
        MultiFormatWriter writer = new MultiFormatWriter();
        // The barcode text is URI-encoded before encoding, so for example "12 34" is drawn as
        // "12%2034".
        String finalData = Uri.encode(barcode);
        // Encode a single row and stretch each column to the requested height
        BitMatrix bm = writer.encode(finalData, BarcodeFormat.CODE_128, width, 1);
        int bitMatrixWidth = bm.getWidth();

        // The bitmap width comes from the matrix rather than the requested width, because the
        // writer can return a wider matrix when the code needs more modules.
        Bitmap imageBitmap = Bitmap.createBitmap(bitMatrixWidth, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < bitMatrixWidth; i++) {
            int[] column = new int[height];
            Arrays.fill(column, bm.get(i, 0) ? Color.BLACK : Color.WHITE);
            // Each column is written as a one-pixel-wide strip with stride 1, so a height of 180
            // sets 180 pixels of one colour at column i.
            imageBitmap.setPixels(column, 0, 1, i, 0, 1, height);
        }

        return imageBitmap;
    }
}
