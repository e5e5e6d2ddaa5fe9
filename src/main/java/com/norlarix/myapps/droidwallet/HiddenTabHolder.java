/*
 * Hosts one full-screen fragment, picked by the integer "hidden" intent extra, and colors the
 * action bar to match that same index. Startup runs in a fixed order: settings are read, the theme
 * is applied, the layout is inflated, then the fragment is placed in fragment_container_all under
 * the tag "frag". Later calls find the hosted fragment through that tag: back presses are offered
 * to it first, and save callbacks from the add screens are forwarded to it by type.
 */
package com.norlarix.myapps.droidwallet;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norlarix.myapps.droidwallet.Classes.Budget;
import com.norlarix.myapps.droidwallet.Fragments.AddBudgetFragment;
import com.norlarix.myapps.droidwallet.Fragments.AddTransactionFragment;
import com.norlarix.myapps.droidwallet.Fragments.BudgetListFragment;
import com.norlarix.myapps.droidwallet.Fragments.ExpenseListFragment;
import com.norlarix.myapps.droidwallet.Fragments.OverviewFragment;
import com.norlarix.myapps.droidwallet.Fragments.RecurringListFragment;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

public class HiddenTabHolder extends DroidWalletActivity implements
        AddBudgetFragment.AddBudgetFragmentInterface,
        AddTransactionFragment.AddTransactionSaveInterface {

    private GlobalSettings globalSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // globalSettings must exist before setTheme reads themeSelection, and the theme must be
        // set before super.onCreate and setContentView so the inflated views use it.
        globalSettings = new GlobalSettings(this);
        setTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frame_layout);
        setActionBar();
        // After recreation the fragment manager restores the "frag" fragment itself, so a new one
        // is added only when there is no saved state.
        loadHiddenFragment(savedInstanceState == null);
    }

    public void setActionBar() {
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void setTheme() {
        // Set the theme
        switch (globalSettings.themeSelection) {
            // A themeSelection other than 0, 1 or 2 leaves the activity's existing theme in place.
            case 0:
                setTheme(R.style.Theme_DroidWallet_Dark);
                break;
            case 1:
                setTheme(R.style.Theme_DroidWallet_Light);
                break;
            case 2:
                setTheme(R.style.Theme_DroidWallet_OldSchool);
                break;
        }
    }

    private void loadHiddenFragment(boolean firstLoad) {
        // Load the correct fragment here.
        int hidden = getIntent().getExtras().getInt("hidden");
        Log.d("DW", "hidden: " + hidden);
        // Unlike the fragment, the action bar color is set on every create, including after a
        // recreation.
        changeTabColorByPosition(hidden);
        if (firstLoad) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_all,
                    getAdapterFragment(hidden), "frag")
                    .commit();
        }
    }


    /**
     * Maps a tab index to a new fragment; for example 1 gives ExpenseListFragment.newInstance(0)
     * and 2 gives ExpenseListFragment.newInstance(1), while an index outside 0 to 4 gives null.
     */
    public Fragment getAdapterFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = OverviewFragment.newInstance();
                break;
            case 1:
                fragment = ExpenseListFragment.newInstance(0);
                break;
            case 2:
                fragment = ExpenseListFragment.newInstance(1);
                break;
            case 3:
                fragment = RecurringListFragment.newInstance(0);
                break;
            case 4:
                fragment = BudgetListFragment.newInstance();
                break;
        }
        return fragment;
    }

    /**
     * Uses the same 0 to 4 indices as getAdapterFragment, so hidden 2 pairs the green bar with
     * ExpenseListFragment.newInstance(1); other values leave the bar unchanged.
     */
    public void changeTabColorByPosition(int position) {
        // Color the action bar based on position
        switch (position) {
            case 0:
                changeColor(getResources().getColor(R.color.cyan_500));
                break;
            case 1:
                changeColor(getResources().getColor(R.color.red_500));
                break;
            case 2:
                changeColor(getResources().getColor(R.color.green_500));
                break;
            case 3:
                changeColor(getResources().getColor(R.color.orange_500));
                break;
            case 4:
                changeColor(getResources().getColor(R.color.purple_500));
                break;
        }
    }

    private void changeColor(int color) {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }

    @Override
    public void onBackPressed() {
        // Let the hosted fragment handle the back press first.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("frag");
        // Each fragment type returns true when it consumed the press, which ends handling here;
        // otherwise the default activity back handling runs.
        if (fragment != null) {
            if (fragment instanceof ExpenseListFragment) {
                if (((ExpenseListFragment) fragment).onBackPressed()) return;
            }
            if (fragment instanceof RecurringListFragment) {
                if (((RecurringListFragment) fragment).onBackPressed()) return;
            }
            if (fragment instanceof BudgetListFragment) {
                if (((BudgetListFragment) fragment).onBackPressed()) return;
            }
            if (fragment instanceof OverviewFragment) {
                if (((OverviewFragment) fragment).backPressed()) return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onSave(boolean isRecurring) {
        // The keyboard is hidden before forwarding, so it closes even when the hosted fragment is
        // neither list type and the save goes nowhere.
        StaticMethods.hideSoftKeyBoard(HiddenTabHolder.this);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("frag");
        if (fragment instanceof ExpenseListFragment) {
            ((ExpenseListFragment) fragment).onSave(isRecurring);
        } else if (fragment instanceof RecurringListFragment) {
            ((RecurringListFragment) fragment).onSave(isRecurring);
        }
    }

    @Override
    public void onBudgetSaved(Budget budget) {
        StaticMethods.hideSoftKeyBoard(HiddenTabHolder.this);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("frag");
        // Only a hosted BudgetListFragment receives the budget; with any other fragment the call
        // just hides the keyboard.
        if (fragment instanceof BudgetListFragment) {
            ((BudgetListFragment) fragment).onBudgetSaved(budget);
        }
    }
}
