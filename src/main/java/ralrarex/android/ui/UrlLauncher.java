package ralrarex.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens a URL in another app.
 */
public final class UrlLauncher {

    /** Starts an ACTION_VIEW intent on the UI thread; nothing happens if no app takes it. */
    public static void open(String url) {
        Activity activity = IApplication.getActivity();
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.w("UrlLauncher", "no app for " + url);
            }
        });
    }
}
