/*
 * Shows a four-digit PIN pad and checks the typed digits against the encrypted PIN kept in default
 * shared preferences. On a match it either opens TabsActivity or returns RESULT_OK to its caller,
 * depending on PIN_FLAG. onCreate reads the show_ads and flag extras into firstRun and PIN_FLAG.
 * It skips the pad through checkToShowPin when protection is off or no valid PIN is stored. Digit
 * keys fill the fields in order and the fourth digit triggers checkPin, while exit and back finish
 * with result code 999.
 */
package com.norlarix.myapps.droidwallet;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;

import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.PinSetterHelper;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

public class PinEntry extends BaseActivity {

	/**
	 * Number of digits typed so far, which is also the index of the next field to fill.
	 */
	private int digitCount=0;
	private EditText[] edits;
	private int[] editIds={R.id.pin_input1,R.id.pin_input2,R.id.pin_input3,R.id.pin_input4};
	/**
	 * Taken from the show_ads extra, defaulting to true, and saved under "ponti". When it is
	 * false, checkToShowPin is never called and a correct PIN only finishes with RESULT_OK.
	 */
	public boolean firstRun=true;
	public GlobalSettings settings;
	public static Activity myActivity;
	/**
	 * Static, and reset to 0 in every onCreate. When it is 1, finishPinEntry returns OK to the
	 * caller instead of launching TabsActivity.
	 */
	public static int PIN_FLAG=0;
	public String[] numbers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_DroidWallet_Dark);
		super.onCreate(savedInstanceState);
		settings=new GlobalSettings(this);
		setContentView(R.layout.pin_entry_material);
		// Reset before the extras are read, so a value left in the static field by an earlier
		// instance does not carry over when no flag extra is passed.
		PIN_FLAG=0;
		Bundle extras=getIntent().getExtras();
		if(extras!=null)
		{
			Log.d("DW","Pin Entry trial, bundle has shit.");
			firstRun=extras.getBoolean("show_ads",true);
			PIN_FLAG=extras.getInt("flag",0);
		}
		// With any flag other than 1, the check runs before the layout is wired, so an unprotected
		// launch goes straight to TabsActivity. With flag 1, the check is left to the one below,
		// after saved state may have replaced firstRun.
		if(firstRun&&PIN_FLAG!=1)
			checkToShowPin();
		Log.d("DW","IN PIN ENTRY ON CREATE");
		myActivity=this;
		digitCount=0;

		setupActionBar();
		setEditTexts();
		setButtonListeners();
		if(savedInstanceState!=null)
		{
			digitCount=savedInstanceState.getInt("currentpin");
			int[] savedDigits=savedInstanceState.getIntArray("array");
			// empty fields are saved as -1, so 0 is a real digit
			for(int i=0;i<digitCount;i++)
				if(savedDigits[i]>=0)
					edits[i].setText(Integer.toString(savedDigits[i]));
			firstRun=savedInstanceState.getBoolean("ponti");
		}
		if(firstRun&&PIN_FLAG==1)
		{
			checkToShowPin();
		}
		createNumbers();
	}
	public void createNumbers()
	{
		numbers=new String[10];
		for(int i=0;i<10;i++)
		{
			// Shifting by one gives labels 1 to 9 and then 0. For example, i=9 gives 10%10 = 0,
			// which matches the id_1 to id_0 order used in setButtonListeners.
			numbers[i]=Integer.toString((i+1)%10);
		}
	}
	public void setupActionBar()
	{
		final ActionBar bar=getSupportActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyan_500)));
		bar.setTitle(getResources().getString(R.string.app_name));
		bar.setSubtitle(getResources().getString(R.string.pin_entry_title));
	}
	public void checkToShowPin()
	{
		SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean passwordProtectionOn=pref.getBoolean("password_protection",false);
		// When pinValue is missing, the sentinel default is returned, and pinIsInvalid rejects it,
		// so the pad is skipped if no PIN was ever set.
		String pin=pref.getString("pinValue","droid_wallet_not_answered**&&");
		if(pinIsInvalid(pin)||!passwordProtectionOn)
			finishPinEntry();
	}
	public void setEditTexts()
	{
		edits=new EditText[4];
		for(int i=0;i<editIds.length;i++)
			edits[i]=(EditText)findViewById(editIds[i]);
	}
	public void setButtonListeners()
	{
		int ids[]={R.id.id_1,R.id.id_2,R.id.id_3,R.id.id_4,R.id.id_5,R.id.id_6,R.id.id_7,R.id.id_8,R.id.id_9,R.id.id_0};
		for(int i=0;i<10;i++)
		{
			Button key=(Button)findViewById(ids[i]);
			// The tags hold 0 to 9, but the click listener reads the button's text, not the tag.
			key.setTag(i);
			key.setOnClickListener(pinnumberListener);
		}
		final Button backspace=(Button)findViewById(R.id.id_backspace);
		backspace.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The guard keeps digitCount from going below zero. With 3 digits typed, the
				// pre-decrement clears field index 2 and leaves digitCount at 2.
				if(digitCount>0)
					edits[--digitCount].setText("");
			}
		});
		final Button exit=(Button)findViewById(R.id.id_exit);
		exit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				exitPinEntry();
			}
		});
	}

	private View.OnClickListener pinnumberListener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Button b=(Button)v;
			String cur=b.getText().toString();
			if(digitCount<4)
				edits[digitCount].setText(cur);
			digitCount++;
			if(digitCount>=4)
			{
				checkPin();
			}
		}
	};
	public void checkPin()
	{
		StringBuilder pinattempt=new StringBuilder();
		for(int i=0;i<editIds.length;i++)
			pinattempt.append(edits[i].getText().toString());
		SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
		String pin=pref.getString("pinValue","droid_wallet_not_answered**&&");
		Crypto crypto=new Crypto("FJKLD3426198VUU3881HDJAFNDSJ2131DKAVFJKD");
		// The attempt is encrypted with the same key that pinIsInvalid uses to decrypt, and it is
		// compared with the stored ciphertext rather than decrypting the stored value.
		String enc=crypto.encrypt(pinattempt.toString());

		if(enc.equals(pin))
		{
			setResult(RESULT_OK);
			finish();
			// finish() runs first. finishPinEntry may then start TabsActivity from this finishing
			// activity.
			if(firstRun)
				finishPinEntry();
		}
		else
		{
			Toast.makeText(getBaseContext(),"Password not correct, Try again.",Toast.LENGTH_SHORT).show();
			// digitCount is reset at once so the next key press starts at the first field. The
			// fields themselves are cleared 50 ms later by resetPinEntry, posted on this thread's
			// Handler.
			digitCount=0;
			Runnable r=new Runnable()
			{
				public void run()
				{
					resetPinEntry();
				}
			};
			Handler h=new Handler();
			h.postDelayed(r, 50);
		}
	}
	public void resetPinEntry()
	{
		digitCount=0;
		for(int i=0;i<editIds.length;i++)
			edits[i].setText("");
	}
	@Override
	public void onBackPressed()
	{
		exitPinEntry();
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// This only runs below ECLAIR, where onBackPressed is not called, so the back key is
		// handled here instead.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ECLAIR)
		{
			if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0)
			{
				exitPinEntry();
			}
		}
		return super.onKeyDown(keyCode,event);
	}
	public void exitPinEntry()
	{
		setResult(999);
		finish();

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem forgot=menu.add(0,18,0,R.string.pin_entry_forgot_pin).setIcon(R.drawable.ic_send_white_24dp);
		MenuItemCompat.setShowAsAction(forgot,MenuItemCompat.SHOW_AS_ACTION_IF_ROOM|MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		int[] array=new int[4];
		for(int i=0;i<4;i++)
		{
			if(!edits[i].getText().toString().equals(""))
				array[i]=Integer.parseInt(edits[i].getText().toString());
			else
				array[i]=-1;
		}
		outState.putIntArray("array",array);
		outState.putInt("currentpin",digitCount);
		outState.putBoolean("ponti",firstRun);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id=item.getItemId();
		switch(id)
		{
		case 18:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		if(requestCode==1)
		{
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean passwordProtectionOn=pref.getBoolean("password_protection",false);
			String pin=pref.getString("pinValue","droid_wallet_not_answered**&&");
			if(pinIsInvalid(pin)||!passwordProtectionOn)
				finishPinEntry();
		
		}
		if(resultCode==999)
		{
			super.finish();
		}
	}
	public boolean pinIsInvalid(String pin)
	{
		Crypto crypto=new Crypto("FJKLD3426198VUU3881HDJAFNDSJ2131DKAVFJKD");
		boolean isInvalid=true;
		// A PIN counts as valid only if it is not the sentinel default and its decryption is
		// exactly four characters that PinSetterHelper.isInteger accepts.
		if(!pin.equals("droid_wallet_not_answered**&&")&&
				(PinSetterHelper.isInteger(crypto.decrypt(pin))&&
						crypto.decrypt(pin).length()==4))
		{
			isInvalid=false;
		}
		return isInvalid;
	}
	public void finishPinEntry()
	{
		// With PIN_FLAG 0, the activity finishes and starts TabsActivity. With any other value, it
		// sets both DroidWallet.onPauseTime and onResumeTime to now and returns RESULT_OK.
		if(PIN_FLAG==0)
		{
			finish();
			Intent i=new Intent(this,TabsActivity.class);
			startActivityForResult(i,0);
		}
		else
		{
			DroidWallet.onPauseTime=DroidWallet.onResumeTime=System.currentTimeMillis();
			setResult(RESULT_OK);
			finish();
		}
	}
}
