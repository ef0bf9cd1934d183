package pt.alverix.etpos;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves files between the app's data dir and places the user picks through the storage access
 * framework. importFiles and exportFiles open the pickers; the activity hands their results back
 * through activityResultHandler, which does the copy. Relative paths are taken from the data dir.
 */
public class SAF_FileManager {
    private static final String TAG = "ETLOGS";
    private static final int REQUEST_CODE_IMPORT = 0x5AF1;
    private static final int REQUEST_CODE_EXPORT = 0x5AF2;

    private static SAF_FileManager instance = null;

    private final Activity activity;
    private File importDir = null;
    private String[] exportList = null;
    private ExportListener exportListener = null;

    /**
     * Told of the documents an export made, once the user has picked the place.
     */
    public interface ExportListener {
        void onExported(List<Uri> documents);
    }

    private SAF_FileManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * One manager per activity: the one that started a picker is the one that gets its result.
     */
    public static synchronized SAF_FileManager getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new SAF_FileManager(activity);
        }
        return instance;
    }

    /**
     * Lets the user pick one or more documents, which are copied into extStoragePrefix.
     */
    public void importFiles(String extStoragePrefix) {
        importDir = dataFile(extStoragePrefix);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, REQUEST_CODE_IMPORT);
    }

    /**
     * Lets the user pick a folder, into which the files are copied. The listener, when given, is
     * told of the documents made.
     */
    public void exportFiles(String[] files, ExportListener listener) {
        exportList = files;
        exportListener = listener;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, REQUEST_CODE_EXPORT);
    }

    public boolean isSAFManagerCode(int requestCode) {
        return requestCode == REQUEST_CODE_IMPORT || requestCode == REQUEST_CODE_EXPORT;
    }

    /**
     * A cancelled picker copies nothing.
     */
    public void activityResultHandler(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.d(TAG, "SAF_FileManager: picker cancelled");
            return;
        }
        if (requestCode == REQUEST_CODE_IMPORT) {
            importResult(data);
        } else if (requestCode == REQUEST_CODE_EXPORT) {
            exportResult(data.getData());
        }
    }

    private void importResult(Intent data) {
        List<Uri> picked = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                picked.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        importDir.mkdirs();
        ContentResolver resolver = activity.getContentResolver();
        for (Uri uri : picked) {
            File dest = new File(importDir, displayName(resolver, uri));
            try (InputStream in = resolver.openInputStream(uri);
                 OutputStream out = new FileOutputStream(dest)) {
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "SAF_FileManager import " + uri + ": " + e);
            }
        }
    }

    private void exportResult(Uri treeUri) {
        ContentResolver resolver = activity.getContentResolver();
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));
        List<Uri> made = new ArrayList<>();
        for (String name : exportList) {
            File source = dataFile(name);
            if (!source.isFile()) {
                Log.e(TAG, "SAF_FileManager export " + source + ": no such file");
                continue;
            }
            try {
                Uri doc = DocumentsContract.createDocument(resolver, parent, "application/octet-stream", source.getName());
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = resolver.openOutputStream(doc)) {
                    copy(in, out);
                }
                made.add(doc);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "SAF_FileManager export " + source + ": " + e);
            }
        }
        if (exportListener != null) {
            exportListener.onExported(made);
        }
    }

    private File dataFile(String path) {
        File f = new File(path);
        if (f.isAbsolute()) {
            return f;
        }
        return new File(((EtposActivity) activity).getEtposDataDir(), path);
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }
}
