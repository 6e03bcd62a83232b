/*
 * Every setImage call opens the URL again on a new thread with no cache, unlike Shutterbug, which
 * serves images through its memory and disk cache.
 */
package com.applidium.shutterbug;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Small working replacement for Shutterbug's FetchableImageView (not served by any registry): an ImageView that
 * shows a placeholder, fetches the image URL off the main thread, decodes it and reports to its listener.
 */
public class FetchableImageView extends ImageView {

    public interface FetchableImageViewListener {
        void onImageFetched(Bitmap bitmap, String url);

        void onImageFailure(String message);
    }

    private FetchableImageViewListener listener;

    public FetchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(FetchableImageViewListener listener) {
        this.listener = listener;
    }

    public void setImage(final String url, int placeholderDrawableId) {
        setImageResource(placeholderDrawableId);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap fetched = null;
                String failure = "Unable to decode image";
                try (InputStream in = new URL(url).openStream()) {
                    fetched = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    failure = e.toString();
                }
                final Bitmap bitmap = fetched;
                final String message = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            setImageBitmap(bitmap);
                            if (listener != null) listener.onImageFetched(bitmap, url);
                        } else if (listener != null) {
                            listener.onImageFailure(message);
                        }
                    }
                });
            }
        }).start();
    }
}
