package com.evdalix.quickcapture.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdalix.quickcapture.build.touch.PolygonDragTouchListener;
import com.evdalix.quickcapture.build.touch.PolygonHandleTouchListener;
import com.evdalix.quickcapture.sdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The crop polygon over the review image: four corner handles and four edge handles. A point is the
 * top-left of its handle; the handle is 2 x scanPadding wide, so the corner it marks lies scanPadding
 * further in, over the image that the view pads by scanPadding on each side.
 * Keys 0..3 are top-left, top-right, bottom-left, bottom-right.
 */
public class PolygonView extends FrameLayout {

    public final Paint paint = new Paint();
    public FrameLayout containerView;
    public final ImageView[] corners = new ImageView[4];
    public final ImageView[] edges = new ImageView[4];
    // Points set from a background thread wait here until the main thread moves the handles
    private final AtomicReference<SparseArray<PointF>> pendingPoints = new AtomicReference<>();
    private final int handleSize;

    // The two corners of each edge handle: top, bottom, left, right
    private static final int[][] EDGE_CORNERS = {{0, 1}, {2, 3}, {0, 2}, {1, 3}};
    // The polygon's sides in drawing order, as pairs of point keys
    static final int[][] OUTLINE = {{0, 1}, {1, 3}, {3, 2}, {2, 0}};

    public PolygonView(Context context) {
        this(context, null);
    }

    public PolygonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PolygonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        containerView = this;
        setWillNotDraw(false);
        handleSize = 2 * (int) getResources().getDimension(R.dimen.scanPadding);
        paint.setColor(getResources().getColor(R.color.white));
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        for (int i = 0; i < 4; i++) {
            corners[i] = addHandle();
            corners[i].setOnTouchListener(new PolygonDragTouchListener(this));
        }
        for (int i = 0; i < 4; i++) {
            edges[i] = addHandle();
            edges[i].setOnTouchListener(new PolygonHandleTouchListener(this, corners[EDGE_CORNERS[i][0]], corners[EDGE_CORNERS[i][1]]));
        }
    }

    private ImageView addHandle() {
        ImageView handle = new ImageView(getContext());
        handle.setImageResource(R.drawable.qc_handle);
        addView(handle, new LayoutParams(handleSize, handleSize));
        return handle;
    }

    public SparseArray<PointF> getPoints() {
        SparseArray<PointF> pending = pendingPoints.get();
        if (pending != null) {
            return pending.clone();
        }
        SparseArray<PointF> points = new SparseArray<>();
        for (int i = 0; i < 4; i++) {
            points.put(i, new PointF(corners[i].getX(), corners[i].getY()));
        }
        return points;
    }

    public void setPoints(SparseArray<PointF> points) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SparseArray<PointF> pending = points.clone();
            pendingPoints.set(pending);
            post(() -> {
                // only the newest points move the handles
                if (pendingPoints.get() == pending) {
                    moveHandles(pending);
                    pendingPoints.compareAndSet(pending, null);
                }
            });
            return;
        }
        pendingPoints.set(null);
        moveHandles(points);
    }

    private void moveHandles(SparseArray<PointF> points) {
        for (int i = 0; i < 4; i++) {
            corners[i].setX(points.get(i).x);
            corners[i].setY(points.get(i).y);
        }
        invalidate();
    }

    /** Sorts four points into top-left, top-right, bottom-left, bottom-right. */
    public SparseArray<PointF> getOrderedPoints(List<PointF> points) {
        List<PointF> byY = new ArrayList<>(points);
        Collections.sort(byY, (a, b) -> Float.compare(a.y, b.y));
        List<PointF> top = byY.subList(0, 2);
        List<PointF> bottom = byY.subList(2, 4);
        SparseArray<PointF> ordered = new SparseArray<>();
        boolean topLeftFirst = top.get(0).x <= top.get(1).x;
        ordered.put(0, top.get(topLeftFirst ? 0 : 1));
        ordered.put(1, top.get(topLeftFirst ? 1 : 0));
        boolean bottomLeftFirst = bottom.get(0).x <= bottom.get(1).x;
        ordered.put(2, bottom.get(bottomLeftFirst ? 0 : 1));
        ordered.put(3, bottom.get(bottomLeftFirst ? 1 : 0));
        return ordered;
    }

    /** Four ordered points make a usable crop when each top corner lies above and each left corner left of its pair. */
    public boolean isValidShape(SparseArray<PointF> points) {
        if (points == null || points.size() != 4) {
            return false;
        }
        PointF topLeft = points.get(0), topRight = points.get(1), bottomLeft = points.get(2), bottomRight = points.get(3);
        return topLeft.x < topRight.x && bottomLeft.x < bottomRight.x
                && topLeft.y < bottomLeft.y && topRight.y < bottomRight.y;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (int i = 0; i < 4; i++) {
            ImageView first = corners[EDGE_CORNERS[i][0]];
            ImageView second = corners[EDGE_CORNERS[i][1]];
            edges[i].setX((first.getX() + second.getX()) / 2);
            edges[i].setY((first.getY() + second.getY()) / 2);
        }
        float half = handleSize / 2f;
        for (int[] line : OUTLINE) {
            canvas.drawLine(corners[line[0]].getX() + half, corners[line[0]].getY() + half,
                    corners[line[1]].getX() + half, corners[line[1]].getY() + half, paint);
        }
        super.dispatchDraw(canvas);
    }
}
