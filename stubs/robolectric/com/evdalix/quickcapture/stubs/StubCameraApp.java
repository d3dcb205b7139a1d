/*
 * Stand-in for the system camera app (see the README): answers the ACTION_IMAGE_CAPTURE request an
 * activity started for a result, writing a JPEG to its EXTRA_OUTPUT Uri with RESULT_OK, or cancelling.
 */
package com.evdalix.quickcapture.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;

public final class StubCameraApp {

    private StubCameraApp() {
    }

    /** The pending capture request, or null when the activity started none. */
    public static Intent request(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        return started != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction()) ? started.intent : null;
    }

    /** Takes the photo: writes the JPEG to EXTRA_OUTPUT and answers RESULT_OK. */
    public static void takePhoto(Activity activity, byte[] jpeg) throws IOException {
        Intent request = request(activity);
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(jpeg);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The user backs out of the camera app: RESULT_CANCELED. */
    public static void cancel(Activity activity) {
        Intent request = request(activity);
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(activity).getNextStartedActivityForResult();
    }
}
