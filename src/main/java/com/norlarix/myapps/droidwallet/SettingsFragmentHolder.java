/*
 * Hosts SettingsFragment under the tag "pref_tag" and forwards dialog creation and CSV progress
 * updates to it, finding it by that tag each time. onResume and onPause record times through
 * BaseActivity, and the home button also records the pause time before leaving. When resetApp is
 * true, leaving by back or home finishes with result 999 and starts TabsActivity in a new, cleared
 * task. The exit menu item finishes with 999 without that restart.
 */
package com.norlarix.myapps.droidwallet;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.norlarix.myapps.droidwallet.Fragments.SettingsFragment;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

public class SettingsFragmentHolder extends AppCompatActivity {

	/**
	 * When true, back and home go through resetApp instead of simply closing.
	 */
	public boolean resetApp=false;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		BaseActivity.setResumeTime(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		BaseActivity.setPauseTime(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // Up to Gingerbread MR1 the dark theme is always used, while later versions follow
        // StaticMethods.isThemeLight. setTheme has to come before super.onCreate for the theme to
        // apply.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1)
        {
        	setTheme(R.style.Theme_DroidWallet_Dark);
        }
        else
        {
        	if(StaticMethods.isThemeLight(this))
        		setTheme(R.style.Theme_DroidWallet_Light);
        	else
        		setTheme(R.style.Theme_DroidWallet_Dark);
        }
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_fragment);
        // Every lookup below uses "pref_tag"; renaming it makes them return null.
        // After re-creation the FragmentManager has already restored the fragment with its state.
        if(savedInstanceState==null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment(),"pref_tag").commit();
        setActionBar();

	}
	public void setActionBar()
	{
		ActionBar ab=getSupportActionBar();
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyan_500)));
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
	}

	public void resetApp()
	{
		setResult(999);
		finish();
		Intent intent=new Intent(this, TabsActivity.class);
		intent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK together with CLEAR_TASK replaces the whole task, so no earlier screen stays on
		// the back stack under the new TabsActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	public void backPressed()
	{
		Log.d("CDA", "onBackPressed Called");
		// Runs before super.onBackPressed, so the result and the new task are set up before the
		// default back handling finishes the activity.
		if(resetApp)
		{
			resetApp();
		}
		else
		{
			BaseActivity.setPauseTime(this);
		}
	}
	@Override
	public void onBackPressed()
	{
		backPressed();
	    super.onBackPressed();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				BaseActivity.setPauseTime(this);
				if(resetApp)
				{
					resetApp();
				}
				else
				{
					// Without resetApp, the caller gets RESULT_CANCELED.
					setResult(RESULT_CANCELED);
					finish();
				}
				return true;
			case 3:
				// showDialog(0) reaches onCreateDialog below, which hands id 0 to the fragment.
				showDialog(0);
				return true;
			case 17:
				setResult(999);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuItem help=menu.add(0,3,0,R.string.help).setIcon(R.drawable.ic_help_white_24dp);
		menu.add(0,17,0,R.string.exit_app).setIcon(R.drawable.ic_cancel_white_24dp);
		
		MenuItemCompat.setShowAsAction(help,MenuItemCompat.SHOW_AS_ACTION_IF_ROOM|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}
	@Override
	protected Dialog onCreateDialog(int id)
    {
		SettingsFragment frag=(SettingsFragment)getSupportFragmentManager().findFragmentByTag("pref_tag");
		// Falls back to the default handling when no fragment is found under the tag, for example
		// before the asynchronous commit has run.
		if(frag!=null)
		{
			return frag.onCreateDialog(id);
		}
		else
		{
			return super.onCreateDialog(id);
		}
    }
	public void setCSVDialogProgressMax(int max)
	{
		SettingsFragment frag=(SettingsFragment)getSupportFragmentManager().findFragmentByTag("pref_tag");
		// A progress call is dropped when the fragment is not found.
		if(frag!=null)
			frag.setCSVDialogProgressMax(max);
	}
	public void updateCSVDialog(int progress)
	{
		SettingsFragment frag=(SettingsFragment)getSupportFragmentManager().findFragmentByTag("pref_tag");
		if(frag!=null)
			frag.updateCSVDialog(progress);
	}
}
