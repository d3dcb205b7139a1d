/*
 * Mirrors camera device lifecycle events into the shared CameraHelper. Each callback first
 * releases cameraOpenCloseLock. On open it stores the device and starts the preview session; on
 * disconnect or error it closes the device and clears the helper's reference.
 */
package com.evdalix.quickcapture.build.callbacks;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraDevice.StateCallback;

import com.evdalix.quickcapture.sdk.CameraHelper;

public final class CameraDeviceStateCallback extends StateCallback {

    public final CameraHelper helper;

    public CameraDeviceStateCallback(CameraHelper helper) {
        this.helper = helper;
    }

    public final void onOpened(CameraDevice cameraDevice) {
        this.helper.cameraOpenCloseLock.release();
        this.helper.cameraDevice = cameraDevice;
        this.helper.initCameraPreviewSession();
    }

    public void onDisconnected(CameraDevice cameraDevice) {
        this.helper.cameraOpenCloseLock.release();
        cameraDevice.close();
        this.helper.cameraDevice = null;
    }

    public void onError(CameraDevice cameraDevice, int error) {
        this.helper.cameraOpenCloseLock.release();
        cameraDevice.close();
        this.helper.cameraDevice = null;
        // Unlike a disconnect, an error also ends the helper through finish().
        this.helper.finish();
    }
}
