/*
 * Keeps an offscreen ARGB bitmap the size of the view, lets callers paint rectangles and lines
 * into it, and copies it to the screen in onDraw. Drawing calls change only the bitmap; the screen
 * shows the changes after a redraw is requested, for example through postInvalidate.
 */
package pt.alverix.etmonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

@SuppressLint("ViewConstructor")
public class SecondDisplayView extends View {
    Bitmap screenArea = null;

    public SecondDisplayView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        canvas.drawBitmap(screenArea, 0, 0, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasureSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasureSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Every measure pass replaces the bitmap with a new black one of the measured size, so
        // anything drawn before is discarded.
        createScreenArea(widthMeasureSpecSize, heightMeasureSpecSize);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void createScreenArea(int width, int height) {
        screenArea = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenArea);
        int color = Color.argb(255, 0, 0, 0);
        Paint rectPaint = new Paint();
        rectPaint.setColor(color);
        canvas.drawRect(0, 0, width, height, rectPaint);
    }

    public void clearRect(int x, int y, int width, int height, int color) {
        if (screenArea == null)
            return;
        Paint paint = new Paint();
        paint.setColor(color);
        Canvas canvas = new Canvas(screenArea);
        paint.setStyle(Paint.Style.FILL);
        // Width and height extend from the corner, so clearRect(10, 20, 30, 40, c) fills x from 10
        // to 40 and y from 20 to 60.
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    void lineHV(int x, int y, int dx, int dy, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        Canvas cvs = new Canvas(screenArea);

        // dx and dy are offsets from (x, y), not end coordinates.
        cvs.drawLine(x, y, x + dx, y + dy, paint);
    }

    Bitmap getScreenArea() {
        return screenArea;
    }

}
