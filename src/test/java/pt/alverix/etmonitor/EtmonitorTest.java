/*
 * Checks that the activity shows a presentation dialog on an external display only when etpos.flg
 * enables it. It also checks that the monitor object handed to the native loop reports that
 * display's size and DPI and gives a bitmap it can draw into. Two Robolectric shadows replace the
 * native entry points and make canvas drawing fill real pixels, so colours can be read back from
 * the bitmap. The native loop is reached on another thread, so the test polls for it before
 * drawing. Destroying the activity must both dismiss the dialog and reach the native stop call.
 */
package pt.alverix.etmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.display.DisplayManager;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import pt.alverix.etpos.EtposActivity;

/** The second display, as the native monitor drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EtmonitorTest.NativeMonitor.class, EtmonitorTest.PixelCanvas.class})
public class EtmonitorTest {

    /** The native monitor's stand-in: its loop gets the monitor (JNI's this) and is told to stop. */
    @Implements(Etmonitor.class)
    public static class NativeMonitor {
        /**
         * Volatile because the shadowed loop method runs on a thread other than the test's, and
         * the test polls this field.
         */
        static volatile Etmonitor running;
        static volatile boolean stopped;
        /**
         * The Etmonitor instance the shadowed call was made on, filled in by Robolectric.
         */
        @RealObject Etmonitor monitor;

        @Implementation
        protected void nativeETMonitor() { running = monitor; }

        @Implementation
        protected void stopNativeEtmonitor() { stopped = true; }
    }

    /**
     * Robolectric's legacy canvas outlines rects and only records lines; this one fills their
     * pixels, for the rects and horizontal or vertical lines the view draws.
     */
    @Implements(Canvas.class)
    public static class PixelCanvas extends ShadowLegacyCanvas {
        private void fill(float left, float top, float right, float bottom, Paint paint) {
            // The bitmap the canvas was created on, read from the legacy shadow's private field.
            // It is null for a canvas with no bitmap; the loop condition then fails at once and
            // nothing is drawn.
            Bitmap bitmap = ReflectionHelpers.getField(this, "targetBitmap");
            // Bounds are clipped to the bitmap, and the right and bottom edges are exclusive:
            // fill(10, 10, 20, 20) colours x and y from 10 through 19.
            for (int y = (int) Math.max(0, top); bitmap != null && y < Math.min(bottom, bitmap.getHeight()); y++) {
                for (int x = (int) Math.max(0, left); x < Math.min(right, bitmap.getWidth()); x++) {
                    bitmap.setPixel(x, y, paint.getColor());
                }
            }
        }

        @Implementation
        protected void drawRect(float left, float top, float right, float bottom, Paint paint) {
            fill(left, top, right, bottom, paint);
        }

        @Implementation
        protected void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            // One is added to the larger end so a line of zero width or height still covers one
            // pixel. For example, (0, 50)-(100, 50) becomes fill(0, 50, 101, 51), which is x 0 to
            // 100 on row 50 only.
            fill(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1) + 1, Math.max(y0, y1) + 1, paint);
        }
    }

    @Test
    public void secondDisplay() throws Exception {
        // Cleared first so a value left by an earlier run cannot satisfy the checks below.
        NativeMonitor.running = null;
        NativeMonitor.stopped = false;
        Application app = RuntimeEnvironment.getApplication();
        // At hdpi (1.5 dots per dp, 240 dpi) this 400x300 dp display is 600x450 pixels, which are
        // the values checked on the monitor below.
        int id = ShadowDisplayManager.addDisplay("w400dp-h300dp-hdpi", Display.TYPE_EXTERNAL);
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);

        // Without the flag in etpos.flg it stays off.
        ActivityController<EtposActivity> controller = Robolectric.buildActivity(EtposActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();

        // The second line of the flag file is the entry that turns the second display on.
        Files.writeString(new File(app.getExternalFilesDir(null), "etpos.flg").toPath(), "X|Y\nDSPL|ETMON|S|\n");
        controller = Robolectric.buildActivity(EtposActivity.class).setup();
        SecondDisplay shown = (SecondDisplay) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(id, shown.getDisplay().getDisplayId());
        // Waits up to about ten seconds (500 x 20 ms) for the native loop, started off the test
        // thread, to receive its monitor.
        for (int i = 0; i < 500 && NativeMonitor.running == null; i++) Thread.sleep(20);
        Etmonitor monitor = NativeMonitor.running;
        // Runs queued main-thread work before the bitmap is read.
        ShadowLooper.idleMainLooper();

        assertArrayEquals(new int[]{600, 450}, monitor.getScreenResolution());
        assertArrayEquals(new int[]{240, 240}, monitor.getDisplayDPI());
        Bitmap screen = monitor.getScreenArea();
        assertEquals(Color.BLACK, screen.getPixel(15, 15));
        monitor.clearRect(10, 10, 20, 20, Color.RED);
        monitor.lineHV(0, 50, 100, 0, Color.GREEN);
        monitor.etmonPostInvalidate();
        ShadowLooper.idleMainLooper();
        // The invalidate redraws into the same bitmap rather than replacing it, so the reference
        // taken earlier shows the new pixels.
        assertSame(screen, monitor.getScreenArea());
        assertEquals(Color.RED, screen.getPixel(15, 15));
        // (30, 30) stays black because the red fill ends before it.
        assertEquals(Color.BLACK, screen.getPixel(30, 30));
        assertEquals(Color.GREEN, screen.getPixel(0, 50));
        assertEquals(Color.GREEN, screen.getPixel(60, 50));
        // Row 51 stays black, so the line is one pixel high.
        assertEquals(Color.BLACK, screen.getPixel(60, 51));

        // Destroying the activity must dismiss the dialog and reach the native stop call.
        controller.pause().stop().destroy();
        assertFalse(shown.isShowing());
        assertTrue(NativeMonitor.stopped);
    }
}
