package com.evdalix.quickcapture.sdk.views;

import java.util.ArrayList;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The ImageEnhancement class provides a collection of image processing methods
 * for enhancing image quality, resizing images, and performing pre-processing
 * tasks. It integrates various OpenCV functionalities to apply common image
 * enhancements such as contrast adjustment, sharpening, brightness improvement,
 * and noise reduction.
 */
public class ImageEnhancement
{
    /**
     * Resizes the given image by a specified percentage.
     *
     * @param image   The input image.
     * @param percent The percentage by which to resize the image (e.g., 50 for 50% size).
     * @return The resized image.
     */
    public Mat resizeImage(Mat image, int percent)
    {
        Mat resizedImage = new Mat();
        double scale = percent / 100.0;

        int newWidth = (int) (image.cols() * scale);
        int newHeight = (int) (image.rows() * scale);
        Imgproc.resize(image, resizedImage, new Size(newWidth, newHeight));

        return resizedImage;
    }

    /**
     * Performs pre-processing steps on the given image to improve quality, including
     * a gamma lookup table and sharpening.
     *
     * @param img The input image.
     * @return The pre-processed image.
     */
    public Mat performPreprocessing(Mat img)
    {
        // Lookup table with gamma 1.0
        Mat lut = new Mat(1, 256, CvType.CV_8UC1);
        for (int i = 0; i < 256; i++)
            lut.put(0, i, Math.pow(i / 255.0, 1) * 255.0); // Gamma correction

        Core.LUT(img, lut, img);

        // Sharpen the image
        Mat blurred = new Mat();
        Mat sharpedImage = new Mat();

        Imgproc.GaussianBlur(img, blurred, new Size(0, 0), 5);
        Core.addWeighted(img, 2.0, blurred, -1.0, 0, sharpedImage);

        return sharpedImage;
    }

    /**
     * Applies OCR-specific pre-processing techniques: grayscale, shadow reduction, and
     * adaptive thresholding.
     *
     * @param aImage The input image.
     * @return A binary image suitable for OCR.
     */
    public Mat preprocessForOCR(Mat aImage)
    {
        // Apply grayscale
        Mat grayImage = new Mat();
        Imgproc.cvtColor(aImage, grayImage, Imgproc.COLOR_BGR2GRAY);

        // Apply shadow reduction
        Mat kernel = Mat.ones(1, 1, CvType.CV_8UC1);
        Mat dilatedImage = new Mat();
        Mat diffImg = new Mat();
        Mat thresholdedAdaptive = new Mat();
        Mat thresholdedImage = new Mat();

        Imgproc.morphologyEx(grayImage, dilatedImage, Imgproc.MORPH_OPEN, kernel);
        Imgproc.morphologyEx(dilatedImage, diffImg, Imgproc.MORPH_CLOSE, kernel);

        // Adaptive Thresholding on shadow-reduced image
        Imgproc.adaptiveThreshold(diffImg, thresholdedAdaptive, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
                Imgproc.THRESH_BINARY, 101, 30);

        Core.bitwise_or(thresholdedAdaptive, diffImg, thresholdedImage);

        // Otsu Thresholding for final binarization
        Imgproc.threshold(thresholdedImage, thresholdedImage, 0, 255, Imgproc.THRESH_OTSU);

        return thresholdedImage; // Returns a binary image suitable for OCR
    }

    /**
     * Converts an image to black and white (binary) suitable for OCR by applying
     * pre-processing and then converting to grayscale and binary thresholding.
     *
     * @param aImage The input image.
     * @return A black and white image.
     */
    public Mat convertToBlackAndWhite(Mat aImage)
    {
        Mat aImage_proc = performPreprocessing(aImage);

        // Apply black and white using preprocessing OCR step
        return preprocessForOCR(aImage_proc);
    }

    /**
     * Improves the image brightness and reduces shadows by using shadow masking
     * and HSV manipulation.
     *
     * @param src The input image.
     * @return The enhanced image with improved brightness and reduced shadows.
     */
    public Mat improveBrightnessAndReduceShadow(Mat src)
    {
        Mat proc_src = performPreprocessing(src);

        // Convert the image to HSV color space for better brightness and shadow handling
        Mat hsvMask = new Mat();
        Imgproc.cvtColor(proc_src, hsvMask, Imgproc.COLOR_BGR2HSV);

        // Split the HSV channels
        ArrayList<Mat> hsvPlanes = new ArrayList<>();
        Core.split(hsvMask, hsvPlanes);

        // Detect and define regions that are likely shadows
        Mat shadowMask = new Mat();
        double thresh = Imgproc.threshold(hsvPlanes.get(2), shadowMask, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Imgproc.threshold(hsvPlanes.get(2), shadowMask, thresh, 255, Imgproc.THRESH_BINARY_INV);

        // Apply morphological operations to clean up the mask
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(15, 15));
        Imgproc.erode(shadowMask, shadowMask, kernel);
        Imgproc.dilate(shadowMask, shadowMask, kernel);

        // Enhancement factors for shadow, other and white regions
        float shadowLightening = 1.6f;
        float textureEnhancement = 1.5f;
        float whiteEnhancement = 1.1f;

        Mat enhancedImg = proc_src.clone();

        // Lighten the shadow areas
        for (int i = 0; i < enhancedImg.rows(); i++) {
            for (int j = 0; j < enhancedImg.cols(); j++) {
                float enhancementFactor;
                if (shadowMask.get(i, j)[0] > 0) {  // If the pixel is in a shadow region
                    enhancementFactor = shadowLightening;
                } else {
                    enhancementFactor = textureEnhancement;
                }

                // Apply enhancement to the pixel
                double[] pixel = enhancedImg.get(i, j);
                if (pixel[0] > 230 && pixel[1] > 230 && pixel[2] > 230) {
                    enhancementFactor = whiteEnhancement;  // Slightly enhance white/light regions
                }
                pixel[0] *= enhancementFactor;
                pixel[1] *= enhancementFactor;
                pixel[2] *= enhancementFactor;
                enhancedImg.put(i, j, pixel);
            }
        }

        return enhancedImg;
    }

    /**
     * Enhances the color saturation of the input image.
     *
     * @param src The input image.
     * @return The image with enhanced color saturation.
     */
    public Mat enhanceColor(Mat src)
    {
        Mat hsvMat = new Mat();
        Imgproc.cvtColor(src, hsvMat, Imgproc.COLOR_BGR2HSV);

        ArrayList<Mat> hsvPlanes = new ArrayList<>();
        Core.split(hsvMat, hsvPlanes);

        // Increase the saturation
        hsvPlanes.get(1).convertTo(hsvPlanes.get(1), -1, 1.5, 1);

        // Merge the channels back
        Mat enhancedColor = new Mat();
        Core.merge(hsvPlanes, enhancedColor);

        // Convert back to BGR
        Imgproc.cvtColor(enhancedColor, enhancedColor, Imgproc.COLOR_HSV2BGR);

        return enhancedColor;
    }

    /**
     * Increases the brightness of the input image by adjusting pixel values.
     *
     * @param src The input image.
     * @return The image with improved brightness.
     */
    public Mat enhanceBrightness(Mat src)
    {
        Mat brightenedImage = new Mat();
        src.convertTo(brightenedImage, -1, 1, 25);  // Add 25 to every pixel

        return brightenedImage;
    }

    /**
     * Increases the contrast of the input image by adjusting pixel values.
     *
     * @param src The input image.
     * @return The image with improved contrast.
     */
    public Mat enhanceContrast(Mat src)
    {
        Mat contrastedImage = new Mat();
        src.convertTo(contrastedImage, -1, 2, 0);  // Contrast of 2.0

        return contrastedImage;
    }

    /**
     * Inverts the colors of the input image.
     *
     * @param src The input image.
     * @return The image with inverted colors, or the original image if empty.
     */
    public Mat invertColors(Mat src)
    {
        if (src.empty())
        {
            System.err.println("The input image is empty. Please provide a valid image.");
            return src;
        }

        Mat invertedImage = new Mat();
        Core.bitwise_not(src, invertedImage);

        return invertedImage;
    }

    /**
     * Applies post-processing steps such as Gaussian blurring to reduce noise.
     *
     * @param img The input image.
     * @return The processed image.
     */
    public Mat PerformImagePostProcessing(Mat img)
    {
        Imgproc.GaussianBlur(img, img, new Size(3, 3), 0);

        return img;
    }

    /**
     * Reduces shadows in the input image by applying a combination of blurring, HSV adjustments,
     * connected components analysis, and contrast adjustment.
     *
     * @param src The input image.
     * @return The image with reduced shadows.
     */
    public Mat removeShadow(Mat src)
    {
        // Apply initial sharpening
        Mat sharpenedImage = new Mat();
        Imgproc.GaussianBlur(src, sharpenedImage, new Size(3, 3), 3);
        Core.addWeighted(src, 1.5, sharpenedImage, -0.5, 0, src);

        // Convert to HSV and analyze value channel
        Mat hsvImage = new Mat();
        Imgproc.cvtColor(src, hsvImage, Imgproc.COLOR_BGR2HSV);

        Mat valueChannel = new Mat();
        Core.extractChannel(hsvImage, valueChannel, 2);

        Mat medianValue = new Mat();
        Imgproc.medianBlur(valueChannel, medianValue, 5);

        Mat shadowMask = new Mat();
        int thresholdValue = 100;
        Imgproc.threshold(medianValue, shadowMask, thresholdValue, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

        // Apply morphological operations
        Mat morphKernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(5, 5));
        Mat morphedMask = new Mat();
        Imgproc.morphologyEx(shadowMask, morphedMask, Imgproc.MORPH_OPEN, morphKernel);
        Imgproc.morphologyEx(morphedMask, morphedMask, Imgproc.MORPH_CLOSE, morphKernel);

        // Apply connected components analysis
        Mat labels = new Mat();
        int numLabels = Imgproc.connectedComponents(morphedMask, labels);

        int largestCompLabel = -1;
        int largestCompSize = -1;
        for (int i = 1; i < numLabels; i++) {
            Mat labelMask = new Mat();
            Core.compare(labels, new Scalar(i), labelMask, Core.CMP_EQ);
            int size = Core.countNonZero(labelMask);
            if (size > largestCompSize) {
                largestCompSize = size;
                largestCompLabel = i;
            }
        }

        Mat foregroundMask = new Mat();
        Core.compare(labels, new Scalar(largestCompLabel), foregroundMask, Core.CMP_EQ);

        Mat foreground = new Mat();
        src.copyTo(foreground, foregroundMask);

        Mat shadowReduced = src.clone();
        Mat whiteMask = new Mat();
        Imgproc.threshold(foreground, whiteMask, 0, 255, Imgproc.THRESH_BINARY);
        foreground.setTo(new Scalar(255, 255, 255), whiteMask);

        for (int i = 0; i < shadowReduced.rows(); i++) {
            for (int j = 0; j < shadowReduced.cols(); j++) {
                double[] pixel = foreground.get(i, j);
                if (pixel[0] == 255 && pixel[1] == 255 && pixel[2] == 255) {
                    float grayLevel = (float)(shadowReduced.get(i, j)[0] / 255.0);
                    grayLevel *= 1.3;
                    shadowReduced.put(i, j, new double[]{Math.min(255, grayLevel*255), Math.min(255, grayLevel*255), Math.min(255, grayLevel*255)});
                }
            }
        }

        Mat result = new Mat();
        Core.addWeighted(src, 0.5, shadowReduced, 0.5, 0, result);

        return result;
    }

    /**
     * Converts the input image to a high-contrast grayscale image resembling a Xerox-like effect.
     *
     * @param src The input image.
     * @return The filtered Xerox-like image.
     */
    public Mat xeroxFilter(Mat src)
    {
        // Convert to grayscale
        Mat grayImage = new Mat();
        Imgproc.cvtColor(src, grayImage, Imgproc.COLOR_BGR2GRAY);

        // Apply Gaussian Blur
        Mat blurred = new Mat();
        Imgproc.GaussianBlur(grayImage, blurred, new Size(5, 5), 0);

        // Apply adaptive thresholding
        Mat thresholded = new Mat();
        Imgproc.adaptiveThreshold(blurred, thresholded, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 11, 4);

        // Return the result
        return thresholded;
    }

    /**
     * Enhances the quality of a document image by applying blurring, averaging
     * and a brightening lookup table.
     *
     * @param image The input document image.
     * @return The enhanced document image, or the input image if processing fails.
     */
    public Mat EnhanceDocument(Mat image)
    {
        Mat src = image;
        Mat brightIm = new Mat();

        try
        {
            Mat feature = new Mat();

            // Blur the image to remove noise
            Imgproc.GaussianBlur(image, feature, new Size(5, 5), 0);

            Mat lookUpTable = new Mat(1, 256, CvType.CV_8UC1);

            for (int i = 0; i < 256; i++)
            {
                double[] data = new double[1];
                data[0] = Math.min(i * 1.5, 255); // Scale the pixel value by 1.5, capped at 255
                lookUpTable.put(0, i, data);
            }
            Core.addWeighted(feature, 0.5, feature, 0.5, 0.0, brightIm);
            Core.addWeighted(brightIm, 0.5, brightIm, 0.5, 0.0, brightIm);
            Core.addWeighted(brightIm, 0.5, brightIm, 0.5, 0.0, brightIm);
            Core.LUT(brightIm, lookUpTable, brightIm);
            src = brightIm;
        }
        catch (Exception e)
        {
            // Fall back to the input image
        }

        return src;
    }

    /**
     * Applies a simple enhancement to the image by adjusting brightness and contrast.
     *
     * @param src The input image.
     * @return The enhanced image.
     */
    public Mat simpleImageEnhancement(Mat src)
    {
        src.convertTo(src, -1, 1.5, 0);
        Core.addWeighted(src, 1.5, src, -0.5, 0, src);

        return src;
    }
}
