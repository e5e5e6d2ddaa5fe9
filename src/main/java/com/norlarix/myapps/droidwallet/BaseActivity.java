package com.norlarix.myapps.droidwallet;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Records pause and resume times. Coming back after a pause longer than the grace period, with
 * PIN protection on and a valid PIN stored, starts PinEntry (flag 1, request 1). Its RESULT_OK
 * unlocks; its 999 closes the app through the 999 chain.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Moving between the app's own screens pauses one activity just before the next resumes, so
     * pauses shorter than this do not ask for the PIN.
     */
    private static final long PIN_GRACE_PERIOD = 5000L;

    @Override
    protected void onResume() {
        super.onResume();
        setResumeTime(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setPauseTime(this);
    }

    public static void setPauseTime(Activity activity) {
        DroidWallet.onPauseTime = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("pause", DroidWallet.onPauseTime).apply();
    }

    /**
     * Clears the pause time (-1) and shows PinEntry when the pause lasted past the grace period.
     * PinEntry itself is never locked, since it is the lock.
     */
    public static void setResumeTime(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        long pause = pref.getLong("pause", -1);
        DroidWallet.onResumeTime = System.currentTimeMillis();
        pref.edit().putLong("pause", -1).apply();
        if (pause == -1 || activity instanceof PinEntry)
            return;
        if (DroidWallet.onResumeTime - pause > PIN_GRACE_PERIOD && isPinLockOn(pref)) {
            Log.d("DW", "Paused " + (DroidWallet.onResumeTime - pause) + " ms, asking for the PIN.");
            Intent i = new Intent(activity, PinEntry.class);
            i.putExtra("flag", 1);
            activity.startActivityForResult(i, 1);
        }
    }

    /**
     * Protection on and a valid PIN stored, judged as TabsActivity.pinIsInvalid does, so the lock
     * only shows when PinEntry can accept the PIN.
     */
    private static boolean isPinLockOn(SharedPreferences pref) {
        return pref.getBoolean("password_protection", false)
                && !TabsActivity.pinIsInvalid(pref.getString("pinValue", "droid_wallet_not_answered**&&"));
    }
}
