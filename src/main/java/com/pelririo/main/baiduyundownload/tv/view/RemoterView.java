/*
 * A custom View that draws a remote-control pad and turns touches into key codes for an
 * OnKeyClickListener. Drawing, measuring and touch handling are native. They share the bounds
 * rectangle, the focus index, the pressed and selected key fields, the icon and four paints.
 * keyCodeFor converts pad direction numbers 1 to 5 into Android key codes. a(float, float) takes a
 * pair of velocities, and b takes a key code.
 */
package com.pelririo.main.baiduyundownload.tv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ali.fixHelper;

public class RemoterView extends View {

    public RemoterView(Context context) {
        // Every constructor calls the native method a() right after super. A new constructor has
        // to do the same to keep instances consistent.
        super(context);
        a();
    }

    public RemoterView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        a();
    }

    public RemoterView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        a();
    }

    // Maps a pad direction to its Android key code.
    private static int keyCodeFor(int directionCode) {
        // Example trace: keyCodeFor(3) falls into case 3 and returns 19, the up key.
        int keyCode;
        switch (directionCode) {
            case 1:
                keyCode = 20; // KeyEvent.KEYCODE_DPAD_DOWN
                break;
            case 2:
                keyCode = 21; // KeyEvent.KEYCODE_DPAD_LEFT
                break;
            case 3:
                keyCode = 19; // KeyEvent.KEYCODE_DPAD_UP
                break;
            case 4:
                keyCode = 22; // KeyEvent.KEYCODE_DPAD_RIGHT
                break;
            case 5:
                keyCode = 66; // KeyEvent.KEYCODE_ENTER
                break;
            default:
                // Any direction outside 1 to 5, such as 0 or 6, returns 0, which Android defines
                // as KEYCODE_UNKNOWN.
                keyCode = 0;
        }
        return keyCode;
    }

    private RectF bounds;

    private int focusIndex;

    /**
     * Both key fields start at 0, before any touch has set them.
     */
    private int pressedKey = 0;
    private int selectedKey = 0;

    private Drawable icon;

    private Paint linePaint;
    private Paint bgPaint;
    private TextPaint textPaint;
    private Paint arrowPaint;

    /**
     * Only one listener is held, so each setOnKeyClickListener call replaces the previous one.
     */
    private OnKeyClickListener keyClickListener;

    private static final int MIN_SWIPE_DISTANCE = 50;
    private static final int SWIPE_THRESHOLD = 200;

    private native void a();

    public native void setOnKeyClickListener(OnKeyClickListener listener);

    @Override
    protected native void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

    @Override
    protected native void onDraw(Canvas canvas);

    @Override
    public native boolean onTouchEvent(MotionEvent event);

    private native void a(float velocityX, float velocityY);
    private native void b(int keyCode);

    /**
     * The single callback receives an integer key code, for example 66 for enter as mapped by
     * keyCodeFor.
     */
    public interface OnKeyClickListener {
        void a(int keyCode);
    }

    static {
        // Runs once when the class is first initialized.
        fixHelper.fixfunc(new int[]{5983, 5984, 5985, 5986, 5987, 5988, 5989});
    }
}
