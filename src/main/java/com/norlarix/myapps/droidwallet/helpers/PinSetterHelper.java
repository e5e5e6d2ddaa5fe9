package com.norlarix.myapps.droidwallet.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.norlarix.myapps.droidwallet.Crypto;

public class PinSetterHelper {

	/**
	 * True if we are starting out with new PIN
	 * False otherwise
	 */
	private boolean isNewPin;
	
	private Context mContext;
	
	public PinSetterHelper(Context context, boolean isNewPin){
		this.mContext = context;
		this.isNewPin = isNewPin;
	}
		
	public boolean isNewPin() {
		return isNewPin;
	}

	public void setIsNewPin(boolean isNewPin) {
		this.isNewPin = isNewPin;
	}

	/**
	 * Saves an already encrypted pin value to the preferences.
	 * @param encryptedPin
	 */
	public void savePin(String encryptedPin){
		// commit() writes synchronously, so the new PIN is stored before the toast appears.
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		ed.putString("pinValue", encryptedPin);
		ed.commit();
		Toast.makeText(mContext, "New PIN successfully saved!", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Starts the process of validating all the sent Strings to see if they are correct.
	 * If they are correct, then save in the Preference Manager the passed in newPin
	 * Just remember to pass in arguments for comparison in reference to the passed in 
	 * Boolean to ensure that validation is done correctly
	 * @param oldPin The current/old pin value
	 * @param newPin
	 * @param confirmedPin
	 * @return
	 */
	public boolean startSaveProcess(String oldPin, String newPin, String confirmedPin){
		Crypto crypto = new Crypto("FJKLD3426198VUU3881HDJAFNDSJ2131DKAVFJKD");
		boolean pinWasSavedGood = false;
		if(isNewPin){
			if(keysAccepted(newPin, confirmedPin)){
				pinWasSavedGood = true;
				// We can save immediately
				savePin(crypto.encrypt(newPin));
			}
		} else {
			// The old PIN is encrypted before being compared as a String with the stored encrypted
			// value. A match therefore requires encrypt to return the same string for the same
			// PIN.
			if(keysAccepted(crypto.encrypt(oldPin), newPin, confirmedPin)){
				// we can save
				pinWasSavedGood = true;
				savePin(crypto.encrypt(newPin));
			}
		}
		return pinWasSavedGood;
	}
	
	/**
	 * Compares the two passed in Strings for validation without the current pin which is assumed to be already retrieved
	 * @param newPin
	 * @param confirmedPin
	 * @return
	 */
	public boolean keysAccepted(String newPin, String confirmedPin){
		// First we check that the two new values match,
		// Second we check that the pin is only 4 long numbers
		boolean confirmedCorrectly = newPin.equals(confirmedPin) &&
				newPin.matches("[0-9]{4}");
		return confirmedCorrectly;
	}
	
	/**
	 * Compares the three passed in Strings for validation
	 * @param oldPin
	 * @param newPin
	 * @param confirmedPin
	 * @return
	 */
	public boolean keysAccepted(String oldPin, String newPin, String confirmedPin){
		// When no PIN has been stored, this fallback string is what oldPin gets compared against.
		String currentPin = PreferenceManager.getDefaultSharedPreferences(
				mContext).getString("pinValue", "droid_wallet_not_answered**&&");

		// Does a quick check if the stored pinValue equals the oldPin, if it doesn't, then we are not
		// allowed to keep this pin value
		boolean currentMatch = currentPin.equals(oldPin);
		
		if(!currentMatch){
			return false;
		}

		return keysAccepted(newPin, confirmedPin);
	}
	
	/**
	 * Any string that Integer.parseInt accepts passes, including one with a leading sign. null
	 * fails through the caught exception.
	 */
	public static boolean isInteger( String input )  
	{  
	   try  
	   {  
	      Integer.parseInt( input );  
	      return true;  
	   }  
	   catch( Exception e)  
	   {  
	      return false;  
	   }  
	}  
}
