/*
 * Holds the SDK's settings as mutable static fields, shared across the whole process and read and
 * written by the capture classes. For example, CameraStartListener overwrites UseDefaultCamera and
 * may replace DocumentCropping at startup. Nested enums list the allowed values for colour,
 * capture mode, camera toggle, profile, cropping and crop filter. The values last for the life of
 * the process, so settings from one capture carry into the next unless reset.
 */
package com.evdalix.quickcapture.sdk;

import java.util.ArrayList;

public class Config {

    //region Common
    public static class Common{
        /**
         * Static list of captured image paths, so entries stay until something clears them.
         */
        public static ArrayList<String> CapturedImageCollection = new ArrayList<String>();
    }
    //endregion

    //region Image Capture
    public static class CaptureSupport{

        public static String OutputPath = "";
        public static Boolean CaptureSound = false;
        public static Boolean CaptureReview = true;
        public static Boolean EnableFlash = false;
        public static Boolean ShowCaptureCountAndLimit = false;

        public enum ColorModes {
            RBG,
            GRAY,
            BLACK_WHITE;
        }

        public static ColorModes ColorMode = ColorModes.RBG;
        public static String LastLogInfo = "";
        public static String LogFilePath = "";
        public static int MaxPage = 0;
        public static String DeviceInfo = "";

        public enum CaptureModes  {
            CAMERA_CAPTURE_REVIEW,
            SYSTEM_CAMERA_CAPTURE_REVIEW,
            IMAGE_ATTACH_REVIEW
        }

        /**
         * Protected, so only this package and subclasses can write it. CameraStartListener sets it
         * true only for SYSTEM_CAMERA_CAPTURE_REVIEW.
         */
        protected  static Boolean UseDefaultCamera = false;

        public enum CameraToggleType {
            DISABLED,
            ENABLE_FRONT_DEFAULT,
            ENABLE_BACK_DEFAULT
        }

        public static CameraToggleType CameraToggle = CameraToggleType.ENABLE_BACK_DEFAULT;
        public static Boolean EnableTouchToFocus = false;
        public static CaptureModes CaptureMode = CaptureModes.CAMERA_CAPTURE_REVIEW;

        public enum ProfileType{
            DEFAULT,
            ID_CAPTURE
        }

        public static ProfileType CaptureProfile = ProfileType.DEFAULT;

        public enum CroppingType{
            DisableCropping,
            AutoCrop,
            LiveDetection
        }

        /**
         * CaptureResultListener starts live detection only when this is LiveDetection.
         * CameraStartListener turns LiveDetection into AutoCrop in IMAGE_ATTACH_REVIEW mode.
         */
        public static CroppingType DocumentCropping  = CroppingType.AutoCrop;
        public static boolean PerspectiveCorrection  = true;

        public enum CropImageFilterType{
            NONE,
            ENHANCE_COLOR,
            REMOVE_SHADOW,
            XEROX_FILTER
        }

        public static CropImageFilterType CropFilter = CropImageFilterType.NONE;
        public static String SDKInfo = "";

        public static String BottomStampData = "";
    }
    //endregion
}
