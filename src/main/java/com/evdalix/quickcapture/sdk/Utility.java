/*
 * Saves a bitmap as a top-quality JPEG at a given path, and copies a bitmap's raw pixels into a
 * direct ByteBuffer.
 */
package com.evdalix.quickcapture.sdk;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Utility {

    public void writeBitmapToFile(Bitmap bmp, String path) throws IOException {
        File dest = new File(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            // Quality 100 is the highest JPEG setting, but the format is still lossy.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Flush and close run even when writing fails; errors from them are printed, not
            // rethrown.
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public ByteBuffer convertBitmapToByteBuffer(Bitmap bmp)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bmp.getByteCount());
        bmp.copyPixelsToBuffer(byteBuffer);
        // Rewinds so the caller reads from the first pixel byte. The buffer holds exactly
        // getByteCount bytes.
        byteBuffer.rewind();
        return  byteBuffer;
    }

}
