/*
 * Hosts a banner ad view and drives it through the fragment lifecycle. Once the activity exists,
 * it either loads an ad with a listener attached or, for users with the full purchase, disables,
 * destroys and hides the ad view. The pause, resume and destroy callbacks forward to the ad view
 * whenever it has been looked up.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.MyAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdFragment extends Fragment {

    private AdView mAdView;

    public AdFragment(){

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.admob_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view is looked up only here, so mAdView stays null until this runs, which is why the
        // later lifecycle callbacks check for null.
        mAdView = (AdView) this.getView().findViewById(R.id.adView);
        if(GlobalSettings.getIsFullPurchase(getActivity()) ){
            Log.d("DW", "Removing said ads from program");
            mAdView.setEnabled(false);
            mAdView.destroy();
            mAdView.setVisibility(View.GONE);
            getActivity().getSupportFragmentManager().beginTransaction().remove(this);
            // Returning early means no ad request is ever built or loaded for purchased users.
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setAdListener(new MyAdListener(mAdView));
        mAdView.loadAd(adRequest);
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        if (mAdView != null) {
            // The ad is paused before the base class pauses, and resumed only after the base class
            // resumes.
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
