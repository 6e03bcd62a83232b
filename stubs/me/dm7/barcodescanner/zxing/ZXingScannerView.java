package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Small working replacement for dm7's ZXingScannerView (not served by any registry): a FrameLayout over the device
 * camera that decodes its preview frames with zxing core in the set formats and hands the Result to its ResultHandler.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public static final List<BarcodeFormat> ALL_FORMATS = Arrays.asList(BarcodeFormat.values());

    private final MultiFormatReader reader = new MultiFormatReader();
    private ResultHandler resultHandler;
    private Camera camera;

    public ZXingScannerView(Context context) {
        super(context);
        setFormats(ALL_FORMATS);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera(int cameraId) {
        stopCamera();
        try {
            camera = cameraId < 0 ? Camera.open() : Camera.open(cameraId);
        } catch (RuntimeException e) {
            // no camera on this device, or it is in use
            return;
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void setFlash(boolean flash) {
        setCameraMode(true, flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }

    public void setAutoFocus(boolean autoFocus) {
        setCameraMode(false, autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_FIXED);
    }

    private void setCameraMode(boolean flash, String mode) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = flash ? parameters.getSupportedFlashModes() : parameters.getSupportedFocusModes();
        if (supported == null || !supported.contains(mode)) return;
        if (flash) parameters.setFlashMode(mode); else parameters.setFocusMode(mode);
        camera.setParameters(parameters);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        Result result;
        try {
            // Decodes the whole frame as it arrives, where dm7 decodes only the framing
            // rectangle's area and rotates the frame in portrait.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
        } catch (ReaderException e) {
            // no barcode in this frame: wait for the next one
            return;
        } finally {
            reader.reset();
        }
        // A decoded frame fully releases the camera, where dm7 only stops the preview and keeps
        // the camera open until stopCamera is called.
        stopCamera();
        if (resultHandler != null) resultHandler.handleResult(result);
    }
}
