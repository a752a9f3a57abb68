/*
 * open() reads the update server setting on the calling thread, then on a background thread builds
 * the dialog text from the installed package and, when a server is set, from the server's version
 * JSON through AppUpdater. The dialog is shown on the UI thread, with a Download button only when
 * AppUpdater.newer reported a newer version. download() copies the url's content to update.apk in
 * app storage on another thread, then starts an ACTION_VIEW intent with the package archive type.
 */
package tv.dorsavik.iptv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/** The ↑ button's dialog: the installed and the server's version, and the download of a newer package. */
public final class UpdateMenu {
    /**
     * The suppression covers the deprecated PackageInfo.versionCode read below.
     */
    @SuppressWarnings("deprecation")
    public static void open(Activity activity) {
        // Read before the thread starts; only the network work runs off the main thread.
        String server = AppUpdater.server(activity);
        new Thread(() -> {
            JSONObject version = null;
            boolean newer = false;
            String text;
            try {
                PackageInfo info = AppUpdater.installed(activity);
                text = "Installed version: " + info.versionName + " (" + info.versionCode + ")\n\n";
                // Without a server nothing is fetched, so no Download button is offered.
                if (server.isEmpty()) text += "No update server is set (Settings › Update server).";
                else {
                    version = AppUpdater.version(server);
                    // The server's version is shown even when it is not newer; only the button
                    // depends on newer.
                    newer = AppUpdater.newer(activity, version);
                    text += "On the server: " + version.optString("versionName") + " (" + version.optInt("versionCode")
                            + ")\n\n" + version.optString("notes");
                }
            } catch (Exception error) {
                // Any exception replaces the whole text and leaves newer false, so the dialog
                // offers no download.
                text = "The update server could not be read: " + error.getMessage();
            }
            // Final copies for the lambda; url is null when nothing was fetched, and empty when
            // the JSON has no "url".
            String message = text, url = version == null ? null : version.optString("url");
            boolean offer = newer;
            activity.runOnUiThread(() -> {
                // A screen already finishing gets no dialog.
                if (activity.isFinishing()) return;
                CinemaDialog dialog = new CinemaDialog(activity);
                dialog.setTitle("App update").setMessage(message).setNegativeButton("Close", null);
                if (offer) dialog.setPositiveButton("Download", (d, w) -> download(activity, url));
                dialog.show();
            });
        }, "UpdateMenu").start();
    }

    /** Downloads the package to update.apk off the main thread, then hands it to the package installer. */
    static void download(Activity activity, String url) {
        Toast.makeText(activity, "Downloading the update…", Toast.LENGTH_SHORT).show();
        // App-specific external storage is used when available, falling back to the internal files
        // directory when getExternalFilesDir returns null.
        File dir = activity.getExternalFilesDir(null), file = new File(dir != null ? dir : activity.getFilesDir(), "update.apk");
        new Thread(() -> {
            try (InputStream input = new URL(url).openStream()) {
                // REPLACE_EXISTING overwrites a package left by an earlier download.
                Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception error) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "The download failed: " + error.getMessage(), Toast.LENGTH_LONG).show());
                // A failed download toasts and never reaches the installer.
                return;
            }
            activity.runOnUiThread(() -> {
                // Without a FileProvider, the file:// uri needs the default VM policy.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
                activity.startActivity(new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"));
            });
        }, "UpdateDownload").start();
    }
}
