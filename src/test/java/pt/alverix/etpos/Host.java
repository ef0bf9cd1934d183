/*
 * Helpers play the system's side for the splash tests: answer fakes the result of a permission
 * dialog, and Documents serves a real folder through DocumentsContract URIs. install sets the root
 * folder and clears the record of deleted ids; both are static, so installing again replaces the
 * previous tree for all callers. query, openFile and call resolve document ids to files under that
 * root by dropping the "primary:" prefix.
 */
package pt.alverix.etpos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/** The host's part: the user's answer to a permission request, and a documents provider. */
public class Host {
    /** The user answers the permission dialog that the activity opened. */
    static void answer(Activity a, String permission, boolean granted) {
        // The permission request shows up as a started activity, and the answer is delivered as
        // its result.
        Intent ask = shadowOf(a).getNextStartedActivity();
        // Granting before delivering means a permission check made while the result is handled
        // already sees the grant.
        if (granted) shadowOf(a.getApplication()).grantPermissions(permission);
        // Names and results are paired by index under the keys of the platform's permission result
        // extras.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    static Uri documents(File dir, String treeId) {
        return Documents.install(dir, treeId);
    }

/**
 * Storage a folder holds, answering the documents provider calls the app makes (query, open,
 * create, delete) with ids "primary:path" as Android's own provider gives them.
 */
public static class Documents extends ContentProvider {
    static final String AUTHORITY = "pt.alverix.test.documents";
    static File root;
    /**
     * Sorted, and cleared on each install, so tests compare only the deletions of their own tree.
     */
    static final Set<String> deleted = new TreeSet<>();

    static Uri install(File dir, String treeId) {
        root = dir;
        deleted.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // Registers the provider under AUTHORITY so the app's content resolver calls on the
        // returned URIs reach it.
        Robolectric.buildContentProvider(Documents.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, treeId);
    }

    static File file(Uri uri) {
        // For example, with root set to external, id "primary:alverix/etpos/etpos.cfg" maps to
        // external/alverix/etpos/etpos.cfg.
        return new File(root, DocumentsContract.getDocumentId(uri).substring("primary:".length()));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
        File f = file(uri);
        // A children query lists the folder's entries; any other query returns the document itself
        // as one row.
        File[] rows = uri.getPath().endsWith("/children") ? f.listFiles() : new File[]{f};
        MatrixCursor c = new MatrixCursor(projection);
        for (File row : rows) {
            // Ids are rebuilt relative to root, so each child id resolves back through file(). The
            // MIME type marks folders so the caller can descend into them.
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, "primary:" + root.toPath().relativize(row.toPath()))
                    .add(Document.COLUMN_DISPLAY_NAME, row.getName())
                    .add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "w" into open flags on the real file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        // The target document comes in the extras under "uri", the key the DocumentsContract
        // helpers use.
        Uri uri = extras.getParcelable("uri");
        Bundle out = new Bundle();
        if (method.equals("android:deleteDocument")) {
            // The id is recorded before the delete, whether or not the file delete succeeds.
            deleted.add(DocumentsContract.getDocumentId(uri));
            file(uri).delete();
        } else if (method.equals("android:createDocument")) {
            // The new file starts empty, and its id is the parent's id plus "/" and the name, so
            // file() and later calls resolve it under that parent.
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                new File(file(uri), name).createNewFile();
            } catch (IOException e) {
                // call cannot throw checked exceptions, so the IOException is wrapped.
                throw new IllegalStateException(e);
            }
            String id = DocumentsContract.getDocumentId(uri) + "/" + name;
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id));
        }
        return out;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
}
}
