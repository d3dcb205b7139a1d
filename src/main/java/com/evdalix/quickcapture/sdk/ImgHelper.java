/*
 * Turns captured photos into resized, rotated and optionally watermarked JPEG files, using a
 * native library and OpenCV, and bundles lists of JPEG paths into TIFF or PDF files. One static
 * native handle is created once by Init from the constructor and holds the settings: quality,
 * layout, DPI, custom size and maximum size. The set methods write those settings, and the
 * compress, thumbnail, layout and TIFF/PDF methods read them back through native getters. A
 * typical path is LoadImage or a caller's Bitmap, then GetThumbnail scaling by the factor from
 * getSamplingSize, then addWatermark while the static unlocked flag is false, then saveToFile,
 * which writes the DPI into the encoded bytes. The last-capture builders read shared Config
 * collections and report results as strings prefixed "SUCCESS:::" or "FAILED:::".
 */
package com.evdalix.quickcapture.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.UUID;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ImgHelper {

    /**
     * Enumeration to set the DPI.
     * */
	public enum DPI {
		// Enum defines DPI types.
		DPI_100,
		DPI_150,
		DPI_200,
		DPI_300,
		DPI_500,
		DPI_600
	}
	public enum COLOR_MODE { RBG_COLOR, GRAY_SCALE }
	// Enum defines image color mode types.

    /**
     * Enumeration to set the predefined layout.
     * */
	public enum LayoutType { A0 , A1 , A2 , A3 , A4 , A5 , A6 , A7 , PHOTO , CUSTOM	}
	
	/**
     * Enumeration to set the image quality.
     * */
	public enum ImageQuality { Photo_Quality,Document_Quality,Compressed_Document }
	// Native handle shared by all instances
	public static long handle = 0;
	/**
	 * Used as the tag for every log line and appended to the ImgException messages built in this
	 * class.
	 */
	public final String logTag = "QC_ImageHelper";
	// Whether the library has been unlocked with a licence
	public static boolean unlocked = false;
    /**
     * Native licence check; returns whether it succeeded and may write error text into outsbError.
     */
    public static native boolean unlockLibrary(Context context, String LicenseFileData, StringBuffer outsbError);

	// Unlocks Image Helper library.
	public boolean UnlockImagingLibrary(String licenseFileData) throws Exception {
		try {
			StringBuffer outsbError = new StringBuffer("");
			// Missing licence data or a missing context returns false without calling the native
			// unlock, and leaves the static unlocked flag as it was.
			if (licenseFileData == "" || licenseFileData == null) {
				return false;
			} else {
				if (context == null) {
					return false;
				}

				try {
					// The flag is static, so a failed call here turns the watermark back on for
					// every instance, not just this one.
					unlocked = unlockLibrary(context, licenseFileData, outsbError);
					// A success that still carries error text is thrown as an exception, although
					// unlocked has already been set to true by the line above.
					if (unlocked && outsbError.length() > 0) {
						throw new Exception(outsbError.toString());
					}
				} catch (Exception e) {
					// Any exception, including the one thrown above, is rewrapped using only its
					// toString text, so the original stack trace is not kept.
					throw new Exception(e.toString());
				}
				return unlocked;
			}
		}catch(Exception e){
			throw e;
		}
	}

	// Converts Bitmap to Gray scale image.
	public Bitmap convertToGrayScale(Bitmap originalBitmap){
		// Mat is an OpenCV matrix class
		Mat mat = new Mat(originalBitmap.getWidth(), originalBitmap.getHeight(), CvType.CV_8UC4);
		Mat resultMat = new Mat();
		// convert bitmap to Mat object
		org.opencv.android.Utils.bitmapToMat(originalBitmap, mat);
		// Collapses the four-channel Mat filled by bitmapToMat into a single grey channel.
		Imgproc.cvtColor(mat, resultMat, Imgproc.COLOR_RGBA2GRAY);

		// Get a bitmap
		Bitmap resultBitmap = Bitmap.createBitmap(resultMat.cols(),  resultMat.rows(),Bitmap.Config.ARGB_8888);
		// convert Mat object to bitmap
		Utils.matToBitmap(resultMat,resultBitmap);
		// matToBitmap spreads the single grey channel back across the ARGB_8888 bitmap, giving a
		// grey image of the same size.
		return resultBitmap;
	}

	// Converts Bitmap to Black and White image.
	public Bitmap convertToBlackAndWhite(Bitmap originalBitmap){
		Mat mat = new Mat(originalBitmap.getWidth(), originalBitmap.getHeight(), CvType.CV_8UC4);
		org.opencv.android.Utils.bitmapToMat(originalBitmap, mat);

		Mat grayMat = new Mat();
		Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_RGBA2GRAY);

		Mat bwMat = new Mat();

		// Grey values above 128 become 255 and all others become 0; for example 129 turns white
		// and 128 turns black.
		Imgproc.threshold(grayMat, bwMat, 128, 255, Imgproc.THRESH_BINARY);
		Bitmap resultBitmap = Bitmap.createBitmap(bwMat.cols(),
				bwMat.rows(),
				Bitmap.Config.ARGB_8888);

		Utils.matToBitmap(bwMat,resultBitmap);

		return resultBitmap;
	}

	/** Native call made on initialization to enable the watermark.
	 * */
	public static native void enableWatermark();

    /**
     * Returns the native handle that every other native call here takes; Init stores it in the
     * static field only once.
     */
    public native long init();
	public native void uinit(long handle);

	/**
	 * Each setter and getter pair stores or reads one setting on the native side, keyed by the
	 * handle. The quality and layout ints are the ordinals of ImageQuality and LayoutType, as
	 * SetCustomLayOut and getCurrentImageQuality show.
	 */
	public native void setImageQuality(long handle, int ImageQuality);
	public native int getImageQuality(long handle);
	public native void setPageLayout(long handle, int LayOut);
	public native int getPageLayout(long handle);
	public native void setCustomWidth(long handle, int Width);
	public native int getCustomWidth(long handle);
	public native void setCustomHeight(long handle, int Height);
	public native int getCustomHeight(long handle);
	public native void setDPI(long handle, int DPI);
	public native int getDPI(long handle);
	public native void setConversionType(long handle, int ConversionType);
	public native int getConversionType(long handle);
	public native void setMaxSize(long handle, int MaxSize);
	public native int getMaxSize(long handle);
	/**
	 * Computed on the native side from the current settings; the compress methods and
	 * GetScreenLayoutSize use these values as the target page size.
	 */
	public native int getRequiredWidth(long handle);
	public native int getRequiredHeight(long handle);
	public native void setThumbnailHeight(long handle, int ThumbnailHeight);
	public native int getThumbnailHeight(long handle);
	public native void setThumbnailWeight(long handle);
	public native int getThumbnailWeight(long handle);
	/**
	 * Quality passed to Bitmap.compress in the save paths and to the native TIFF/PDF builders.
	 */
	public native int getJPEGQuality(long handle);
	static {
		// Runs once when the class is first loaded, so the native methods resolve before any
		// constructor or static native call.
		System.loadLibrary("imghlp");
		// convertToGrayScale and convertToBlackAndWhite call OpenCV
		System.loadLibrary("opencv_java4");
	}
	/**
	 * UnlockImagingLibrary needs this field, and addWatermark reads display density from it, so
	 * the watermark path requires it to be non-null; it stays null when the constructor is given
	 * null.
	 */
	public Context context = null;
	/**
	 * Keeps a non-null context and initialises the native side; any failure from Init is rethrown
	 * unchecked, so construction either ends with a usable handle or throws.
	 */
	public ImgHelper(Context activityContext)  {
		if(activityContext != null)
			context = activityContext;

		try {
			Init();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	// Initialize Image Help library with default configuration.
	public void Init() throws Exception {
		// Runs on every construction, before the handle check, so the watermark switch is sent to
		// native code even when the handle already exists.
		this.enableWatermark();

		// The handle is static, so only the first instance creates it and later instances share
		// the same native settings; changing a setting through one instance changes it for all of
		// them.
		if (handle == 0 )
		{
            try {
				handle = init();
			} catch (Exception ex)
			{
				throw new Exception(ex.toString());
			}
		}
	}

	// Compresses Bitmap and stores to output Path.
	public Boolean CompressToJPEG(Bitmap bm, String outputURI) throws ImgException {
		// Reads quality and target size, scales to fit, watermarks unless unlocked, then writes
		// the file; the result is saveToFile's, which is true whenever no exception is thrown.
		int JPEG_Quality = getJPEGQuality(handle);

		int reqHeight = getRequiredHeight(handle);
		int reqWidth = getRequiredWidth(handle);


		// GetThumbnail may return bm itself; addWatermark works on a copy, so the caller's bitmap
		// is not drawn on, but when unlocked that same object is compressed directly.
		Bitmap resultantBitmap = GetThumbnail(bm, reqHeight, reqWidth, true);

		if (! unlocked)
			resultantBitmap = addWatermark(resultantBitmap);

		return saveToFile(resultantBitmap, Bitmap.CompressFormat.JPEG, JPEG_Quality, outputURI);
	}

	// Sets a custom width for the library.
	public void setCustomWidth(int CustomWidth) {
		setCustomWidth(handle, CustomWidth);
	}

	// Sets a max expected size.
	public void setMaxSize(int MaxSize) {
		setMaxSize(handle, MaxSize);
	}

	// Sets a custom height for the library.
	public void setCustomHeight(int CustomHeight) {
		setCustomHeight(handle, CustomHeight);
	}

	// Sets custom width and height to exact length.
	public void SetCustomLayOut(int CustomWidth, int CustomHeight) {
		// The layout is switched to CUSTOM by its ordinal before the two sizes are stored.
		setPageLayout(handle, LayoutType.CUSTOM.ordinal());
		setCustomWidth(handle, CustomWidth);
		setCustomHeight(handle, CustomHeight);
	}

	// Sets predefined layout.
	public void SetPageLayout(Integer LayOut) {
		// LayOut is unboxed to an int; a null Integer throws NullPointerException here.
		setPageLayout(handle, LayOut);
	}

	// Sets the image quality.
	public void SetImageQuality(Integer Quality) {
		setImageQuality(handle, Quality);
	}

	// Gets library configured layout set in PageLayout method.
	public int GetPageLayout() {
		return getPageLayout(handle);
	}

	// Sets DPI of the image.
	public void SetDPI(Integer DPI) {
		// saveToFile later writes this value into each saved JPEG, and the TIFF/PDF builders
		// receive it for both axes.
		setDPI(handle, DPI);
	}

	// Compresses Bitmap and stores to output Path.
	public Bitmap CompressAndGetThumbnail(String inputURI, String outputURI) throws ImgException {
		// Loads the file scaled to the required size, saves it at the configured quality, then
		// returns a second downscale bounded by 600 by 600 for display. Unlike the Bitmap
		// overloads, this path never adds the watermark.
		int JPEG_Quality = getJPEGQuality(handle);

		int reqHeight = getRequiredHeight(handle);
		int reqWidth = getRequiredWidth(handle);

		Bitmap bitmap = LoadImage(inputURI, reqHeight, reqWidth);
		// null means the path does not exist or the file could not be decoded.
		if (bitmap == null) {
			throw new ImgException(ImgException.LOAD_TO_BUFFER_ERROR, "Could not load " + inputURI + " in " + logTag, new FileNotFoundException(inputURI));
		}
		saveToFile(bitmap, Bitmap.CompressFormat.JPEG, JPEG_Quality, outputURI);

		// Create thumbnail
		bitmap = GetThumbnail(bitmap, 600, 600, true);
		return bitmap;
	}

	// Compresses Bitmap and returns thumbnail.
	public Bitmap CompressAndGetThumbnail(Bitmap bm, String outputURI, int RotationDegree) throws ImgException {
		// The steps run in order: scale, then rotate, then watermark, so the mark sits along the
		// bottom of the upright image and appears in both the saved file and the returned
		// thumbnail.
		int JPEG_Quality = getJPEGQuality(handle);

		int reqHeight = getRequiredHeight(handle);
		int reqWidth = getRequiredWidth(handle);
		boolean aspectRatio = true;
		// When no scaling is needed, the bitmap handed to rotateBitmapDegree is the caller's bm,
		// and that method recycles it, so callers must not reuse bm after a positive
		// RotationDegree.
		Bitmap bitmap = GetThumbnail(bm, reqHeight, reqWidth, aspectRatio);

		// Rotate if required
		if (RotationDegree > 0)
			bitmap = rotateBitmapDegree(bitmap, RotationDegree);

		if (! unlocked)
			bitmap = addWatermark(bitmap);

		saveToFile(bitmap, Bitmap.CompressFormat.JPEG, JPEG_Quality, outputURI);

		// Create thumbnail
		bitmap = GetThumbnail(bitmap, 600, 600, aspectRatio);
		return bitmap;
	}

	// Compresses Bitmap and stores to output Path.
	public Boolean CompressToJPEG(String inputURI, String outputURI) throws ImgException {
		// Passing 0, 0 makes LoadImage keep the full size apart from EXIF rotation, so the scaling
		// happens only once, in the Bitmap overload.
		Bitmap bitmap = LoadImage(inputURI, 0, 0);
		// null means the path does not exist or the file could not be decoded.
		if (bitmap == null) {
			return false;
		}

		return CompressToJPEG(bitmap, outputURI);
	}

	// Returns thumbnail of provided Bitmap.
	public Bitmap GetThumbnail(Bitmap bm, int reqHeight, int reqWidth, Boolean AspectRatio) throws ImgException {
		// RAW height and width of image
		final int width = bm.getWidth();
		final int height = bm.getHeight();
		float scale;

		// The factor is applied to both axes, so the aspect ratio is always kept; for example 0.5
		// turns 4000x3000 into 2000x1500. A factor of exactly 1.0 returns the same object the
		// caller passed in.
		scale = getSamplingSize(handle, height, width, reqHeight, reqWidth);
		if (scale == 1.0f) {
			return bm;
		}

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();

		// Resize the bit map
		matrix.postScale(scale, scale);

		// RECREATE THE NEW BITMAP
		try{
			// With filtering on, createBitmap smooths the scaled pixels; any Exception it throws
			// becomes ImgException BITMAP_RESIZE_ERROR.
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,matrix, true);
			return resizedBitmap;
		}catch (Exception ex)
		{
			throw new ImgException(ImgException.BITMAP_RESIZE_ERROR, "Exception while RESIZING BITMAP" + logTag, ex);
		}
	}

	// Loads image by path.
	public Bitmap LoadImage(String inputURI, int reqHeight, int reqWidth) throws ImgException {
		float rotationDegrees;

		// A missing file returns null instead of throwing.
		if (!CheckFileExist(inputURI))
			return null;

		// Decoded at full resolution with default options, so the whole image is held in memory
		// before any scaling.
		Bitmap mBitmap = BitmapFactory.decodeFile(inputURI, new BitmapFactory.Options());
		// A file that cannot be decoded returns null too.
		if (mBitmap == null)
			return null;
		// getRotation throws ImgException GET_ROTATION_ERROR if the EXIF data cannot be read.
		rotationDegrees = getRotation(inputURI);

		// With no requested size and no rotation, the decoded bitmap is returned untouched; with a
		// rotation, the image's own size becomes the target the scale is computed against.
		if (reqWidth <= 0 || reqHeight <= 0)
		{
			if (rotationDegrees == 0.0f) {
				return mBitmap;
			} else {
				reqWidth = mBitmap.getWidth();
				reqHeight = mBitmap.getHeight();
			}
		}

		float scale;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// Rotation comes first and scaling second in the same matrix, so createBitmap does both in
		// one pass; a 90 or 270 degree rotation swaps the width and height of the result.
		matrix.postRotate(rotationDegrees);

		final int width = mBitmap.getWidth();
		final int height = mBitmap.getHeight();
		scale = getSamplingSize(handle, height, width, reqHeight, reqWidth);

		matrix.postScale(scale, scale);
		// RECREATE THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height,
				matrix, true);
		return resizedBitmap;
	}

	// Returns thumbnail by byte array input.
	public Bitmap getThumbImage(byte[] sourceByteArray, int reqHeight, int reqWidth, Boolean AspectRatio) throws ImgException {
		Bitmap decodedByte;
		// Null input returns null before any decoding.
		if (sourceByteArray == null)
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Asks for ARGB_8888 so decoded thumbnails use the same config as the other bitmaps
		// created here.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		decodedByte = BitmapFactory.decodeByteArray(
				sourceByteArray, 0, sourceByteArray.length, options);
		// Bytes that are no image return null as well.
		if (decodedByte == null)
			return null;

		return GetThumbnail(decodedByte, reqHeight, reqWidth, AspectRatio);
	}

	/**
	 * Compresses into memory first so header bytes can be changed before anything reaches the
	 * disk; the path is used as given, with no extension appended.
	 */
	public final Boolean saveToFile(Bitmap bitmapPicture, Bitmap.CompressFormat format, int quality, String FullPathNameWithoutExtension) throws ImgException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmapPicture.compress(format, quality, byteArrayOutputStream);
		byte[] byteArray;
		byteArray = byteArrayOutputStream.toByteArray();

		Boolean blnResult = true;
		BufferedOutputStream bos = null;
		// Size in whole kilobytes, rounded down; used only for the log line.
		int fileSize = byteArray.length/1024;
		Log.d(logTag,"FileSize -"+ fileSize);

		// Write the DPI into the JFIF header density fields
		int dpi = getDPI(handle);
		// Offset 13 gets unit 1, and offsets 14 to 17 get dpi twice as big-endian 16-bit values;
		// for dpi 300 (0x012C) the bytes are 01, 01 2C, 01 2C. This depends on the header sitting
		// at the start of the stream, and every caller here passes JPEG.
		byteArray[13] = (byte) 0x01;
		byteArray[14] = (byte) (dpi >> 8);
		byteArray[15] = (byte) (dpi & 0x00FF);
		byteArray[16] = (byte) (dpi >> 8);
		byteArray[17] = (byte) (dpi & 0x00FF);

		File f = new File(FullPathNameWithoutExtension);
			
		try {
			// createNewFile does nothing if the file already exists, and FileOutputStream then
			// truncates it, so an existing file is replaced.
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			bos = new BufferedOutputStream(fos);
			bos.write(byteArray);
		} catch (IOException e) {			
			// Failures while opening or writing become ImgException CREATE_FILE_ERROR.
			throw new ImgException(ImgException.CREATE_FILE_ERROR,"Exception while SaveToFile in " + logTag, e);
		} finally {
			try {
				// Flush and close run even after a write failure; a failure here also becomes CREATE_FILE_ERROR
				// and replaces any exception already thrown from the try block.
				if (bos != null) 
				{
					bos.flush();
					bos.close();
				}
			} catch (Exception e) {
				throw new ImgException(ImgException.CREATE_FILE_ERROR,"Exception while SaveToFile in " + logTag, e);
			}
		}
		// Always true when the method returns normally; failures show up only as exceptions.
		return blnResult;
	}

	public boolean deleteFile(String inURI) throws ImgException {
		File fdelete;
		try {
			fdelete = new File(inURI);
			// Returns false only for a path that does not exist; when the file exists it returns
			// true whatever File.delete itself reports.
			if (!fdelete.exists()) return false;
			fdelete.delete();
			return true;
		} catch (Exception ex) {
			throw new ImgException(ImgException.DELETE_FILE_ERROR, "Exception while deleting file in " + logTag, ex);
		}
	}

	public boolean CheckFileExist(String inURI) throws ImgException {
		File fileCheck;
		try {
			// new File(null) throws NullPointerException, which is caught and rethrown as
			// ImgException DELETE_FILE_ERROR, as in deleteFile.
			fileCheck = new File(inURI);
			if (fileCheck.exists()) return true;
			else return false;
		} catch (Exception ex) {
			throw new ImgException(ImgException.DELETE_FILE_ERROR, "Exception while checking file in " + logTag, ex);
		}
	}

	/**
	 * Recycles source once the rotated copy exists, so the caller gives up ownership of source.
	 */
	public static Bitmap rotateBitmapDegree(Bitmap source, int rotationDegrees) throws ImgException {
		Matrix matrix = new Matrix();
		matrix.setRotate(rotationDegrees);
		try {
			final Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			source.recycle();
			return bitmap;
		} catch (Exception e) {
			throw new ImgException(ImgException.IMAGE_ROTATION_ERROR, "Exception while Rotating image", e);
		}
	}

	public static Bitmap rotateBitmap(Bitmap source, int orientation,boolean mirrorImageNeeded) throws ImgException {
		Matrix matrix = new Matrix();
		// Maps EXIF orientation codes 2 to 8 to a mirror and/or a rotation, for example 6 to 90
		// degrees and 8 to -90; code 1 and unknown values leave the identity matrix.
		switch (orientation) {
			case 2:
				matrix.setScale(-1,1);
				break;
			case 3:
				matrix.setRotate(180);
				break;
			case 4:
				matrix.setRotate(180);
				matrix.postScale(-1,1);
				break;
			case 5:
				matrix.setRotate(90);
				matrix.postScale(-1,1);
				break;
			case 6:
				matrix.setRotate(90);
				break;
			case 7:
				matrix.setRotate(-90);
				matrix.postScale(-1,1);
				break;
			case 8:
				matrix.setRotate(-90);
				break;
			default:

		}

		// The extra mirror is applied after the orientation transform, so for code 2 with
		// mirrorImageNeeded the two flips cancel out.
		if (mirrorImageNeeded)
			matrix.postScale(-1,1);

		try {
			final Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			// As in rotateBitmapDegree, source is recycled and must not be used by the caller
			// afterwards, unless it is itself the result (no rotation and no mirror).
			if (bitmap != source)
				source.recycle();
			return bitmap;
		} catch (Exception e) {
			throw new ImgException(ImgException.ROTATE_BITMAP_ERROR, "Exception while rotating Bitmap",e);
		}
	}


	public float getRotation(String CurrentImagePath) throws ImgException {
		ExifInterface exif;

		int orientation;
		try {
			exif = new ExifInterface(CurrentImagePath);
			// A missing tag reads as 1 (normal), which gives 0 degrees.
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

		}catch (Exception err)
		{
			throw new ImgException(ImgException.GET_ROTATION_ERROR, "Exception while getting Rotation in " + logTag, err);
		}

		// Only pure rotations are mapped; the flipped orientations 2, 4, 5 and 7 report 0, unlike
		// rotateBitmap, which handles them.
		switch (orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180.0f;
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90.0f;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270.0f;
			default:
					return 0.0f;
		}
	}

	public String getCurrentImageQuality() {
		int ImageQualityType;
		// Maps the native int back to the ImageQuality names by ordinal; any other value gives
		// null.
		ImageQualityType = getImageQuality(handle);
		switch (ImageQualityType) {
			case 0:
				return "Photo_Quality";
			case 1:
				return "Document_Quality";
			case 2:
				return "Compressed_Document";

			default:
				return null;

		}
	}


	/**
	 * Logs only exception.toString() and keeps the full stack trace in the shared
	 * Config.CaptureSupport.LastLogInfo, overwriting the previous one.
	 */
	public void Log(Exception exception, String LOGTAG){
		String stacktrace = null;
		StringWriter errors = new StringWriter();
		exception.printStackTrace(new PrintWriter(errors));
		stacktrace = errors.toString();
		Log.d(LOGTAG, exception.toString());
		Config.CaptureSupport.LastLogInfo = stacktrace;
	}

	public Bitmap addCustomStampToImageBottom(Bitmap bitmapSrc, String waterMark, Context gContext){

		// Text size follows display density and not bitmap size; for example 30 x 2.0 gives 60
		// pixels on a density-2 screen.
		float scale = gContext.getResources().getDisplayMetrics().density;	
		
		Bitmap bitmapNew;

		Bitmap.Config bitmapConfig = bitmapSrc.getConfig();
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}

		// Draws on a mutable copy so the source stays unchanged; a null config falls back to
		// ARGB_8888 because copy needs one.
		bitmapNew = bitmapSrc.copy(bitmapConfig, true);

		Canvas canvas = new Canvas(bitmapNew);

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);	
		textPaint.setTextSize((int) (30*scale));
		textPaint.setShadowLayer(1f, 0f, 1f, Color.BLUE);

		Rect measureRect = new Rect();
		int lineCount = 0;
		for (String line : waterMark.split("\n"))
		{
			lineCount++;
		}

		// Bounds are measured over the whole string, newlines included, and measureRect.height()
		// then serves as the height of each line.
		textPaint.getTextBounds(waterMark,0,waterMark.length(),measureRect);
		int x = 10;

		// The first baseline sits lineCount text heights above the bottom; for example 3 lines of
		// height 40 on a 1000-pixel image start at y=880. Each later line moves down by the font's
		// ascent-to-descent spacing.
		int y = bitmapNew.getHeight() -  (measureRect.height() * lineCount);

		Paint pnt = new Paint();
		pnt.setColor(Color.LTGRAY);

		// The grey band starts lineCount + 2 heights above the bottom, two heights more than the
		// text block, which leaves margin above the text.
		canvas.drawRect(0, bitmapNew.getHeight() - (measureRect.height() * ( lineCount +2)), bitmapNew.getWidth(), bitmapNew.getHeight(), pnt);

		for (String line : waterMark.split("\n")) {
			canvas.drawText(line, x, y, textPaint);
			y += (textPaint.descent() - textPaint.ascent());
		}

		return bitmapNew;
	}	

	/**
	 * Adds the "Demo" watermark when the library is not unlocked.**/

	public final Bitmap addWatermark(Bitmap src) {
		String watermark = "QuickCapture" + " Demo License" + " - " + "©" + " Acmesoft";

		// Uses the instance context, so a context must have been given to the constructor.
		float scale = context.getResources().getDisplayMetrics().density;

		Bitmap result;

		Bitmap.Config config = src.getConfig();
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}

		// Draws on a mutable copy; a null config falls back to ARGB_8888.
		result = src.copy(config, true);
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		paint.setTextAlign(Align.LEFT);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Stroke style in white draws the text as outlines rather than filled glyphs.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.ROUND);
		
		Rect textarea = new Rect();
		// Bounds are measured at the paint's default text size and then used to work out the final
		// size.
		paint.getTextBounds(watermark, 0, watermark.length(), textarea);
		// src.getWidth() / textarea.width() is integer division, so the factor is a whole number;
		// for example width 2000 and text width 400 give 5 x density x 4.
		paint.setTextSize((int) ((src.getWidth() / textarea.width())	* scale * 4));
		
		// Drawn 10 pixels from the left edge, with the baseline 20 pixels above the bottom edge.
		canvas.drawText(watermark, 10, result.getHeight() - 20, paint);
		
		return result;
	}

	public int[] GetScreenLayoutSize(float ScreenX, float ScreenY, int CameraButtonHeight){
		int[] screenArr = new int[4];

		int reqHeight = getRequiredHeight(handle);
		int reqWidth = getRequiredWidth(handle);

		float scale;

		// Fits the required page size into the screen minus twice the button height on each axis;
		// the arguments go in height-then-width order, matching the other getSamplingSize calls.
		scale = getSamplingSize(handle, reqHeight, reqWidth, (int)(ScreenY-(CameraButtonHeight*2)),(int)(ScreenX-(CameraButtonHeight*2)));
		reqHeight  = (int) (reqHeight * scale);
		reqWidth =  (int) (reqWidth * scale);

		// Returns a centred rectangle as left, top, right, bottom; for example a 1080x1920 screen
		// and a scaled page of 800x1100 give 140, 410, 940, 1510.
		screenArr[0] = (int) (ScreenX/2 - reqWidth/2);
		screenArr[2] = (int) (ScreenX/2 + reqWidth/2);
		screenArr[1] = (int) (ScreenY/2 - reqHeight/2);
		screenArr[3] = (int) (ScreenY/2 + reqHeight/2);

		return screenArr;
	}

	public Bitmap GetCroppedBitmap(Bitmap AbsoluteCapturedImage, int ScreenResX, int ScreenResY, int startX, int startY, int endX, int endY){
		// Screen coordinates are scaled by the image-to-screen ratios; for example a 4000-wide image
		// on a 1000-wide screen gives 4, and startX 100 maps to 400.
		float bitmapWidthRatio = (float) AbsoluteCapturedImage.getWidth() / ScreenResX;
		float bitmapHeightRatio = (float) AbsoluteCapturedImage.getHeight() / ScreenResY;
		
		int CroppedStartPositionX = (int) (startX * bitmapWidthRatio);
		int CroppedStartPositionY= (int) (startY * bitmapHeightRatio);
		int CroppedWidth= (int) ((endX - startX) * bitmapWidthRatio);
		int CroppedHeight = (int) ((endY - startY) * bitmapHeightRatio);
		
		// createBitmap throws IllegalArgumentException if the scaled rectangle reaches outside the
		// image.
		return Bitmap.createBitmap(AbsoluteCapturedImage,
				CroppedStartPositionX,
				CroppedStartPositionY,
				CroppedWidth,
				CroppedHeight);
	}
	
	/**
	 * The native builders take JPEG paths and return 0 on success; the wrappers below treat any
	 * other value as failure.
	 */
	public  native int createTiffFileFromJpegArray(long handle, String workingDirectory, String[] filesFullPathNames, String outputFileFullPathName,  int DPI_X,  int DPI_Y,  int JPEG_Quality);
	public  native int createPdfFileFromJpegArray(long handle, String workingDirectory, String[] filesFullPathNames, String outputFileFullPathName, int DPI_X,  int DPI_Y,  int JPEG_Quality);

	public Boolean createTiffFileFromJpegArrayList(String workingDirectory, ArrayList<String> filesFullPathNames, String outputFileFullPathName	){
		// Copied into an array because the native signature takes String[].
		String[] filesArray = new String[filesFullPathNames.size()];
		for (int i = 0; i<filesFullPathNames.size(); i++)
		{
			filesArray[i] = filesFullPathNames.get(i);
		}
		// The same stored DPI is passed for both the X and Y axes.
		int DPI = getDPI(handle);
		
		int JPEG_quality = getJPEGQuality(handle);
		
		int ret_value = createTiffFileFromJpegArray( handle,  workingDirectory,  filesArray,  outputFileFullPathName, DPI,  DPI,  JPEG_quality ) ;
		
		if(ret_value == 0)
			return true;
		else
			return false;
	}

	public Boolean createPdfFileFromJpegArrayList(String workingDirectory, ArrayList<String> filesFullPathNames, String outputFileFullPathName	){
		String[] filesArray = new String[filesFullPathNames.size()];
		for (int i = 0; i<filesFullPathNames.size(); i++)
		{
			filesArray[i] = filesFullPathNames.get(i);
		}
		int DPI = getDPI(handle);
		
		int JPEG_quality = getJPEGQuality(handle);
		
		int ret_value	= createPdfFileFromJpegArray( handle,  workingDirectory,  filesArray,  outputFileFullPathName, DPI, DPI,  JPEG_quality);
		
		if(ret_value == 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns the uniform scale factor that every resize in this class multiplies by; the
	 * arguments are raw height and width, then required height and width.
	 */
	public native float getSamplingSize(long handle, int RawHeight,int RawWidth, int reqHeight, int reqWidth);
	
	public Bitmap combineBitmaps(Bitmap bitmap1, Bitmap bitmap2){
	    int firstImageTop = 2;
	    // Layout is 2 pixels above bitmap1, a 2-pixel gap, bitmap2, then 2 pixels at the bottom;
	    // for example heights 100 and 50 put bitmap2 at y=104 on a 156-pixel canvas.
	    int secondImageTop =  bitmap1.getHeight() + 4;
	    int TotalImageHeight = bitmap1.getHeight() + bitmap2.getHeight() + 6;
	    
	    int TotalImageWidth;
	    // Width is the wider bitmap plus 4, and each bitmap is drawn centred on the half width.
	    if(bitmap1.getWidth() > bitmap2.getWidth())
	        TotalImageWidth = (bitmap1.getWidth() + 4);
	    else
	        TotalImageWidth = bitmap2.getWidth() +  4;

	    int HalfTotalImageWidth = TotalImageWidth / 2;
	    
	    Bitmap resultingImage = Bitmap.createBitmap(TotalImageWidth, TotalImageHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(resultingImage);
	    Paint paint = new Paint();
	    paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
	    // The grey fill forms the background and the borders around both images.
	    canvas.drawPaint(paint);

        canvas.drawBitmap(bitmap1, HalfTotalImageWidth - bitmap1.getWidth()/2, firstImageTop, null);
        canvas.drawBitmap(bitmap2, HalfTotalImageWidth - bitmap2.getWidth() / 2, secondImageTop, null);
      
        return resultingImage;
	}

	public String buildTiffForLastCapture(String strTifDirectoryPath) throws IOException 
	{
		Log.d(logTag, "START GetTiffForLastCapture");
	    String strTifFile = "";
		Log.d(logTag,"Tiff filepath :" + strTifDirectoryPath);
	    if(strTifDirectoryPath.isEmpty())
	    	return "FAILED:::TIFF FILE PATH EMPTY";

	    File directory = new File(strTifDirectoryPath);
	    if (!directory.exists()){
	    	//IF THE DIRECTORY DOES NOT EXIST CREATE IT
	    	directory.mkdirs();
	    }

        // A random UUID name makes a clash with an existing file very unlikely, so the delete
        // below usually finds nothing.
        String uid = UUID.randomUUID().toString();
        strTifFile = directory + "/TIFF_"+uid+".tif";

	    try{
	    	//JUST TO BE SURE 
	    	deleteFile(strTifFile);
	    }
	    catch(ImgException ex){
	    	ex.printStackTrace();
	    }

        // The shared captured-image list is checked only after the directory has been created, so
        // an empty list still leaves the directory behind.
        if(Config.Common.CapturedImageCollection.size()<1){
	        return "FAILED:::NO LAST CAPTURED IMAGES AVAILABLE";
	    } 

	    Boolean blnResult = false;
	    String strReturn;
		Log.d(logTag,"tiffDirectoryPath : " + strTifDirectoryPath);
		Log.d(logTag,"strTifFile : " + strTifFile);
		try {
			// The success text is prepared before the native call but is returned only when the
			// builder reports 0.
			strReturn = "SUCCESS:::" + strTifFile;

			// The output directory also serves as the native working directory.
			blnResult = createTiffFileFromJpegArrayList(strTifDirectoryPath,Config.Common.CapturedImageCollection,strTifFile);
		}
		catch(Exception ex){
			Log(ex,logTag);
			ex.printStackTrace();
			return "FAILED:::Exception" + ex;
		}	

		Log.d(logTag, "END GetTiffForLastCapture");
		if(blnResult)  {
	        return strReturn;
		}
		else
			return "FAILED:::TIFF BUILD FAILED";

	}

	public String buildPDFForLastCapture(String strPDFDirectoryPath) throws IOException 
	{
		// Follows buildTiffForLastCapture step by step, log and failure texts included, but writes
		// through the PDF builder.
		Log.d(logTag, "START GetTiffForLastCapture");
	    String strPDFFile = "";
		Log.d(logTag,"Tiff filepath :" + strPDFDirectoryPath);
	    if(strPDFDirectoryPath.isEmpty())
	    	return "FAILED:::TIFF FILE PATH EMPTY";

	    File directory = new File(strPDFDirectoryPath);
	    if (!directory.exists()){
	    	//IF THE DIRECTORY DOES NOT EXIST CREATE IT
	    	if(!directory.mkdirs())
	            Log.d(logTag, "END GetTiffForLastCapture");
	    }

        String uid = UUID.randomUUID().toString();
        // The file name keeps the TIFF_ prefix but has a .pdf extension.
        strPDFFile = directory + "/TIFF_"+uid+".pdf";

	    try{
	    	//JUST TO BE SURE 
	    	deleteFile(strPDFFile);
	    }
	    catch(ImgException ex){
	    	ex.printStackTrace();
	    }

        if(Config.Common.CapturedImageCollection.size()<1){
	        return "FAILED:::NO LAST CAPTURED IMAGES AVAILABLE";
	    } 

	    Boolean blnResult = false;
	    String strReturn;
		Log.d(logTag,"PDFDirectoryPath : " + strPDFDirectoryPath);
		Log.d(logTag,"strPDFFile : " + strPDFFile);
		try {
			strReturn = "SUCCESS:::" + strPDFFile;

			blnResult = createPdfFileFromJpegArrayList(strPDFDirectoryPath,Config.Common.CapturedImageCollection,strPDFFile);
		}
		catch(Exception ex){
			Log(ex,logTag);
			ex.printStackTrace();
			return "FAILED:::Exception" + ex;
		}	

		Log.d(logTag, "END GetTiffForLastCapture");
		if(blnResult)  {
	        return strReturn;
		}
		else
			return "FAILED:::TIFF BUILD FAILED";

	}

	public String GetTiffForLastCapture(String TifFilePath) throws IOException 
	{
	    if(TifFilePath.isEmpty())
	    	return "FAILED:::TIFF FILE PATH EMPTY";

	    // Here the caller chooses the output file, and the capture output path serves as the
	    // native working directory; an empty output path fails before any native call.
	    String ImagePath =Config.CaptureSupport.OutputPath;

	    if(ImagePath.isEmpty()){
	    	return "FAILED:::IMAGE OutputPath EMPTY";
	    }

	    if(Config.Common.CapturedImageCollection.size()<1){
	        return "FAILED:::NO LAST CAPTURED IMAGES AVAILABLE";
	    }     
        
	    Boolean blnResult = false;
		try {
			blnResult = createTiffFileFromJpegArrayList(ImagePath,Config.Common.CapturedImageCollection,TifFilePath);
		}
		catch(Exception ex){
			Log(ex,logTag);
			ex.printStackTrace();
			return "FAILED:::Exception" + ex;
		}	

		if(blnResult) return "SUCCESS:::" + TifFilePath;
		else
			return "FAILED:::TIFF BUILD FAILED";

	}

	public String GetPDFForLastCapture(String PDFFilePath) throws IOException 
	{
		Log.d(logTag, "START GetPDFForLastCapture");

	    if(PDFFilePath.isEmpty())
	    	return "FAILED:::TIFF FILE PATH EMPTY";

	    // Same checks as GetTiffForLastCapture, in the same order, ahead of the PDF builder.
	    String ImagePath =Config.CaptureSupport.OutputPath;
	    if(ImagePath.isEmpty()){
	    	return "FAILED:::IMAGE OUTPUT PATH EMPTY";
	    }
        if(Config.Common.CapturedImageCollection.size()<1){
	        return "FAILED:::NO LAST CAPTURED IMAGES AVAILABLE";
	    }

		 Boolean blnResult = false;
		try {
			blnResult = createPdfFileFromJpegArrayList(ImagePath,Config.Common.CapturedImageCollection,PDFFilePath);
		}
		catch(Exception ex){
			Log(ex,logTag);
			ex.printStackTrace();
			return "FAILED:::Exception" + ex;
		}	

		Log.d(logTag, "END GetPDFForLastCapture");
		if(blnResult) return "SUCCESS:::" + PDFFilePath;
		else
			return "FAILED:::PDF BUILD FAILED";

	}

	public String BuildPDF(ArrayList<String> ImageCol, String PDFFilePath) throws IOException 
	{
	    if(PDFFilePath.isEmpty())
	    	return "FAILED:::PDF FILE PATH EMPTY";
	    // An empty list is rejected here with the path-empty message, so the size check below
	    // never sees an empty list.
	    if(ImageCol.isEmpty())
	    	return "FAILED:::PDF FILE PATH EMPTY";
	    String ImagePath =Config.CaptureSupport.OutputPath;
	    if(ImagePath.isEmpty()){
	    	return "FAILED:::IMAGE OutputPath EMPTY";
	    }
        if(ImageCol.size()<1){
	        return "FAILED:::NO LAST CAPTURED IMAGES AVAILABLE";
	    }

		 Boolean blnResult = false;
		try {
			// Uses the caller's list rather than the shared captured-image collection.
			blnResult = createPdfFileFromJpegArrayList(ImagePath,ImageCol,PDFFilePath);
		}
		catch(Exception ex){
			Log(ex,logTag);
			ex.printStackTrace();
			return "FAILED:::Exception" + ex;
		}	

		if(blnResult) return "SUCCESS:::" + PDFFilePath;
		else
			return "FAILED:::PDF BUILD FAILED";

	}

	public String BuildTiff(ArrayList<String> ImageCol, String TiffFilePath) throws IOException 
	{
	    // Uses the same failure messages as BuildPDF; only the builder that is called differs.
	    if(TiffFilePath.isEmpty())
	    	return "FAILED:::PDF FILE PATH EMPTY";
	    if(ImageCol.isEmpty())
	    	return "FAILED:::PDF FILE PATH EMPTY";
	    String ImagePath =Config.CaptureSupport.OutputPath;
	    if(ImagePath.isEmpty()){
	    	return "FAILED:::IMAGE OutputPath EMPTY";
	    }
        if(ImageCol.size()<1){
	        return "FAILED:::NO LAST CAPTURED IMAGES AVAILABLE";
	    }

		 Boolean blnResult = false;
		try {
			// The capture output path serves as the native working directory, as in BuildPDF.
			blnResult = createTiffFileFromJpegArrayList(ImagePath,ImageCol,TiffFilePath);
		}
		catch(Exception ex){
			Log(ex,logTag);
			ex.printStackTrace();
			return "FAILED:::Exception" + ex;
		}	

		if(blnResult) return "SUCCESS:::" + TiffFilePath;
		else
			return "FAILED:::PDF BUILD FAILED";

	}
}
