package pt.alverix.etpos;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;

/**
 * Installs an update package that the native side left in the data dir: AskForExportDir copies
 * it to a folder the user picks (through SAF_FileManager), FinishUpdate hands the copy to the
 * system installer.
 */
public class UpdateFactory {
    private static final String TAG = "ETLOGS";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private final EtposActivity activity;
    // Used when UpdateApk is given no name.
    private String updateFile = "etpos.apk";
    private Uri exportedFile = null;

    private UpdateFactory(EtposActivity activity) {
        this.activity = activity;
    }

    /**
     * Each update gets its own instance, which EtposActivity keeps for FinishUpdate.
     */
    public static UpdateFactory getInstance(EtposActivity activity) {
        return new UpdateFactory(activity);
    }

    /**
     * The package's file name in the data dir.
     */
    public void setUpdateFile(String name) {
        updateFile = name;
    }

    public void AskForExportDir() {
        SAF_FileManager.getInstance(activity).exportFiles(new String[]{updateFile},
                new SAF_FileManager.ExportListener() {
                    @Override
                    public void onExported(List<Uri> documents) {
                        if (!documents.isEmpty()) {
                            exportedFile = documents.get(0);
                        }
                    }
                });
    }

    /**
     * Does nothing until the package has been exported.
     */
    public void FinishUpdate() {
        if (exportedFile == null) {
            Log.e(TAG, "UpdateFactory: " + updateFile + " was not exported, nothing to install");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(exportedFile, APK_MIME);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
