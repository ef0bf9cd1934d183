/*
 * Builds TSC-style label commands as text and sends each finished command line to the printer
 * through the inherited sendData. Every public command method appends a keyword with writeCommand,
 * then its arguments with writeInt or writeString, and ends with writeIntLine or writeLine, which
 * add CRLF, send the whole buffer and reset it. The buffer is the only state the builders share,
 * so the pieces of a command stay pending until its line-ending call runs. Most builders return
 * this for chaining, while print and the status queries return nothing and the queries report
 * through IStatusCallback.
 */
package net.posprinter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.utils.BitmapProcess;
import net.posprinter.utils.BitmapToByteData;

public class TSCPrinter extends BasePrinter {
    /**
     * Holds the bytes of the command being built; it is reset after every send, so between
     * complete public calls it is normally empty.
     */
    private ByteArrayOutputStream buffer;

    /**
     * Sends everything accumulated so far as one packet, then resets, so the next command starts
     * from an empty buffer.
     */
    private void sendAndClear() {
        this.sendData(this.buffer.toByteArray());
        this.clearBuffer();
    }

    protected void clearBuffer() {
        this.buffer.reset();
    }

    /**
     * Appends the number and a comma as a non-final argument, so 10 becomes "10,".
     */
    protected void writeInt(int value) {
        try {
            this.buffer.write(this.strToBytes(value + ","));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    protected void writeBytes(byte[] bytes) {
        try {
            this.buffer.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Ends a command: the last argument gets CRLF instead of a comma and the whole buffer goes out
     * in one send. If the write throws, the stack trace is printed and the buffer is neither sent
     * nor cleared.
     */
    protected void writeIntLine(int value) {
        try {
            this.buffer.write(this.strToBytes(value + "\r\n"));
            this.sendAndClear();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends the text as given plus a comma; callers add double quotes themselves where a field
     * needs them, as barcode and text do.
     */
    protected void writeString(String value) {
        try {
            this.buffer.write(this.strToBytes(value + ","));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public TSCPrinter backFeed(int y) {
        this.writeCommand("BACKFEED");
        this.writeIntLine(y);
        return this;
    }

    /**
     * For bar(10, 20, 100, 5) the printer receives "BAR 10,20,100,5\r\n" in a single send.
     */
    public TSCPrinter bar(int x, int y, int width, int height) {
        this.writeCommand("BAR");
        this.writeInt(x);
        this.writeInt(y);
        this.writeInt(width);
        this.writeIntLine(height);
        return this;
    }

    public TSCPrinter barcode(int x, int y, String code_type, int height, int human_readable, int rotation, int narrow, int wide, String content) {
        this.writeCommand("BARCODE");
        this.writeInt(x);
        this.writeInt(y);
        // code_type is wrapped in double quotes, while the numeric fields that follow are written
        // bare.
        this.writeString("\"" + code_type + "\"");
        this.writeInt(height);
        this.writeInt(human_readable);
        this.writeInt(rotation);
        this.writeInt(narrow);
        this.writeInt(wide);
        this.writeLine("\"" + content + "\"");
        return this;
    }

    public TSCPrinter barcode(int x, int y, String code_type, int height, int human_readable, int rotation, String content) {
        // Uses 2 for both the narrow and wide element widths.
        return this.barcode(x, y, code_type, height, human_readable, rotation, 2, 2, content);
    }

    public TSCPrinter barcode(int x, int y, String code_type, int height, String content) {
        // Defaults human_readable to 1 and rotation to 0, with narrow and wide at 2.
        return this.barcode(x, y, code_type, height, 1, 0, 2, 2, content);
    }

    /**
     * On a normal return the caller's bitmap has been recycled, either right after a replacement
     * is made or at the end when it was used directly, so it must not be drawn or reused
     * afterwards.
     */
    public TSCPrinter bitmap(int x, int y, int bitmap_mode, int printable_width, Bitmap bitmap) {
        int bmp_width = bitmap.getWidth();
        Bitmap adaptedBmp;
        // A narrower image is used unchanged and printable_width shrinks to its width so the byte
        // count below matches the data; an equal or wider image goes through
        // BitmapProcess.compressBmpByYourWidth.
        if (bmp_width < printable_width) {
            printable_width = bmp_width;
            adaptedBmp = bitmap;
        } else {
            adaptedBmp = BitmapProcess.compressBmpByYourWidth(bitmap, printable_width);
        }

        if (adaptedBmp != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // Rounds the pixel width up to whole bytes at 8 pixels per byte, so 300 pixels gives (300
        // + 7) / 8 = 38 bytes per row.
        int actual_width = (printable_width + 7) / 8;
        int height = adaptedBmp.getHeight();
        this.writeCommand("BITMAP");
        this.writeInt(x);
        this.writeInt(y);
        this.writeInt(actual_width);
        this.writeInt(height);
        this.writeInt(bitmap_mode);
        // The raw image data follows the last comma directly, with no quotes or separator.
        this.writeBytes(BitmapToByteData.downLoadBmpToSendTSCData(adaptedBmp, this.bitmapConvertMode));
        // Appends only CRLF, which ends the BITMAP line and sends the header and data together.
        this.writeLine("");
        if (!adaptedBmp.isRecycled()) {
            adaptedBmp.recycle();
        }

        return this;
    }

    public TSCPrinter blineInch(double inch, double param) {
        this.writeCommand("BLINE");
        this.writeString(String.valueOf(inch));
        this.writeLine(String.valueOf(param));
        return this;
    }

    public TSCPrinter blineMm(double mm, double param) {
        this.writeCommand("BLINE");
        this.writeString(mm + " mm");
        this.writeLine(param + " mm");
        return this;
    }

    public TSCPrinter box(int x_start, int y_start, int x_end, int y_end, int thickness) {
        this.writeCommand("BOX");
        this.writeInt(x_start);
        this.writeInt(y_start);
        // The end corner sent is the start plus the given values, so box(10, 10, 100, 50, 2) sends
        // "BOX 10,10,110,60,2".
        this.writeInt(x_start + x_end);
        this.writeInt(y_start + y_end);
        this.writeIntLine(thickness);
        return this;
    }

    /**
     * Text counterpart of writeIntLine; with an empty string it only terminates and sends what is
     * already buffered.
     */
    protected void writeLine(String value) {
        try {
            this.buffer.write(this.strToBytes(value + "\r\n"));
            this.sendAndClear();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public TSCPrinter cls() {
        this.writeLine("CLS");
        return this;
    }

    public TSCPrinter codePage(int codePage) {
        this.writeCommand("CODEPAGE");
        this.writeIntLine(codePage);
        return this;
    }

    public TSCPrinter cut() {
        this.writeLine("CUT");
        return this;
    }

    /**
     * Appends the keyword and a space; nothing is sent until a line-ending write follows.
     */
    protected void writeCommand(String value) {
        try {
            this.buffer.write(this.strToBytes(value + " "));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public TSCPrinter density(int density) {
        this.writeCommand("DENSITY");
        this.writeIntLine(density);
        return this;
    }

    public TSCPrinter direction(int direction) {
        return this.direction(direction, false);
    }

    public TSCPrinter direction(int direction, boolean mirror) {
        this.writeCommand("DIRECTION");
        this.writeInt(direction);
        // The mirror flag goes out as 1 or 0, so direction(1, true) sends "DIRECTION 1,1".
        this.writeIntLine(mirror ? 1 : 0);
        return this;
    }

    public TSCPrinter erase(int x, int y, int x_end, int y_end) {
        this.writeCommand("ERASE");
        this.writeInt(x);
        this.writeInt(y);
        // x_end and y_end are sent as given, unlike box, which adds them to the start point.
        this.writeInt(x_end);
        this.writeIntLine(y_end);
        return this;
    }

    public TSCPrinter feed(int param) {
        this.writeCommand("FEED");
        this.writeIntLine(param);
        return this;
    }

    public TSCPrinter formFeed() {
        this.writeLine("FORMFEED");
        return this;
    }

    public TSCPrinter gapInch(double param1, double param2) {
        this.writeCommand("GAP");
        this.writeString(String.valueOf(param1));
        this.writeLine(String.valueOf(param2));
        return this;
    }

    public TSCPrinter gapMm(double param1, double param2) {
        this.writeCommand("GAP");
        // Each value carries its own unit suffix, for example "2.0 mm,0.0 mm".
        this.writeString(param1 + " mm");
        this.writeLine(param2 + " mm");
        return this;
    }

    public TSCPrinter home() {
        this.writeLine("HOME");
        return this;
    }

    public void isConnect(final IStatusCallback callback) {
        // Sends the same three-byte query as printerStatus and leaves waiting for and interpreting
        // the reply to the connection.
        connection.isConnect(new byte[]{27, 33, 63}, callback);
    }

    public TSCPrinter limitFeedInch(int length) {
        // The length goes out as a bare integer with no unit, while limitFeedMm appends " mm".
        this.writeCommand("LIMITFEED");
        this.writeIntLine(length);
        return this;
    }

    public TSCPrinter limitFeedMm(int length) {
        this.writeCommand("LIMITFEED");
        this.writeLine(length + " mm");
        return this;
    }

    public TSCPrinter offsetInch(double offset) {
        this.writeCommand("OFFSET");
        this.writeLine(String.valueOf(offset));
        return this;
    }

    public TSCPrinter offsetMm(double offset) {
        this.writeCommand("OFFSET");
        this.writeLine(offset + " mm");
        return this;
    }

    public void print() {
        // Prints one copy.
        this.print(1);
    }

    /**
     * Returns nothing, so it ends a builder chain; by the time PRINT is sent, each earlier layout
     * command has already gone out line by line.
     */
    public void print(int copies) {
        this.writeCommand("PRINT");
        this.writeIntLine(copies);
    }

    public void printerStatus(int time, final IStatusCallback callback) {
        // The query bytes are sent directly through sendData and bypass the command buffer.
        this.sendData(new byte[]{27, 33, 63});
        // time is handed to readData, with 5000 used by the one-argument form; the callback gets
        // the first reply byte as a signed value, or -1 when the reply is null or empty.
        this.connection.readData(time, bytes -> {
            if (bytes != null && bytes.length != 0) {
                callback.receive(bytes[0]);
            } else {
                callback.receive(-1);
            }
        });
    }

    public void printerStatus(IStatusCallback callback) {
        this.printerStatus(5000, callback);
    }

    public TSCPrinter qrcode(int x, int y, int cell_width, int rotation, String content) {
        // Defaults the error correction level to "L".
        return this.qrcode(x, y, "L", cell_width, rotation, content);
    }

    public TSCPrinter qrcode(int x, int y, String ecc_level, int cell_width, int rotation, String content) {
        return this.qrcode(x, y, ecc_level, cell_width, "A", rotation, content);
    }

    /**
     * Writes every field: mask, rotation and cann follow mode, and the content is sent inside
     * double quotes as given.
     */
    public TSCPrinter qrcode(int x, int y, String ecc_level, int cell_width, String mode, int mask, int rotation, int cann, String content) {
        this.writeCommand("QRCODE");
        this.writeInt(x);
        this.writeInt(y);
        this.writeString(ecc_level);
        this.writeInt(cell_width);
        this.writeString(mode);
        this.writeInt(mask);
        this.writeInt(rotation);
        this.writeInt(cann);
        this.writeLine("\"" + content + "\"");
        return this;
    }

    /**
     * Same header as the nine-argument form but it stops after mask and sends no rotation or cann
     * fields.
     */
    public TSCPrinter qrcode(int x, int y, String ecc_level, int cell_width, String mode, int mask, String content) {
        this.writeCommand("QRCODE");
        this.writeInt(x);
        this.writeInt(y);
        this.writeString(ecc_level);
        this.writeInt(cell_width);
        this.writeString(mode);
        this.writeInt(mask);
        this.writeLine("\"" + content + "\"");
        return this;
    }

    public TSCPrinter reference(int x, int y) {
        this.writeCommand("REFERENCE");
        this.writeInt(x);
        this.writeIntLine(y);
        return this;
    }

    public TSCPrinter reverse(int x, int y, int x_end, int y_end) {
        this.writeCommand("REVERSE");
        this.writeInt(x);
        this.writeInt(y);
        this.writeInt(x_end);
        this.writeIntLine(y_end);
        return this;
    }

    /**
     * Narrows the return type to TSCPrinter so that raw sends can sit inside a builder chain.
     */
    @Override
    public TSCPrinter sendData(List<byte[]> data) {
        super.sendData(data);
        return this;
    }

    @Override
    public TSCPrinter sendData(byte[] data) {
        super.sendData(data);
        return this;
    }

    public TSCPrinter setPeel(boolean on) {
        this.writeLine(on ? "SET PEEL ON" : "SET PEEL OFF");
        return this;
    }

    public TSCPrinter setTear(boolean on) {
        this.writeLine(on ? "SET TEAR ON" : "SET TEAR OFF");
        return this;
    }

    /**
     * Values go out through String.valueOf, so sizeInch(2, 1) sends "SIZE 2.0,1.0".
     */
    public TSCPrinter sizeInch(double width, double height) {
        this.writeCommand("SIZE");
        this.writeString(String.valueOf(width));
        this.writeLine(String.valueOf(height));
        return this;
    }

    public TSCPrinter sizeMm(double width, double height) {
        this.writeCommand("SIZE");
        // The unit follows each value, so sizeMm(40, 30) sends "SIZE 40.0 mm,30.0 mm".
        this.writeString(width + " mm");
        this.writeLine(height + " mm");
        return this;
    }

    public TSCPrinter sound(int level, int interval) {
        this.writeCommand("SOUND");
        this.writeInt(level);
        this.writeIntLine(interval);
        return this;
    }

    public TSCPrinter speed(double speed) {
        this.writeCommand("SPEED");
        this.writeLine(String.valueOf(speed));
        return this;
    }

    public TSCPrinter text(int x, int y, String font, int rotation, int x_multi, int y_multi, String content) {
        this.writeCommand("TEXT");
        this.writeInt(x);
        this.writeInt(y);
        // The font name is quoted like the content, while rotation and the two multipliers stay
        // bare.
        this.writeString("\"" + font + "\"");
        this.writeInt(rotation);
        this.writeInt(x_multi);
        this.writeInt(y_multi);
        this.writeLine("\"" + content + "\"");
        return this;
    }

    public TSCPrinter text(int x, int y, String font, int x_multi, int y_multi, String content) {
        // Rotation defaults to 0.
        return this.text(x, y, font, 0, x_multi, y_multi, content);
    }

    public TSCPrinter text(int x, int y, String font, String content) {
        // Both multipliers default to 1 and rotation to 0.
        return this.text(x, y, font, 1, 1, content);
    }

    public TSCPrinter(IDeviceConnection connection) {
        super(connection);
        // Each printer gets its own buffer, which all builder methods of this instance share.
        this.buffer = new ByteArrayOutputStream();
    }
}
