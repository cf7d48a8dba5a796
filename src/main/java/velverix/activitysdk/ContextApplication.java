package velverix.activitysdk;

import android.app.Application;
import android.content.Context;

/**
 * The host's Application: keeps the application context for the SDK's statics and starts the SDK.
 */
public class ContextApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Api.getInstance().start(this);
    }
}
