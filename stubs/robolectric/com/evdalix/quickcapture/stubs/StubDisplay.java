/*
 * Stand-in for the display (a Robolectric shadow of TextureView, see the README): showPreview() hands
 * the view its surface and tells its listener, as the window system would, and getBitmap() gives the
 * current camera frame at the view's size.
 */
package com.evdalix.quickcapture.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class StubDisplay extends ShadowTextureView {

    // The frame the camera is showing; StubCamera.install sets it
    static volatile Bitmap frame;

    /** Gives the view a surface and tells its listener that it is available. */
    public static void showPreview(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
    }

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        Bitmap current = frame;
        if (bitmap != null && current != null) {
            new Canvas(bitmap).drawBitmap(current, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return bitmap;
    }
}
