/*
 * Robolectric tests drive EtposSplash as it moves an old external-storage folder into the app's
 * external files directory. They cover two routes: the File API route behind the storage
 * permission, and the storage access framework route through the tree picker. Each test seeds the
 * old folder through start() and steps the main looper. It answers dialogs and permission requests
 * with the Host helpers, then checks the next started activity, the moved files and shouldMigrate.
 * The "prefences.cfg" preferences hold the shouldusesaf flag that sends the splash down the picker
 * route. tearDown destroys the last controller and deletes the whole alverix tree, so each test
 * begins with a fresh folder.
 */
package pt.alverix.etpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** The splash screen moves the old data folder, then starts EtposActivity. */
@RunWith(RobolectricTestRunner.class)
public class EtposSplashTest {
    /**
     * The tests need EXTERNAL_STORAGE to be set, because new File throws NullPointerException on a
     * null path.
     */
    private final File external = new File(System.getenv("EXTERNAL_STORAGE"));
    /**
     * This relative path matches the tree id "primary:alverix/etpos" given to Host.documents, so
     * the provider resolves the picked tree back to this folder.
     */
    private final File old = new File(external, "alverix/etpos");
    /**
     * Each call to start() reassigns this, so tearDown only destroys the splash started last.
     */
    private ActivityController<EtposSplash> controller;

    /**
     * The files are written before setup() so the splash finds old data when it starts; without
     * them it goes straight to EtposActivity, as EtposStartTest shows.
     */
    private EtposSplash start() throws Exception {
        Files.createDirectories(new File(old, "data").toPath());
        Files.writeString(new File(old, "etpos.cfg").toPath(), "cfg");
        Files.writeString(new File(old, "data/sales.db").toPath(), "db");
        controller = Robolectric.buildActivity(EtposSplash.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // The tree is walked from the common alverix parent, so it also removes the "moved" and
        // "picked" folders that unlistableOldFolder creates.
        try (Stream<java.nio.file.Path> files = Files.walk(new File(external, "alverix").toPath())) {
            // Reverse order puts deeper paths first, so each folder is already empty when
            // File.delete reaches it; File.delete does not remove a non-empty folder.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds, and returns the first non-null
     * value. Idling the looper runs callbacks posted from background work, and the sleep lets that
     * work progress.
     */
    private static <T> T await(Supplier<T> next) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T t = next.get();
            if (t != null) return t;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static void click(AlertDialog dialog) {
        // Clearing first means getLatestAlertDialog afterwards returns only a dialog this click
        // opened.
        ShadowAlertDialog.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertMigrated(EtposSplash s) throws Exception {
        // The launch is awaited because the move runs off the main thread.
        Intent next = await(() -> shadowOf(s).getNextStartedActivity());
        assertEquals(EtposActivity.class.getName(), next.getComponent().getClassName());
        File data = s.getExternalFilesDir(null);
        assertEquals("cfg", Files.readString(new File(data, "etpos.cfg").toPath()));
        assertEquals("db", Files.readString(new File(data, "data/sales.db").toPath()));
        assertFalse(old.exists());
        assertFalse(s.shouldMigrate());
    }

    /** File API: permission already granted, asked for, and asked again after a rationale. */
    @Test
    public void fileApiMigration() throws Exception {
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        for (String mode : new String[]{"granted", "ask", "rationale"}) {
            // The three modes share one test, so each pass sets its own permission state and
            // rationale answer.
            if (mode.equals("granted")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(write);
            else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(write);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(write, mode.equals("rationale"));
            // Clearing the preferences keeps state saved by the previous pass from changing this
            // one.
            RuntimeEnvironment.getApplication().getSharedPreferences("prefences.cfg", 0).edit().clear().commit();
            ShadowAlertDialog.reset();
            EtposSplash s = start();
            if (mode.equals("rationale")) {
                AlertDialog rationale = await(ShadowAlertDialog::getLatestAlertDialog);
                assertEquals(s.getString(R.string.storage_perm_window_message), shadowOf(rationale).getMessage());
                click(rationale);
            }
            ProgressBar bar = s.findViewById(R.id.progressBar);
            if (!mode.equals("granted")) {
                // In the denied modes the splash must first request the write permission.
                assertEquals(write, await(() -> shadowOf(s).getLastRequestedPermission()).requestedPermissions[0]);
                // the answer returns before the move, which waits for the bar this (UI) thread holds
                synchronized (bar) {
                    // Host.answer grants the permission before it delivers the result.
                    Host.answer(s, write, true);
                    assertTrue(new File(old, "etpos.cfg").exists());
                }
            }
            assertMigrated(s);
            // A max and progress of 3 show that the bar ran to its end over the seeded folder.
            assertEquals(3, bar.getMax());
            assertEquals(3, bar.getProgress());
            // The first two splashes are destroyed here; the rationale one is left for tearDown,
            // which would otherwise destroy an already destroyed controller.
            if (!mode.equals("rationale")) controller.pause().stop().destroy();
        }
    }

    /**
     * Storage access framework: the flag file could not be read on an earlier start (stored as
     * shouldusesaf); the user confirms both dialogs and picks the old folder in the tree picker.
     */
    @Test
    public void storageAccessMigration() throws Exception {
        // A stored shouldusesaf flag sends the splash to the picker dialogs instead of the
        // permission request.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefences.cfg", 0).edit()
                .putBoolean("shouldusesaf", true).commit();
        // The provider is rooted at external, so the tree id resolves to the seeded old folder.
        Uri tree = Host.documents(external, "primary:alverix/etpos");
        EtposSplash s = start();
        AlertDialog found = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(s.getString(R.string.saf_old_data_found_window), shadowOf(found).getMessage());
        click(found);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.saf_explanatory_window), shadowOf(explain).getMessage());
        click(explain);
        // The second confirmation is what starts the tree picker.
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertMigrated(s);
        // Both old documents go through the provider's delete call after they are copied; the set
        // comparison ignores order.
        assertEquals(Set.of("primary:alverix/etpos/data/sales.db", "primary:alverix/etpos/etpos.cfg"),
                Host.Documents.deleted);
    }

    /** The user confirms both dialogs; the tree picker opens. */
    private static Intent openPicker(EtposSplash s) throws InterruptedException {
        // Only the first dialog needs awaiting; the second opens directly from the first click.
        click(await(ShadowAlertDialog::getLatestAlertDialog));
        click(ShadowAlertDialog.getLatestAlertDialog());
        return shadowOf(s).getNextStartedActivity();
    }

    /**
     * Checks only the launched class, not where files ended up.
     */
    private static void assertStarted(EtposSplash s) throws InterruptedException {
        assertEquals(EtposActivity.class.getName(), await(() -> shadowOf(s).getNextStartedActivity()).getComponent().getClassName());
    }

    /** One document cannot be copied (a folder stands in its place): it stays, and so does the import. */
    @Test
    public void failedCopyLeavesImportPending() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefences.cfg", 0).edit()
                .putBoolean("shouldusesaf", true).commit();
        Uri tree = Host.documents(external, "primary:alverix/etpos");
        EtposSplash s = start();
        // A folder named etpos.cfg at the destination makes copying that document fail.
        assertTrue(new File(s.getExternalFilesDir(null), "etpos.cfg").mkdirs());
        shadowOf(s).receiveResult(openPicker(s), Activity.RESULT_OK, new Intent().setData(tree));
        assertStarted(s);
        // Only the copied document is deleted; etpos.cfg keeps its content at the old path.
        assertEquals(Set.of("primary:alverix/etpos/data/sales.db"), Host.Documents.deleted);
        assertEquals("cfg", Files.readString(new File(old, "etpos.cfg").toPath()));
        // The flag stays set, so the import is offered again on the next start.
        assertTrue(s.shouldMigrate());
    }

    /**
     * The old folder cannot be listed when the import runs (here it has moved away, as when direct
     * file access to it is blocked): the File API import finds nothing to move, the picker import
     * nothing left to clear, and both go on to EtposActivity.
     */
    @Test
    public void unlistableOldFolder() throws Exception {
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(write);
        EtposSplash s = start();
        await(() -> shadowOf(s).getLastRequestedPermission());
        // The folder moves after the request but before the answer, so the import finds nothing at
        // the old path.
        assertTrue(old.renameTo(new File(external, "alverix/moved")));
        Host.answer(s, write, true);
        assertStarted(s);
        controller.pause().stop().destroy();

        // Clearing drops whatever the first half stored, and the flag then selects the picker
        // route for the second splash.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefences.cfg", 0).edit().clear()
                .putBoolean("shouldusesaf", true).commit();
        File picked = new File(external, "alverix/picked");
        // start() seeds the old folder again for this second splash.
        EtposSplash t = start();
        Intent pick = openPicker(t);
        Files.createDirectories(new File(picked, "alverix").toPath());
        // Moving the folder while the picker is open leaves the documents under the provider's new
        // root, while the old path is already gone when the import runs.
        assertTrue(old.renameTo(new File(picked, "alverix/etpos")));
        shadowOf(t).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Host.documents(picked, "primary:alverix/etpos")));
        assertMigrated(t);
    }
}
