package velverix.context.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import org.json.JSONObject;

/**
 * Shows a push campaign as a system notification.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "velverix_campaigns";
    private static final String CHANNEL_NAME = "Campaigns";

    /**
     * Posts the campaign's notification: title and text from the payload's "title" and "text"
     * keys, the app's own icon as small icon, the large icon when given and the big-picture style
     * when a big picture is given. Tapping it opens the app's launch intent, if the app has one.
     * The notification id is the campaign id's hash, so a campaign shown again replaces its
     * earlier notification. Failures are swallowed.
     */
    public void showNotification(Context context, String campaignId, String payload, Bitmap largeIcon, Bitmap bigPicture) {
        try {
            String title = "";
            String text = "";
            try {
                JSONObject json = new JSONObject(payload);
                title = json.optString("title", "");
                text = json.optString("text", "");
            } catch (Exception ex) {
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                // Android 8 and later drop notifications that have no channel.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }

            int smallIcon = context.getApplicationInfo().icon;
            if (smallIcon == 0)
                smallIcon = android.R.drawable.ic_dialog_info;
            builder.setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true);
            if (largeIcon != null)
                builder.setLargeIcon(largeIcon);
            if (bigPicture != null)
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(bigPicture).setSummaryText(text));

            int notificationId = campaignId == null ? 0 : campaignId.hashCode();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 23)
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent, flags));
            }

            manager.notify(notificationId, builder.build());
        } catch (Exception ex) {
        }
    }
}
