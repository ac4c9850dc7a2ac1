/*
 * Checks three things. The manifest's launcher intent names AndroidPlayerEntry. Starting the class
 * it names makes that activity Unity's current activity. A later intent delivered to the running
 * activity replaces the one getIntent() returns.
 */
package com.belbemex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerEntryTest {
    @Test
    public void launcherStartsTheEntryWhichKeepsTheNewestIntent() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("research.belbemex.cloud");
        assertEquals(AndroidPlayerEntry.class.getName(), launch.getComponent().getClassName());

        // The class is loaded by the name found in the intent rather than referenced directly, so
        // the launch follows the manifest as Android would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        assertSame(controller.get(), UnityPlayer.currentActivity);

        Intent next = new Intent("research.belbemex.cloud.NEXT");
        // newIntent delivers the intent to the activity that is already running; the assertion
        // holds only if that activity keeps the newest intent as its own.
        controller.newIntent(next);
        assertSame(next, controller.get().getIntent());
    }
}
