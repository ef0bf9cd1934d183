package pt.alverix.etpos;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** The host's storage: a documents provider over a folder, ids "primary:path" as Android's own. */
public class TestDocuments extends DocumentsProvider {
    static final String AUTHORITY = "pt.alverix.test.documents";
    static File root;

    static Uri install(File dir, String treeId) {
        root = dir;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(TestDocuments.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, treeId);
    }

    static File file(String id) {
        return new File(root, id.substring("primary:".length()));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }

    @Override public Cursor queryDocument(String id, String[] projection) {
        return rows(projection, file(id));
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
        return rows(projection, file(parent).listFiles());
    }

    private static String id(File f) {
        return "primary:" + root.toPath().relativize(f.toPath());
    }

    private static Cursor rows(String[] projection, File... files) {
        MatrixCursor c = new MatrixCursor(projection);
        for (File f : files) {
            MatrixCursor.RowBuilder row = c.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, id(f));
            row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }
        return c;
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
        File f = new File(file(parent), name);
        try {
            f.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return id(f);
    }

    @Override public void deleteDocument(String id) { file(id).delete(); }

    @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }
}
