package com.norlarix.myapps.droidwallet.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * The part of the platform PreferenceFragment that SettingsFragment uses, as an androidx Fragment:
 * an android.preference PreferenceScreen shown in a ListView, its values kept in the default
 * SharedPreferences. Nested PreferenceScreens open their own dialog when clicked. PreferenceManager's
 * constructor, inflateFromResource, setPreferences and dispatchActivityDestroy are not public API,
 * so they are reached through reflection.
 */
public class PreferenceFragmentOld extends Fragment {

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            // 100 is the first request code the platform PreferenceFragment uses.
            mPreferenceManager = c.newInstance(getActivity(), 100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        mPreferenceScreen.bind(list);
        return list;
    }

    /**
     * Inflates the XML into this fragment's PreferenceScreen; the ListView shows it once the view
     * is made.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        mPreferenceScreen = (PreferenceScreen) callManager("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, mPreferenceScreen);
        // The manager finds preferences (android:dependency too) through its screen.
        callManager("setPreferences", new Class<?>[]{PreferenceScreen.class}, mPreferenceScreen);
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen.findPreference(key);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialogs of nested screens and dialog preferences still open.
        callManager("dispatchActivityDestroy", new Class<?>[0]);
    }

    private Object callManager(String name, Class<?>[] types, Object... args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(mPreferenceManager, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
