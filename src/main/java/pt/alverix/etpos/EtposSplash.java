/*
 * Decides at launch whether old data under EXTERNAL_STORAGE/alverix/etpos must be imported into
 * the app's external files directory, gets whatever access the device needs for that, copies the
 * data and then hands over to EtposActivity. onCreate starts a worker thread for checkFirstRun,
 * and checkPermissionsAndImport picks one of three routes: a direct import with File calls, a
 * runtime WRITE_EXTERNAL_STORAGE request answered in onRequestPermissionsResult, or a folder
 * chosen through the Storage Access Framework and answered in onActivityResult. Each import route
 * ends in runEtpos, and each refusal ends the process. The shared state is the "migrating" key in
 * prefences.cfg: absent or 0 means never started, 1 means started but not finished, 2 means
 * finished. The "shouldusesaf" key records, once and for good, that the old flag file could not be
 * read.
 */
package pt.alverix.etpos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Splash screen that runs a one-time migration of data from EXTERNAL_STORAGE/alverix/etpos into
 * getExternalFilesDir(null), then opens EtposActivity.
 */
public class EtposSplash extends Activity {

    private static final String TAG = "ETLOGS";
    private ProgressBar progress;
    /**
     * Count of entries handled so far. It is not reset anywhere in this class, so the bar only
     * ever counts up from where it stood.
     */
    private int progr = 0;
    /**
     * Set to this activity in onCreate before the worker thread starts. Dialogs and content
     * queries run from other threads read it.
     */
    private Context ctx;
    private boolean permissionasked;
    private boolean permissiongranted;

    /**
     * Request code for the folder picker started in triggerStorageAccessFramework;
     * onActivityResult only acts on results that carry it.
     */
    private final int REQUEST_CODE_STORAGE_ACCESS = 4386;

    /**
     * The migration check runs on a new thread because it touches the file system and may copy
     * many files. The dialogs it needs are posted back to the UI thread through runOnUiThread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.etpos_splash);

        progress = findViewById(R.id.progressBar);

        ctx=this;

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                checkFirstRun();
            }

        });
        thread.start();
    }

    /**
     * Leaves the migration state as the import left it: moveOldFiles and moveUriTree mark it
     * finished (migrating = 2) themselves, and an import with a failed copy leaves it pending.
     */
    void runEtpos(){
        // startActivity followed by finish takes the splash off the back stack, so Back from
        // EtposActivity does not return here.
        startActivity(new Intent(this.ctx, EtposActivity.class));
        finish();
    }

    void showProgress(){
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the bar's total. The import walks compute it with getFilesCount before they start
     * counting up.
     */
    void setMaxprogress(int max){
        progress.setMax(max);
    }

    void incrementProgress(){

        // Pre-increment: the first call shows 1, so after N entries the bar reads N out of the
        // total set by setMaxprogress.
        progress.setProgress(++progr);
    }

    /**
     * With no old folder there is nothing to import: the migration is marked finished and
     * EtposActivity starts at once.
     */
    private void checkFirstRun() {

        // Only the folder's existence is tested here. Whether it still needs importing, and how,
        // is decided in checkPermissionsAndImport.
        if(haveExternalStorageFiles()) {
            checkPermissionsAndImport();
        }

        else {
            endMigration();
            runEtpos();
        }
    }


    /**
     * Moves each top-level entry of the old folder into the app's external files directory with
     * plain File calls, then tries to remove the old folder and records the migration as finished.
     * A failure on one entry is logged and the loop goes on with the next. endMigration runs
     * whatever the outcome, so this route never leaves the state pending.
     */
    private void moveOldFiles(){
        String exssd = System.getenv("EXTERNAL_STORAGE");
        File oldpath = new File(exssd+"/alverix/etpos/");
        File newpath = getExternalFilesDir(null);

        // move old stuff; a folder that cannot be listed (listFiles gives null) counts as empty
        File files[] = oldpath.listFiles();
        if (files == null)
            files = new File[0];

        // The total is counted before any move, because the moves empty the folder. Each file and
        // each directory adds one, matching the one incrementProgress that moveFile makes per
        // moved file and per directory.
        setMaxprogress(getFilesCount(oldpath));

        // The state goes to 1 before the first move, so a process killed mid-copy leaves it
        // pending rather than finished.
        initMigration();

        for(File f:files) {
            try {
                moveFile(f, newpath);
            }
            catch(Exception e){
                Log.d(TAG, e.getLocalizedMessage());
            }
        }

        // delete folder and finish
        oldpath.delete();
        endMigration();
    }

    /**
     * Deletes what is left of the old folder after a successful SAF import: each top-level entry
     * goes through removeFile, then the folder itself. Unlike moveOldFiles it does not touch the
     * migration state. It also resets the bar's total to what remains while progr keeps its value.
     */
    private void removeOldFiles(){
        String exssd = System.getenv("EXTERNAL_STORAGE");
        File oldpath = new File(exssd+"/alverix/etpos/");
        File newpath = getExternalFilesDir(null);

        // remove old stuff; a folder that cannot be listed (listFiles gives null) counts as empty
        File files[] = oldpath.listFiles();
        if (files == null)
            files = new File[0];

        setMaxprogress(getFilesCount(oldpath));

        for(File f:files) {
            try {
                removeFile(f);
            }
            catch(Exception e){
                Log.d(TAG, e.getLocalizedMessage());
            }
        }

        // delete folder and finish
        oldpath.delete();
    }

    /**
     * Depth-first delete: a directory's children go before the directory, because File.delete only
     * removes empty directories. File.delete reports failure by returning false rather than
     * throwing, so an entry that cannot be deleted simply stays.
     */
    public void removeFile(File source)throws IOException {
        if(source.isDirectory()) {
            File files[] = source.listFiles();

            for(File f:files){
                removeFile(f);
            }

            try {
                source.delete();
            }
            catch(Exception e){
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
        else
            source.delete();
    }

    /**
     * True only when the old path exists and is a directory; a plain file at that path gives
     * false. With no EXTERNAL_STORAGE variable, the concatenation starts with the text "null".
     */
    private boolean haveExternalStorageFiles(){
        String exssd = System.getenv("EXTERNAL_STORAGE");
        File oldpath = new File(exssd+"/alverix/etpos");
        if(oldpath.isDirectory())
            return true;
        else
            return false;

    }

    /**
     * Moves one entry into destFolder by copying it and then deleting the source. Example:
     * moveFile(old/data, new) creates new/data, then moveFile(old/data/a.db, new/data) writes
     * new/data/a.db and deletes the original. A directory is deleted and counted only after all
     * its children have been handled. A file is deleted and counted only after the copy call
     * returns. Any error is logged and the source file is kept.
     */
    public void moveFile(File sourceFile, File destFolder)throws IOException {
        if(sourceFile.isDirectory()) {
            File newdir = new File(destFolder.getAbsolutePath() + "/"+sourceFile.getName());
            boolean result = newdir.mkdir();
            Log.i(TAG, newdir.getAbsolutePath());

            File files[] = sourceFile.listFiles();

            for(File f:files){
                moveFile(f,new File(destFolder.getAbsolutePath() + "/"+sourceFile.getName()));
            }

            try {
                sourceFile.delete();
            }
            catch(Exception e){
                Log.e(TAG, e.getLocalizedMessage());
            }

            incrementProgress();
        }
        else {
            File destFile = new File(destFolder, sourceFile.getName());

            Log.i(TAG, destFile.getAbsolutePath());

            // The destination is opened first, so if the source then fails to open, an empty or
            // truncated destination file is left behind.
            try (FileChannel destination = new FileOutputStream(destFile).getChannel()) {
                try (FileChannel source = new FileInputStream(sourceFile).getChannel()) {
                    source.transferTo(0, source.size(), destination);
                    source.close();
                    // deleteRecursive on a plain file is a single delete. It sits inside the try,
                    // so a copy that throws never reaches it.
                    deleteRecursive(sourceFile);
                    incrementProgress();

                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Deletes a file, or a directory after all of its contents. requireNonNull turns a directory
     * that cannot be listed into a NullPointerException rather than a silent skip.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : Objects.requireNonNull(fileOrDirectory.listFiles()))
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Counts files and directories at every depth; a folder with 2 files and a subfolder holding 3
     * files gives 2 + 1 + 3 = 6. A folder that cannot be listed (listFiles gives null) counts 0.
     */
    public static int getFilesCount(File file) {
        File[] files = file.listFiles();
        int count = 0;
        if (files == null)
            return count;
        for (File f : files) {
            if (f.isDirectory()) {
                count++;
                count += getFilesCount(f);
            } else
                count++;
        }
        return count;
    }

    /**
     * Counts every document below a tree URI from the folder picker the same way the File version
     * does: each file and each folder adds one. It walks breadth-first, querying each folder once
     * for id and MIME type and queuing each child folder it finds. Example: a.db plus folder logs
     * holding 2 files gives 2 from the root listing, then 2 more from logs, 4 in all.
     */
    public static int getFilesCount(Uri folder, Context ctx) {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                DocumentsContract.getTreeDocumentId(folder));

        // Counted as a long and narrowed on return, so a count above Integer.MAX_VALUE would wrap.
        long count = 0;

        // Keep track of our directory hierarchy
        List<Uri> dirNodes = new LinkedList<>();
        dirNodes.add(childrenUri);

        while(!dirNodes.isEmpty()) {
            // Taking from the head while adding at the tail makes the list a FIFO queue, so
            // folders are visited level by level.
            childrenUri = dirNodes.remove(0); // get the item from top

            Log.d(TAG, "node uri: " + childrenUri);

            Cursor c = ctx.getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);
            try {
                while (c.moveToNext()) {
                    count++;
                    final String docId = c.getString(0);
                    final String mime = c.getString(1);

                    if (isDirectory(mime)) {
                        // Child folders are addressed through the picked tree's URI, so every
                        // level is queried under the grant taken on that tree.
                        Uri newNode = DocumentsContract.buildChildDocumentsUriUsingTree(folder, docId);
                        dirNodes.add(newNode);
                    }
                }
            } finally {
                closeQuietly(c);
            }
        }

        return (int)count;
    }

    /**
     * The File-based route: moves the old folder's contents, then starts EtposActivity. It is
     * called from worker threads started in onCreate or onRequestPermissionsResult.
     */
    public void importAndRun(){
        moveOldFiles();
        runEtpos();
    }

    /**
     * Shows a warning with the given string resource on the UI thread. Its only button ends the
     * process with System.exit(0).
     */
    public void messageAndQuit(int stringresource){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"messageAndQuit");
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                //Add the message
                builder.setMessage(stringresource)
                        .setTitle(R.string.warning);

                builder.setPositiveButton(R.string.warning_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }


    /**
     * On API level R or later, with the migration pending and the old flag file unreadable, it
     * takes the SAF route through two dialogs. From API level M with the migration pending, it
     * needs WRITE_EXTERNAL_STORAGE: if already granted it imports now, otherwise it shows the
     * rationale dialog or the system request. In every other case, a finished migration included,
     * the File import runs at once. Because of short-circuit order, shouldUseSAF, which can store
     * its flag, is only evaluated on R or later with the migration pending.
     */
    public void checkPermissionsAndImport(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && shouldMigrate() && shouldUseSAF()) {

            StorageSAFPermissionMessage();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldMigrate()) {

            int permission = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // The rationale flag is set only after an earlier refusal without "don't ask
                // again". In that case the explanation dialog comes first; otherwise the system
                // request is made directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    permissionasked = true;
                    StoragePermissionMessage();
                }
                else
                    EtposRequestPermissions();
            }
            else
                importAndRun();
        }
        else{
            importAndRun();
        }
    }

    /**
     * First of the two SAF dialogs, posted to the UI thread because it is called from the worker
     * thread. Import leads to the explanatory dialog; exit ends the process.
     */
    public void StorageSAFPermissionMessage(){

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG,"StoragePermissionMessage");

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                //Add the message
                builder.setMessage(R.string.saf_old_data_found_window)
                        .setTitle(R.string.saf_old_data_window_tittle);

                builder.setPositiveButton(R.string.saf_old_data_import_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        StorageSAFExplanatoryMessage();
                    }
                });

                builder.setNegativeButton(R.string.saf_old_data_exit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Log.e(TAG, "External Storage permission refused, aborting.");
                        System.exit(0);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
    }

    /**
     * Second SAF dialog. Its OK button opens the system folder picker, whose answer arrives in
     * onActivityResult.
     */
    public void StorageSAFExplanatoryMessage(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"StoragePermissionMessage");

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                //Add the message
                builder.setMessage(R.string.saf_explanatory_window)
                        .setTitle(R.string.saf_explanatory_window_tittle);

                builder.setPositiveButton(R.string.warning_ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        triggerStorageAccessFramework();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Probes whether the old folder can still be read with plain File access, using its etpos.flg
     * file. A missing flag counts as readable, so only a flag that exists but cannot be read
     * returns false.
     */
    public boolean testOpen(){

        String exssd = System.getenv("EXTERNAL_STORAGE");
        File oldpath = new File(exssd+"/alverix/etpos/etpos.flg");

        if(oldpath.exists()) {

            if(oldpath.canRead())
                return true;
            else
                return false;
        }
        else{
            return true;
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE with request code 1, the code onRequestPermissionsResult
     * matches. Below API level M nothing is requested.
     */
    public void EtposRequestPermissions(){
        Log.d(TAG,"EtposRequestPermissions");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * Only request code 1 is handled; any other code falls through the switch with no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length> 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The import does file I/O, so it runs off the UI thread as in onCreate.
                    Thread thread = new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            importAndRun();
                        }

                    });
                    thread.start();
                } else {
                    // permission denied, boo!
                    Log.e(TAG,"External Storage permission refused, aborting.");
                    // Both a refusal and a cancelled request (empty arrays) end the process here.
                    System.exit(0);
                }
                return;
            }
        }
    }

    /**
     * Opens the system folder picker. EXTRA_INITIAL_URI only suggests where it starts; the folder
     * the user actually picks is what onActivityResult imports.
     */
    private void triggerStorageAccessFramework() {

        String exssd = System.getenv("EXTERNAL_STORAGE");

        Uri initUri = Uri.fromFile(new File(exssd+"/alverix/"));

        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initUri);
        startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
    }

    /**
     * A persistable read/write grant is taken so the picked tree stays reachable. The bar's total
     * is counted on the calling thread, then the copy runs on a new thread that ends in runEtpos.
     * A cancelled picker or any other request code does nothing, and the splash stays on screen.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode,
                                       final Intent data) {
        if (requestCode == REQUEST_CODE_STORAGE_ACCESS && resultCode == RESULT_OK) {

            final Uri treeUri = data.getData();
            final int takeFlags = data.getFlags();
            getContentResolver().takePersistableUriPermission(treeUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            setMaxprogress(getFilesCount(treeUri,ctx));


            // The anonymous Runnable receives the URI through init, which returns the Runnable
            // itself so it can go straight into the Thread constructor.
            Thread fs = new Thread(new Runnable() {
                private Uri tree;
                public Runnable init(Uri value){
                    tree = value;
                    return this;
                }
                @Override
                public void run() {

                    moveUriTree(tree);
                    runEtpos();

                }
            }.init(treeUri));
            fs.start();
        }
    }

    /**
     * Copies the picked tree into the app's external files directory, walking it breadth-first
     * like getFilesCount(Uri). A folder is created locally when its entry is read, before its own
     * children are dequeued, so parent folders exist before their files are written. Destination
     * paths come from getRelativePath on the document id: id primary:alverix/etpos/data/a.db is
     * written to <files dir>/data/a.db. Any failure sets failed, and the walk goes on.
     */
    public void moveUriTree(Uri folder){

        ContentResolver resolver = ctx.getContentResolver();

        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                DocumentsContract.getTreeDocumentId(folder));

        File newpath = getExternalFilesDir(null);

        initMigration();
        boolean failed = false;

        // Keep track of our directory hierarchy
        List<Uri> dirNodes = new LinkedList<>();
        dirNodes.add(childrenUri);

        while(!dirNodes.isEmpty()) {
            childrenUri = dirNodes.remove(0); // get the item from top


            Cursor c = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);
            try {
                while (c.moveToNext()) {
                    // Counted when the entry is read, before any copy, so the bar also advances
                    // for entries that fail.
                    incrementProgress();
                    final String docId = c.getString(0);
                    final String name = c.getString(1);
                    final String mime = c.getString(2);
                    Log.d(TAG,docId);

                    if (isDirectory(mime)) {
                        Uri newNode = DocumentsContract.buildChildDocumentsUriUsingTree(folder, docId);
                        dirNodes.add(newNode);


                        String relativepath = getRelativePath(docId);


                        // A null relative path skips creating the folder, but its children were
                        // already queued above.
                        if(relativepath!=null) {
                            File newdir = new File(newpath.getAbsolutePath() + relativepath);
                            if(!newdir.exists()) {
                                newdir.mkdir();
                            }
                        }

                    }
                    else{
                        InputStream is = null;
                        OutputStream output = null;
                        try {
                            Uri newNode = DocumentsContract.buildChildDocumentsUriUsingTree(folder, docId);

                            is = getContentResolver().openInputStream(newNode);

                            String relativepath = getRelativePath(docId);

                            File destfile = new File(newpath.getAbsolutePath() + relativepath);
                            destfile.setWritable(true,false);
                            output = new FileOutputStream(destfile);

                            // Transfer bytes from in to out
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = is.read(buf)) > 0) {
                                output.write(buf, 0, len);
                            }
                            output.close();
                            is.close();

                            // The source document is deleted only after a complete copy and clean
                            // closes, so a failed entry stays in the old folder for the next
                            // attempt.
                            DocumentsContract.deleteDocument(getContentResolver(), newNode);
                        }catch(Exception e){
                            Log.e(TAG,e.getLocalizedMessage());
                            failed = true;
                        } finally {
                            closeQuietly(output);
                            closeQuietly(is);
                        }
                    }
                }
            } finally {
                closeQuietly(c);

            }
        }
        // Marked finished before cleanup, so files removeOldFiles cannot delete do not bring the
        // import back. After a failed copy neither is done: migrating stays 1, the old folder keeps
        // what was not copied, and the import is offered again on the next launch.
        if (!failed) {
            endMigration();
            removeOldFiles();
        }
    }

    /**
     * commit writes synchronously and returns only once the value is stored, so the pending state
     * is saved before any copy begins.
     */
    public void initMigration(){
        SharedPreferences config = this.getSharedPreferences("prefences.cfg", MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putInt("migrating", 1);
        configEditor.commit();
    }

    /**
     * State 2, the only value shouldMigrate treats as done.
     */
    public void endMigration(){
        SharedPreferences config = this.getSharedPreferences("prefences.cfg", MODE_PRIVATE);
        SharedPreferences.Editor configEditor = config.edit();
        configEditor.putInt("migrating", 2);
        configEditor.commit();
    }

    /**
     * An absent key reads as 0. Both 0 (never started) and 1 (started, interrupted or failed) mean
     * the import must still be offered.
     */
    public boolean shouldMigrate(){
        SharedPreferences config = this.getSharedPreferences("prefences.cfg", MODE_PRIVATE);
        int migrating = config.getInt("migrating",0);

        if(migrating==2)
            return false;
        else
            return true;
    }

    /**
     * Once testOpen finds the flag unreadable, true is stored, and later calls return true without
     * probing again. A readable or missing flag is not stored, so it is probed anew on each call.
     */
    public boolean shouldUseSAF(){
        SharedPreferences config = this.getSharedPreferences("prefences.cfg", MODE_PRIVATE);

        if(config.getBoolean("shouldusesaf", false))
            return true;
        else {

            if (!testOpen()) {

                SharedPreferences.Editor configEditor = config.edit();
                configEditor.putBoolean("shouldusesaf", true);
                configEditor.commit();
                return true;
            } else
                return false;
        }
    }

    /**
     * Cuts the document id down to the path below the old etpos folder:
     * "primary:alverix/etpos/data/a.db" gives "/data/a.db". An id without that text gives "" (the
     * destination root); one containing it twice gives null.
     */
    private String getRelativePath(String full_path){

        // split takes a regular expression, but the marker holds no special characters and matches
        // literally. Trailing empty strings are dropped, so an id equal to the marker splits into
        // no parts and gives null.
        String[] paths = full_path.split("primary:alverix/etpos");

        if(paths.length==1)
           return "";
        else if(paths.length==2)
            return paths[1];
        else
            return null;
    }

    /**
     * Folders are recognised only by the directory MIME type the provider reports. A null type
     * compares unequal and counts as a file.
     */
    private static boolean isDirectory(String mimeType) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    /**
     * Null-tolerant close for finally blocks. Checked exceptions from close are swallowed so they
     * cannot hide an earlier one, while runtime exceptions still propagate.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Rationale dialog for the runtime permission: continue makes the system request again, refuse
     * ends the process.
     */
    public void StoragePermissionMessage(){

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG,"StoragePermissionMessage");

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                //Add the message
                builder.setMessage(R.string.storage_perm_window_message)
                        .setTitle(R.string.storage_perm_window_tittle);

                builder.setPositiveButton(R.string.storage_perm_window_posbutton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        EtposRequestPermissions();
                    }
                });

                builder.setNegativeButton(R.string.storage_perm_window_negbutton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Log.e(TAG, "External Storage permission refused, aborting.");
                        System.exit(0);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });
    }

    public void removeUriTree(Uri folder){

        ContentResolver resolver = ctx.getContentResolver();

        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                DocumentsContract.getTreeDocumentId(folder));

        // Keep track of our directory hierarchy
        List<Uri> dirNodes = new LinkedList<>();
        dirNodes.add(childrenUri);

        while(!dirNodes.isEmpty()) {
            childrenUri = dirNodes.remove(0); // get the item from top


            Cursor c = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);
            try {
                while (c.moveToNext()) {
                    final String docId = c.getString(0);
                    final String name = c.getString(1);
                    final String mime = c.getString(2);
                    Log.d(TAG,docId);

                    if (isDirectory(mime)) {
                        Uri newNode = DocumentsContract.buildChildDocumentsUriUsingTree(folder, docId);

                        removeUriTree(newNode);
                        try {
                            DocumentsContract.deleteDocument(getContentResolver(), newNode);
                        }catch(Exception e){
                            Log.e(TAG,e.getLocalizedMessage());
                        }


                    }
                    else{
                        try {
                            Uri newNode = DocumentsContract.buildChildDocumentsUriUsingTree(folder, docId);
                            DocumentsContract.deleteDocument(getContentResolver(), newNode);
                        }catch(Exception e){
                            Log.e(TAG,e.getLocalizedMessage());
                        }
                    }

                }
            } finally {
                closeQuietly(c);

            }
        }
    }

    /**
     * Relaunches the app: makeRestartActivityTask starts the launcher activity in a cleared task,
     * then the current process exits.
     */
    public void restartApp () {
        Intent i = this.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( this.getBaseContext().getPackageName() );
        startActivity(Intent.makeRestartActivityTask(i.getComponent()));
        Runtime.getRuntime().exit(0);
    }
}
