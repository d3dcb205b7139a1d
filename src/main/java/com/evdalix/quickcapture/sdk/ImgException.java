/*
 * Wraps a failure with a numeric code from the constants below, the message and the underlying
 * cause, so callers can tell failures apart by code while getMessage and the stack trace still
 * carry the message.
 */
package com.evdalix.quickcapture.sdk;

public class ImgException extends Exception {

    public static final int CREATE_FILE_ERROR       = -100;
    public static final int IMAGE_ROTATION_ERROR    = -101;
    public static final int LOAD_TO_BUFFER_ERROR    = -102;
    public static final int DELETE_FILE_ERROR       = -103;
    public static final int GET_ROTATION_ERROR       = -104;
    public static final int ROTATE_BITMAP_ERROR       = -105;
    public static final int BITMAP_RESIZE_ERROR       = -106;
    public static final int CAMERA_HELPER_ERROR       = -107;
    public static final int LOG_CREATION_ERROR       = -108;

    public final int errorCode;
    public final String errorMessage;


    public ImgException(int errorCode,String errorMessage, Exception ex){
        super(errorMessage, ex);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString(){
        // Gives for example "QuickCapture - -100 - message" for CREATE_FILE_ERROR, since every
        // code is negative.
        return "QuickCapture - " + this.errorCode + " - " + this.errorMessage;
    }

}
