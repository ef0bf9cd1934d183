package pt.alverix.etpos;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.github.mjdev.libaums.fs.UsbFileStreamFactory;
import com.github.mjdev.libaums.partition.Partition;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UsbStorage {
    private static final String TAG = "ETLOGS";
    private static final String ACTION_USB_PERMISSION = "pt.alverix.etpos.USB_PERMISSION";
    // file handles returned to the caller start right after this value
    private static final int BASE_HANDLE = 0x0FFF0000;
    // st_mode file type bits
    private static final long S_IFREG = 32768L;
    private static final long S_IFDIR = 16384L;

    private class UsbDisk {
        public UsbMassStorageDevice massStorageDevice; // the disk
        public FileSystem currentFs; // always the first partition
        public String busName; // system device ID (dev/bus/0001)
        public String mountpoint; // the mount point
    }

    private class UsbFileParams {
        UsbDisk diskPtr;            // pointer to storage device
        UsbFile dirPtr;             // pointer to directory
        UsbFile filePtr;            // pointer to file (if any)
        String filename;            // the filename
    }
    /**
     * One entry per open handle. Its position in usbOpenStreamVec is what the returned handle
     * encodes; a closed handle leaves its slot empty (null), so later handles keep their place.
     */
    class OpenStreams {
        Object stream;          // opened streams
        int direction;                 // read or write
        UsbFileParams params;         // parameters
    }

    private Vector<UsbDisk> usbDisks = new Vector<UsbDisk>();
    private final int DIR_READ = 0;
    private final int DIR_WRITE = 1;
    private Vector<OpenStreams> usbOpenStreamVec = new Vector<OpenStreams>();

    public void removeDevice(UsbDevice usbDevice) {
        // Removes through the iterator so the list can be changed during the loop. A disk is
        // dropped even if closing it fails.
        Iterator<UsbDisk> it = usbDisks.iterator();
        while (it.hasNext()) {
            UsbDisk d = it.next();
            if (usbDevice.getDeviceName().equals(d.busName)) {
                try {
                    d.massStorageDevice.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                it.remove();
            }
        }
    }

    /**
     * Only disks already added by discoverDevice can be set up; an unknown device returns false. A
     * disk with no partitions makes get(0) throw, which also returns false.
     */
    public boolean setupDevice(UsbDevice usbDevice) {
        for (UsbDisk disk : usbDisks) {
            if (usbDevice.getDeviceName().equals(disk.busName)) {
                synchronized (this) {
                    try {
                        // init() must come before getPartitions(), because partitions are only
                        // read once the device is initialised.
                        disk.massStorageDevice.init();
                        Partition partition = disk.massStorageDevice.getPartitions().get(0); // always use first partition ...
                        disk.currentFs = partition.getFileSystem(); // select the first partition for now ...
                    } catch (Exception e) {
                        Log.e(TAG, "error setting up device", e);
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    private UsbDisk checkDeviceList(String busname) {
        for (UsbDisk disk : usbDisks)
            if (busname.equals(disk.busName))
                return disk;
        return null;
    }

    public void discoverDevice(UsbDevice usbDevice) {
        Log.d(TAG, "----------------------------------- discoverDevice");

        Context ctx = EtposActivity.getContext();
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        UsbMassStorageDevice[] storageDevices = UsbMassStorageDevice.getMassStorageDevices(ctx);

        if (storageDevices.length == 0) {
            Log.w(TAG, "no device found!");
            return;
        }

        for (UsbMassStorageDevice dev : storageDevices) {
            // Check if device is already in device list, jump!
            if (checkDeviceList(dev.getUsbDevice().getDeviceName()) == null){
                // device not in list (i.e., not discovered yet), add it to list.
                UsbDisk disk = new UsbDisk();
                // New disks start with no filesystem and no mount point. They remain so until
                // setupDevice runs after permission is granted and usbStorageMount assigns a mount
                // point.
                disk.massStorageDevice = dev;
                disk.busName = dev.getUsbDevice().getDeviceName();
                disk.currentFs = null;
                disk.mountpoint = null;
                usbDisks.add(disk);
            }

            // A device passed in (an attach) is the only one set up or asked for here.
            if (usbDevice != null && !usbDevice.getDeviceName().equals(dev.getUsbDevice().getDeviceName()))
                continue;
            if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                //if there's permission, getDeviceName from usbDevice
                Log.d(TAG, "received usb device via intent");
                setupDevice(usbDevice);
            } else {
                // set up device and request permission, it's executed if a new
                // device is connected
                PendingIntent usbPermissionIntent;
                // UsbManager adds the device and the grant result as extras to this broadcast,
                // which requires a mutable PendingIntent on newer releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    usbPermissionIntent = PendingIntent.getBroadcast(ctx, 0,
                            new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
                else
                    usbPermissionIntent = PendingIntent.getBroadcast(ctx, 0,
                            new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(dev.getUsbDevice(), usbPermissionIntent);
            }
        }
    }

    private UsbDisk selectDevice(String busName) {
        for (UsbDisk disk : usbDisks) {
            if (busName.equals(disk.busName))
                return disk;
        }
        return null;
    }

    private UsbDisk selectDeviceByMountPoint(String mountPoint) {
        String stripedMountPoint = stripPath(mountPoint);

        for (UsbDisk disk : usbDisks) {
            if (stripedMountPoint.equals(disk.mountpoint))
                return disk;
        }
        return null;
    }

    /**
     * Returns the mount point of the disk that the stripped name is, or lies below, as whole path
     * components: "/mnt/usb01/a" is not on "/mnt/usb0". Unmounted disks are skipped, and null
     * means the path is not on any mounted disk.
     */
    private String getMountPoint(String fname) {
        String stripedFname = stripPath(fname);
        for (UsbDisk disk : usbDisks) {
            if (disk.mountpoint == null)
                continue;
            if (stripedFname.equals(disk.mountpoint) || stripedFname.startsWith(disk.mountpoint + "/"))
                return disk.mountpoint;
        }
        return null;
    }

    /**
     * Returns the text after the first occurrence of marker, or "" when marker is absent or ends
     * the string. For example, after("/mnt/usb/a/mnt/usb", "/mnt/usb") returns "/a/mnt/usb".
     */
    private String after (String text, String marker) {
        int pos = text.indexOf(marker);
        if (pos == -1) {
            return "";
        }
        int start = pos + marker.length();
        if (start >= text.length()) {
            return "";
        }
        return text.substring(start);
    }

    // get file and fs ptrs from a filename:
    //   - search for the filesystem by its mount point
    //   - switch to the filesystem
    //   - split the filename, using "/"
    //   - search for each of the produced directory sections, one at a time
    //   - if it exists and it's a directory, switch
    //   - if it doesn't exist or isn't a directory then it's the file you're looking for, use it.
    private UsbFileParams getUsbFileFromFname (String fname) {
        String stripedFname = stripPath(fname);
        String mountPoint = getMountPoint(stripedFname);
        if (mountPoint == null)
            return null;
        UsbFileParams p = new UsbFileParams();
        p.diskPtr = selectDeviceByMountPoint(mountPoint);
        if (p.diskPtr == null)
            return null;
        String remainingDirs = after(stripedFname, mountPoint);
        List<Partition> partitions = p.diskPtr.massStorageDevice.getPartitions();
        if (partitions.size() == 0) {
            return null;
        }
        // The filesystem is re-read from the first partition on every lookup, so currentFs is set
        // here even if setupDevice was never run for this disk.
        p.diskPtr.currentFs = partitions.get(0).getFileSystem();
        p.dirPtr = p.diskPtr.currentFs.getRootDirectory();
        p.filename = "";

        // Splitting with limit -1 and skipping empty pieces tolerates empty segments. The walk
        // ends in one of three states. filePtr is set and filename is the file found. Or filePtr
        // is null and filename is a missing name that the caller may create in dirPtr. Or filePtr
        // is null and filename is "", meaning the path resolved to the directory dirPtr. Only the
        // last name may be missing or a file: a missing or non-directory name with more pieces
        // after it, or a search that threw, gives null.
        String[] pieces = remainingDirs.split("/", -1);
        for (String piece : pieces) {
            if (piece.length() > 0) {
                if (p.filename.length() > 0)
                    return null;
                try {
                    UsbFile tmp = p.dirPtr.search(piece);
                    if (tmp == null || !tmp.isDirectory()) {
                        p.filePtr = tmp;
                        p.filename = piece;
                        continue;
                    }
                    p.dirPtr = tmp;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return p;
    }

    private int CopyFromUsbToUsb(String src, String dst) {
        UsbFileParams source = getUsbFileFromFname(src);
        UsbFileParams destination = getUsbFileFromFname(dst);
        // A missing source fails before the destination is touched.
        if (source == null || source.filePtr == null || destination == null || destination.dirPtr == null)
            return -1;

        try {
            if (destination.filePtr != null)
                destination.filePtr.delete();
            destination.filePtr = destination.dirPtr.createFile(destination.filename);

            try (BufferedInputStream bis = UsbFileStreamFactory.createBufferedInputStream(source.filePtr, source.diskPtr.currentFs);
                 BufferedOutputStream bos = UsbFileStreamFactory.createBufferedOutputStream(destination.filePtr, destination.diskPtr.currentFs)) {

                // Uses the smaller chunk size of the two filesystems, so each buffer-sized read and
                // write fits both. A non-positive size aborts the copy.
                int chunkSize = Math.min(source.diskPtr.currentFs.getChunkSize(), destination.diskPtr.currentFs.getChunkSize());
                if (chunkSize <= 0)
                    return -1;
                byte[] data = new byte[chunkSize];

                int len = 0;
                while ((len = bis.read(data)) > 0) {
                    bos.write(data, 0, len);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error copying!" + e);
            return -1;
        }
        return 0;
    }

    private int CopyFromUsbToDisk(String src, String dst) {
        UsbFileParams source = getUsbFileFromFname(src);

        if (source == null)
            return -1;

        if (source.dirPtr == null || source.filePtr == null)
            return -1;

        try (OutputStream outStream = new BufferedOutputStream(new FileOutputStream(dst));
             InputStream inputStream = new UsbFileInputStream(source.filePtr)) {

            byte[] buffer = new byte[source.diskPtr.currentFs.getChunkSize()];

            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "error copying!", e);
            return -1;
        }
        return 0;
    }

    private int CopyFromDiskToUsb(String src, String dst) {
        UsbFileParams destination = getUsbFileFromFname(dst);
        if (destination == null)
            return -1;

        // A destination that is a directory (no name left) gives -1.
        if (destination.dirPtr == null || destination.filename.length() == 0)
            return -1;

        // The source is opened first, so a missing one fails before the destination is touched.
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(src))) {
            if (destination.filePtr != null)
                destination.filePtr.delete();
            destination.filePtr = destination.dirPtr.createFile(destination.filename);
            try (OutputStream outStream = new UsbFileOutputStream(destination.filePtr)) {

                byte[] buffer = new byte[destination.diskPtr.currentFs.getChunkSize()];

                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "error copying!", e);
            return -1;
        }
        return 0;
    }

    /**
     * Collapses repeated slashes and drops a trailing slash for absolute paths. For example,
     * "//mnt//usb/" becomes "/mnt/usb", and "/" alone becomes "". Null, empty and relative paths
     * are returned unchanged.
     */
    String stripPath(String src) {
        if (src == null || src.length() == 0)
            return src;
        if (src.charAt(0) != '/')
            return src;
        String[] pieces = src.split("/", -1);
        String result = "";
        for (String piece : pieces) {
            if (piece.length() > 0)
                result = result + "/" + piece;
        }
        return result;
    }

    public int usbStorageMount(String busName, String mountPoint) {
        UsbDisk d = selectDevice(busName);
        if (d == null)
            return -1;

        // Stored in stripped form, because every lookup compares against stripPath output.
        d.mountpoint = stripPath(mountPoint);
        return 0;
    }

    public int usbStorageUmount(String mountPoint) {

        UsbDisk d = selectDeviceByMountPoint(mountPoint);
        if (d == null)
            return -1;

        d.mountpoint = null;
        return 0;
    }

    /**
     * Each listed name is followed by a newline. Disks whose capacity reads as 0, including those
     * that failed to initialise, are left out, and no disks gives "".
     */
    public String getUsbStorageDevices() {
        String r = "";
        for (UsbDisk disk: usbDisks) {
            // append newline after each device name
            if (getUsbStorageSize(disk.busName) > 0)
                r += disk.busName + "\n";
        }
        return r;
    }

    /**
     * Any failure gives 0, including an unknown bus name or a disk without partitions.
     */
    public long getUsbStorageSize(String busName) {
        long size = 0;
        try {
            UsbDisk d = selectDevice(busName);
            size = d.massStorageDevice.getPartitions().get(0).getFileSystem().getCapacity();
        } catch (Exception e) {
            Log.e(TAG, "Runtime Exception: " + e.getMessage());
        }
        return size;
    }

    // check if the path is on a mounted usb device or in a different place (/sdcard)
    public boolean isUsbStorageDevice(String path) {
        if (path == null)
            return false;
        String mp = getMountPoint(path);
        return mp != null;
    }

    public String getUsbStorageVendor(String busName) {
        UsbDisk d = selectDevice(busName);
        if (d == null)
            return "";
        // The manufacturer name is only available from Lollipop on; older releases get the fixed
        // "USB".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             return d.massStorageDevice.getUsbDevice().getManufacturerName();
        }
        return "USB";
    }

    /**
     * An existing file is deleted and recreated, so writing always starts from an empty file. A
     * missing name is created in the resolved directory. A path naming a directory gives -1.
     */
    public int openUsbOutputFile(String fname) {
        UsbFileParams p = getUsbFileFromFname(fname);
        if (p == null || p.dirPtr == null || p.filename.length() == 0)
            return -1;
        try {
            if (p.filePtr != null)
                p.filePtr.delete();
            p.filePtr = p.dirPtr.createFile(p.filename);

            OpenStreams o = new OpenStreams();
            o.stream = UsbFileStreamFactory.createBufferedOutputStream(p.filePtr, p.diskPtr.currentFs);
            o.direction = DIR_WRITE;
            o.params = p;
            usbOpenStreamVec.add(o);
            // The handle is computed after add(), so it equals BASE_HANDLE + 1 + the index of the
            // entry just added.
            return BASE_HANDLE + usbOpenStreamVec.size();
        } catch (IOException e) {
            Log.e(TAG, "error opening" + fname, e);
        }
        return -1;
    }

    public int openUsbInputFile(String fname) {
        UsbFileParams p = getUsbFileFromFname(fname);
        if (p == null || p.dirPtr == null || p.filePtr == null)
            return -1;
        OpenStreams o = new OpenStreams();
        o.stream = UsbFileStreamFactory.createBufferedInputStream(p.filePtr, p.diskPtr.currentFs);
        o.direction = DIR_READ;
        o.params = p;
        usbOpenStreamVec.add(o);
        return BASE_HANDLE + usbOpenStreamVec.size();
    }

    public int usbReadInputFile(int fileId, byte[] data) {
        // Handles are BASE_HANDLE plus the 1-based position in usbOpenStreamVec. The first stream
        // opened gets 0x0FFF0001, which maps back to index 0 here.
        int vIndex = fileId - (BASE_HANDLE + 1);
        if (vIndex < 0 || vIndex >= usbOpenStreamVec.size())
            return -1;
        OpenStreams o = usbOpenStreamVec.elementAt(vIndex);
        if (o == null || o.stream == null || o.direction != DIR_READ)
            return -1;
        try {
            return ((BufferedInputStream) o.stream).read (data);
        }
        catch (IOException e) {
            Log.e(TAG, "write error", e);
        }
        return -1;
    }

    /**
     * Returns {type, length, lastAccessed, lastModified}, with type S_IFREG or S_IFDIR. A path
     * that does not exist gives -1 in slot 0 and zeros elsewhere. The root directory reports zero
     * times.
     */
    public long[] usbFileStat(String fname) {
        long[] results = new long[4];
        if (usbCheckPathExists(fname) != 1) {
            results[0] = -1;
            return results;
        }
        UsbFileParams p = getUsbFileFromFname(fname);
        try {
            if (p == null || p.dirPtr == null)
                results[0] = -1;
            if (p.filePtr != null) {
                results[0] = S_IFREG;
                results[1] = p.filePtr.getLength();
                results[2] = p.filePtr.lastAccessed();
                results[3] = p.filePtr.lastModified();
            }
            else {
                results[0] = S_IFDIR;
                results[1] = 0;
                if (!p.dirPtr.isRoot()) {
                    results[2] = p.dirPtr.lastAccessed();
                    results[3] = p.dirPtr.lastModified();
                }
                else {
                    results[3] = 0;
                    results[2] = 0;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "usbFileStat error: " + e);
        }
        return results;
    }

    /**
     * Only for directories; a path that resolves to a file or to a missing name gives null. Each
     * name is followed by a newline, and an empty directory gives "".
     */
    public String usbListDir(String fname)
    {
        UsbFileParams p = getUsbFileFromFname(fname);
        if (p == null || p.dirPtr == null || p.filePtr != null || p.filename.length() > 0)
            return null;
        try{
            UsbFile[] files = p.dirPtr.listFiles();
            String result = "";
            for (UsbFile f : files) {
                result += f.getName() + "\n";
            }
            return result;
        }
        catch(IOException e){
            Log.e(TAG, "unable to list dir");
        }

        return null;
    }

    public int usbReadLineFromFile(int fileIdEt, byte[] data) {
        int vIndex = fileIdEt - (BASE_HANDLE + 1);
        if (vIndex < 0 || vIndex >= usbOpenStreamVec.size())
            return -1;
        OpenStreams o = usbOpenStreamVec.elementAt(vIndex);
        if (o == null || o.stream == null || o.direction != DIR_READ)
            return -1;

        try{
            BufferedInputStream br = (BufferedInputStream) o.stream;
            int r = 0;
            int read;
            // Reads one byte at a time so that nothing past the newline is consumed from the
            // shared buffered stream. The last slot of data is kept for the 0 terminator. With a
            // 5-byte buffer and the input "abcdefg\n", it stores "abcd", sets data[4] to 0 and
            // returns 4. A returned count includes the newline when one was read. At end of stream
            // it returns 0 with data[0] set to 0.
            do {
                read = br.read(data, r, 1);
                if (read == 1)
                    r++;
            } while(read == 1 && data[r-1] != '\n' && r < data.length-1);
            data[r] = 0;
            return r;
        }
        catch (IOException e) {
            Log.e(TAG, "write error", e);
        }
        return -1;
    }

    public int usbWriteOutputFile(int fileIdEt, byte[] data) {
        int vIndex = fileIdEt - (BASE_HANDLE + 1);
        if (vIndex < 0 || vIndex >= usbOpenStreamVec.size())
            return -1;
        int len = data.length;
        OpenStreams o = usbOpenStreamVec.elementAt(vIndex);
        if (o == null || o.direction != DIR_WRITE)
            return -1;

        try {
            ((BufferedOutputStream) o.stream).write(data, 0, len);
            return len;
        } catch (IOException e) {
            Log.e(TAG, "write error", e);
        }
        return -1;
    }

    public void usbCloseFile(int fileIdEt) {
        int vIndex = fileIdEt - (BASE_HANDLE + 1);
        if (vIndex < 0 || vIndex >= usbOpenStreamVec.size())
            return;
        OpenStreams o = usbOpenStreamVec.elementAt(vIndex);
        if (o == null)
            return;
        try {
            if (o.direction == DIR_WRITE)
                ((OutputStream) o.stream).close();
            else if (o.direction == DIR_READ)
                ((InputStream) o.stream).close();
            usbOpenStreamVec.set(vIndex, null);
        } catch (IOException e) {
            Log.e(TAG, "close error", e);
        }
    }

    public int usbCopyFile(String src, String dst) {
        if (src == null || dst == null || src.isEmpty() || dst.isEmpty())
            return -1;

        boolean isUsbSource = isUsbStorageDevice(src);
        boolean isUsbDestination = isUsbStorageDevice(dst);
        if (isUsbSource && isUsbDestination) {
            return CopyFromUsbToUsb(src, dst);
        }
        if (isUsbSource) {
            return CopyFromUsbToDisk(src, dst);
        }
        if (isUsbDestination) {
            return CopyFromDiskToUsb(src, dst);
        }

        // none of the files are in a usb device, just do a regular file copy.
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        int result = 0;
        // Neither path is on a mounted USB disk, so plain file channels copy the whole source in
        // one transfer. FileOutputStream truncates an existing destination first.
        try {
            inStream = new FileInputStream(src);
            inChannel = inStream.getChannel();
            outStream = new FileOutputStream(dst);
            outChannel = outStream.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Error " + e.getMessage());
            return -1;
        } catch (IOException e) {
            Log.w(TAG, "Error " + e.getMessage());
            return -1;
        }
        finally {
            try {
                inChannel.close();
                outChannel.close();
            }
            catch (Exception e) {
                Log.w(TAG, "Error " + e.getMessage());
                result = -1;
            }
        }
        return result;
    }

    /**
     * Refuses a name that already exists as a file.
     */
    public int usbMkDir(String dirname) {
        UsbFileParams p = getUsbFileFromFname(dirname);
        if (p == null || p.dirPtr == null || p.filePtr != null)
            return -1;
        try {
            p.dirPtr.createDirectory(p.filename);
        }
        catch (Exception e) {
            Log.e(TAG, "error creating dir" + e);
            return -1;
        }
        return 0;
    }

    public int usbMkDirRecursive(String dirname) {
        String fname = stripPath(dirname);
        String mountPoint = getMountPoint(fname);
        if (mountPoint == null)
            return -1;
        UsbFileParams p = new UsbFileParams();
        p.diskPtr = selectDeviceByMountPoint(mountPoint);
        if (p.diskPtr == null)
            return -1;
        String newDirs = after(fname, mountPoint);

        String[] pieces = newDirs.split("/", -1);
        for (String piece : pieces) {
            if (piece.length() > 0) {
                // Creates each prefix in turn. For example, "/mnt/usb/a/b" calls usbMkDir on
                // "/mnt/usb/a" and then on "/mnt/usb/a/b", so a parent always exists before its
                // child is created.
                mountPoint += "/" + piece;
                usbMkDir(mountPoint);
            }
        }
        // the result of each usbMkDir is ignored; success means the full path now exists.
        if (usbCheckPathExists(fname) == 1)
            return 0;
        return -1;
    }

    /**
     * Only files can be removed here; a path that resolves to a directory gives -1.
     */
    public int usbUnlinkFile(String fname) {
        UsbFileParams p = getUsbFileFromFname(fname);
        if (p == null || p.dirPtr == null || p.filePtr == null)
            return -1;
        try {
            p.filePtr.delete();
        } catch (Exception e) {
            Log.e(TAG, "error deleting file " + e);
            return -1;
        }
        return 0;
    }

    /**
     * Returns 1 if the path names an existing file, or if it resolved to a directory with no name
     * left over. It returns 0 if some name along the path is missing.
     */
    public int usbCheckPathExists(String fname) {
        UsbFileParams p = getUsbFileFromFname(fname);
        if (p == null || p.dirPtr == null)
            return 0;
        if (p.filePtr != null)
            return 1;
        if (p.filename == "")
            return 1; // it's the mount point
        return 0;
    }

    /**
     * Returns -1 when the path is not on a mounted USB disk.
     */
    public long usbOsVfsFree(String path) {
        String mountpoint = getMountPoint(stripPath(path));
        if (mountpoint == null) {
            return -1;
        }
        UsbDisk dev = selectDeviceByMountPoint(mountpoint);
        return (dev != null) ? dev.currentFs.getFreeSpace() : -1;
    }

    /**
     * Only an existing directory is removed; a missing name gives -1 (dirPtr is then its parent),
     * and so does the mount point, whose root cannot be deleted.
     */
    public int usbRemoveDir(String fname){
        UsbFileParams p = getUsbFileFromFname(fname);
        if (p == null || p.dirPtr == null || p.filePtr != null || p.filename.length() > 0)
            return -1;
        try {
            p.dirPtr.delete();
        } catch (Exception e) {
            Log.e(TAG, "error deleting dir " + e);
            return -1;
        }
        return 0;
    }
}
