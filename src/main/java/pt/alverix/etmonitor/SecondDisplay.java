/*
 * Presents a SecondDisplayView on the given Display and forwards drawing calls and size queries to
 * it. The view is created in onCreate, which runs when the presentation is first shown, so the
 * forwarding methods depend on that having happened.
 */
package pt.alverix.etmonitor;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

public class SecondDisplay extends Presentation {

    SecondDisplayView view = null;

    public SecondDisplay(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new SecondDisplayView(getContext());
        setContentView(view);
    }

    //Second display methods
    int[] getScreenResolution() {
        // Reports the size of the view's backing bitmap, which exists only after the view has been
        // measured.
        return new int[]{view.getScreenArea().getWidth(), view.getScreenArea().getHeight()};
    }

    public int[] getDisplayDPI() {
        DisplayMetrics metrics = new DisplayMetrics();
        // DPI comes from the display's metrics, truncated to whole numbers.
        getDisplay().getMetrics(metrics);
        return new int[]{(int) metrics.xdpi, (int) metrics.ydpi};
    }

    public void clearRect(int x, int y, int width, int height, int color) {
        view.clearRect(x, y, width, height, color);
    }

    void lineHV(int x, int y, int dx, int dy, int color) {
        view.lineHV(x, y, dx, dy, color);
    }

    public void etmonPostInvalidate() {
        this.view.postInvalidate();
    }

    public Bitmap getScreenArea() {
        return view.getScreenArea();
    }
}
