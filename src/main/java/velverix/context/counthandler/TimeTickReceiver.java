package velverix.context.counthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import velverix.activitysdk.Api;
import velverix.core.constants.SdkEnums;

/**
 * Runs a TIME evaluation of the campaigns on every minute tick.
 */
public class TimeTickReceiver extends BroadcastReceiver {
    private static TimeTickReceiver registered;

    /**
     * Registers the receiver once; restart registers it anew.
     */
    public static synchronized void setupTimeTickReceiver(Context context, boolean restart) {
        Context appContext = context.getApplicationContext();
        if (registered != null) {
            if (!restart) {
                return;
            }
            try {
                appContext.unregisterReceiver(registered);
            } catch (Exception e) {
            }
        }
        registered = new TimeTickReceiver();
        appContext.registerReceiver(registered, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Api.getInstance().triggerCampaigns("", "", SdkEnums.CampaignTrigger.TimeEventName.TIME.toString());
    }
}
