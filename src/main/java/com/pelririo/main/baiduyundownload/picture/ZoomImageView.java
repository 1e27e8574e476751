/*
 * Shows a drawable through an image matrix that the user can pinch-zoom, double-tap-zoom and drag.
 * At low zoom it turns single taps into previous, center or next page calls. Every transform goes
 * into the one drawMatrix: onGlobalLayout fits the image once, onScale and ZoomAnimator scale it
 * around a focus point, and onTouch translates it while dragging. centerImage or keepEdgeVisible
 * then pulls the image back so no gap shows at an edge, and setImageMatrix applies the result.
 * getScale reads the zoom from that matrix, with the first-layout fit scale baseScale as the lower
 * limit and 4 as the upper. onTouch offers each event to the tap detector first, and to the scale
 * and drag logic only when the tap detector reports it unhandled.
 */
package com.pelririo.main.baiduyundownload.picture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Acts as its own scale listener, touch listener and global-layout listener, so the constructor
 * and the attach hook wire all three to this one object.
 */
public class ZoomImageView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = ZoomImageView.class.getSimpleName();

    /**
     * Minimum pointer travel in pixels, from ViewConfiguration, before a move counts as a drag.
     */
    private int touchSlop;
    /**
     * Recomputed on each drag step and false when the image is shorter than the view on that axis,
     * so keepEdgeVisible leaves the axis alone and the centring done by centerImage stays.
     */
    private boolean canMoveVertical = true;
    private boolean canMoveHorizontal = true;
    /**
     * Centroid of the pointers at the current reference point; drag deltas are measured from it.
     */
    private float lastFocusX;
    private float lastFocusY;
    private boolean dragging;
    /**
     * Pointer count of the previous event; a change resets the drag reference so adding or lifting
     * a finger doesn't make the image jump.
     */
    private int lastPointerCount;
    private OnPageNavListener pageListener;
    /**
     * Fit scale from the first layout, used as the minimum zoom and as the double-tap zoom-out
     * target; it stays 1 until a drawable has been laid out.
     */
    private float baseScale = 1.0f;
    private boolean needInitialLayout = true;
    /**
     * Reused buffer for getScale, so reading the zoom on every gesture step allocates nothing.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector = null;
    private final Matrix drawMatrix = new Matrix();
    /**
     * True while a ZoomAnimator chain is posted; the animator clears it when it reaches its
     * target.
     */
    private boolean animating;
    private GestureDetector gestureDetector;



    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is required for setImageMatrix to take effect.
        super.setScaleType(ImageView.ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                boolean result = false;
                // Below 2x a single tap acts as page navigation by thirds of the width: at width
                // 900 a tap at x 250 calls previous, at 500 center and at 700 next. At 2x or more
                // the tap goes to the default handler.
                if (getScale() < 2) {
                    if (pageListener != null) {
                        if (e.getX() < getWidth() / 3) {
                            pageListener.previous();
                        } else if (e.getX() < getWidth() * 2 / 3) {
                            pageListener.center();
                        } else {
                            pageListener.next();
                        }
                    }
                    // The tap counts as handled even when no listener is set.
                    result = true;
                } else {
                    result = super.onSingleTapConfirmed(e);
                }
                return result;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps are ignored while an animation runs, so two animators never scale
                // the same matrix at once.
                if (!animating) {
                    float x = e.getX();
                    float y = e.getY();
                    // Below 2x it zooms in to 2x around the tap point; otherwise it zooms back out
                    // to the fit scale.
                    if (getScale() < 2) {
                        // Starts one frame (16 ms) later; ZoomAnimator then reposts itself at the
                        // same interval.
                        postDelayed(new ZoomAnimator(2, x, y), 16);
                        animating = true;
                    } else {
                        postDelayed(new ZoomAnimator(baseScale, x, y), 16);
                        animating = true;
                    }
                }
                return true;
            }

        });
        scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(this);
    }

    public void setOnNextPageListener(OnPageNavListener listener) {
        // May be null, in which case single taps at low zoom are only consumed.
        pageListener = listener;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        float factor = detector.getScaleFactor();
        // Scaling proceeds only when it moves within range, meaning zooming in below 4x or out
        // above baseScale. The factor is clamped so the result lands exactly on a limit: at scale
        // 3.5 with factor 1.3 the product 4.55 is cut to a factor of 4/3.5, about 1.143.
        if (getDrawable() != null && ((scale < 4 && factor > 1) || (scale > baseScale && factor < 1))) {
            if (factor * scale < baseScale) {
                factor = baseScale / scale;
            }
            if (factor * scale > 4) {
                factor = 4 / scale;
            }

            // Scales around the pinch focus, then re-centres or clamps the edges before the matrix
            // is applied.
            drawMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            centerImage();
            setImageMatrix(drawMatrix);
        }
        // Returning true tells the detector the step was consumed, so the next factor is measured
        // from this event.
        return true;
    }

    /**
     * Changes drawMatrix by a translation only, and the caller then applies it. On an axis where
     * the image is at least as large as the view, a gap at either edge is closed. Where it is
     * smaller, the image is centred, and that overrides the edge result for the axis.
     */
    private void centerImage() {
        RectF rect = getMatrixRectF();
        float deltaX = 0;
        float deltaY = 0;

        int width = getWidth();
        int height = getHeight();
        // Checks if image is going beyond bounds
        if (rect.width() >= width) {
            if (rect.left > 0) {
                deltaX = -rect.left;
            }
            if (rect.right < width) {
                deltaX = width - rect.right;
            }
        }
        if (rect.height() >= height) {
            if (rect.top > 0) {
                deltaY = -rect.top;
            }
            if (rect.bottom < height) {
                deltaY = height - rect.bottom;
            }
        }
        // Center image if it is smaller than bounds
        if (rect.width() < width) {
            // Moves the image centre to the view centre: with view width 1000 and an image
            // spanning 100..500, the delta is 500 - 500 + 200 = 200, so the image spans 300..700.
            deltaX = width * 0.5f - rect.right + 0.5f * rect.width();
        }
        if (rect.height() < height) {
            deltaY = height * 0.5f - rect.bottom + 0.5f * rect.height();
        }
        drawMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Maps the drawable's intrinsic bounds through drawMatrix to get its on-screen rectangle;
     * without a drawable the rect stays at its zero default.
     */
    private RectF getMatrixRectF() {
        Matrix matrix = drawMatrix;
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Events the tap detector handles, such as a double tap, skip the zoom and drag handling
        // entirely.
        if (!gestureDetector.onTouchEvent(event)) {
            scaleDetector.onTouchEvent(event);

            // 多指触控情况下，择中处理
            float centerx = 0, centery = 0;
            // Averaging the pointer positions lets a two-finger pinch also pan by the movement of
            // its centroid.
            int pointerCount = event.getPointerCount();
            for (int i = 0; i < pointerCount; i++) {
                centerx += event.getX(i);
                centery += event.getY(i);
            }
            centerx /= pointerCount;
            centery /= pointerCount;

            // pointer个数改变时重新处理
            if (pointerCount != lastPointerCount) {
                // The slop has to be passed again after the finger count changes.
                dragging = false;
                lastFocusX = centerx;
                lastFocusY = centery;
            }
            lastPointerCount = pointerCount;

            RectF rect = getMatrixRectF();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 判断图片是否可滚动
                    if (rect.width() > getWidth() || rect.height() > getHeight()) {
                        // 让父容器不拦截Touch事件
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The next ACTION_DOWN then counts as a pointer-count change, so the reference
                    // point is reset there.
                    lastPointerCount = 0;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // Asked again on every move while the image is larger than the view, so
                    // scrolling parents stay out of the pan.
                    if (rect.width() > getWidth() || rect.height() > getHeight()) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    float deltaX = centerx - lastFocusX;
                    float deltaY = centery - lastFocusY;
                    if (!dragging) {
                        // Once past the slop, dragging stays true until the pointer count changes.
                        dragging = isPastSlop(deltaX, deltaY);
                    }
                    if (dragging) {
                        Drawable d = getDrawable();
                        if (d != null) {
                            canMoveVertical = true;
                            canMoveHorizontal = true;
                            // An axis on which the image is smaller than the view doesn't pan and
                            // is excluded from edge clamping, so it keeps its centred position.
                            if (rect.width() < getWidth()) {
                                canMoveHorizontal = false;
                                deltaX = 0;
                            }
                            if (rect.height() < getHeight()) {
                                canMoveVertical = false;
                                deltaY = 0;
                            }
                            drawMatrix.postTranslate(deltaX, deltaY);
                            // Pulls back any gap that the translation opened at an edge.
                            keepEdgeVisible();
                            setImageMatrix(drawMatrix);
                        }
                        // Until the slop is passed the reference stays where the gesture began,
                        // so a slow drag adds up and still starts the pan.
                        lastFocusX = centerx;
                        lastFocusY = centery;
                    }
                }
            }
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    public final float getScale() {
        // Every scale applied to drawMatrix uses equal x and y factors and no rotation, so the X
        // scale entry is the zoom.
        drawMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached; onDetachedFromWindow removes it.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // 图像尺寸最终只会调整一次
        if (needInitialLayout) {
            Drawable d = getDrawable();
            // Without a drawable the flag stays set, and a later layout pass tries again.
            if (d != null) {
                int width = getWidth();
                int height = getHeight();
                int iwidth = d.getIntrinsicWidth();
                int iheight = d.getIntrinsicHeight();
                // Stays 1 when the image fits; otherwise it is the ratio of the overflowing side,
                // and the smaller ratio wins when both overflow. For a 2000x1000 image in a
                // 1000x1500 view only the width overflows, giving 0.5.
                float scale = 1.0f;
                // if any longer than edge
                if ((iwidth > width && iheight <= height)) {
                    scale = 1.0f * width / iwidth;
                }
                // if any longer than edge
                if ((iheight > height && iwidth <= width)) {
                    scale = 1.0f * height / iheight;
                }
                // if any longer than edge
                if ((iwidth > width && iheight > height)) {
                    scale = Math.min(1.0f * width / iwidth, 1.0f * height / iheight);
                }
                baseScale = scale;
                // First centres the image at its intrinsic size, then scales around the view
                // centre, so the image stays centred while it shrinks.
                drawMatrix.postTranslate((width - iwidth) / 2, (height - iheight) / 2);
                drawMatrix.postScale(scale, scale, getWidth()/2, getHeight()/2);
                setImageMatrix(drawMatrix);
                needInitialLayout = false;
            }
        }
    }

    /**
     * Closes a gap at any edge, but only on the axes the current drag allows to move. When both
     * opposite edges show a gap, the later check (bottom or right) decides.
     */
    private void keepEdgeVisible() {
        RectF rect = getMatrixRectF();

        float width = getWidth();
        float height = getHeight();

        float deltaX = 0;
        float deltaY = 0;

        if (rect.top > 0 && canMoveVertical) {
            deltaY = -rect.top;
        }
        if (rect.bottom < height && canMoveVertical) {
            deltaY = height - rect.bottom;
        }
        if (rect.left > 0 && canMoveHorizontal) {
            deltaX = -rect.left;
        }
        if (rect.right < width && canMoveHorizontal) {
            deltaX = width - rect.right;
        }
        drawMatrix.postTranslate(deltaX, deltaY);
    }

    private boolean isPastSlop(float deltaX, float deltaY) {
        // Euclidean distance from the reference: deltas of 6 and 8 give 10, which is compared with
        // touchSlop.
        return Math.sqrt(deltaX * deltaX + deltaY * deltaY) >= touchSlop;
    }

    /**
     * Each frame multiplies the scale by a fixed step around the focus point, re-centres, and
     * reposts itself every 16 ms until the target is reached or passed. A final correction then
     * sets the exact target and clears animating.
     */
    private class ZoomAnimator implements Runnable {

        private float targetScale;
        private float scaleStep;
        private float focusX;
        private float focusY;

        public ZoomAnimator(float targetScale, float focusX, float focusY) {
            this.targetScale = targetScale;
            this.focusX = focusX;
            this.focusY = focusY;
            // The direction is chosen once, from the scale at construction: 7% up per frame when
            // zooming in, 7% down otherwise. From 1.0 to 2 takes 11 frames, since 1.07^10 is about
            // 1.97 and 1.07^11 about 2.10.
            if (getScale() < targetScale) {
                scaleStep = 1.07f;
            } else {
                scaleStep = 0.93f;
            }
        }

        @Override
        public void run() {
            drawMatrix.postScale(scaleStep, scaleStep, focusX, focusY);
            centerImage();
            setImageMatrix(drawMatrix);

            float curScale = getScale();
            if ((scaleStep > 1 && curScale < targetScale) || (scaleStep < 1 &&
                    targetScale < curScale)) {
                // keep on zooming
                postDelayed(this, 16);
            } else {
                // Undoes the overshoot: at 2.105 with target 2 the factor is about 0.95, landing
                // exactly on 2.
                float correction = targetScale / curScale;
                drawMatrix.postScale(correction, correction, focusX, focusY);
                centerImage();
                setImageMatrix(drawMatrix);
                // matrix is set. so animation ends.
                animating = false;
            }
        }
    }

    /**
     * Callbacks for single taps in the left, middle and right thirds of the view while the zoom is
     * below 2x.
     */
    public interface OnPageNavListener {
        void previous();

        void center();

        void next();
    }
}
