/*
 * Runs a document-capture screen that shows a live Camera2 preview, takes still JPEG shots, lets
 * the user review and crop each one, and saves the results as JPEG files. When the in-app camera
 * can't be set up, it hands capture to the system camera app through an intent instead. The usual
 * order is: onCreate reads the settings, onResume opens the camera, a preview session is created,
 * takePicture runs focus and exposure steps before the still capture, and the review and crop
 * screens follow. Saving runs on the background handler and adds each output path to
 * Config.Common.CapturedImageCollection. Every exit goes through finishWithSuccess or
 * finishWithError, which return that list or an error description in the result intent.
 */
package com.evdalix.quickcapture.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.evdalix.quickcapture.build.callbacks.CameraDeviceStateCallback;
import com.evdalix.quickcapture.build.callbacks.CaptureClickListener;
import com.evdalix.quickcapture.build.callbacks.CaptureResultCallback;
import com.evdalix.quickcapture.build.callbacks.CaptureSessionStateCallback;
import com.evdalix.quickcapture.build.callbacks.CompressSaveTask;
import com.evdalix.quickcapture.build.callbacks.ImageAvailableListener;
import com.evdalix.quickcapture.build.callbacks.SizeAreaComparator;
import com.evdalix.quickcapture.build.callbacks.TextureSurfaceListener;
import com.evdalix.quickcapture.sdk.views.PolygonView;
import com.evdalix.quickcapture.sdk.views.PolygonViewLive;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraHelper extends AppCompatActivity {

    /**
     * Maps display rotation to a base JPEG angle; captureStillPicture adds the sensor orientation
     * and 270 to it, modulo 360.
     */
    public static final SparseIntArray jpegOrientations = new SparseIntArray();

    /**
     * Static so the static compressAndSaveFile can reach it; it is where every capture and gallery
     * import is written before review, and it is deleted after each successful save.
     */
    public static File tempImageFile ;
    /**
     * Output of the review cropper; saveImageToDisk reads it instead of tempImageFile once
     * useCropTempFile is set.
     */
    public static File tempCropFile ;
    public static File baseFolder ;
    public static ImgHelper imageHelper  ;
    public  String[] permissions = null;
    public Utility utility ;
    public  int screenHeight=0;
    public  int  screenWidth=0;
    public static boolean singleShotAf = false;
    public static boolean reviewEnabled = true;
    /**
     * Page limit taken from Config in initConfiguration; 0 or less means no limit, because every
     * limit check first tests maxPages > 0.
     */
    public static Integer maxPages = 0;
    public static Boolean saveRequested = false;
    /**
     * Set true just before the save task is posted, and reset at the end of compressAndSaveFile or
     * on its error path.
     */
    public Boolean savingInProgress = false;
    public ImageView reviewImage ;
    public FrameLayout reviewFrame ;
    public FrameLayout reviewDisplayFrame ;
    public boolean finishRequested = false;
    public boolean saveOnCompletion = false ;
    public boolean finishWhenDone = false ;
    public ImageView flashOffIcon =null;
    public ImageView flashOnIcon =null;
    public RelativeLayout doneDefaultCamButton =null;
    public RelativeLayout doneCaptureButton =null;
    public ImageView initCropButton =null;
    public ImageView reCropButton =null;
    public Boolean useCropTempFile = false ;
    public ImageView pictureButton;
    public Handler timeoutHandler;
    public Runnable timeoutRunnable ;
    public RelativeLayout cameraToggleContainer =null ;
    public ImageReader imageReader;
    public CaptureRequest.Builder requestBuilder;
    public CaptureRequest previewRequest;
    // 0: preview, 1: waiting for focus, 2: waiting for precapture, 4: capture
    public int autoFocusState = 0 ;
    /**
     * Single permit that keeps opening and closing the camera apart: openCamera takes it with a
     * 2.5 s timeout and closeCamera blocks on it.
     */
    public final Semaphore cameraOpenCloseLock = new Semaphore(1);
    public boolean flashSupported;
    public boolean flashEnabled = false;
    // 1: live preview, 2: reviewing a capture
    public int reviewStage = 1 ;
    public boolean autoFocusRegionSupported = false;
    public int sensorOrientation;
    public Rect activeArraySize;
    public boolean shouldCaptureOnFocus = false;
    public String cameraId = "0";
    public AutoFitTextureView textureView;
    public CameraCaptureSession captureSession;
    public CameraDevice cameraDevice;
    public Size previewSize;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public PolygonViewLive polygonViewLive;
    public PolygonView polygonView;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Canvas canvas= null ;
    public String hintText = "";
    /**
     * Inset in pixels between the texture view's edges and the crop or detection rectangle, used
     * by detectLiveShape, cropCapturedImage and drawOverlay.
     */
    public final int edgeInset = 57;
    /**
     * Starts all zero; drawOverlay uses right == 0 as the sign that it has not been computed yet,
     * so it is filled only once.
     */
    public final Rect cropRect = new Rect(0, 0, 0,0);

    public final ImageAvailableListener imageAvailableListener = new ImageAvailableListener(this);
    public final CaptureResultListener captureCallback =  new CaptureResultListener(this) ;
    public final CameraDeviceStateCallback cameraStateCallback =  new CameraDeviceStateCallback(this) ;
    public final TextureSurfaceListener textureListener = new TextureSurfaceListener(this) ;

    /**
     * Used only by the ID_CAPTURE profile: index 0 holds the first side and index 1 the second,
     * and both are merged into a single saved image.
     */
    public final ArrayList<Bitmap> capturedBitmaps = new ArrayList<Bitmap>();

    /**
     * Launches the external camera app from CaptureWithDefaultCamera and sends its result to
     * handleCaptureResult; it must be registered while the activity is being constructed, which is
     * why it is a field initializer.
     */
    public final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> handleCaptureResult(result)
    );

    public final AutoCropSupport.ReviewCropSupport reviewCropSupport;
    public final AutoCropSupport.LiveDetectCropSupport liveDetectCropSupport;

    {
        // Both crop helpers come from the same AutoCropSupport instance, so review-mode and
        // live-mode cropping start from one object.
        AutoCropSupport autoCropSupport = new AutoCropSupport();
        reviewCropSupport = autoCropSupport.getReviewCropSupport();
        liveDetectCropSupport = autoCropSupport.getLiveDetectCropSupport();
    }

    /**
     * One worker thread for live shape detection; startLiveDetection submits a new frame only
     * after the previous one has finished, so frames are dropped, not queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Future<?> detectionFuture = null;
    public MediaActionSound shutterSound = null;
    /**
     * Last detection rectangle, used by updatePolygonLayout to hold off resizing until two frames
     * in a row agree.
     */
    public Rect lastLiveRect = null;

    static {
        // Loads the OpenCV native library once per class load, before any crop helper can run.
        System.loadLibrary("opencv_java4");
        jpegOrientations.append(Surface.ROTATION_0, 90);
        jpegOrientations.append(Surface.ROTATION_90, 0);
        jpegOrientations.append(Surface.ROTATION_180, 270);
        jpegOrientations.append(Surface.ROTATION_270, 180);
    }


    /**
     * Keeps only sizes within the max bounds whose height equals width * h / w (integer math) for
     * the given aspect ratio. From those it returns the smallest that covers width x height, else
     * the largest smaller one, else choices[0]. Example: with aspect 4000x3000, max 1920x1080 and
     * a 1000x700 request, 1920x1440 is too tall, 1440x1080 is big enough and 640x480 is not, so
     * 1440x1080 is returned.
     */
    public static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> notBigEnough = new ArrayList<Size>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && (option.getHeight()) ==(option.getWidth() * h / w)) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeAreaComparator());
        } else {
            Log.e("QC_CameraHelper","Couldn't find any suitable preview size");
            return choices[0];
        }
    }

    /**
     * Builds an upper-case id from manufacturer, model and SDK level, and skips the manufacturer
     * when the model already starts with it; for example manufacturer "Foo", model "Foo Z1" and
     * SDK 33 give "FOO Z133".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String sdkInt = String.valueOf(Build.VERSION.SDK_INT);

        if (model.startsWith(manufacturer)) {
         return model.trim().toUpperCase() + sdkInt;
        } else {
            return manufacturer.trim().toUpperCase() + model.trim().toUpperCase() + sdkInt;

        }
    }

    /**
     * Runs on the executor thread: grabs the current preview frame, builds the detection area
     * inset by edgeInset, and posts the layout update to the UI thread.
     */
    private void detectLiveShape() {
        try {
            Bitmap myImageLive = textureView.getBitmap();
            Rect mRect = new Rect();
            // Left and right follow the texture view's position in its parent, while top and
            // bottom are taken from its height only.
            mRect.left = textureView.getLeft()+edgeInset;
            mRect.top = edgeInset;
            mRect.right =  textureView.getRight()-edgeInset;
            mRect.bottom = textureView.getBottom() - textureView.getTop()-edgeInset;
            Bitmap scaledImage = liveDetectCropSupport.shapeDetectionLive(myImageLive, textureView.getWidth(), textureView.getHeight(), mRect);
            runOnUiThread(() -> updatePolygonLayout(mRect, scaledImage));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resizes the live polygon view to the scaled detection image, but only once the detection
     * area is stable. The first call, with no previous rectangle, resizes at once; after that, a
     * jump of more than 10 px in width or height is only stored. For example, widths of 900 then
     * 915 (delta 15) skip the resize, and a later 912 (delta 3) applies it.
     */
    private void updatePolygonLayout(Rect mRect, Bitmap scaledImage) {
        if (lastLiveRect != null) {
            int deltaWidth = Math.abs(lastLiveRect.width() - mRect.width());
            int deltaHeight = Math.abs(lastLiveRect.height() - mRect.height());
            // Large change: remember the new area and wait for it to settle before resizing
            if (deltaWidth > 10 || deltaHeight > 10) {
                lastLiveRect = mRect;
                return;
            }
        }
        FrameLayout.LayoutParams cardViewParams = new FrameLayout.LayoutParams(scaledImage.getWidth(), scaledImage.getHeight());
        cardViewParams.gravity = Gravity.CENTER;
        polygonViewLive.setLayoutParams(cardViewParams);
        lastLiveRect = mRect;
    }



    /**
     * Runs off the UI thread through AsyncTask from initImageCrop. It resets the crop area, scales
     * or detects the document, shows the result, crops into tempCropFile and switches the UI to
     * recrop mode.
     */
    private void cropCapturedImage(Bitmap sourceImage) {
        Rect mRect = new Rect();
        mRect.left = textureView.getLeft()+edgeInset;
        mRect.top = edgeInset;
        mRect.right =  textureView.getRight()-edgeInset;
        mRect.bottom = textureView.getBottom() - textureView.getTop()-edgeInset;

        reviewCropSupport.ResetCropArea(mRect);
        try {
            Bitmap scaledImage;
            // In live-detection mode the shape is already known from the preview, so the image is
            // only scaled to the review frame; otherwise shapeDetection finds the shape on the
            // still image.
            if(Config.CaptureSupport.DocumentCropping == Config.CaptureSupport.CroppingType.LiveDetection) {
                Log.d("QC_CameraHelper","initImageCrop - LiveCropObj.GetScaledImage");
                scaledImage = liveDetectCropSupport.GetScaledImage(sourceImage, reviewDisplayFrame.getWidth(), reviewDisplayFrame.getHeight());
            }else{
                Log.d("QC_CameraHelper","initImageCrop - ReviewCropObj.shapeDetection");
                scaledImage = reviewCropSupport.shapeDetection(sourceImage, reviewDisplayFrame, mRect);
            }
            showCroppedImage(scaledImage);
            startCropping(tempCropFile);
            showRecropMode();
        } catch (IOException e) {
            // Hides the spinner so the screen does not stay on "Cropping" after a failed
            // detection.
            showLoading("Cropping",false);
            e.printStackTrace();
        }
    }

    /**
     * Result handler for the external camera app. From here on the save and reshoot buttons
     * relaunch that app, because UseDefaultCamera is set to true.
     */
    private void handleCaptureResult(ActivityResult result) {
        try {
            int resultCode = result.getResultCode();
            Config.CaptureSupport.UseDefaultCamera = true;
            // With a one-page limit the flow finishes by itself after the single save, so the
            // manual done button stays hidden.
            if (maxPages != 1) {
                doneDefaultCamButton.setVisibility(View.VISIBLE);
                doneCaptureButton.setVisibility(View.INVISIBLE);
            }

            if (resultCode == Activity.RESULT_OK) {

                if(reviewEnabled) {
                    showLoading("Analysing & Reviewing",true);
                    showCaptureReview(false);
                } else {
                    // Checked before saving because the save runs asynchronously and has not added
                    // to the collection yet; for example, with maxPages 3 and 2 saved, this
                    // capture is the last one and the camera is not relaunched.
                    boolean lastPage = maxPages > 0 && Config.Common.CapturedImageCollection.size() == maxPages - 1;
                    saveImageToDisk();
                    if (!lastPage) {
                        CaptureWithDefaultCamera();
                    }
                }
            } else {
                // A cancelled or failed external capture ends the session: with at least one image
                // saved it counts as success, otherwise as an error.
                int CaptureImageCount = Config.Common.CapturedImageCollection.size();
                if(CaptureImageCount>=1){
                    String finalCaptureMessage = "Images not captured";
                    if (CaptureImageCount == 1) {
                        finalCaptureMessage = "Completed " + Config.Common.CapturedImageCollection.size() + " image capture";
                    } else if (CaptureImageCount>1){
                        finalCaptureMessage = "Completed " + Config.Common.CapturedImageCollection.size() + " image captures";
                    }

                    showToast(finalCaptureMessage);
                    finishWithSuccess();
                }else {
                    finishWithError("CaptureWithDefaultCamera", "No captured images received");
                }

            }

        } catch (Exception ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            Log.d("QC_CameraHelper", ex.getMessage() );
            finishWithError("CaptureWithDefaultCamera", ex.getMessage());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_camera_helper);
        // The collection is static Config state, so it is cleared here to keep paths from an
        // earlier session out of this session's result.
        Config.Common.CapturedImageCollection.clear();

        imageHelper  = new ImgHelper(this);
        utility = new Utility();

        permissions = new String[1];
        permissions[0] = Manifest.permission.CAMERA;
        // The request is asynchronous; a denial is handled in onRequestPermissionsResult, and
        // openCamera checks the permission again before use.
        if (!checkPermissions(permissions))
        {
            ActivityCompat.requestPermissions(CameraHelper.this, permissions, 1001);
        }

        pictureButton = findViewById(R.id.picture);
        reviewImage = findViewById(R.id.displayReviewImage);
        reviewFrame = findViewById(R.id.ImageReview_frame);
        textureView = findViewById(R.id.texture);
        flashOffIcon = findViewById(R.id.btnToggleFlashOff);
        flashOnIcon = findViewById(R.id.btnToggleFlashOn);
        RelativeLayout flashContainer = findViewById(R.id.flash_btn_container);
        reviewDisplayFrame = findViewById(R.id.ImageReviewDisplay_frame);

        initCropButton = findViewById(R.id.btn_Init_crop);
        reCropButton = findViewById(R.id.btn_Init_reCrop);
        doneDefaultCamButton = findViewById(R.id.btn_Done_DefaultCam);
        doneCaptureButton = findViewById(R.id.btn_DoneCapture);

        cameraToggleContainer = findViewById(R.id.btn_CamToggleContainer);
        polygonView = findViewById(R.id.polygonView);
        polygonViewLive = findViewById(R.id.polygonViewLive);

        // Reads the settings and the screen size before any camera work, since setUpCameraOutputs
        // later needs screenWidth and screenHeight.
        try {

            initConfiguration();
            setMaxSizes();


        } catch ( ImgException exception ) {
            imageHelper.Log(exception , "QC_CameraHelper");
            finishWithError("onCreate-initConfiguration", exception.getMessage());
        }

        View btn_save_img_container = findViewById(R.id.btn_save_img_container);
        View btn_re_shoot_container = findViewById(R.id.btn_re_shoot_container);

        btn_save_img_container.setOnClickListener(view -> {
            saveImageToDisk();
            // Read right after posting the save, so it still holds the count from before this
            // image; maxPages - 1 means this image reaches the limit, and compressAndSaveFile then
            // finishes the activity.
            int CaptureImageCount = Config.Common.CapturedImageCollection.size();
            if (maxPages > 0 && CaptureImageCount == maxPages -1) {
                        showLoading("Processing",true);
                } else {
                    // Otherwise the flow goes back to capturing, either by relaunching the
                    // external camera or by resuming the in-app preview and hiding the review.
                    saveRequested = true;
                    reviewStage = 1;
                    if (Config.CaptureSupport.UseDefaultCamera) {
                        CaptureWithDefaultCamera();
                    } else {
                        unlockFocus();
                        updatePreview();
                        setReviewVisible(false);
                    }
                }

        });

        // Discards the current shot without saving and returns to capture in the same way as after
        // a save.
        btn_re_shoot_container.setOnClickListener(view -> {
            reviewStage = 1;
            if (Config.CaptureSupport.UseDefaultCamera) {
                CaptureWithDefaultCamera();
            } else {
                unlockFocus();
                updatePreview();
                setReviewVisible(false);
            }
        });

        doneDefaultCamButton.setOnClickListener(new CaptureClickListener(this));

        if (Config.CaptureSupport.EnableFlash && flashContainer != null) {
            flashContainer.setVisibility(View.VISIBLE);
        }
        pictureButton.setOnClickListener(this::takePicture);

        View btnDoneCapture = findViewById(R.id.doneCapture);
        // Ends the session at once with whatever is already saved; finishRequested also makes a
        // save still running in compressAndSaveFile finish when it completes.
        btnDoneCapture.setOnClickListener(view -> {
            finishRequested = true;
            int CaptureImageCount = Config.Common.CapturedImageCollection.size();
            String finalCaptureMessage = "Images not captured";
            if (CaptureImageCount == 1) {
                finalCaptureMessage = "Completed " + Config.Common.CapturedImageCollection.size() + " image capture";
            } else if (CaptureImageCount>1){
                finalCaptureMessage = "Completed " + Config.Common.CapturedImageCollection.size() + " image captures";
            }
            showToast(finalCaptureMessage);
            finishWithSuccess();
        });

        doneCaptureButton.setOnClickListener(view -> {

            // For ID cards the first side must be captured before completing, so done is refused
            // while no side is held in memory.
            if(( Config.CaptureSupport.CaptureProfile == Config.CaptureSupport.ProfileType.ID_CAPTURE) && (capturedBitmaps.size() == 0)) {
                showToast("Capture next side");
            }else{
                runOnUiThread(() ->showLoading("Optimising & Saving",true));
                // Tells compressAndSaveFile to finish the activity after this save; the button is
                // disabled so it can't be tapped twice.
                saveOnCompletion = true;
                doneCaptureButton.setEnabled(false);
                saveImageToDisk();
            }
        });
        // Both flash icons are wired to handlers with the same toggle logic, so tapping either one
        // flips the current state.
        findViewById(R.id.btnToggleFlashOn).setOnClickListener(this::toggleFlashOn);
        findViewById(R.id.btnToggleFlashOff).setOnClickListener(this::toggleFlashOff);
        findViewById(R.id.btnToggleCam).setOnClickListener(this::toggleCamera);

        initCropButton.setOnClickListener(view -> {
            showLoading("Analysing & Cropping",true);
            startCropping(tempCropFile);
            drawOverlay(false);
            showRecropMode();
        });

        reCropButton.setOnClickListener(view -> {
            showLoading("Analysing & Cropping",true);
            showCropMode();
        });

        // CameraStartListener is registered on the review frame's global layout pass.
        reviewFrame.getViewTreeObserver().addOnGlobalLayoutListener(new CameraStartListener(this) );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed: it returns success when images were saved and a cancellation error
        // when none were.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(Config.Common.CapturedImageCollection.size() > 0 ){
                finishWithSuccess();
             }else {
                finishWithError("On Key Down","User cancelled the capture");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a one-off request with the AF start trigger, then clears the trigger on the builder
     * so later requests built from it do not trigger focus again.
     */
    public void lockAutoFocus() {
        Log.d("QC_CameraHelper","START lockAutoFocus");
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            CaptureRequest trigger = requestBuilder.build();
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
            captureSession.capture(trigger, captureCallback, backgroundHandler);
        } catch (CameraAccessException ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("lockAutoFocus", ex.getMessage());
        }
        Log.d("QC_CameraHelper","END lockAutoFocus");
    }

    /**
     * Swaps between camera ids "0" and "1" (any other id is left as it is), then fully closes and
     * reopens the camera at the current view size.
     */
    private void toggleCamera(View v) {
        Log.d("QC_CameraHelper","START toggleFlash");
        if(cameraId.equals("0")){
            cameraId = "1";
        }else if(cameraId.equals("1")){
            cameraId = "0";
        }
        closeCamera();
        openCamera(textureView.getWidth(), textureView.getHeight());
        Log.d("QC_CameraHelper","END toggleFlash");
    }

    /**
     * Flips flash state and the icon pair, then rebuilds the repeating request so the torch change
     * applies to the live preview.
     */
    private void toggleFlashOff(View v) {
        Log.d("QC_CameraHelper","START toggleFlash");
        if (flashEnabled) {
            flashEnabled = false;
            flashOffIcon.setVisibility(View.VISIBLE);
            flashOnIcon.setVisibility(View.INVISIBLE);
        } else {

            flashEnabled = true;
            flashOnIcon.setVisibility(View.VISIBLE);
            flashOffIcon.setVisibility(View.INVISIBLE);
        }
        updatePreview();
        Log.d("QC_CameraHelper","END toggleFlash");
    }

    /**
     * Same toggle as toggleFlashOff; either icon inverts flashEnabled.
     */
    private void toggleFlashOn(View v) {
        Log.d("QC_CameraHelper","START toggleFlash");
        if (flashEnabled) {
            flashEnabled = false;
            flashOffIcon.setVisibility(View.VISIBLE);
            flashOnIcon.setVisibility(View.INVISIBLE);
        } else {

            flashEnabled = true;
            flashOnIcon.setVisibility(View.VISIBLE);
            flashOffIcon.setVisibility(View.INVISIBLE);
        }
        updatePreview();
        Log.d("QC_CameraHelper","END toggleFlash");
    }

    /**
     * Disables the shutter to block double taps. It is re-enabled after 1.5 s only when review is
     * off; with review on, setReviewVisible(false) re-enables it when the user leaves review.
     */
    public void takePicture(View v) {
        pictureButton.setEnabled(false);
        pictureButton.postDelayed(() -> {
            if(!reviewEnabled) {
                pictureButton.setEnabled(true);
            }
        }, 1500);

        // A null builder means no preview session was ever created, so there is nothing to capture
        // with.
        if (null == requestBuilder) {
            finishWithError("takePicture", "Camera2 support not available for this device");
            return;
        }
        // Single-shot AF triggers one AUTO focus sweep, and the default path triggers focus in
        // continuous-picture mode; either way the capture itself happens later in
        // onFocusStateChanged.
        if (singleShotAf) {
            takeSingleShot();
        } else
        {
            lockFocus();
        }
        // capture with sound
        if(Config.CaptureSupport.CaptureSound) {
            try {
                // The sound player is created on the first capture, reused after that, and
                // released in onDestroy.
                if (shutterSound == null) {
                    shutterSound = new MediaActionSound();
                }
                shutterSound.play(MediaActionSound.SHUTTER_CLICK);
            } catch (Exception e) {
                Log.e("QC_CameraHelper", "Error on PlayShutterSound" + e);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new background thread is started on every resume, to match onPause, which stops it;
        // camera callbacks and save tasks run on its handler.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // Only CAMERA_CAPTURE_REVIEW mode opens the in-app camera; other modes get the thread but
        // no preview.
        if(Config.CaptureSupport.CaptureMode != Config.CaptureSupport.CaptureModes.CAMERA_CAPTURE_REVIEW ){
            return;
        }
        // If the surface isn't ready yet, opening waits for the texture listener.
        if (textureView.isAvailable())
            openCamera(textureView.getWidth(), textureView.getHeight());
        else
            textureView.setSurfaceTextureListener(textureListener);

    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        if (shutterSound != null) {
            shutterSound.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The camera is closed before its callback thread is stopped. quitSafely still delivers
        // messages that are already due, and join waits for it to end.
        closeCamera();
        if (backgroundThread != null) {
            try {
                backgroundThread.quitSafely();
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                imageHelper.Log(e , "QC_CameraHelper");
                finishWithError("stopBackgroundThread", e.getMessage());
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the activity's own permission list, not the arrays passed in, so a denial of any
        // entry ends the activity with an error.
        if (requestCode == 1001 && !checkPermissions(this.permissions)) {
            Toast.makeText(this, "Permissions not granted by the user..", Toast.LENGTH_SHORT).show();
            Log.d("QC_CameraHelper", "Permissions not granted by the user. - onRequestPermissionsResult");
            finishWithError("onRequestPermissionsResult", "Permissions not granted by the user. - onRequestPermissionsResult");
        }
    }

    /**
     * Static decision step, fed the AF and AE states from a capture result; it picks between
     * capturing now, running the AE precapture step, or aborting.
     */
    public static void onFocusStateChanged( CameraHelper context, Integer afState,Integer aeState ) {
        context.shouldCaptureOnFocus = false;
        // A missing AF state is treated as ready, and the still is captured at once.
        if (afState == null) {
            context.captureStillPicture();
        } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState) {
            if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED)
            {
                context.runPreCaptureSequence();
            }else{
                context.autoFocusState = 4;
                context.captureStillPicture();
            }

        } else  if(singleShotAf){
            if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                // In single-shot mode with exposure not settled, any AF state other than
                // not-focused-locked or passive-focused gives up on this shot: the user gets a
                // hint and focus is reset for a retry.
                if (CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED != afState && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                    context.showToast("Keep mobile closer and stable , Image is going out of focus");
                    context.unlockFocus();
                } else {
                    context.runPreCaptureSequence();
                    context.shouldCaptureOnFocus = true;
                }
            } else {
                context.captureStillPicture();
            }
        }
      else  {
            // In continuous mode a still is always taken; an AE state asking for flash only adds a
            // lighting hint, and the flag records that focus was not firmly locked.
            if (aeState != null &&
                    (aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED
                            || afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)) {
                if (CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED == aeState) {
                    context.showToast("Keep Device in a better light");
                }
                if (CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                    context.shouldCaptureOnFocus = true;
                }
                context.autoFocusState = 4;
                context.captureStillPicture();
            } else {
                context.autoFocusState = 4;
                context.captureStillPicture();
            }
        }
    }

    /**
     * For cameras that fail isHardwareLevelSupported, it reports whether the lens has a minimum
     * focus distance above 0 (0 means fixed focus in Camera2); a missing value counts as 0. For
     * supported levels it returns true without asking.
     */
    public static boolean hasMinimumFocusDistance( CameraHelper context) {
        if (!context.isHardwareLevelSupported() ) {
            float minFocusDist = 0;
            if (context.cameraId != null) {
                Float minFocusDistObj;
                try {
                    minFocusDistObj = ((CameraManager) context
                            .getSystemService(Context.CAMERA_SERVICE))
                            .getCameraCharacteristics(context.cameraId)
                            .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

                } catch (Exception ex) {
                    minFocusDistObj = null;
                    imageHelper.Log(ex, "QC_CameraHelper");
                    context.finishWithError("getMinimumFocusDistance", ex.getMessage());
                    Log.e("QC_CameraHelper", "isHardwareLevelSupported Error", ex);
                }
                minFocusDist = (minFocusDistObj != null) ? minFocusDistObj : 0f;
            }
            return minFocusDist > 0;
        }
        return true;
    }

    /**
     * Writes one finished JPEG. It loads the source image at full size, applies the colour mode,
     * rotates front-camera shots, adds an optional bottom stamp, then compresses to a new
     * timestamped file in baseFolder and records the path. Afterwards it deletes both temp files
     * and either finishes the activity or hides the spinner, depending on the flags and the page
     * limit.
     */
    public static void compressAndSaveFile(CameraHelper context,String tempFilename) {
        try {
            Log.d("QC_CameraHelper","START CompressSaveFile");
            context.savingInProgress=true;
            long time = System.nanoTime();



            File mFile = context.createImageFile(baseFolder);

            Log.i("QC_CameraHelper","FileCompression Started: " + (System.nanoTime() - time) / 1000000);
            String BottomStampData = Config.CaptureSupport.BottomStampData;
            String basicPath = mFile.toString();

            Bitmap baseBitmap = imageHelper.LoadImage(tempFilename,0,0);
            Bitmap bfBitmap = context.handleColorMode( baseBitmap );

            // Front-camera images (id "1") get the same rotation that showCaptureReview applies,
            // so the saved file matches what was reviewed.
            if(context.cameraId.equals("1")) {
                bfBitmap = ImgHelper.rotateBitmap(bfBitmap,1,true);
            }
            if(!BottomStampData.isEmpty()){
                //Complete Capture with additional watermark;
                bfBitmap = imageHelper.addCustomStampToImageBottom(bfBitmap, BottomStampData,context);
            }

            // ID capture holds the first side in memory and returns without writing a file; the
            // second side is merged with it into a single JPEG, and the activity finishes.
            if (Config.CaptureSupport.CaptureProfile == Config.CaptureSupport.ProfileType.ID_CAPTURE) {
                if (context.capturedBitmaps.size() == 0) {
                    context.capturedBitmaps.add(bfBitmap);
                    context.showToast("Captured First side");
                    return;
                }else {
                    context.capturedBitmaps.add(bfBitmap);
                    context.showToast("Captured Next side");

                    Bitmap combinedBitmap = imageHelper.combineBitmaps(context.capturedBitmaps.get(0),context.capturedBitmaps.get(1));

                    imageHelper.CompressToJPEG(combinedBitmap, basicPath);
                    File savefpath = new File(basicPath);
                    Log.d("QC_CameraHelper",savefpath.toString());
                    Config.Common.CapturedImageCollection.add(savefpath.toString());
                    //delete temp file
                    if(tempCropFile.exists()){
                        boolean deleted = tempCropFile.delete();
                        if(deleted){
                            Log.i("QC_CameraHelper","Temp file deleted");
                        }else {
                            Log.i("QC_CameraHelper", "Temp file not deleted");
                        }
                    }
                    if(tempImageFile.exists()){
                        boolean deleted = tempImageFile.delete();
                        if(deleted){
                            Log.i("QC_CameraHelper","Temp file deleted");
                        }else {
                            Log.i("QC_CameraHelper", "Temp file not deleted");
                        }
                    }
                    context.finishWithSuccess();
                    return;
                }
            }
            imageHelper.CompressToJPEG(bfBitmap, basicPath);
            File savefpath = new File(basicPath);
            Log.d("QC_CameraHelper",savefpath.toString());
            Config.Common.CapturedImageCollection.add(savefpath.toString());
            //delete temp file
            if(tempCropFile.exists()){
                boolean deleted = tempCropFile.delete();
                if(deleted){
                    Log.i("QC_CameraHelper","Temp file deleted");
                }else {
                    Log.i("QC_CameraHelper", "Temp file not deleted");
                }
            }
            if(tempImageFile.exists()){
                boolean deleted = tempImageFile.delete();
                if(deleted){
                    Log.i("QC_CameraHelper","Temp file deleted");
                }else {
                    Log.i("QC_CameraHelper", "Temp file not deleted");
                }
            }
        // Count after adding this image; it drives the completion message and the limit check
        // below.
        int CaptureImageCount = Config.Common.CapturedImageCollection.size();

            // An explicit done request, or finishWhenDone, ends the session after this save,
            // whatever the page limit.
            if(context.saveOnCompletion || context.finishWhenDone) {
                String finalCaptureMessage = "Images not captured";
                if (CaptureImageCount == 1) {
                    finalCaptureMessage = "Completed " + Config.Common.CapturedImageCollection.size() + " image capture";
                } else if (CaptureImageCount>1){
                    finalCaptureMessage = "Completed " + Config.Common.CapturedImageCollection.size() + " image captures";
                }

                context.showToast(finalCaptureMessage);
                context.finishWithSuccess();
                return;
            }
            // For example, with maxPages 3 the third saved image meets the limit and the activity
            // finishes; with maxPages 0 there is no limit and the loop continues.
            boolean limitReached = maxPages > 0 && maxPages == CaptureImageCount;
            if(limitReached){
                if (Config.CaptureSupport.ShowCaptureCountAndLimit) {
                    String message = "Done maximum capture limit. Captured " + Config.Common.CapturedImageCollection.size() + " image";
                    if(CaptureImageCount > 1){
                        message = "Done maximum capture. Captured " + Config.Common.CapturedImageCollection.size() + " images";
                    }
                    context.showToast(message);
                }
                context.showLoading("Optimising",true);
                context.finishWithSuccess();
            }else {
                context.showLoading("",false);
            }
        } catch (IOException | ImgException  ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            context.savingInProgress = false;
            context.finishWithError("CompressSaveFile", ex.getMessage());
        }

        // Honours a done tap that came in while this save was running.
        if(context.finishRequested){
            context.finishWithSuccess();
        }

        context.savingInProgress = false;
        Log.d("QC_CameraHelper", "END CompressSaveFile");

    }

    /**
     * Builds, but does not create, a file named from the current time with the yyyyMMdd_HHmmss
     * pattern, so the name only changes once per second.
     */
    public File createImageFile(File BaseFolder) throws IOException {
        Log.d("QC_CameraHelper","START createImageFile");
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "QuickCapture_" + timeStamp + ".jpg";
        File mediaImage = new File(BaseFolder,  imageFileName);
        Log.d("QC_CameraHelper","END createImageFile");
        return mediaImage;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Rebuilds the repeating preview request with the current flash mode and stores it in
     * previewRequest, which unlockFocus reuses.
     */
    public void updatePreview() {
        if (null == cameraDevice) {
            finishWithError("updatePreview", "mCameraDevice Not available");
            return;
        }
        try {
            int flashMode = CaptureRequest.FLASH_MODE_OFF;
            // The torch is used only in preview stage 1, so entering review (stage 2) and calling
            // this turns the light off.
            if (flashSupported && flashEnabled && reviewStage == 1)
            {
                flashMode = CaptureRequest.FLASH_MODE_TORCH;
            }
            requestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
            previewRequest = requestBuilder.build();
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);

        } catch (Exception ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("updatePreview",ex.getMessage());
        }
    }

    public void enableDisableReviewControls(boolean enable){
        View btn_re_shoot_container = findViewById(R.id.btn_re_shoot_container);
        View btn_save_img_container = findViewById(R.id.btn_save_img_container);

        if(enable){
            btn_re_shoot_container.setEnabled(true);
            btn_save_img_container.setEnabled(true);

            doneDefaultCamButton.setEnabled(true);

            doneCaptureButton.setEnabled(true);
        }else{
            btn_re_shoot_container.setEnabled(false);
            btn_save_img_container.setEnabled(false);

            doneDefaultCamButton.setEnabled(false);

            doneCaptureButton.setEnabled(false);
        }

    }

    /**
     * Collects Build fields into one log-friendly string; initConfiguration stores it in
     * Config.CaptureSupport.DeviceInfo.
     */
    public String GetDeviceInfo() {
        String deviceInfoString = "";
        try {
             deviceInfoString = "\n.........................................\n"
                    + "VERSION.RELEASE : "+ Build.VERSION.RELEASE
                    + "\nVERSION.INCREMENTAL : "+ Build.VERSION.INCREMENTAL
                    + "\nOS VERSION : "+ System.getProperty("os.version")
                    + "\nVERSION.SDK.NUMBER : "+ Build.VERSION.SDK_INT
                    + "\nBOARD : "+ Build.BOARD
                    + "\nBOOTLOADER : "+ Build.BOOTLOADER
                    + "\nBRAND : "+ Build.BRAND
                    + "\nDISPLAY : "+ Build.DISPLAY
                    + "\nFINGERPRINT : "+ Build.FINGERPRINT
                    + "\nHARDWARE : "+ Build.HARDWARE
                    + "\nHOST : "+ Build.HOST
                    + "\nID : "+ Build.ID
                    + "\nMANUFACTURER : "+ Build.MANUFACTURER
                    + "\nMODEL : "+ Build.MODEL
                    + "\nPRODUCT : "+ Build.PRODUCT
                    + "\nTAGS : "+ Build.TAGS
                    + "\nTIME : "+ Build.TIME
                    + "\nTYPE : "+ Build.TYPE
                    + "\nUNKNOWN : "+ Build.UNKNOWN
                    + "\nUSER : "+ Build.USER
                    ;
            Log.d("Device Details", deviceInfoString);
        }catch (Exception e) {
            Log.e("QC_CameraHelper", "Error getting Device INFO");
            imageHelper.Log(e, "QC_CameraHelper");
        }

        return  deviceInfoString;
    }

    /**
     * Fallback capture through the system camera app, which writes into tempImageFile through a
     * FileProvider URI; the result comes back in handleCaptureResult.
     */
    public void CaptureWithDefaultCamera() {
        try {
            // Live detection reads frames from the in-app texture view, which the external app
            // does not feed, so the setting is downgraded to AutoCrop for the rest of the session.
            if(Config.CaptureSupport.DocumentCropping == Config.CaptureSupport.CroppingType.LiveDetection) {
                Config.CaptureSupport.DocumentCropping = Config.CaptureSupport.CroppingType.AutoCrop;
            }
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority has to match the FileProvider declared in the app manifest, or
            // getUriForFile throws and the activity finishes with an error.
            Uri fileUri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".QuickCaptureSDK.provider",
                    tempImageFile);

            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities( takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Grants read and write on the output URI to every activity that can handle the
            // capture intent, since the app the user picks is not known in advance.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // On older platforms URI grant flags reach the target only through ClipData, so the
            // URI is also attached as a clip.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                Log.d("QC_CameraHelper","Build <= LOLLIPOP" );
                takePictureIntent.setClipData(ClipData.newRawUri("", fileUri));
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            takePictureIntent.putExtra("return-data", true);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            cameraLauncher.launch(takePictureIntent);
        } catch (Exception ex){
            imageHelper.Log(ex, "QC_CameraHelper");
            Log.d("QC_CameraHelper", ex.getMessage());
            finishWithError("CaptureWithDefaultCamera : ", ex.getMessage());
        }
    }

    /**
     * Returns a converted bitmap for BLACK_WHITE or GRAY and the same bitmap for any other mode.
     */
    public Bitmap handleColorMode( Bitmap baseBitmap ) {

        Bitmap bfBitmap;
        if(Config.CaptureSupport.ColorMode == Config.CaptureSupport.ColorModes.BLACK_WHITE){
            bfBitmap = imageHelper.convertToBlackAndWhite(baseBitmap);
        }else if(Config.CaptureSupport.ColorMode == Config.CaptureSupport.ColorModes.GRAY){
            bfBitmap = imageHelper.convertToGrayScale(baseBitmap);
        }else {
            bfBitmap = baseBitmap;
        }
        return  bfBitmap;

    }

    /**
     * Puts a picked gallery image through the review flow: it switches to IMAGE_ATTACH_REVIEW,
     * writes the bitmap into tempImageFile so review loads it like a capture, and swaps save and
     * reshoot for a cancel button that ends with an error.
     */
    public final void importGalleryImage(Uri imageUri) {
        try {

            Config.CaptureSupport.CaptureMode = Config.CaptureSupport.CaptureModes.IMAGE_ATTACH_REVIEW;
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);


            String fullReviewPath = tempImageFile.getAbsolutePath(); // Use an absolute path

            utility.writeBitmapToFile(bitmap,fullReviewPath);
            View btn_cancel_review_container = findViewById(R.id.btn_cancel_review_container);
            View btn_re_shoot_container = findViewById(R.id.btn_re_shoot_container);
            View btn_save_img_container = findViewById(R.id.btn_save_img_container);

            btn_save_img_container.setVisibility(View.INVISIBLE);
            btn_re_shoot_container.setVisibility(View.INVISIBLE);
            btn_cancel_review_container.setVisibility(View.VISIBLE);
            btn_cancel_review_container.setOnClickListener(view -> finishWithError("OnReviewCancel","User cancelled review" ));
            showLoading("Analysing & Reviewing",true);
            showCaptureReview(false);

        } catch (IOException e) {
            imageHelper.Log(e , "QC_CameraHelper");
            finishWithError("CaptureModeIMAGE_ATTACH_REVIEW", e.getMessage());
        }
    }

    /**
     * Draws a guide frame on a transparent surface placed above the preview, or clears and hides
     * it when drawOverlay is false.
     */
    public final void drawOverlay(boolean drawOverlay) {
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        if(surfaceView==null){
            return;
        }
        surfaceView.setZOrderOnTop(true);
        surfaceView.setWillNotDraw(false);
        surfaceView.invalidate();

        SurfaceHolder holder = surfaceView.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        try {
            surfaceView.setVisibility(View.VISIBLE);
        }catch (Exception ex){
            Log.e("QC_CameraHelper","Failed to draw");
            return;
        }

        // lockCanvas returns null while the surface isn't ready, and then nothing is drawn.
        canvas = holder.lockCanvas();
        if (canvas == null) {
            Log.e("QC_CameraHelper","Cannot draw onto the canvas as it's null");
            return;
        }

        if (!drawOverlay) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            holder.unlockCanvasAndPost(canvas);
            surfaceView.setVisibility(View.INVISIBLE);
            return;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2f);


        // ID cards get a wide frame inset 5 px on each side and 300 px top and bottom, plus an
        // optional hint. For a view at x 0 that is 1080 wide and 1920 tall, the text starts at x
        // 360, y 960.
        if(Config.CaptureSupport.CaptureProfile == Config.CaptureSupport.ProfileType.ID_CAPTURE){
            int verticalInset = 300;
            int horizontalInset = 5;
            // Draw rectangle outline for the card
            canvas.drawRect(
                    textureView.getLeft() + horizontalInset,  // Reduced left boundary
                    textureView.getTop() + verticalInset,     // Adjusted top boundary
                    textureView.getRight() - horizontalInset, // Reduced right boundary
                    textureView.getBottom() - verticalInset,  // Adjusted bottom boundary
                    paint
            );
            if(( !hintText.isEmpty()) && (canvas != null)){
                int x = (int) (textureView.getX() + textureView.getWidth()) / 3;
                int y = (int) (textureView.getY() + textureView.getHeight()) / 2;

                Paint textPaint = new Paint();
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(40);
                textPaint.setAntiAlias(true);

                canvas.drawText(hintText, x, y, textPaint);
            }

            holder.unlockCanvasAndPost(canvas);
            return;
        }else{
            // Documents get a frame inset by edgeInset on all sides, computed from the view bounds
            // the first time and reused after that.
            if (cropRect.right == 0) {
                cropRect.left = textureView.getLeft() + edgeInset;
                cropRect.top = textureView.getTop() + edgeInset;
                cropRect.right = textureView.getRight() - edgeInset;
                cropRect.bottom = textureView.getBottom() - edgeInset;
            }
            canvas.drawRect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, paint);
        }

        holder.unlockCanvasAndPost(canvas);

    }

    /**
     * Copies session settings out of Config into fields, resolves the output folder and the temp
     * file paths, records device info, and applies the default camera for the toggle. It must run
     * before any capture, since every save depends on baseFolder and the temp files.
     */
    public final void initConfiguration() throws ImgException {
        Log.d("QC_CameraHelper","START initConfiguration");

        // ID capture always means two pages, front and back, whatever MaxPage was set to.
        if(Config.CaptureSupport.CaptureProfile == Config.CaptureSupport.ProfileType.ID_CAPTURE) {
            Config.CaptureSupport.MaxPage = 2;
            hintText = "Capture ID Card Front";
        }
        maxPages = Config.CaptureSupport.MaxPage;
        String DirPath;
        DirPath = Config.CaptureSupport.OutputPath;
        reviewEnabled = Config.CaptureSupport.CaptureReview;
        Log.d("QC_CameraHelper","START SetUpBasePath");


        Log.d("QC_CameraHelper","OutputPath - "+ DirPath);
        // With no output path set, images go into the app's external files directory; the parent
        // of a file placed inside it is that directory.
        if (DirPath == null || DirPath.isEmpty()) {
               DirPath = new File(getAppContext().getExternalFilesDir(null), "QCPic.jpg").getParent();
            Log.d("QC_CameraHelper","mTempPath used for capture - "+ DirPath);
            }

        // finish() only schedules the activity to close, so the rest of this method still runs
        // with the unusable path.
        if (!imageHelper.CheckFileExist(DirPath)) {
                Toast.makeText(this, "Invalid input path - " + DirPath + " . Closing camera app. ", Toast.LENGTH_SHORT).show();
                Log.d("QC_CameraHelper", "Invalid input path - " + DirPath + " . Closing camera app.");
                finish();
            }
            assert DirPath != null;
            baseFolder = new File(DirPath);
            Log.d("QC_CameraHelper","END SetUpBasePath");

            String  tempPath = "";
        try {
            ContextWrapper cw = new ContextWrapper(this);
            try {
                tempPath = cw.getFilesDir().getAbsolutePath();
            } catch (Exception ex) {
                imageHelper.Log(ex, "QC_CameraHelper");
                Log.d("QC_CameraHelper", ex.getMessage());
                finishWithError("access StoragePath", ex.getMessage());
            }
             // Temp files live in internal app storage, separate from the output folder.
             tempImageFile = new File(tempPath, "QcTempPic.jpg");

            String tempPath2 = "";
            ContextWrapper cw2 = new ContextWrapper(this);
            try {
                tempPath2 = cw2.getFilesDir().getAbsolutePath();
            } catch (Exception ex) {
                imageHelper.Log(ex, "QC_CameraHelper");
                Log.d("QC_CameraHelper", ex.getMessage());
                finishWithError("access StoragePath", ex.getMessage());
            }

            tempCropFile = new File(tempPath2, "QcCropTempPic.jpg");

            Log.d("QC_CameraHelper", "temp (" + Build.VERSION.SDK_INT + "): " + tempImageFile);
        }catch(Exception ex){
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("initConfiguration:QcTempPic creation failed", ex.getMessage());
        }

            Config.CaptureSupport.DeviceInfo = GetDeviceInfo();
            Config.CaptureSupport.SDKInfo = "COMPANY:Acme® Imaging|NAME:QuickCaptureSDK|VERSION:" +
            "|CODE:3";

            // Only the two toggle settings show the switch button and choose the starting camera;
            // any other value keeps camera "0" with no toggle.
            if(Config.CaptureSupport.CameraToggle == Config.CaptureSupport.CameraToggleType.ENABLE_FRONT_DEFAULT) {
                cameraToggleContainer.setVisibility(View.VISIBLE);
                cameraId = "1";
            }else if(Config.CaptureSupport.CameraToggle == Config.CaptureSupport.CameraToggleType.ENABLE_BACK_DEFAULT){
                cameraToggleContainer.setVisibility(View.VISIBLE);
                cameraId = "0";
            }
        Log.d("QC_CameraHelper","END initConfiguration");
    }

    /**
     * If the device isn't open yet, it tries once more after 1.5 s on the calling thread's looper;
     * createCameraPreviewSession then switches to the external camera if it is still null.
     */
    public final void initCameraPreviewSession() {
        Log.d("QC_CameraHelper","START initCameraPreviewSession");
        if(cameraDevice == null){
            new Handler().postDelayed(() -> {createCameraPreviewSession();}, 1500);
        }else {
            createCameraPreviewSession();
        }
        Log.d("QC_CameraHelper","END initCameraPreviewSession");
    }

    /**
     * Each toast is cancelled after 500 ms, shorter than LENGTH_SHORT, so quick repeated messages
     * don't pile up.
     */
    public final void showToast(final String message) {

        runOnUiThread(() -> {
            Toast mToast = Toast.makeText(CameraHelper.this, message, Toast.LENGTH_SHORT);

            mToast.show();
            mainHandler.postDelayed(() -> mToast.cancel(), 500);
        });
    }

    /**
     * Returns false at the first permission that hasn't been granted; an empty array returns true.
     */
    public final boolean checkPermissions(String[] permissions) {
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(getAppContext(), permission) != PackageManager.PERMISSION_GRANTED)
            {
                Log.d("QC_CameraHelper",permission+" permission not available from parent application.");
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the camera's characteristics to size the JPEG ImageReader, pick a preview size, set
     * the view's aspect ratio, and record flash, AF-region and active-array data. It returns false
     * on camera access errors or null lookups, and openCamera then falls back to the external
     * camera.
     */
    public final Boolean setUpCameraOutputs(int width, int height) {
        Log.d("QC_CameraHelper","START setUpCameraOutputs");
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            assert map != null;
            // Stills use the largest JPEG size, and that size's aspect ratio also filters the
            // preview sizes below; the reader buffers at most 2 images.
            Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new SizeAreaComparator());
            imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            Log.i("QC_CameraHelper", "ImageWidth - " + largest.getWidth() + "ImageHeight  -" + largest.getHeight());
            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

            int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            boolean swappedDimensions = false;
            // Swaps dimensions when the sensor is rotated 90 degrees from the display. For
            // example, portrait (ROTATION_0) with a sensor at 90 makes a 1080x1920 view request
            // 1920x1080 from the camera.
            switch (displayRotation)
            {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    Log.e("QC_CameraHelper","Display rotation is invalid: " + displayRotation);
            }

            Point displaySize = new Point();
            getWindowManager().getDefaultDisplay().getSize(displaySize);
            int rotatedPreviewWidth = width;
            int rotatedPreviewHeight = height;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;

            if (swappedDimensions) {
                Log.i("QC_CameraHelper"," swappedDimensions - true ");
                rotatedPreviewWidth = height;
                rotatedPreviewHeight = width;
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
            }

            // Preview sizes are capped at 1920x1080 no matter how large the display is.
            if (maxPreviewWidth > 1920) {
                maxPreviewWidth = 1920;
            }

            if (maxPreviewHeight > 1080) {
                maxPreviewHeight = 1080;
            }
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, largest);

            // In portrait, width and height are swapped, because camera sizes are given in
            // landscape order.
            if ( this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight(), screenHeight, screenWidth);
            } else {
                textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth(), screenHeight, screenWidth);
            }

            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashSupported = available != null && available;

            // Unboxing throws NullPointerException when the key is missing; that is caught below
            // and ends in the fallback path.
            if (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) >= 1)
            {
                autoFocusRegionSupported = true;
            }
            activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Log.d("QC_CameraHelper","END setUpCameraOutputs");
            return true;
        } catch (CameraAccessException | NullPointerException ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            return false;
        }
    }

    public final void openCamera(int width, int height) {
        Log.d("QC_CameraHelper","START openCamera");

        // Without camera permission checkPermissions only logs, and the activity ends with an
        // error.
        if (ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            checkPermissions(permissions);
            finishWithError("openCamera","No CAMERA Permission");
            return;
        }
        try {
            if(!setUpCameraOutputs(width, height)){
                CaptureWithDefaultCamera();
                return;
            }
            configureTransform(width, height);
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            // If the lock can't be taken within 2.5 s, another open or close still holds it and
            // the activity ends.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
            {
                Log.d("QC_CameraHelper","openCamera-Time out waiting to lock camera opening.");
                finishWithError("openCamera","Time out waiting to lock camera opening.");
                return;
            }
            manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);

            Log.d("QC_CameraHelper","END openCamera");
        } catch (CameraAccessException ex) {
            // The open failed before any device callback could run, so the permit is given back
            // here.
            cameraOpenCloseLock.release();
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("openCamera-mCameraOpenCloseLock",ex.getMessage());
        } catch (Exception ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("openCamera",ex.getMessage());
        }

    }

    public final void setMaxSizes(){
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        Log.d("QC_CameraHelper", "setMaxSizes: screen width:" + screenHeight);
        Log.d("QC_CameraHelper", "setMaxSizes: screen height: " + screenWidth);
    }

    /**
     * Takes the lock, then closes session, device and reader in that order and clears each field,
     * so a later openCamera starts fresh; the finally block always returns the permit.
     */
    public final void closeCamera() {
        try {
            Log.d("QC_CameraHelper","START closeCamera");
            if (null != cameraOpenCloseLock) {
                cameraOpenCloseLock.acquire();
            }
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
            Log.d("QC_CameraHelper","END closeCamera");
        } catch (InterruptedException ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("closeCamera", ex.getMessage());
        } finally
        {
            if (null != cameraOpenCloseLock) {
                cameraOpenCloseLock.release();
            }
        }
    }

    /**
     * Creates a session with two outputs: the preview surface and the ImageReader surface for
     * stills. Only the preview surface is a target of the repeating request. A missing device or
     * texture, or any exception, switches to the external camera.
     */
    public final void createCameraPreviewSession() {
        try {
            Log.d("QC_CameraHelper","START createCameraPreviewSession");
            if(cameraDevice  == null ){
                CaptureWithDefaultCamera();
                return;
            }
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if(texture  == null ){
                CaptureWithDefaultCamera();
                return;
            }

            // Sizing the texture buffer to previewSize makes the camera stream at the size chosen
            // in setUpCameraOutputs.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Grey and black-and-white modes also use the camera's mono effect, so the live
            // preview already looks like the output.
            if ((Config.CaptureSupport.ColorMode == Config.CaptureSupport.ColorModes.GRAY) || (Config.CaptureSupport.ColorMode == Config.CaptureSupport.ColorModes.BLACK_WHITE))
            {
                requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, CameraMetadata.CONTROL_EFFECT_MODE_MONO);
                requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            }
            requestBuilder.addTarget(surface);
            Surface surfaceImageReader = imageReader.getSurface();
            // With a null handler, session callbacks arrive on the calling thread's looper.
            cameraDevice.createCaptureSession(Arrays.asList(surface, surfaceImageReader), new CaptureSessionStateCallback(this), null);
            Log.d("QC_CameraHelper","END createCameraPreviewSession");
        } catch (Exception ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            CaptureWithDefaultCamera();
        }
    }

    /**
     * Sets the texture view matrix so the preview buffer fills the view upright. For ROTATION_90
     * and ROTATION_270 it maps the view onto the swapped buffer, scales to cover, and rotates by
     * 90 * (rotation - 2), giving -90 for ROTATION_90 and 90 for ROTATION_270. ROTATION_180
     * rotates by 180, and ROTATION_0 keeps the identity matrix.
     */
    public final void configureTransform(int viewWidth, int viewHeight) {
        Log.d("QC_CameraHelper","START configureTransform");
        if ((null == textureView) || (null == previewSize))
        {
            return;
        }
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation)
        {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // For example, a 1920x1080 view with a 1440x1080 preview gives max(1080/1080,
            // 1920/1440), which is a scale of about 1.33.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation)
        {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
        Log.d("QC_CameraHelper","END configureTransform");
    }

    public final void takeSingleShot()
    {
        try
        {
            Log.d("QC_CameraHelper","START takeSingleShot");
            if (autoFocusRegionSupported)
            {
                // Square focus region from the array's top-left corner with a side of 98% of the
                // array width; for example, width 4000 gives 3920.
                int focusSize = activeArraySize.width() * 98 / 100;
                Log.d("QC_CameraHelper","Focus area - wF,hF: "+ focusSize +","+ focusSize );
                MeteringRectangle focusArea = new MeteringRectangle(0, 0, focusSize, focusSize, MeteringRectangle.METERING_WEIGHT_MAX - 1);
                Log.d("QC_CameraHelper","isMeteringAreaAFSupported");
                requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
            }
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            // The trigger request is built before the trigger is cleared, so only this one request
            // carries AF start; autoFocusState 1 then waits for the focus result.
            CaptureRequest trigger = requestBuilder.build();
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
            autoFocusState = 1;
            captureSession.capture(trigger, captureCallback, backgroundHandler);
            Log.d("QC_CameraHelper","END takeSingleShot");
        } catch (CameraAccessException ex)
        {
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("takeSingleShot",ex.getMessage());
        }

    }

    public final void lockFocus()
    {
        try
        {
            Log.d("QC_CameraHelper","lockFocus");
            if (autoFocusRegionSupported)
            {
                // Same focus region as takeSingleShot, but focus stays in continuous-picture mode
                // with a start trigger.
                int focusSize = activeArraySize.width() * 98 / 100;
                Log.d("QC_CameraHelper","Focus area - wF,hF: "+ focusSize +","+ focusSize );
                MeteringRectangle focusArea = new MeteringRectangle(0, 0, focusSize, focusSize, MeteringRectangle.METERING_WEIGHT_MAX - 1);
                Log.d("QC_CameraHelper","isMeteringAreaAFSupported");
                requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusArea});
            }
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            autoFocusState = 1;

            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            // Cleared after capture() has taken its built copy, so later builds from the builder
            // don't repeat the trigger.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
            Log.d("QC_CameraHelper","END lockFocus");
        } catch (CameraAccessException ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("lockFocus",ex.getMessage());
        }
    }

    /**
     * Reads the hardware level, logs its name, and returns true for LEGACY and for any level whose
     * constant value is at least LEGACY's (such as LEVEL_3); LIMITED and FULL return false. A
     * lookup failure finishes the activity with an error and returns false.
     */
    public final boolean isHardwareLevelSupported() {
        if (cameraId == null) {
            return false;
        }
        boolean hardwareLevelSupported = false;
        try {
            int deviceLevel = ((CameraManager) getSystemService(CAMERA_SERVICE))
                    .getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            switch (deviceLevel) {
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                    Log.d("QC_CameraHelper","Camera support level: " + "INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                    Log.d("QC_CameraHelper","Camera support level: " + "INFO_SUPPORTED_HARDWARE_LEVEL_FULL");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                    Log.d("QC_CameraHelper","Camera support level: " + "INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY");
                    break;
                case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                    Log.d("QC_CameraHelper","Camera support level: " + "INFO_SUPPORTED_HARDWARE_LEVEL_3");
                    break;
                default:
                    Log.d("QC_CameraHelper","Unknown INFO_SUPPORTED_HARDWARE_LEVEL: " + deviceLevel);
                    break;
            }

            hardwareLevelSupported =
                    (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) ||
                            (CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY <= deviceLevel);
        } catch (Exception ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("isHardwareLevelSupported", ex.getMessage());
            Log.e("QC_CameraHelper", "isHardwareLevelSupported Error", ex);
        }
        return hardwareLevelSupported;
    }

    /**
     * Sends one request with the AE precapture trigger and sets autoFocusState 2, so the next
     * results wait for exposure before the still is taken.
     */
    public final void runPreCaptureSequence()
    {
        try
        {
            Log.d("QC_CameraHelper","START runPreCaptureSequence");
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            autoFocusState = 2;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, null);
            Log.d("QC_CameraHelper","END runPreCaptureSequence");
        } catch (CameraAccessException ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("runPreCaptureSequence",ex.getMessage());
        }
    }

    /**
     * Takes the still into the ImageReader surface, then stops the repeating preview so the frozen
     * frame matches the review. The preview comes back only through unlockFocus.
     */
    public final void captureStillPicture() {
        try {
            Log.d("QC_CameraHelper","START captureStillPicture");

            final CameraDevice device = this.cameraDevice;
            if (null == device) {
                Log.d("QC_CameraHelper","Camera Device is null");
                return;
            }

            final CaptureRequest.Builder captureBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            if (flashSupported) {
                if (flashEnabled) {
                    captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
            }

            int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
            // For example, portrait ROTATION_0 (table value 90) with a sensor at 90 gives (90 + 90
            // + 270) % 360 = 90.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, (jpegOrientations.get(displayRotation) + sensorOrientation + 270) % 360);
            CameraCaptureSession.CaptureCallback stillCaptureCallback = new CaptureResultCallback(this);
            captureSession.stopRepeating();
            captureSession.capture(captureBuilder.build(), stillCaptureCallback, null);
            Log.d("QC_CameraHelper","END captureStillPicture");
        } catch (CameraAccessException ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            // A capture that fails here moves the session over to the external camera.
            CaptureWithDefaultCamera();
        }
    }

    /**
     * Checks the temp image, shows the running count, makes sure the background handler exists,
     * and posts a CompressSaveTask for the cropped or uncropped temp file.
     */
    public final void saveImageToDisk() {

        try {
            Log.d("QC_CameraHelper","START saveImageToDisk");
            boolean accessStatus = imageHelper.CheckFileExist(tempImageFile.toString());
            if (!accessStatus) {
                String error_des = "Failed to save file - No permission granted for write file.Check the write permission for the input folder";
                Log.d("QC_CameraHelper", error_des);
                showToast( "Failed to save file.No permission");
                finishWithError("saveImageToDisk", error_des);
                return;
            }
            // Adds 1 because the current image isn't in the collection until the posted task
            // finishes.
            int CaptureImageCount = Config.Common.CapturedImageCollection.size()+1;

        Log.d("QC_CameraHelper","CapturedImageCollection size: " + Config.Common.CapturedImageCollection.size());
            Log.d("QC_CameraHelper","CapturedCount: " + CaptureImageCount);
            if(Config.CaptureSupport.ShowCaptureCountAndLimit) {
                showToast(String.valueOf(CaptureImageCount) + ((CaptureImageCount == 1) ? " Image Captured" : " Images Captured"));
            }
        Log.d("QC_CameraHelper","CameraCaptureSession Saved: " + tempImageFile);

            // The handler is null between onPause and onResume; a save in that window starts its
            // own thread.
            if(backgroundHandler == null ){
                backgroundThread = new HandlerThread("CameraBackground");
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());
            }
            String tempImagePath ;
            if(useCropTempFile)
            {
                tempImagePath = tempCropFile.toString();

            }else{
                tempImagePath = tempImageFile.toString();
            }
            savingInProgress = true;
            backgroundHandler.post(new CompressSaveTask(this,tempImagePath));
        Log.d("QC_CameraHelper","END saveImageToDisk");

        } catch (ImgException ex) {
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("saveImageToDisk", ex.getMessage());
        }
    }

    /**
     * Stops the preview and aborts pending captures, sends one request that cancels the AF trigger
     * with the current flash setting, then restarts the repeating preview. previewRequest must
     * already exist from updatePreview.
     */
    public final void unlockFocus()
    {
        Log.d("QC_CameraHelper","START unlockFocus");
        try
        {
            if(captureSession != null){
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            }
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

            if (flashSupported && flashEnabled)
            {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else
            {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }

            // Single-shot mode turns AF off between shots; the default mode goes back to
            // continuous-picture focus.
            if (singleShotAf) {
                requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }
            autoFocusState = 0;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);

            autoFocusState = 0;
            captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
            Log.d("QC_CameraHelper","END unlockFocus");
        } catch (CameraAccessException ex)
        {
            imageHelper.Log(ex, "QC_CameraHelper");
            finishWithError("UnlockFocus",ex.getMessage());
        }
    }

    /**
     * Closes the camera, cancels any pending timeout, and returns RESULT_OK with STATUS true and
     * the saved path list.
     */
    public final void finishWithSuccess(){
        closeCamera();

        if (timeoutHandler != null && timeoutRunnable != null) { // cancel the pending callback
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        Intent data = new Intent();
        data.putExtra("STATUS", true);
        data.putExtra("DESCRIPTION", "");
        data.putExtra("fileCollection", Config.Common.CapturedImageCollection);
        setResult(RESULT_OK, data);

        finish(); // Returning with completed status to the parent activity.
    }

    /**
     * Also returns RESULT_OK, so callers must read STATUS, which is false here. For example,
     * "openCamera" with "No CAMERA Permission" gives "Failure in Camera section : at openCamera No
     * CAMERA Permission".
     */
    public final void finishWithError(String errType,String errorDescription){

        if (timeoutHandler != null && timeoutRunnable != null) { // cancel the pending callback
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }

        Intent data = new Intent();
        data.putExtra("STATUS", false);
        String capturedDescription  = "Failure in Camera section" + " : " + "at " +errType;
        if(errorDescription != null && (!errorDescription.isEmpty()) ){
            capturedDescription = capturedDescription + " " +  errorDescription;
        }
        data.putExtra("DESCRIPTION", capturedDescription);
        data.putExtra("fileCollection", "");
        setResult(RESULT_OK, data);
        finish(); // Returning with error status to the parent activity.
    }

    /**
     * Switches between review and preview: showing review sets stage 2, disables the shutter and
     * clears the overlay; hiding it sets stage 1 and enables the shutter.
     */
    public final void setReviewVisible(Boolean visibility){

        if(visibility){
            if(reviewFrame.getVisibility() == View.INVISIBLE ) {
                reviewFrame.setVisibility(View.VISIBLE);
            }
            pictureButton.setEnabled(false);
            reviewStage = 2;
            drawOverlay(false);
        }else{
            if(reviewFrame.getVisibility() == View.VISIBLE) {
                reviewFrame.setVisibility(View.INVISIBLE);
            }
            pictureButton.setEnabled(true);
            reviewStage = 1;
        }
    }

    /**
     * Shows tempImageFile on the review screen. Stage 2 is set first so that updatePreview turns
     * the torch off. With false, detection and cropping start on a full-size copy; with true, as
     * the crop-mode switches pass it, only the existing polygon is shown.
     */
    public final void showCaptureReview(Boolean ImportedImage){
        Log.d("QC_CameraHelper","START ShowCaptureReview");
        reviewStage = 2;
        useCropTempFile = false;

        if((!Config.CaptureSupport.UseDefaultCamera) && (Config.CaptureSupport.CaptureMode == Config.CaptureSupport.CaptureModes.CAMERA_CAPTURE_REVIEW)){
            updatePreview();
        }
        if (!tempImageFile.exists()) {
            return;
        }
        runOnUiThread(() -> { //ui thread for image operations.
            Bitmap bfBitmap;
            try {

                int destHeight = reviewFrame.getHeight();
                int destWidth = reviewFrame.getWidth();

                // A version scaled to the review frame is used for display; the crop below loads
                // the image again at full size.
                Bitmap baseBitmap = imageHelper.LoadImage(tempImageFile.getAbsolutePath(),destHeight,destWidth);

                bfBitmap = handleColorMode( baseBitmap );
                if(Objects.equals(cameraId, "1")) {
                    bfBitmap = ImgHelper.rotateBitmap(bfBitmap,1,true);
                }

                reviewImage.setImageBitmap(bfBitmap);

                if(Config.CaptureSupport.DocumentCropping == Config.CaptureSupport.CroppingType.DisableCropping){
                    showLoading("Cropping",false);
                }else {
                    if (!ImportedImage) {
                        enableDisableReviewControls(false);
                        Bitmap baseBitmap2 = imageHelper.LoadImage(tempImageFile.getAbsolutePath(), 0, 0);
                        Bitmap bfBitmap2 = handleColorMode( baseBitmap2 );
                        initImageCrop(bfBitmap2);
                    }else {
                        polygonView.setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.ReviewCropCtrlBottom).setVisibility(View.VISIBLE);
                    reCropButton.setVisibility(View.INVISIBLE);
                    initCropButton.setVisibility(View.VISIBLE);
                }

            } catch (ImgException ex) {
                showLoading("Scanning document",false);
                imageHelper.Log(ex, "QC_CameraHelper");
                finishWithError("ShowCaptureReview", ex.getMessage());
                return;
            }

            // ID capture buttons depend on how many sides are held: none means prompt for the
            // back, one means only done stays available.
            if(Config.CaptureSupport.CaptureProfile == Config.CaptureSupport.ProfileType.ID_CAPTURE){
                int capturedCount = capturedBitmaps.size();
                TextView addMoreText = findViewById(R.id.textLabel3);
                if(capturedCount == 0){
                    addMoreText.setText("Add Back side");
                    doneCaptureButton.setVisibility(View.INVISIBLE);
                    hintText = "Capture ID Card Back";
                }else if (capturedCount == 1){
                    findViewById(R.id.btn_save_img_container).setVisibility(View.INVISIBLE);
                    doneCaptureButton.setVisibility(View.VISIBLE);
                }else{
                    addMoreText.setText("Add more");
                }


            }
            setReviewVisible(true);
        });
        if (timeoutHandler != null && timeoutRunnable != null) { // cancel the pending callback
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        Log.d("QC_CameraHelper","END ShowCaptureReview");
    }

    /**
     * Safe to call from any thread, since the view change is posted to the UI thread.
     */
    public final void showLoading(String loadingText,boolean show) {
        runOnUiThread(() -> {
            LinearLayout loadingLayout = findViewById(R.id.loadingLayout);
            if (show) {
                loadingLayout.setVisibility(View.VISIBLE);
                TextView loadingTextView = loadingLayout.findViewById(R.id.loadingLayoutText);
                loadingTextView.setText(loadingText);
            } else {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Re-enters review without running detection, then swaps in the crop button and label. This
     * block runs after the review block posted by showCaptureReview, so its visibility settings
     * override that one's.
     */
    public final void showCropMode(){
        showCaptureReview(true);
        runOnUiThread(() -> {
            reCropButton.setVisibility(View.INVISIBLE);
            initCropButton.setVisibility(View.VISIBLE);

            View btn_re_Crop_text = findViewById(R.id.textLabel_Init_reCrop);
            btn_re_Crop_text.setVisibility(View.INVISIBLE);
            View btn_Crop_text = findViewById(R.id.textLabel_Init_crop);
            btn_Crop_text.setVisibility(View.VISIBLE);

            showLoading("Analysing & Reviewing" ,false);
        });
    }

    /**
     * Same as showCropMode but shows the recrop controls; it leaves the loading indicator alone.
     */
    public final void showRecropMode(){

        showCaptureReview(true);

        runOnUiThread(() -> {
            reCropButton.setVisibility(View.VISIBLE);
            initCropButton.setVisibility(View.INVISIBLE);

            View btn_re_Crop_text = findViewById(R.id.textLabel_Init_reCrop);
            btn_re_Crop_text.setVisibility(View.VISIBLE);
            View btn_Crop_text = findViewById(R.id.textLabel_Init_crop);
            btn_Crop_text.setVisibility(View.INVISIBLE);

        });
    }

    /**
     * Sizes the polygon view to the image plus scanPadding on each side; for example, an 800x600
     * image with a padding of 16 gives 832x632.
     */
    public final void showCroppedImage(Bitmap CroppedImage){
        int scanPadding = (int) getResources().getDimension(R.dimen.scanPadding);
        FrameLayout.LayoutParams cardViewParams = new FrameLayout.LayoutParams(CroppedImage.getWidth() + 2 * scanPadding, CroppedImage.getHeight() + 2 * scanPadding);
        cardViewParams.gravity = Gravity.CENTER;
        runOnUiThread(() -> {
            reviewImage.setImageBitmap(CroppedImage);
            polygonView.setLayoutParams(cardViewParams);
            polygonView.setVisibility(View.VISIBLE);
            enableDisableReviewControls(true);
        });
    }

    /**
     * Hands the polygon view to the review cropper and runs detection on a background thread, so
     * the call returns before cropping is done.
     */
    public final void initImageCrop(Bitmap bfBitmap) {
        Log.d("QC_CameraHelper","START initImageCrop");
        if (!tempImageFile.exists()) {
            return;
        }
        reviewCropSupport.SetPoligonView(polygonView);
        AsyncTask.execute(() -> cropCapturedImage(bfBitmap));

        if (timeoutHandler != null && timeoutRunnable != null) { // cancel the pending callback
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        Log.d("QC_CameraHelper","END initImageCrop");
    }


    /**
     * Starts a detection only when none is pending; until then, repeated calls are ignored.
     */
    public final void startLiveDetection() {
        if (detectionFuture == null || detectionFuture.isDone()) {
            liveDetectCropSupport.SetPoligonViews(polygonViewLive, polygonView);
            detectionFuture = executor.submit(this::detectLiveShape);
        }
    }

    /**
     * Crops to the polygon in the background, then shows the cropped file and sets useCropTempFile
     * so the next save uses it. It does nothing for an invalid polygon or a null file, and shows a
     * toast if the result can't be loaded.
     */
    public final void startCropping(File imageFile) {
        if (!polygonView.isValidShape(polygonView.getPoints())) {
            return;
        }
        if (imageFile == null)
            return;
        AsyncTask.execute(() -> {
            reviewCropSupport.StartCropping(imageFile);
            runOnUiThread(() -> {
                int destHeight = reviewFrame.getHeight();
                int destWidth = reviewFrame.getWidth();
                Bitmap bfBitmap = null;
                try {
                    bfBitmap = handleColorMode(imageHelper.LoadImage(imageFile.getAbsolutePath(), destHeight, destWidth));
                } catch (ImgException e) {
                    showLoading("Cropping",false);
                    imageHelper.Log(e, "QC_CameraHelper");

                }
                if (bfBitmap != null) {
                    polygonView.setVisibility(View.INVISIBLE);
                    reviewImage.setImageBitmap(bfBitmap);
                    useCropTempFile = true;
                    showLoading("Analysing & Reviewing" ,false);
                } else {
                    showLoading("Cropping",false);
                    Toast.makeText(this, "Failed to load image", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

}
