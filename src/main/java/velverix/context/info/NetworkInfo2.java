package velverix.context.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

public class NetworkInfo2 {
    /**
     * The active connection's type name ("none" without one) and whether it roams.
     */
    public static JSONObject getNetworkJson(Context context) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        JSONObject json = new JSONObject();
        json.put("t", active != null && active.isConnected() ? active.getTypeName() : "none");
        json.put("r", active != null && active.isRoaming());
        return json;
    }
}
