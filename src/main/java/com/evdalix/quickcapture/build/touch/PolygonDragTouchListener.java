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
        int actionMasked = motionEvent.getAction();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            this.downPoint.x = motionEvent.getX();
            this.downPoint.y = motionEvent.getY();
            this.lastPoint = new PointF(view.getX(), view.getY());
        } else if (actionMasked == MotionEvent.ACTION_UP) {
            PolygonView polygonView = this.polygonView;
            int color;
            if (polygonView.isValidShape(polygonView.getPoints())) {
                color = this.polygonView.getResources().getColor(R.color.white);
            } else {
                color = this.polygonView.getResources().getColor(R.color.darkGrey);
            }
            this.polygonView.paint.setColor(color);
        } else if (actionMasked == MotionEvent.ACTION_MOVE) {
            PointF pointF = new PointF(motionEvent.getX() - this.downPoint.x, motionEvent.getY() - this.downPoint.y);
            if (((this.lastPoint.x + pointF.x) + ((float) view.getWidth())) < ((float) this.polygonView.containerView.getWidth()) && ((this.lastPoint.y + pointF.y) + ((float) view.getHeight())) < ((float) this.polygonView.containerView.getHeight()) && (this.lastPoint.x + pointF.x) > 0.0f && (this.lastPoint.y + pointF.y) > 0.0f) {
                view.setX((int) (this.lastPoint.x + pointF.x));
                view.setY((int) (this.lastPoint.y + pointF.y));
                PointF pointF2 = new PointF(view.getX(), view.getY());
                this.lastPoint = pointF2;
            }
        }
        this.polygonView.containerView.invalidate();
        return true;
    }
}
