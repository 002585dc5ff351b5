/*
 * Turns touch gestures on a GL surface into changes to fields of a shared skRenderer and requests
 * a frame after each change. setRenderer must run first; until then touches go to the base class.
 * Each event maps the renderer's mSkMode to userMode, which decides on DOWN whether a drag
 * rotates, samples or reports touch positions. A second finger in rotate mode starts a pinch that
 * scales, twists and pans.
 */
package com.fentevio.skeditorFree;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class skGLSurfaceView extends GLSurfaceView {
    public skRenderer renderer;
    /**
     * Position of the previous event, updated after every event, so each MOVE delta is measured
     * from the last event of any kind.
     */
    public float lastX;
    public float lastY;
    /**
     * Divisor for pixel deltas, given to setRenderer.
     */
    public float pixelScale;

    public final int modeIdle    = 0;
    public final int modeRotate  = 1;
    public final int modeTouch   = 2;
    public final int modeZoom    = 3;
    public final int modeSpare   = 4;
    public final int modeSample   = 5;

    /**
     * Finger distance at the last pinch step; reset to 100 on DOWN and POINTER_UP.
     */
    public float   pinchBaseline = 100;
    public float   pinchDistance;
    public int touchMode  = modeIdle;
    /**
     * Finger angle in degrees at the last pinch step, with the atan2 result negated.
     */
    public float   twistAngle = 0;

    public skGLSurfaceView(Context context)
    {
        super(context);
    }

    public skGLSurfaceView(Context context, AttributeSet set)
    {
        super(context, set);
    }

    public void setRenderer(skRenderer renderer, float dpi) {
        this.renderer = renderer;
        pixelScale = dpi;
        super.setRenderer(renderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event == null || renderer == null)
            return super.onTouchEvent(event);
        // The toolbar's tool (Rotate 0, Paint 1, Sample 2, Hide 3, Fill 4) as the touch mode read below.
        renderer.userMode = new int[] {0, 3, 2, 4, 5}[renderer.mSkMode];

        float x = event.getX();
        // x is view-relative but y is the raw screen coordinate; both go unchanged to the renderer
        // as touch positions.
        float y = event.getRawY();
        float xDiff, yDiff, tx, ty;
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (renderer.userMode == 0) {
                    xDiff = event.getX(0) - event.getX(1);
                    yDiff = event.getY(0) - event.getY(1);
                    pinchBaseline = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
                    // A pinch starts only when the fingers are over 2 pixels apart, which keeps
                    // the later division by pinchBaseline away from zero.
                    if (pinchBaseline > 2) {
                        touchMode = modeZoom;

                        // start twisting
                        twistAngle = (float) Math.toDegrees(Math.atan2(yDiff, xDiff)) * -1;
                        renderer.mTwistDelta = 0;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == modeZoom && event.getPointerCount() > 1) {
                    xDiff = event.getX(0) - event.getX(1);
                    yDiff = event.getY(0) - event.getY(1);
                    pinchDistance = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
                    if (pinchDistance > 2) {

                        // 1. scale
                        float pds = pinchDistance / pinchBaseline;
                        renderer.mScaleDelta += (pds-1) * (-1);
                        pinchBaseline = pinchDistance;

                        // 2. twist
                        float a = (float) Math.toDegrees(Math.atan2(yDiff, xDiff)) * -1;
                        renderer.mTwistDelta += (a-twistAngle);
                        twistAngle = a;
                    }

                    // Rotation deltas are cleared while zooming, so a pinch does not also rotate.
                    renderer.mRotateDeltaX = renderer.mRotateDeltaY = 0;

                    // Slight moves while zooming
                    float turns2Fit = 48 / (renderer.mScale - 0.15f);
                    tx = ((x - lastX) / pixelScale / turns2Fit);
                    renderer.mMoveDeltaX += tx;
                    ty = (-1) * (y - lastY) / pixelScale / turns2Fit;
                    renderer.mMoveDeltaY += ty;

                    this.requestRender();
                } else if (touchMode == modeRotate) {
                    xDiff = (x - lastX);
                    // Drag deltas are divided by pixelScale and halved, so a 40-pixel drag at
                    // pixelScale 2 adds 10.
                    yDiff = ((y - lastY) / pixelScale / 2);
                    renderer.mRotateCurrentX = x;
                    renderer.mRotateCurrentY = y;
                    tx = xDiff / pixelScale / 2;
                    renderer.mRotateDeltaX += tx;
                    ty = yDiff;
                    renderer.mRotateDeltaY += (ty);
                    this.requestRender();
                } else if (touchMode == modeTouch) {
                    renderer.mTouchUpX = x;
                    renderer.mTouchUpY = y;
                    this.requestRender();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Lifting the last finger ends any gesture.
                touchMode = modeIdle;
                break;

            case MotionEvent.ACTION_DOWN:
                // userModes 3-5 report touch positions, 2 reports only the down position (MOVE has
                // no modeSample branch), 0 rotates, and any other mode leaves touchMode unchanged.
                switch (renderer.userMode)
                {
                    case 3:
                    case 4:
                    case 5:
                        touchMode = modeTouch;
                        pinchBaseline = 100;
                        renderer.mTouchUpX = x;
                        renderer.mTouchUpY = y;
                        this.requestRender();
                        break;

                    case 2:
                        touchMode = modeSample;
                        pinchBaseline = 100;
                        renderer.mTouchUpX = x;
                        renderer.mTouchUpY = y;
                        this.requestRender();
                        break;

                    case 0:
                        touchMode = modeRotate;
                        break;

                    default:
                        break;
                }
                break;
            // Lifting one of two fingers ends the pinch; the remaining finger does nothing until a
            // new DOWN, since the idle mode has no MOVE branch.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = modeIdle;
                pinchBaseline = 100;
                break;

        }
        lastX = x;
        lastY = y;
        return true;
    }
}
