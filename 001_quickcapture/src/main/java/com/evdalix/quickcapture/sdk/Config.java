package com.evdalix.quickcapture.sdk;

public class Config {
  public static class CaptureSupport {
    public static String OutputPath = "";
    
    public static Boolean CaptureSound = Boolean.valueOf(false);
    
    public static Boolean CaptureReview = Boolean.valueOf(true);
    
    public static ColorModes ColorMode = ColorModes.RBG;
    
    public static Boolean UseDefaultCamera = Boolean.valueOf(false);
    
    public static Boolean EnableTouchToFocus = Boolean.valueOf(false);
    
    public static Boolean EnableFlash = Boolean.valueOf(false);
    
    public static Boolean ShowCaptureCountAndLimit = Boolean.valueOf(false);
    
    public static int CameraToggle = 2;
    
    public static int MaxPage = 0;
    
    public static CaptureProfileType CaptureProfile = CaptureProfileType.DEFAULT;
    
    public static String BottomStampData = "";
    
    public static CroppingType DocumentCropping = CroppingType.AutoCrop;
    
    public static boolean PerspectiveCorrection = true;
    
    public static CropImageFilterType CropFilter = CropImageFilterType.EnhanceColor;
    
    public static String SDKInfo = "";
    
    public static String DeviceInfo = "";
    
    public static String LastLogInfo = "";
    
    public static String LogFilePath = "";
    
    public static enum CaptureProfileType {
      DEFAULT, ID_CARD;
    }
    
    public static enum ColorModes {
      RBG, GRAY, BLACK_WHITE;
    }
    
    public static enum CropImageFilterType {
      NoFilter, EnhanceColor;
    }
    
    public static enum CroppingType {
      DisableCropping, AutoCrop, LiveDetection;
    }
  }
}
