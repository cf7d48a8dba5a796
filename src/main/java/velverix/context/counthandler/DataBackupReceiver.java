package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velverix.analytics.handler.PackageEventReceiver;

/**
 * On boot, and on the alarm set for the next feedback campaign, looks for the feedback form.
 */
public class DataBackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PackageEventReceiver.showFeedbackForm(context);
    }
}
