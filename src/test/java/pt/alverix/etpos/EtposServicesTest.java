/*
 * Exercises the activity's host services, one area per test. The areas are network addresses, type
 * and connectivity; the storage permission flow; key click sounds and device facts; the version
 * record and signature check; export and import through the system document picker; handing an
 * update package to the installer; the native loops; and certificate installation. Shadows replace
 * the audio effect call and the native loop entry points, so the test can see what was played and
 * when loops start or stop. Every test starts the activity through start(), and tearDown destroys
 * it unless the test already has.
 */
package pt.alverix.etpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.Display;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EtposServicesTest {
    /**
     * Set by start and cleared by stop, so tearDown destroys only an activity that is still alive.
     */
    private ActivityController<EtposActivity> controller;

    private EtposActivity start() {
        controller = Robolectric.buildActivity(EtposActivity.class).setup();
        return controller.get();
    }

    private void stop() {
        controller.pause().stop().destroy();
        controller = null;
    }

    @After
    public void tearDown() {
        if (controller != null) stop();
    }

    /** Addresses from the machine's interfaces, the active network and the monitor. */
    @Test
    public void networkInfo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager scm = shadowOf(cm);
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-40);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // An RSSI of -40 with the signal level at 100 percent gives a reported strength of 4.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        EtposActivity a = start();

        // Runs on the host's real interfaces. An address must be returned exactly when an up,
        // non-loopback interface with an IPv4 address exists, and tun or ppp names count as VPN.
        for (boolean vpn : new boolean[]{false, true}) {
            String ip = vpn ? a.getVpnIpAddress() : a.getIpAddress();
            boolean any = false;   // the machine has such an address: one is given
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                any |= ni.isUp() && !ni.isLoopback() && ni.getName().matches("(tun|ppp).*") == vpn
                        && Collections.list(ni.getInetAddresses()).stream().anyMatch(x -> x instanceof Inet4Address);
            assertEquals(any, !ip.isEmpty());
            if (!ip.isEmpty()) {
                // The returned address must belong to an interface of the kind asked for.
                NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
                assertFalse(ni.isLoopback());
                assertEquals(vpn, ni.getName().matches("(tun|ppp).*"));
            }
        }
        assertEquals(ConnectivityManager.TYPE_WIFI, a.getNetworkType());
        assertEquals(4, a.getWifiSignalStrength());
        assertTrue(a.isNetworkConnected());

        // The activity registers one network callback, which is driven by hand below.
        assertEquals(1, scm.getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback monitor = scm.getNetworkCallbacks().iterator().next();
        scm.setActiveNetworkInfo(null);
        // With no active network and a loss reported, the activity reads as disconnected and the
        // type as -1.
        monitor.onLost(null);
        assertFalse(a.isNetworkConnected());
        assertEquals(-1, a.getNetworkType());
        // onAvailable alone restores the connected state, even though the active network info
        // stays null.
        monitor.onAvailable(null);
        assertTrue(a.isNetworkConnected());
        stop();
        // Destroying the activity unregisters the callback.
        assertTrue(scm.getNetworkCallbacks().isEmpty());
    }

    /** Storage permission status: request, rationale dialog, answer, refusal dialog. */
    @Test
    public void storagePermission() {
        EtposActivity a = start();
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        // With a rationale due, the first status check returns false and shows the rationale
        // dialog.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(read, true);
        assertFalse(a.getExternalStoragePermStatus());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.storage_perm_window_message), shadowOf(rationale).getMessage());
        // A second check shows no second dialog.
        ShadowAlertDialog.reset();
        assertFalse(a.getExternalStoragePermStatus());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The positive button posts the request, and idling runs it.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(read, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Once the permission is answered as granted, the status reads true.
        Host.answer(a, read, true);
        assertTrue(a.getExternalStoragePermStatus());

        a.StoragePermissionRefusedMessage();
        assertEquals(a.getString(R.string.storage_perm_refused_window_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Records the sound effects played; the rest of the audio service as Robolectric has it. */
    @Implements(AudioManager.class)
    public static class KeySounds extends ShadowAudioManager {
        /**
         * Static and shared by every activity built in the test, so it is cleared before use.
         */
        static final List<Integer> played = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effect, float volume) {
            played.add(effect);
        }
    }

    /** Key click, DPI, model, UUID, orientation. */
    @Test
    @Config(shadows = KeySounds.class, qualifiers = "land")
    public void deviceInfo() {
        ShadowBuild.setModel("ET-HOST");
        EtposActivity a = start();
        KeySounds.played.clear();
        // Keys 1 to 4 give return, space, then standard for both 3 and 4.
        for (int key = 1; key <= 4; key++) a.keyclick(key);
        assertEquals(List.of(AudioManager.FX_KEYPRESS_RETURN, AudioManager.FX_KEYPRESS_SPACEBAR,
                AudioManager.FX_KEYPRESS_STANDARD, AudioManager.FX_KEYPRESS_STANDARD), KeySounds.played);

        Display display = a.getWindowManager().getDefaultDisplay();
        // DPI values are truncated: 240.9 becomes 240 and 120.2 becomes 120.
        shadowOf(display).setXdpi(240.9f);
        shadowOf(display).setYdpi(120.2f);
        assertArrayEquals(new int[]{240, 120}, a.DisplayDpi());
        assertEquals("ET-HOST", a.getDeviceModel());

        String uuid = a.getDeviceUuid();
        // Round-tripping through UUID.fromString checks the value is in canonical form.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, a.getDeviceUuid());

        // Landscape comes from the land qualifier in this test's config.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, a.getOrientation());
        // The auto-rotation setting is read at each call, so the change shows at once.
        Settings.System.putInt(a.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertTrue(a.isOrientationEnabled());
        Settings.System.putInt(a.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertFalse(a.isOrientationEnabled());

        stop();
        // A new activity returns the same UUID, so the value is stored rather than made per
        // instance.
        assertEquals(uuid, start().getDeviceUuid());
    }

    /** Version upgrade once; the signature check under the test's signature. */
    @Test
    public void versionAndSignature() {
        EtposActivity a = start();
        // True only the first time; the current version code is then stored under etposversion.
        assertTrue(a.checkVersionUpgrade());
        assertFalse(a.checkVersionUpgrade());
        assertEquals(BuildConfig.VERSION_CODE,
                a.getSharedPreferences("pt.alverix.etpos", 0).getInt("etposversion", 0));

        // A different signature put on the package makes the check return false.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures =
                new Signature[]{new Signature("3003020101")};
        assertFalse(a.checkApkCertificateSignature());
    }

    /** A file exported to a picked folder and imported back; other codes ignored. */
    @Test
    public void importExport() throws Exception {
        EtposActivity a = start();
        File data = new File(a.getEtposDataDir());
        Files.writeString(new File(data, "sales.csv").toPath(), "1;2;3");
        File picked = Files.createTempDirectory("picked").toFile();
        Uri tree = Host.documents(picked, "primary:out");
        new File(picked, "out").mkdir();

        // Export asks the user to pick a folder; the files are written only once the result comes
        // back.
        a.exportFiles(new String[]{"sales.csv"});
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("1;2;3", Files.readString(new File(picked, "out/sales.csv").toPath()));

        // Import asks for documents, and each picked one is copied into the named subfolder of the
        // data directory.
        a.importFiles("in");
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", DocumentsContract.buildDocumentUriUsingTree(tree, "primary:out/sales.csv")));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("1;2;3", Files.readString(new File(data, "in/sales.csv").toPath()));

        // a name not in the data dir makes no document; the others still go
        new File(picked, "out/sales.csv").delete();
        // none.csv does not exist in the data directory, so only sales.csv is written.
        a.exportFiles(new String[]{"none.csv", "sales.csv"});
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertFalse(new File(picked, "out/none.csv").exists());
        assertEquals("1;2;3", Files.readString(new File(picked, "out/sales.csv").toPath()));

        a.exportFiles(new String[]{"sales.csv"});
        new File(picked, "out/sales.csv").delete();
        // A result under a different request code writes nothing, even with a tree.
        shadowOf(a).callOnActivityResult(EtposActivity.REQUEST_CODE_LOC, Activity.RESULT_OK, new Intent().setData(tree));
        assertFalse(new File(picked, "out/sales.csv").exists());
    }

    /** The update package exported, then handed to the installer; an empty name. */
    @Test
    public void updateApk() throws Exception {
        EtposActivity a = start();
        File picked = Files.createTempDirectory("picked").toFile();
        Uri tree = Host.documents(picked, "primary:out");
        new File(picked, "out").mkdir();
        // With no update pending, FinishUpdate starts nothing.
        a.FinishUpdate();
        assertNull(shadowOf(a).getNextStartedActivity());
        // A path keeps only its last segment, and an empty name falls back to etpos.apk.
        for (String name : new String[]{"/native/path/etpos-5.33.apk", ""}) {
            String file = name.isEmpty() ? "etpos.apk" : "etpos-5.33.apk";
            Files.writeString(new File(a.getEtposDataDir(), file).toPath(), "APK" + file);
            a.UpdateApk(name);
            Intent pick = shadowOf(a).getNextStartedActivity();
            // Before the folder is picked, FinishUpdate still starts nothing.
            a.FinishUpdate();
            assertNull(shadowOf(a).getNextStartedActivity());
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));

            // After the folder result, FinishUpdate opens the exported copy with the package
            // installer MIME type.
            a.FinishUpdate();
            Intent install = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:out/" + file), install.getData());
            // The installer's URI reads back the file's bytes.
            try (InputStream in = a.getContentResolver().openInputStream(install.getData())) {
                assertEquals("APK" + file, new String(in.readAllBytes()));
            }
        }
    }

    /** The native loops' stand-in: etdsp runs until told to stop; etcloud's call is recorded. */
    @Implements(EtdspService.class)
    public static class NativeLoops {
        /**
         * The counter is atomic and the call list copy-on-write because they are changed on the
         * service threads and read on the test thread.
         */
        static final AtomicInteger dspLoops = new AtomicInteger();
        static final Semaphore dspStop = new Semaphore(0);
        static final List<String> cloudCalls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void nativeETDSP() {
            dspLoops.incrementAndGet();
            // Blocks until a stop releases a permit, as a long-running loop would.
            dspStop.acquireUninterruptibly();
        }

        @Implementation
        protected void stopNativeETDSP() {
            dspStop.release();
        }
    }

    @Implements(EtcloudService.class)
    public static class NativeCloud {
        @Implementation
        protected void nativeETCLOUD(String zipPath, String termID, String type) {
            NativeLoops.cloudCalls.add(zipPath + "," + termID + "," + type);
        }
    }

    /**
     * Polls for up to about ten seconds, then fails if the condition still does not hold.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    /** The etdsp loop starts with the activity, once only, and stops; etcloud starts. */
    @Test
    @Config(shadows = {NativeLoops.class, NativeCloud.class})
    public void nativeServices() throws Exception {
        EtposActivity a = start();
        // Starting the activity starts one loop.
        await(() -> NativeLoops.dspLoops.get() == 1);
        a.startEtcloud("user", "pass", "/data");
        await(() -> NativeLoops.cloudCalls.contains("user,pass,/data"));
        stop();
        // No unused permit is left after stop, so at most one release reached the one waiting
        // loop.
        assertEquals(0, NativeLoops.dspStop.availablePermits());

        EtdspService dsp = new EtdspService();
        dsp.StartETDSP();
        await(() -> NativeLoops.dspLoops.get() == 2);
        // A second start while the loop runs starts none; the 200 ms gives a wrongly started loop
        // time to show.
        dsp.StartETDSP();
        Thread.sleep(200);
        assertEquals(2, NativeLoops.dspLoops.get());
        dsp.StopETDSP();
        // After a stop, a start runs a new loop.
        dsp.StartETDSP();
        await(() -> NativeLoops.dspLoops.get() == 3);
        dsp.StopETDSP();
    }

    private static String pem(Certificate cert) throws Exception {
        // MIME Base64 wraps the DER bytes in 76-character lines between the PEM markers.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private static void keytool(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
                "-keystore", "ks.p12", "-storepass", "secret"));
        cmd.addAll(List.of(args));
        // inheritIO shows keytool's output in the test log, and a non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
    }

    /** A CA the test makes (with the JDK's keytool) installed; what it signs verifies. */
    @Test
    public void certificates() throws Exception {
        start();
        File dir = Files.createTempDirectory("certs").toFile();
        // bc:c marks this certificate as a certificate authority in its basic constraints.
        keytool(dir, "-genkeypair", "-keyalg", "EC", "-alias", "ca", "-dname", "CN=Test CA", "-ext", "bc:c");
        keytool(dir, "-genkeypair", "-keyalg", "EC", "-alias", "leaf", "-dname", "CN=leaf");
        keytool(dir, "-certreq", "-alias", "leaf", "-file", "leaf.csr");
        // The leaf's request is signed by the CA, and -rfc writes the result in PEM.
        keytool(dir, "-gencert", "-alias", "ca", "-infile", "leaf.csr", "-outfile", "leaf.pem", "-rfc");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(new File(dir, "ks.p12")), "secret".toCharArray());
        String ca = pem(ks.getCertificate("ca"));
        String signed = Files.readString(new File(dir, "leaf.pem").toPath());
        String selfSigned = pem(ks.getCertificate("leaf"));

        // Before the CA is installed, the signed certificate does not verify.
        assertFalse(Etcert.verify(signed));
        assertTrue(Etcert.install(ca));
        // Installing the same CA again still returns true.
        assertTrue(Etcert.install(ca));
        assertTrue(Etcert.verify(signed));
        // The chain still verifies with the CA appended.
        assertTrue(Etcert.verify(signed + ca));
        // The leaf's own self-signed certificate was not issued by the installed CA, so it fails.
        assertFalse(Etcert.verify(selfSigned));
    }
}
