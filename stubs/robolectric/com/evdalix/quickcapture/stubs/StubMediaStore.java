/*
 * Stand-in for the platform's MediaStore.Images.Media.getBitmap (a Robolectric shadow, see the
 * README): Robolectric's own answers with a placeholder bitmap; this one decodes the Uri's real
 * bytes, as the platform does.
 */
package com.evdalix.quickcapture.stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class StubMediaStore {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
