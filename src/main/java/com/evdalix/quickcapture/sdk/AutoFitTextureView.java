package com.evdalix.quickcapture.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View.MeasureSpec;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
class AutoFitTextureView extends TextureView {

    public int ratioWidth = 0;
    public int ratioHeight = 0;
    public float zoomFactor = 1f;
    public float sensorRatio = 1f;

    public float displayRatio = 1f;
    public ScaleGestureDetector scaleDetector;

    public AutoFitTextureView(Context context) {
        this(context, null);

    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }



    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleDetector(context);
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the width and height. Note that the actual sizes of these parameters don't
     * matter, only their ratio does. The sensor and display ratios are recorded as well.
     *
     * @param width   Relative view width
     * @param height  Relative view height
     * @param sWidth  Sensor size used as the divisor of the sensor ratio
     * @param sHeight Sensor size used as the dividend of the sensor ratio
     */
    public final void setAspectRatio(int width, int height, int sWidth, int sHeight) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
        sensorRatio = (float)sHeight/sWidth;
        displayRatio = (float)ratioHeight/ratioWidth;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }

    }


    public final void initScaleDetector(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener(this));

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scaleDetector.onTouchEvent(event);
    }
}
