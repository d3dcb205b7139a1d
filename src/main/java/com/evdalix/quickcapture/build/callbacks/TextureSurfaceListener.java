/*
 * Connects the preview TextureView to the helper. When the surface becomes available, the camera
 * opens at the surface size; when its size changes, the transform is recomputed. While reviewStage
 * is 1, each resize or new frame also redraws the overlay.
 */
package com.evdalix.quickcapture.build.callbacks;

import android.graphics.SurfaceTexture;
import android.view.TextureView.SurfaceTextureListener;

import com.evdalix.quickcapture.sdk.CameraHelper;

public final class TextureSurfaceListener implements SurfaceTextureListener {

    public final CameraHelper helper;

    public TextureSurfaceListener(CameraHelper helper) {
        this.helper = helper;
    }

    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        this.helper.openCamera(width, height);
    }

    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        this.helper.configureTransform(width, height);
        if (this.helper.reviewStage == 1) {
            this.helper.drawOverlay(true);
        }
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself once it is destroyed.
     */
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return true;
    }

    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        if (this.helper.reviewStage == 1) {
            this.helper.drawOverlay(true);
        }
    }
}
