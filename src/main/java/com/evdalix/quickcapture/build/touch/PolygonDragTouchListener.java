/*
 * Moves the touched view by the finger's offset from where it was grabbed while keeping the view
 * inside containerView. On release, it recolours the polygon's paint white or dark grey depending
 * on isValidShape. Every event invalidates the container so the polygon redraws.
 */
package com.evdalix.quickcapture.build.touch;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.evdalix.quickcapture.sdk.R;
import com.evdalix.quickcapture.sdk.views.PolygonView;

public final class PolygonDragTouchListener implements OnTouchListener {

    public final PolygonView polygonView;
    public final PointF downPoint;
    public PointF lastPoint;

    public PolygonDragTouchListener(PolygonView polygonView) {
        this.polygonView = polygonView;
        this.downPoint = new PointF();
        this.lastPoint = new PointF();
    }

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // The touch point in view-local coordinates and the view's current position together
        // anchor the drag.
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
            // Event coordinates are relative to the view, which moves on each step, so delta
            // measures against the grab point. For example, grabbed at local x 20 with the finger
            // now at local x 25, the view shifts 5 right and the finger sits at local 20 again.
            PointF delta = new PointF(motionEvent.getX() - this.downPoint.x, motionEvent.getY() - this.downPoint.y);
            // The move is applied only if the whole view stays strictly inside the container on
            // all four sides; otherwise the view stays where it is.
            if (this.lastPoint.x + delta.x + view.getWidth() < this.polygonView.containerView.getWidth() && this.lastPoint.y + delta.y + view.getHeight() < this.polygonView.containerView.getHeight() && this.lastPoint.x + delta.x > 0.0f && this.lastPoint.y + delta.y > 0.0f) {
                view.setX((int) (this.lastPoint.x + delta.x));
                view.setY((int) (this.lastPoint.y + delta.y));
                this.lastPoint = new PointF(view.getX(), view.getY());
            }
        }
        this.polygonView.containerView.invalidate();
        return true;
    }
}
