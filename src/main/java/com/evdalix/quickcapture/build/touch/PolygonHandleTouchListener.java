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

    public PolygonHandleTouchListener(PolygonView polygonView, ImageView imageView, ImageView imageView2) {
        this.polygonView = polygonView;
        this.downPoint = new PointF();
        this.lastPoint = new PointF();
        this.firstHandle = imageView;
        this.secondHandle = imageView2;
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
            PointF start = new PointF(view.getX(), view.getY());
            if (Math.abs(this.firstHandle.getX() - this.secondHandle.getX()) > Math.abs(this.firstHandle.getY() - this.secondHandle.getY())) {
                if ((this.secondHandle.getY() + pointF.y + view.getHeight() < ((float) this.polygonView.containerView.getHeight())) && this.secondHandle.getY() + pointF.y > 0.0f) {
                    view.setY((int) (start.y + pointF.y));
                    PointF pointF2 = new PointF(view.getX(), view.getY());
                    this.lastPoint = pointF2;
                    this.secondHandle.setY((int) (this.secondHandle.getY() + pointF.y));
                }
                if ((this.firstHandle.getY() + pointF.y + view.getHeight() < ((float) this.polygonView.containerView.getHeight())) && this.firstHandle.getY() + pointF.y > 0.0f) {
                    view.setY((int) (start.y + pointF.y));
                    PointF pointF3 = new PointF(view.getX(), view.getY());
                    this.lastPoint = pointF3;
                    this.firstHandle.setY((int) (this.firstHandle.getY() + pointF.y));
                }
            } else {
                if ((this.secondHandle.getX() + pointF.x + view.getWidth() < ((float) this.polygonView.containerView.getWidth())) && this.secondHandle.getX() + pointF.x > 0.0f) {
                    view.setX((int) (start.x + pointF.x));
                    PointF pointF4 = new PointF(view.getX(), view.getY());
                    this.lastPoint = pointF4;
                    this.secondHandle.setX((int) (this.secondHandle.getX() + pointF.x));
                }
                if ((this.firstHandle.getX() + pointF.x + view.getWidth() < ((float) this.polygonView.containerView.getWidth())) && this.firstHandle.getX() + pointF.x > 0.0f) {
                    view.setX((int) (start.x + pointF.x));
                    PointF pointF5 = new PointF(view.getX(), view.getY());
                    this.lastPoint = pointF5;
                    this.firstHandle.setX((int) (this.firstHandle.getX() + pointF.x));
                }
            }
        }
        this.polygonView.containerView.invalidate();
        return true;
    }
}
