// Stands in for a USB mass-storage stick on the bus: the bulk-only transport (a 31-byte CBW out,
// the data phase, a 13-byte CSW in) with the SCSI commands libaums sends (INQUIRY, TEST UNIT READY,
// READ CAPACITY(10), READ(10), WRITE(10)), and the class request GET MAX LUN, over a disk image file
// of 512-byte blocks that the host's part gives it. format() is the host's part that makes a blank
// stick: an MBR with one FAT32 partition, as mkfs.fat would lay it out.
package host;

import android.hardware.usb.UsbDevice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MassStorageStick implements UsbDeviceConnectionShadow.Device {
    private static final int BLOCK = 512;
    private static final int CBW_SIGNATURE = 0x43425355;
    private static final int CSW_SIGNATURE = 0x53425355;

    private final RandomAccessFile image;
    private final String vendor, product;
    private ByteBuffer dataIn = ByteBuffer.allocate(0);   // what the data phase still sends to the host
    private long writePos;                                 // where the data phase still writes to
    private int writeLeft;
    private ByteBuffer csw = null;                         // the status that ends the command

    public MassStorageStick(File imageFile, String vendor, String product) throws IOException {
        this.image = new RandomAccessFile(imageFile, "rw");
        this.vendor = vendor;
        this.product = product;
    }

    /** A stick's descriptors: a mass-storage interface, SCSI transparent command set, bulk-only. */
    public static UsbDevice usbDevice(String name, String manufacturer, String serial) {
        return UsbDeviceConnectionShadow.usbDevice(name, 0x0781, 0x5567, manufacturer, serial, 8, 6, 0x50);
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (requestType == 0xA1 && request == 0xFE && length >= 1) {   // GET MAX LUN: one LUN
            buffer[0] = 0;
            return 1;
        }
        return -1;
    }

    @Override
    public synchronized int bulk(int endpointAddress, byte[] buffer, int offset, int length) {
        try {
            if ((endpointAddress & 0x80) != 0) {
                if (dataIn.hasRemaining()) {
                    int n = Math.min(length, dataIn.remaining());
                    dataIn.get(buffer, offset, n);
                    return n;
                }
                if (csw == null || length < 13)
                    return -1;
                csw.get(buffer, offset, 13);
                csw = null;
                return 13;
            }
            if (writeLeft > 0) {
                int n = Math.min(length, writeLeft);
                image.seek(writePos);
                image.write(buffer, offset, n);
                writePos += n;
                writeLeft -= n;
                return n;
            }
            ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
            if (length != 31 || cbw.getInt(0) != CBW_SIGNATURE)
                return -1;
            command(cbw.getInt(4), cbw.getInt(8), cbw);
            return 31;
        } catch (IOException e) {
            return -1;
        }
    }

    private void command(int tag, int transferLength, ByteBuffer cbw) throws IOException {
        ByteBuffer cb = ByteBuffer.wrap(cbw.array(), cbw.arrayOffset() + 15, 16).slice();  // big-endian
        byte[] data = new byte[0];
        int status = 0;
        long lba = cb.getInt(2) & 0xFFFFFFFFL;
        int blocks = cb.getShort(7) & 0xFFFF;
        switch (cb.get(0)) {
            case 0x00:                                            // TEST UNIT READY
                break;
            case 0x12:                                            // INQUIRY: direct-access, removable
                data = new byte[36];
                data[1] = (byte) 0x80;
                data[2] = 4;
                data[3] = 2;
                data[4] = 31;
                System.arraycopy(String.format("%-8.8s%-16.16s1.00", vendor, product).getBytes(), 0, data, 8, 28);
                break;
            case 0x25:                                            // READ CAPACITY(10)
                data = ByteBuffer.allocate(8).putInt((int) (image.length() / BLOCK - 1)).putInt(BLOCK).array();
                break;
            case 0x28:                                            // READ(10)
                data = new byte[blocks * BLOCK];
                image.seek(lba * BLOCK);
                image.readFully(data);
                break;
            case 0x2A:                                            // WRITE(10): the data phase follows
                writePos = lba * BLOCK;
                writeLeft = blocks * BLOCK;
                break;
            default:
                status = 1;
        }
        int sent = Math.min(data.length, transferLength);
        dataIn = ByteBuffer.wrap(data, 0, sent);
        int residue = cb.get(0) == 0x2A ? 0 : transferLength - sent;
        csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(CSW_SIGNATURE).putInt(tag)
                .putInt(residue).put((byte) status);
        csw.flip();
    }

    /**
     * Makes a blank stick of the given size (at least 40 MB, for FAT32's 65525 clusters): an MBR
     * with one FAT32 (LBA) partition from block 2048, one 512-byte sector per cluster, two FATs,
     * the root directory in cluster 2 holding the volume label. The file is sparse: only the written
     * sectors take room.
     */
    public static File format(File imageFile, int megabytes, String label) throws IOException {
        long total = megabytes * 2048L, start = 2048, sectors = total - start;
        int reserved = 32;
        long fatSize = ((sectors - reserved + 2) * 4 + 519) / 520;   // 4 bytes a cluster, 2 FATs
        long clusters = sectors - reserved - 2 * fatSize;
        try (RandomAccessFile f = new RandomAccessFile(imageFile, "rw")) {
            f.setLength(total * BLOCK);
            ByteBuffer mbr = sector();
            mbr.put(446 + 4, (byte) 0x0C).putInt(446 + 8, (int) start).putInt(446 + 12, (int) sectors);
            write(f, 0, mbr);

            ByteBuffer boot = sector();
            boot.put(new byte[] {(byte) 0xEB, 0x58, (byte) 0x90}).put("MSWIN4.1".getBytes());
            boot.putShort((short) BLOCK).put((byte) 1).putShort((short) reserved).put((byte) 2).putInt(0)
                    .put((byte) 0xF8).putShort((short) 0).putShort((short) 32).putShort((short) 64)
                    .putInt((int) start).putInt((int) sectors).putInt((int) fatSize).putInt(0)
                    .putInt(2).putShort((short) 1).putShort((short) 6);
            boot.put(64, (byte) 0x80).put(66, (byte) 0x29).putInt(67, 0x1234ABCD);
            boot.position(71);
            byte[] name = String.format("%-11.11s", label).getBytes();
            boot.put(name).put("FAT32   ".getBytes());
            write(f, start, boot);
            write(f, start + 6, boot);

            ByteBuffer info = sector();
            info.putInt(0, 0x41615252).putInt(484, 0x61417272).putInt(488, (int) (clusters - 1))
                    .putInt(492, 2).putInt(508, 0xAA550000);
            write(f, start + 1, info);
            write(f, start + 7, info);

            for (int i = 0; i < 2; i++) {
                ByteBuffer fat = ByteBuffer.allocate(BLOCK).order(ByteOrder.LITTLE_ENDIAN);
                fat.putInt(0x0FFFFFF8).putInt(0x0FFFFFFF).putInt(0x0FFFFFFF);   // cluster 2: the root
                write(f, start + reserved + i * fatSize, fat);
            }
            ByteBuffer root = ByteBuffer.allocate(BLOCK).put(name).put((byte) 0x08);   // the volume label
            write(f, start + reserved + 2 * fatSize, root);
        }
        return imageFile;
    }

    private static ByteBuffer sector() {
        ByteBuffer b = ByteBuffer.allocate(BLOCK).order(ByteOrder.LITTLE_ENDIAN);
        b.put(510, (byte) 0x55).put(511, (byte) 0xAA);
        return b;
    }

    private static void write(RandomAccessFile f, long sector, ByteBuffer b) throws IOException {
        f.seek(sector * BLOCK);
        f.write(b.array());
    }
}
