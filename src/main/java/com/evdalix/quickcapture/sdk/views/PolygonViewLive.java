/*
 * Draws the outline of a four-point polygon on a plain view in PolygonView's side order; points
 * may be set from any thread and are drawn on the next pass.
 */
package com.evdalix.quickcapture.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.evdalix.quickcapture.sdk.R;

/** Draws the polygon detected on the live preview; keys 0..3 are top-left, top-right, bottom-left, bottom-right. */
public class PolygonViewLive extends View {

    public final Paint paint = new Paint();
    /**
     * Volatile so a point set stored from a background thread is seen by onDraw on the main
     * thread; null until the first setPoints.
     */
    private volatile SparseArray<PointF> points;

    public PolygonViewLive(Context context) {
        this(context, null);
    }

    public PolygonViewLive(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.white));
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
    }

    public void setPoints(SparseArray<PointF> points) {
        // The clone keeps later puts or removals on the caller's array from changing what is
        // drawn, and postInvalidate works off the main thread.
        this.points = points.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reads the field once so a whole frame uses one point set even if setPoints replaces it
        // mid-draw.
        SparseArray<PointF> drawn = points;
        if (drawn == null) {
            return;
        }
        for (int[] line : PolygonView.OUTLINE) {
            canvas.drawLine(drawn.get(line[0]).x, drawn.get(line[0]).y, drawn.get(line[1]).x, drawn.get(line[1]).y, paint);
        }
    }
}
