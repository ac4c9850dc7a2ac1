package sri.device.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belbemex.cloud.AndroidPlayerEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its manifest's launcher intent, as Android does, so that Unity's current activity is set. */
public final class LaunchedApp {
    private LaunchedApp() {
    }

    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(AndroidPlayerEntry.class, launcher).setup().get();
    }
}
