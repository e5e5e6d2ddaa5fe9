package com.norlarix.myapps.droidwallet;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/** Starts the app as its launcher does, and clears the process-wide state between tests. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Robolectric gives each test a new application and files; the database singletons go with them. */
    public static void resetStatics() throws Exception {
        for (String name : new String[] {"mDbAdapter", "mDbHelper"}) {
            Field f = MoneyDbAdapter.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // AsyncTasks run their background part at once, so a test sees their result after settle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Launches PinEntry and follows it to the activity it starts. */
    public static ActivityController<TabsActivity> launch() {
        ActivityController<PinEntry> pin = Robolectric.buildActivity(PinEntry.class).setup();
        Intent next = Shadows.shadowOf(pin.get()).getNextStartedActivity();
        ActivityController<TabsActivity> tabs = Robolectric.buildActivity(TabsActivity.class, next).setup();
        settle();
        return tabs;
    }

    /** Runs what the main looper has queued, including the delayed recurring pass and its AsyncTask. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
    }
}
