/*
 * Drags the touched view together with two paired handle views along a single axis. If the handles
 * are further apart horizontally than vertically, the move is vertical; otherwise it is
 * horizontal. Each handle shifts by the same delta only when it stays inside containerView, and
 * the touched view follows. On release, the polygon's paint turns white or dark grey per
 * isValidShape, and every event invalidates the container.
 */
package com.evdalix.quickcapture.build.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import com.evdalix.quickcapture.sdk.R;
import com.evdalix.quickcapture.sdk.views.PolygonView;

public final class PolygonHandleTouchListener implements OnTouchListener {

    public final PolygonView polygonView;
    public final PointF downPoint;
    public PointF lastPoint;
    public final ImageView firstHandle;
    public final ImageView secondHandle;

    public PolygonHandleTouchListener(PolygonView polygonView, ImageView firstHandle, ImageView secondHandle) {
        this.polygonView = polygonView;
        this.downPoint = new PointF();
        this.lastPoint = new PointF();
        this.firstHandle = firstHandle;
        this.secondHandle = secondHandle;
    }

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.downPoint.x = motionEvent.getX();
            this.downPoint.y = motionEvent.getY();
            this.lastPoint = new PointF(view.getX(), view.getY());
        } else if (action == MotionEvent.ACTION_UP) {
            int color;
            if (this.polygonView.isValidShape(this.polygonView.getPoints())) {
                color = this.polygonView.getResources().getColor(R.color.white);
            } else {
                color = this.polygonView.getResources().getColor(R.color.darkGrey);
            }
            this.polygonView.paint.setColor(color);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // As in PolygonDragTouchListener, delta is the finger's offset from the grab point in
            // view-local coordinates.
            PointF delta = new PointF(motionEvent.getX() - this.downPoint.x, motionEvent.getY() - this.downPoint.y);
            // start is read before either handle check, so when both checks pass the view is set
            // to the same position twice rather than moved twice.
            PointF start = new PointF(view.getX(), view.getY());
            // For example, handles at (100,300) and (400,320) differ by 300 in x and only 20 in y.
            // The pair is therefore treated as a horizontal edge and shifted up or down.
            if (Math.abs(this.firstHandle.getX() - this.secondHandle.getX()) > Math.abs(this.firstHandle.getY() - this.secondHandle.getY())) {
                // Each handle is checked separately using the touched view's height, so one handle
                // can move while the other is blocked at the container edge. The view still
                // follows whichever handle moved.
                if ((this.secondHandle.getY() + delta.y + view.getHeight() < this.polygonView.containerView.getHeight()) && this.secondHandle.getY() + delta.y > 0.0f) {
                    view.setY((int) (start.y + delta.y));
                    this.lastPoint = new PointF(view.getX(), view.getY());
                    this.secondHandle.setY((int) (this.secondHandle.getY() + delta.y));
                }
                if ((this.firstHandle.getY() + delta.y + view.getHeight() < this.polygonView.containerView.getHeight()) && this.firstHandle.getY() + delta.y > 0.0f) {
                    view.setY((int) (start.y + delta.y));
                    this.lastPoint = new PointF(view.getX(), view.getY());
                    this.firstHandle.setY((int) (this.firstHandle.getY() + delta.y));
                }
            } else {
                // Mirrors the branch above on the x axis, using width instead of height.
                if ((this.secondHandle.getX() + delta.x + view.getWidth() < this.polygonView.containerView.getWidth()) && this.secondHandle.getX() + delta.x > 0.0f) {
                    view.setX((int) (start.x + delta.x));
                    this.lastPoint = new PointF(view.getX(), view.getY());
                    this.secondHandle.setX((int) (this.secondHandle.getX() + delta.x));
                }
                if ((this.firstHandle.getX() + delta.x + view.getWidth() < this.polygonView.containerView.getWidth()) && this.firstHandle.getX() + delta.x > 0.0f) {
                    view.setX((int) (start.x + delta.x));
                    this.lastPoint = new PointF(view.getX(), view.getY());
                    this.firstHandle.setX((int) (this.firstHandle.getX() + delta.x));
                }
            }
        }
        this.polygonView.containerView.invalidate();
        return true;
    }
}
