package velverix.context.info;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.json.JSONObject;

public class BatteryInfo {
    /**
     * The level in percent and whether the device charges, from the sticky battery intent; null
     * when there is none.
     */
    public static JSONObject getBatteryJson(Context context) throws Exception {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        JSONObject json = new JSONObject();
        json.put("l", scale > 0 ? level * 100 / scale : level);
        json.put("c", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        return json;
    }
}
