package com.evdalix.quickcapture.sdk;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.evdalix.quickcapture.sdk.views.PolygonView;
import com.evdalix.quickcapture.sdk.views.PolygonViewLive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class AutoCropSupport {

    // add subclass object refs here
    public ReviewCropSupport getReviewCropSupport(){
        return new ReviewCropSupport();
    }
    public LiveDetectCropSupport getLiveDetectCropSupport(){
        return new LiveDetectCropSupport();
    }

    // globals declarations
    public final Mat edgeMat = new Mat();
    public Mat sourceMat;
    public static int detectCounter = 0;
    public List<MatOfPoint> candidateContours;
    public float lastImageRatio;
    public float GetLastImageRatio() {return lastImageRatio; }
    public static PolygonView polygonView;
    public PolygonViewLive livePolygonView;

    /**
     * This class provides parts of the functionality required
     * for dealing with live preview frames.
     */
    public class LiveDetectCropSupport {

        /**
         * stores the polygon views used to show the detected area
         */
        public void SetPoligonViews(PolygonViewLive cPview, PolygonView Pview){
            livePolygonView = cPview;
            polygonView = Pview;
        }

        /**
         * resizes the passed in bitmap
         * for correct Canny & polygon detection
         */
        public Bitmap GetScaledImage(Bitmap originalBitmap, int SupportingViewWidth, int SupportingViewHeight) {

            Bitmap scaledBitmap = CropManager.scaleBitmap(originalBitmap, SupportingViewWidth, SupportingViewHeight);

            // keep ratio of src vs. scaled
            Mat scaledMat = new Mat();
            sourceMat = new Mat();

            // convert orig & scaled bitmap to Mat object
            Utils.bitmapToMat(scaledBitmap, scaledMat);
            Utils.bitmapToMat(originalBitmap, sourceMat);

            // convert the color channel order of the source
            Imgproc.cvtColor(sourceMat, sourceMat, 4);

            // calculate the difference between the source and scaled images
            // so we can use this to transpose the polygon detected shape to source image
            lastImageRatio = (float) (sourceMat.size().height / scaledMat.size().height);

            // release up memory
            scaledMat.release();

            return scaledBitmap;
        }



        /**
         * this detects the edges of the image and sets the detection polygon points
         *
         * @param originalBitmap - the image as bitmap to be detected
         * @param SupportingViewWidth - width to scale the image to
         * @param SupportingViewHeight - height to scale the image to
         * @param BorderRect - The rect of the cameraView.. used to reset polygon points if needed
         */
        public Bitmap shapeDetection(Bitmap originalBitmap, int SupportingViewWidth, int SupportingViewHeight, Rect BorderRect) throws IOException {

            Bitmap scaledBitmap = CropManager.scaleBitmap(originalBitmap, SupportingViewWidth, SupportingViewHeight);

            // keep ratio of src vs. scaled
            Mat scaledMat = new Mat();
            sourceMat = new Mat();

            // convert orig & scaled bitmap to Mat object
            Utils.bitmapToMat(scaledBitmap, scaledMat);
            Utils.bitmapToMat(originalBitmap, sourceMat);

            // convert the color channel order of the source
            Imgproc.cvtColor(sourceMat, sourceMat, 4);

            // calculate the difference between the source and scaled images
            // so we can use this to transpose the polygon detected shape to source image
            lastImageRatio = (float) (sourceMat.size().height / scaledMat.size().height);

            Mat img_Blur = new Mat();
            Imgproc.medianBlur(scaledMat, img_Blur, 9);
            Mat gray0 = new Mat(img_Blur.size(), 0);
            int lowThreshold;
            int ratio = 2;
            candidateContours = new ArrayList<>(); // empty list
            ArrayList<MatOfPoint> relaxedRect = new ArrayList<>();
            SparseArray<MatOfPoint> relaxedPositiveRects = new SparseArray<>();
            ArrayList<Integer> relaxedPositiveRectScores = new ArrayList<>();

            for (int c = 0; c < 3; c++) {
                int[] masked = new int[]{c, 0};
                MatOfInt fromTo = new MatOfInt(masked);

                List<Mat> sources_img = new ArrayList<>();
                sources_img.add(img_Blur);
                List<Mat> dsts_img = new ArrayList<>();
                dsts_img.add(gray0);
                Core.mixChannels(sources_img, dsts_img, fromTo);

                for (int l = 0; l < 3; l++) {
                    if (l == 0) {
                        for (lowThreshold = 10; lowThreshold <= 60; lowThreshold += 10) {
                            Imgproc.Canny(gray0, edgeMat, (double) lowThreshold, (double) (lowThreshold * ratio));
                            Imgproc.dilate(edgeMat, edgeMat, new Mat(), new Point(-1.0D, -1.0D), 2);
                            CropManager.collectIndexedQuads(edgeMat, relaxedPositiveRects, c + lowThreshold, scaledMat, relaxedPositiveRectScores);
                        }
                    } else {
                        Imgproc.threshold(gray0, edgeMat, (double) (200.0F - 175.0F / (float) (l + 2)), 256.0D, 0);
                        CropManager.collectQuads(edgeMat, relaxedRect, scaledMat);
                    }
                }
            }

            // find the highest score among the Canny based rectangles
            int maxScore = -1;
            for(Integer i : relaxedPositiveRectScores)
                if(i > maxScore)
                    maxScore = i;

            // Get contour with the max score
            if(maxScore != -1){
                MatOfPoint muiltWinnerTableDetected = relaxedPositiveRects.get(maxScore);
                candidateContours.add(muiltWinnerTableDetected);
            }

            // pick the largest threshold based rectangle

            int rectSize = 0;
            MatOfPoint maxContour = new MatOfPoint();
            if (relaxedRect.size() != 0) {
                double max_area = edgeMat.size().height * edgeMat.size().width / 2;
                for (int i = 0; i < relaxedRect.size(); i++) {
                    double contour_area = Imgproc.contourArea(relaxedRect.get(i), false);

                    if (contour_area > max_area && contour_area < edgeMat.size().height * edgeMat.size().width) {
                        max_area = contour_area ;
                        rectSize = i;
                    }
                }

                if (relaxedRect.size() > 0 && rectSize > 0) {
                    MatOfPoint cpRect = relaxedRect.get(rectSize);
                    maxContour = cpRect;
                    candidateContours.add(maxContour);

                } else {
                    ArrayList<Point> defaultCorners = new ArrayList<>();
                    defaultCorners.add(new Point(0.0D, 0.0D));
                    defaultCorners.add(new Point(scaledMat.size().width, 0.0D));
                    defaultCorners.add(new Point(0.0D, scaledMat.size().height));
                    defaultCorners.add(new Point(scaledMat.size().width, scaledMat.size().height));
                    maxContour.fromList(defaultCorners);
                }
            } else {
                double max_area = -1.0D;
                for (int i = 0; i < relaxedRect.size(); i++) {
                    double contour_area = Imgproc.contourArea(relaxedRect.get(i), false);
                    if (contour_area > max_area && contour_area < edgeMat.size().height * edgeMat.size().width) {
                        max_area = contour_area;
                        rectSize = i;
                    }
                }

                if (relaxedRect.size() > 0) {
                    MatOfPoint cpRect = relaxedRect.get(rectSize);
                    maxContour = cpRect;
                    candidateContours.add(maxContour);

                } else {
                    ArrayList<Point> defaultCorners = new ArrayList<>();
                    defaultCorners.add(new Point(0.0D, 0.0D));
                    defaultCorners.add(new Point(scaledMat.size().width, 0.0D));
                    defaultCorners.add(new Point(0.0D, scaledMat.size().height));
                    defaultCorners.add(new Point(scaledMat.size().width, scaledMat.size().height));
                    maxContour.fromList(defaultCorners);
                }
            }

            candidateContours.add(maxContour); // acts like a dummy shape to avoid a null pointer

            for(Integer i : relaxedPositiveRectScores)
                if(i != maxScore){
                    MatOfPoint smallerRects = relaxedPositiveRects.get(i);
                    candidateContours.add(smallerRects);
                }

            for (int i = 0; i < relaxedRect.size(); i++) {
                // dont check the largest shape
                if(i != rectSize)
                    candidateContours.add(relaxedRect.get(i));
            }

            MatOfPoint maxFirstContour = candidateContours.isEmpty() ? null : candidateContours.get(0);

            if (maxFirstContour == null) {
                // get corners
                ArrayList<PointF> defaultPoints = CropManager.cornerPointsFallback(BorderRect);

                if(defaultPoints != null) {
                    // reset polygon points
                    SparseArray points = polygonView.getOrderedPoints(defaultPoints);

                    // set points on the live polygon
                    livePolygonView.setPoints(points);

                    // set points on review polygon in case
                    // the next click is capture
                    polygonView.setPoints(points);
                }

                scaledMat.release();
                return scaledBitmap;
            }

            ArrayList<PointF> points = CropManager.orderedCropPoints(maxFirstContour, BorderRect);

            if (points == null) {
                // get corners
                ArrayList<PointF> defaultPoints = CropManager.cornerPointsFallback(BorderRect);

                if(defaultPoints != null) {
                    // reset polygon points
                    SparseArray pointsP = polygonView.getOrderedPoints(defaultPoints);

                    // set points on the live polygon
                    livePolygonView.setPoints(pointsP);

                    // set points on review polygon in case
                    // the next click is capture
                    polygonView.setPoints(pointsP);
                }

                scaledMat.release();
                return scaledBitmap;
            }

            // reset the polygon
            detectCounter = 0;

            // reset polygon points
            SparseArray pointsP = polygonView.getOrderedPoints(points);

            // set points on the live polygon
            livePolygonView.setPoints(pointsP);

            // set points on review polygon in case
            // the next click is capture
            polygonView.setPoints(pointsP);

            scaledMat.release();
            return scaledBitmap;
        }

    }

    /**
     * This class provides parts of the functionality required
     * for dealing with the image after a frame is captured
     * from a live frame
     */
    public class ReviewCropSupport {

        /**
         * stores the polygon view used to show the crop area
         */
        public void SetPoligonView(PolygonView Pview){
            polygonView = Pview;
        }

        public void ResetCropArea(Rect BorderRect){
            // get corners
            ArrayList<PointF> defaultPoints = CropManager.cornerPointsFallback(BorderRect);

            if(defaultPoints != null) {
                // reset polygon points
                SparseArray points = polygonView.getOrderedPoints(defaultPoints);

                LogPoints(points);

                // set points on review polygon in case
                // the next click is capture
                polygonView.setPoints(points);
            };
        }

        /**
         * this detects the edges of the image and sets the detection polygon points
         *
         * @param originalBitmap - the image as bitmap to be detected
         * @param ImageCrop_frame - the frame holding the imageview on the page
         * @param BorderRect - The rect of the cameraView.. used to reset polygon points if needed
         */
        public Bitmap shapeDetection(Bitmap originalBitmap, FrameLayout ImageCrop_frame, Rect BorderRect) throws IOException {

            // scale bitmap to fit on screen area
            Bitmap scaledBitmap = CropManager.scaleBitmap(originalBitmap, ImageCrop_frame.getWidth(), ImageCrop_frame.getHeight());

            // keep ratio of src vs. scaled
            Mat scaledMat = new Mat();
            sourceMat = new Mat();

            // convert orig & scaled bitmap to Mat object
            Utils.bitmapToMat(scaledBitmap, scaledMat);
            Utils.bitmapToMat(originalBitmap, sourceMat);

            // convert the color channel order of the source
            Imgproc.cvtColor(sourceMat, sourceMat, 4);

            // calculate the difference between the source and scaled images
            // so we can use this to transpose the polygon detected shape to source image
            lastImageRatio = (float) (sourceMat.size().height / scaledMat.size().height);

            Log.d("QC_CameraHelper", "shapeDetection - " + "Src W" + sourceMat.size().width + " Scaled W- " + scaledMat.size().width + " " );
            Log.d("QC_CameraHelper", "shapeDetection - " + "Src H" + sourceMat.size().height + " Scaled H- " + scaledMat.size().height + " - Ratio- " + lastImageRatio);

            Mat img_Blur = new Mat();
            Imgproc.medianBlur(scaledMat, img_Blur, 9);
            Mat gray0 = new Mat(img_Blur.size(), 0);
            int lowThreshold;
            int ratio = 2;
            candidateContours = new ArrayList<>(); // empty list
            ArrayList<MatOfPoint> relaxedRect = new ArrayList<>();
            SparseArray<MatOfPoint> relaxedPositiveRects = new SparseArray<>();
            ArrayList<Integer> relaxedPositiveRectScores = new ArrayList<>();

            for (int c = 0; c < 3; c++) {
                int[] masked = new int[]{c, 0};
                MatOfInt fromTo = new MatOfInt(masked);

                List<Mat> sources_img = new ArrayList<>();
                sources_img.add(img_Blur);
                List<Mat> dsts_img = new ArrayList<>();
                dsts_img.add(gray0);
                Core.mixChannels(sources_img, dsts_img, fromTo);

                for (int l = 0; l < 3; l++) {
                    if (l == 0) {
                        for (lowThreshold = 10; lowThreshold <= 60; lowThreshold += 10) {
                            Imgproc.Canny(gray0, edgeMat, (double) lowThreshold, (double) (lowThreshold * ratio));
                            Imgproc.dilate(edgeMat, edgeMat, new Mat(), new Point(-1.0D, -1.0D), 2);
                            CropManager.collectIndexedQuads(edgeMat, relaxedPositiveRects, c + lowThreshold, scaledMat, relaxedPositiveRectScores);
                        }
                    } else {
                        Imgproc.threshold(gray0, edgeMat, (double) (200.0F - 175.0F / (float) (l + 2)), 256.0D, 0);
                        CropManager.collectQuads(edgeMat, relaxedRect, scaledMat);
                    }
                }
            }


            // find the highest score among the Canny based rectangles
            int maxScore = -1;
            for(Integer i : relaxedPositiveRectScores)
                if(i > maxScore)
                    maxScore = i;

            // Get contour with the max score
            if(maxScore != -1){
                MatOfPoint muiltWinnerTableDetected = relaxedPositiveRects.get(maxScore);
                candidateContours.add(muiltWinnerTableDetected);
            }

            // pick the largest threshold based rectangle

            int rectSize = 0;
            MatOfPoint maxContour = new MatOfPoint();
            if (relaxedRect.size() != 0) {
                double max_area = edgeMat.size().height * edgeMat.size().width / 2;
                for (int i = 0; i < relaxedRect.size(); i++) {
                    double contour_area = Imgproc.contourArea(relaxedRect.get(i), false);

                    if (contour_area > max_area && contour_area < edgeMat.size().height * edgeMat.size().width) {
                        max_area = contour_area ;
                        rectSize = i;
                    }
                }

                if (relaxedRect.size() > 0 && rectSize > 0) {
                    MatOfPoint cpRect = relaxedRect.get(rectSize);
                    maxContour = cpRect;

                } else {
                    ArrayList<Point> defaultCorners = new ArrayList<>();
                    defaultCorners.add(new Point(0.0D, 0.0D));
                    defaultCorners.add(new Point(scaledMat.size().width, 0.0D));
                    defaultCorners.add(new Point(0.0D, scaledMat.size().height));
                    defaultCorners.add(new Point(scaledMat.size().width, scaledMat.size().height));
                    maxContour.fromList(defaultCorners);
                }
            } else {
                double max_area = -1.0D;
                for (int i = 0; i < relaxedRect.size(); i++) {
                    double contour_area = Imgproc.contourArea(relaxedRect.get(i), false);
                    if (contour_area > max_area && contour_area < edgeMat.size().height * edgeMat.size().width) {
                        max_area = contour_area;
                        rectSize = i;
                    }
                }

                if (relaxedRect.size() > 0) {
                    MatOfPoint cpRect = relaxedRect.get(rectSize);
                    maxContour = cpRect;

                } else {
                    ArrayList<Point> defaultCorners = new ArrayList<>();
                    defaultCorners.add(new Point(0.0D, 0.0D));
                    defaultCorners.add(new Point(scaledMat.size().width, 0.0D));
                    defaultCorners.add(new Point(0.0D, scaledMat.size().height));
                    defaultCorners.add(new Point(scaledMat.size().width, scaledMat.size().height));
                    maxContour.fromList(defaultCorners);
                }
            }
            candidateContours.add(maxContour); // acts like a dummy shape to avoid a null pointer

            for(Integer i : relaxedPositiveRectScores)
                if(i != maxScore){
                    MatOfPoint smallerRects = relaxedPositiveRects.get(i);
                    candidateContours.add(smallerRects);
                }

            for (int i = 0; i < relaxedRect.size(); i++) {
                // dont check the largest shape
                if(i != rectSize)
                    candidateContours.add(relaxedRect.get(i));
            }

            MatOfPoint maxFirstContour = candidateContours.get(0);

            if (maxFirstContour == null) {
                // get corners
                ArrayList<PointF> defaultPoints = CropManager.cornerPointsFallback(BorderRect);

                if(defaultPoints != null) {
                    // reset polygon points
                    SparseArray points = polygonView.getOrderedPoints(defaultPoints);

                    LogPoints(points);

                    // set points on review polygon in case
                    // the next click is capture
                    polygonView.setPoints(points);
                };

                scaledMat.release();
                return scaledBitmap;
            }
            ArrayList<PointF> points = CropManager.orderedCropPoints(maxFirstContour, BorderRect);

            if (points != null) {
                // reset polygon points
                SparseArray pointsP = polygonView.getOrderedPoints(points);

                LogPoints(pointsP);

                // set points on review polygon in case
                // the next click is capture
                polygonView.setPoints(pointsP);
            }

            scaledMat.release();
            return scaledBitmap;
        }

        /**
         * Creates a debug string of the selection area points
         * @param points - the 4 points that make up the crop corners
         */
        public void LogPoints(SparseArray<PointF> points) {

            float ratio = GetLastImageRatio();

            float A_0 = (float) Objects.requireNonNull(points.get(0)).x * ratio;
            float A_1 = (float) Objects.requireNonNull(points.get(1)).x * ratio;
            float A_2 = (float) Objects.requireNonNull(points.get(2)).x * ratio;
            float A_3 = (float) Objects.requireNonNull(points.get(3)).x * ratio;

            float A_0_1 = (float) Objects.requireNonNull(points.get(0)).y * ratio;
            float A_1_1 = (float) Objects.requireNonNull(points.get(1)).y * ratio;
            float A_2_1 = (float) Objects.requireNonNull(points.get(2)).y * ratio;
            float A_3_1 = (float) Objects.requireNonNull(points.get(3)).y * ratio;

            Log.d("QC_CameraHelper", "LogPoints - Area (" + A_0 + "," + A_0_1 + "," + A_1 + "," + A_1_1 + "," + A_2 + "," + A_2_1 + "," + A_3 + "," + A_3_1 + ")" + " - Ratio- " + ratio);

        }

        public void StartCropping(File path){

            SparseArray<PointF> points = polygonView.getPoints();

            float ratio = GetLastImageRatio();

            float A_0 = (float) Objects.requireNonNull(points.get(0)).x  * ratio;
            float A_1 = (float) Objects.requireNonNull(points.get(1)).x * ratio;
            float A_2 = (float) Objects.requireNonNull(points.get(2)).x * ratio;
            float A_3 = (float) Objects.requireNonNull(points.get(3)).x * ratio;

            float A_0_1 = (float) Objects.requireNonNull(points.get(0)).y * ratio;
            float A_1_1 = (float) Objects.requireNonNull(points.get(1)).y * ratio;
            float A_2_1 = (float) Objects.requireNonNull(points.get(2)).y * ratio;
            float A_3_1 = (float) Objects.requireNonNull(points.get(3)).y * ratio;

            Log.d("QC_CameraHelper", "StartCrop - Area (" + A_0 + "," + A_0_1 + "," + A_1 + "," + A_1_1 + "," + A_2 + "," + A_2_1 + "," + A_3 + "," + A_3_1 + ")" + " - Ratio- " + ratio);

            double widthA = Math.sqrt(Math.pow(A_3 - A_2, 2.0D) + Math.pow(A_3 - A_2, 2.0D));
            double widthB = Math.sqrt(Math.pow(A_1 - A_0, 2.0D) + Math.pow(A_1 - A_0, 2.0D));

            double heightA = Math.sqrt(Math.pow(A_1_1 - A_3_1, 2.0D) + Math.pow(A_1_1 - A_3_1, 2.0D));
            double heightB = Math.sqrt(Math.pow(A_0_1 - A_2_1, 2.0D) + Math.pow(A_0_1 - A_2_1, 2.0D));

            int cols = (int) Math.min(widthA, widthB);
            int rows = (int) Math.min(heightA, heightB);
            ArrayList<Point> dest = new ArrayList<>();
            Mat warpMat = Mat.zeros(rows, cols, CvType.CV_8UC3);
            ArrayList<Point> source = new ArrayList<>();

            dest.add(new Point(0.0D, 0.0D));
            dest.add(new Point(cols - 1, 0.0D));
            dest.add(new Point(0.0D, rows - 1));
            dest.add(new Point(cols - 1, rows - 1));

            source.add(new Point(A_0, A_0_1));
            source.add(new Point(A_1, A_1_1));
            source.add(new Point(A_2, A_2_1));
            source.add(new Point(A_3, A_3_1));

            MatOfPoint2f dst_mat = new MatOfPoint2f();
            dst_mat.fromList(dest);
            MatOfPoint2f src_mat = new MatOfPoint2f();
            src_mat.fromList(source);
            Mat perspectiveTransform = Imgproc.getPerspectiveTransform(src_mat, dst_mat);

            Imgproc.warpPerspective(sourceMat, warpMat, perspectiveTransform, warpMat.size());

            // apply filters if there are any
            if (Config.CaptureSupport.CropFilter != Config.CaptureSupport.CropImageFilterType.NoFilter) {
                warpMat.convertTo(warpMat, -1, 1.2d, 0);
                Core.addWeighted(warpMat, 1.5, warpMat, -0.5, 0, warpMat);
            }

            // write file preped by open cv
            Imgcodecs.imwrite(path.getAbsolutePath(), warpMat);

            warpMat.release();
        }

    }

    /**
     * This class holds all the utility functions
     * that help with detection and cropping
     *
     */
    public static class CropManager {

        /**
         * Collects convex quadrilaterals found in an edge image,
         * storing each under the given index and recording that index as a score
         * @param canny - the edge image to search for contours
         */
        public static void collectIndexedQuads(Mat canny, SparseArray<MatOfPoint> relaxedPositiveRects, int index, Mat GaussianBlurFullRGBA, ArrayList<Integer> relaxedPositiveRectScores) {

            ArrayList<MatOfPoint> relaxedContours = new ArrayList<>();
            Mat hierarchy = new Mat();
            Imgproc.findContours(canny, relaxedContours, hierarchy, 3, 2);
            MatOfPoint2f approxCurve = new MatOfPoint2f();

            for (int contourIdx = 0; contourIdx < relaxedContours.size(); contourIdx++) {
                MatOfPoint relaxedContour = relaxedContours.get(contourIdx);

                MatOfPoint2f newRelaxedContour = new MatOfPoint2f();
                newRelaxedContour.fromArray(relaxedContour.toArray());

                double approxDistance = Imgproc.arcLength(newRelaxedContour, true) * 0.03D;
                Imgproc.approxPolyDP(newRelaxedContour, approxCurve, approxDistance, true);

                // create the relaxed rect contour
                MatOfPoint relaxedPositiveRect = new MatOfPoint();
                relaxedPositiveRect.fromArray(approxCurve.toArray());

                if (approxCurve.total() == 4L) {
                    double posArea = Math.abs(Imgproc.contourArea(approxCurve));
                    double imgArea = GaussianBlurFullRGBA.size().width / 5.0 * (GaussianBlurFullRGBA.size().height / 5.0);

                    if (posArea > imgArea && Imgproc.isContourConvex(relaxedPositiveRect)) {
                        double maxCosine = 0.0D;

                        // largest corner cosine; values near 0 mean right angles
                        for (int p = 2; p < 5; p++) {
                            Point current_p = approxCurve.toArray()[p % 4];
                            Point prev_p = approxCurve.toArray()[p - 2];
                            Point prevprev_p = approxCurve.toArray()[p - 1];
                            double dx1 = current_p.x - prevprev_p.x;
                            double dy1 = current_p.y - prevprev_p.y;
                            double dx2 = prev_p.x - prevprev_p.x;
                            double dy2 = prev_p.y - prevprev_p.y;
                            double cosine = Math.abs((dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx2 * dx2 + dy2 * dy2) * (dx1 * dx1 + dy1 * dy1) + 1.0E-10D));
                            maxCosine = Math.max(maxCosine, cosine);
                        }

                        if (maxCosine < 0.5D) {
                            // we have a relaxed positive rect :: now store it
                            relaxedPositiveRects.put(index, relaxedPositiveRect);
                            relaxedPositiveRectScores.add(index);
                        }
                    }
                }
            }

            hierarchy.release();
        }

        /**
         * Collects convex quadrilaterals found in a thresholded image
         *
         * @param canny - the image to search for contours
         */
        public static void collectQuads(Mat canny, ArrayList<MatOfPoint> approxRects, Mat GaussianBlurFullRGBA) {

            ArrayList<MatOfPoint> relaxedContours = new ArrayList<>();
            Mat hierarchy = new Mat();
            Imgproc.findContours(canny, relaxedContours, hierarchy, 3, 2);
            MatOfPoint2f approxCurve = new MatOfPoint2f();

            for (int contourIdx = 0; contourIdx < relaxedContours.size(); contourIdx++) {
                MatOfPoint relaxedContour = relaxedContours.get(contourIdx);

                MatOfPoint2f newRelaxedContour = new MatOfPoint2f();
                newRelaxedContour.fromArray(relaxedContour.toArray());

                double approxDistance = Imgproc.arcLength(newRelaxedContour, true) * 0.03D;
                Imgproc.approxPolyDP(newRelaxedContour, approxCurve, approxDistance, true);

                // create the relaxed rect contour
                MatOfPoint relaxedPositiveRect = new MatOfPoint();
                relaxedPositiveRect.fromArray(approxCurve.toArray());

                if (approxCurve.total() == 4L) {
                    double posArea = Math.abs(Imgproc.contourArea(approxCurve));
                    double imgArea = GaussianBlurFullRGBA.size().width / 5.0 * (GaussianBlurFullRGBA.size().height / 5.0);

                    if (posArea > imgArea && Imgproc.isContourConvex(relaxedPositiveRect)) {
                        double maxCosine = 0.0D;

                        // largest corner cosine; values near 0 mean right angles
                        for (int p = 2; p < 5; p++) {
                            Point current_p = approxCurve.toArray()[p % 4];
                            Point prev_p = approxCurve.toArray()[p - 2];
                            Point prevprev_p = approxCurve.toArray()[p - 1];
                            double dx1 = current_p.x - prevprev_p.x;
                            double dy1 = current_p.y - prevprev_p.y;
                            double dx2 = prev_p.x - prevprev_p.x;
                            double dy2 = prev_p.y - prevprev_p.y;
                            double cosine = Math.abs((dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx2 * dx2 + dy2 * dy2) * (dx1 * dx1 + dy1 * dy1) + 1.0E-10D));
                            maxCosine = Math.max(maxCosine, cosine);
                        }

                        if (maxCosine < 0.5D) {
                            // we have a relaxed positive rect :: now store it
                            approxRects.add(relaxedPositiveRect);
                        }
                    }
                }
            }

            hierarchy.release();
        }

        /**
         * Scales the bitmap to fit the given view size
         *
         * @param bitmap - the image as bitmap to be detected
         * @param width - the target width
         * @param height - the target height
         */
        public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
            Matrix m = new Matrix();
            RectF drawableRect = new RectF(0.0F, 0.0F, (float) bitmap.getWidth(), (float) bitmap.getHeight());
            RectF viewRect = new RectF(0.0F, 0.0F, (float) width, (float) height);
            m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }

        public static ArrayList<PointF> cornerPointsFallback(Rect BorderRect) {
            ArrayList<PointF> pointFS = new ArrayList<>();
            detectCounter = detectCounter + 1;
            if (detectCounter > 3) {
                // point 0
                pointFS.add(new PointF(BorderRect.left + 10, BorderRect.top + 10));
                // point 1
                pointFS.add(new PointF(BorderRect.right - 10, BorderRect.top + 10));
                // point 2
                pointFS.add(new PointF(BorderRect.left + 10, BorderRect.bottom - 10));
                // point 3
                pointFS.add(new PointF(BorderRect.right - 10, BorderRect.bottom - 10));

                detectCounter = 0;
            } else {
                return null;
            }
            return pointFS;
        }

        /**
         * this calculates the area of the selected contour
         * and if satisfies the required properties,
         * returns the points to use as the polygon points
         * @param maxContour - This is the max contour
         *                     i.e the one with the
         *                     largest area
         */
        public static ArrayList<PointF> orderedCropPoints(MatOfPoint maxContour, Rect BorderRect) {
            Point[] contourPoints = maxContour.toArray();

            ArrayList<PointF> pointFS = new ArrayList<>();

            Log.d("AutoCrop", " X-Cordinate (" + contourPoints[0].x + "," + contourPoints[1].x + "," + contourPoints[2].x + "," + contourPoints[3].x + ")");
            Log.d("AutoCrop", " Y-Cordinate (" + contourPoints[0].y + "," + contourPoints[1].y  + "," + contourPoints[2].y  + "," + contourPoints[3].y  + ")");

            org.opencv.core.Rect boundingRectange = Imgproc.boundingRect(maxContour);
            Log.d("AutoCrop", " Rect (" + boundingRectange.x + "," + boundingRectange.y  + "," + (boundingRectange.x + boundingRectange.width)  + "," + (boundingRectange.y + boundingRectange.height)  + ")");

            // check if we are reducing area of any selected region AKA Table and Region.
            // if the table and Region area is less than 0.4 - 40% of the screen area...
            // then do nothing
            float topRightXTree = boundingRectange.y;
            topRightXTree = topRightXTree < BorderRect.top ? BorderRect.top : topRightXTree;
            float topLeftXTree = boundingRectange.y;
            topLeftXTree = topLeftXTree < BorderRect.top ? BorderRect.top : topLeftXTree;
            float topYTree = boundingRectange.x  + boundingRectange.width;
            topYTree = topYTree > BorderRect.right ? BorderRect.right : topYTree;
            float topLeftYTree = boundingRectange.x;
            topLeftYTree = topLeftYTree < BorderRect.left ? BorderRect.left : topLeftYTree;

            float bottomRightXTree = boundingRectange.y  + boundingRectange.height;
            bottomRightXTree = bottomRightXTree > BorderRect.bottom ? BorderRect.bottom : bottomRightXTree;
            float bottomLeftXTree = boundingRectange.y  + boundingRectange.height;
            bottomLeftXTree = bottomLeftXTree > BorderRect.bottom ? BorderRect.bottom : bottomLeftXTree;

            float bottomRightYTree =  boundingRectange.x  + boundingRectange.width;
            bottomRightYTree = bottomRightYTree > BorderRect.right ? BorderRect.right : bottomRightYTree;
            float bottomLeftYTree = boundingRectange.x;
            bottomLeftYTree = bottomLeftYTree < BorderRect.left ? BorderRect.left : bottomLeftYTree;

            // the above is confusing if you dont look closely
            // this is not x/y as you might expect :-)

            float imgArea = (topYTree - topLeftYTree) * (bottomRightXTree - topLeftXTree);
            float borderArea = BorderRect.width() * BorderRect.height();

            // too small a region: let the caller fall back to the border area
            if((imgArea < borderArea * 0.40))
                return null;

            // if perspective correction is off, use the clamped bounding box
            if (!Config.CaptureSupport.PerspectiveCorrection) {
                pointFS.add(new PointF(topLeftYTree, topLeftXTree));
                pointFS.add(new PointF(topYTree, topRightXTree));
                pointFS.add(new PointF(bottomRightYTree, bottomRightXTree));
                pointFS.add(new PointF(bottomLeftYTree, bottomLeftXTree));
                return pointFS;
            }

            // point 0
            pointFS.add(new PointF((float) contourPoints[0].x, (float) contourPoints[0].y));
            // point 1
            pointFS.add(new PointF((float) contourPoints[1].x, (float) contourPoints[1].y));
            // point 2
            pointFS.add(new PointF((float) contourPoints[2].x, (float) contourPoints[2].y));
            // point 3
            pointFS.add(new PointF((float) contourPoints[3].x, (float) contourPoints[3].y));

            // return the sorted points
            SparseArray<PointF> sortPoints = polygonView.getOrderedPoints(pointFS);

            float topLeft_X = 1.0F * (float) Objects.requireNonNull(sortPoints.get(0)).x;
            float topRight_X = 1.0F * (float) Objects.requireNonNull(sortPoints.get(1)).x;
            float bottomLeft_X = 1.0F * (float) Objects.requireNonNull(sortPoints.get(2)).x;
            float bottomRight_X = 1.0F * (float) Objects.requireNonNull(sortPoints.get(3)).x;

            float topLeft_Y = 1.0F * (float) Objects.requireNonNull(sortPoints.get(0)).y;
            float topRight_Y = 1.0F * (float) Objects.requireNonNull(sortPoints.get(1)).y;
            float bottomLeft_Y = 1.0F * (float) Objects.requireNonNull(sortPoints.get(2)).y;
            float bottomRight_Y = 1.0F * (float) Objects.requireNonNull(sortPoints.get(3)).y;

            Log.d("AutoCrop", " X-getOrderedPoints (" + topLeft_X + "," + topRight_X  + "," + bottomLeft_X  + "," + bottomRight_X  + ")");
            Log.d("AutoCrop", " Y-getOrderedPoints (" + topLeft_Y + "," + topRight_Y  + "," + bottomLeft_Y  + "," + bottomRight_Y  + ")");

            // keep the sorted points inside the clamped bounding box
            if(topLeft_X < topLeftYTree)
                topLeft_X = topLeftYTree;
            if(bottomLeft_X < topLeftYTree)
                bottomLeft_X = topLeftYTree;

            if(topRight_X > topYTree)
                topRight_X = topYTree;
            if(bottomRight_X > topYTree)
                bottomRight_X = topYTree;

            if(topLeft_Y < topLeftXTree)
                topLeft_Y = topLeftXTree;
            if(topRight_Y < topLeftXTree)
                topRight_Y = topLeftXTree;

            if(bottomLeft_Y > bottomRightXTree)
                bottomLeft_Y = bottomRightXTree;
            if(bottomRight_Y > bottomRightXTree)
                bottomRight_Y = bottomRightXTree;

            ArrayList<PointF> cropPoints = new ArrayList<>();
            cropPoints.add(new PointF(topLeft_X, topLeft_Y));
            cropPoints.add(new PointF(topRight_X, topRight_Y));
            cropPoints.add(new PointF(bottomLeft_X, bottomLeft_Y));
            cropPoints.add(new PointF(bottomRight_X, bottomRight_Y));
            return cropPoints;
        }

    }
}
