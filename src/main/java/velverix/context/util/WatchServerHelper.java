package velverix.context.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Watches for the app's data folder to disappear, as it does when the app is removed, and then
 * opens a url (the feedback form) in the browser.
 */
public class WatchServerHelper {
    private static final long POLL_MS = 500;
    private static Thread watcher;

    public static synchronized void startWatchServer(final Context context, final String url) {
        killWatchProcess();
        final File dataDir = new File(context.getApplicationInfo().dataDir);
        watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (dataDir.exists()) {
                        Thread.sleep(POLL_MS);
                    }
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(view);
                } catch (InterruptedException e) {
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
    }

    public static synchronized void killWatchProcess() {
        if (watcher != null) {
            watcher.interrupt();
            watcher = null;
        }
    }
}
