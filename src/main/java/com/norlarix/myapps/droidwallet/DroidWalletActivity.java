package com.norlarix.myapps.droidwallet;

import android.content.Intent;

/**
 * Subclasses close in a chain whenever an activity they started returns result code 999.
 */
public abstract class DroidWalletActivity extends BaseActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass the 999 result on to the caller and close.
        if (resultCode == 999) {
            setResult(999);
            super.finish();
        }
    }

}
