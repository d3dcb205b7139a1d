/*
 * Stand-in for the camera device (Robolectric shadows, see the README): cameras "0" (back) and "1"
 * (front) with the characteristics CameraHelper reads. Capture sessions answer capture() with a
 * capture result (AF locked, AE converged) and setRepeatingRequest() with one every 100 ms, and, on
 * a capture that targets an ImageReader, hand that reader the bytes of the JPEG given to install()
 * through its listener.
 */
package com.evdalix.quickcapture.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public final class StubCamera {

    // What the lens sees: each still capture delivers these bytes
    private static volatile byte[] jpeg;

    private StubCamera() {
    }

    /** Registers cameras "0" (back, with flash) and "1" (front), both seeing the given JPEG. */
    public static void install(Context context, byte[] jpegBytes) {
        jpeg = jpegBytes;
        Bitmap frame = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        StubDisplay.frame = frame;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (manager.getCameraIdList().length > 0) {
                return; // already there in this test
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, frame.getWidth(), frame.getHeight()));
        shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, frame.getWidth(), frame.getHeight()));
    }

    private static CameraCharacteristics characteristics(int facing, int photoWidth, int photoHeight) {
        // A sensor is landscape and turned by 90 degrees
        int width = Math.max(photoWidth, photoHeight);
        int height = Math.min(photoWidth, photoHeight);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, new Size(width, height))
                .addOutputSize(new Size(width, height))
                .addOutputSize(new Size(width / 4, height / 4))
                .build());
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, width, height));
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        return characteristics;
    }

    private static Handler handlerOrCurrent(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    /** The device: as real camera2 does, a session created without a handler calls back on the current looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(java.util.List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handlerOrCurrent(handler));
        }
    }

    /** The capture session: answers each request with a result, and fills the ImageReaders it targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;
        // The preview frame that setRepeatingRequest keeps sending
        private volatile Runnable repeating;

        /**
         * Every result reports AF focused-locked and AE converged at once, where a real camera
         * passes through scanning and searching states first.
         */
        private static TotalCaptureResult result() {
            return TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .build();
        }

        private void complete(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            if (callback != null) {
                handler.post(() -> callback.onCaptureCompleted(session, request, result()));
            }
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Handler target = handlerOrCurrent(handler);
            for (Surface surface : request.getTargets()) {
                ImageReader reader = Reader.READERS.get(surface);
                if (reader != null && jpeg != null) {
                    // The image reaches its reader first, then the capture completes
                    ((Reader) Shadow.extract(reader)).deliver(jpeg, () -> complete(request, callback, target));
                    return 1;
                }
            }
            complete(request, callback, target);
            // Every call returns sequence id 1, where camera2 gives each request its own
            // increasing id.
            return 1;
        }

        /** Preview frames: a result every 100 ms until the request is stopped or replaced. */
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Handler target = handlerOrCurrent(handler);
            Runnable frame = new Runnable() {
                @Override
                public void run() {
                    if (repeating == this) {
                        callback.onCaptureCompleted(session, request, result());
                        // Preview results come every 100 ms, where a real camera paces them by its
                        // frame rate.
                        target.postDelayed(this, 100);
                    }
                }
            };
            repeating = frame;
            target.post(frame);
            return 1;
        }

        @Implementation
        protected void stopRepeating() {
            repeating = null;
        }

        @Implementation
        @Override
        protected void close() {
            repeating = null;
            super.close();
        }

        /**
         * This does nothing: captures already posted still complete, where camera2 discards
         * in-flight requests as fast as it can.
         */
        @Implementation
        protected void abortCaptures() {
        }
    }

    /** The ImageReader: its surface is known to the sessions, and it hands out the JPEGs they deliver. */
    @Implements(ImageReader.class)
    public static class Reader {
        static final Map<Surface, ImageReader> READERS = Collections.synchronizedMap(new WeakHashMap<>());

        @RealObject
        private ImageReader reader;
        private Surface surface;
        private final Queue<byte[]> images = new ConcurrentLinkedQueue<>();

        @Implementation
        protected static void nativeClassInit() {
        }

        /**
         * maxImages is ignored, so the queue has no limit, unlike a real ImageReader.
         */
        @Implementation
        protected void nativeInit(Object self, int width, int height, int maxImages, long usage, int hardwareBufferFormat, int dataSpace) {
        }

        @Implementation
        protected Surface nativeGetSurface() {
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
                READERS.put(surface, reader);
            }
            return surface;
        }

        @Implementation
        protected void nativeClose() {
        }

        @Implementation
        protected void nativeReleaseImage(Image image) {
        }

        @Implementation
        protected Image acquireLatestImage() {
            byte[] bytes = images.poll();
            // This takes the oldest queued image and leaves the rest, where a real
            // acquireLatestImage returns the newest and drops older ones.
            return bytes == null ? null : new JpegImage(bytes, reader.getWidth(), reader.getHeight());
        }

        void deliver(byte[] bytes, Runnable then) {
            images.add(bytes);
            ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
            Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
            executor.execute(() -> {
                listener.onImageAvailable(reader);
                then.run();
            });
        }
    }

    /** A JPEG image with one plane holding its bytes. */
    static final class JpegImage extends Image {
        private final ByteBuffer buffer;
        private final int width;
        private final int height;

        JpegImage(byte[] bytes, int width, int height) {
            this.buffer = ByteBuffer.wrap(bytes);
            this.width = width;
            this.height = height;
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // This is always 0, where a real image carries its capture time.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer.duplicate();
                }
            }};
        }

        /**
         * Closing does nothing and the plane stays readable, where a closed real Image throws on
         * access.
         */
        @Override
        public void close() {
        }
    }
}
