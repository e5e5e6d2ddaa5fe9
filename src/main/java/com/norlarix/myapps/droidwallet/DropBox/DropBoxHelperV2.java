/*
 * Manages the account link: it starts sign-in, keeps what sign-in returns in a private preferences
 * file, and builds the shared client through DropboxClientFactory. The constructor and
 * setAccessTokenOnResume both run checkCredentialsAndLoad, so the expected order is
 * startOAuth2Authentication, then a resume picks up the freshly returned or stored credential. The
 * upload and file-list helpers start UploadTask and ListFolderTask with that client, and
 * successfulDropBoxDownload records when a restore finished.
 */
package com.norlarix.myapps.droidwallet.DropBox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

import java.util.Calendar;
import java.util.List;

public class DropBoxHelperV2 {
    /**
     * This is set true here and again in the constructor, and nothing in the class changes it, so
     * each method takes its credential branch rather than the access-token one.
     */
    private boolean USE_SLT = true;
    private Activity mActivity;
    private DbxClientV2 mDbxClient;
    private ListFolderResult mFolderResult;
    private final String APP_KEY = "YOUR_APP_KEY";
    private final String APP_SECRET = "YOUR_APP_SECRET";
    public String dropBoxFolder ="";

    public DropBoxHelperV2(Activity activity) {
        mActivity = activity;
        USE_SLT = true;
        dropBoxFolder = Environment.getExternalStorageDirectory() + "/DroidWallet/DropBoxFolder/";
        checkCredentialsAndLoad();
    }

    public DbxClientV2 getDbxClient() {
        return mDbxClient;
    }

    public ListFolderResult getFolderResult() {
        return mFolderResult;
    }

    public void setFolderResult(ListFolderResult folderResult) {
        mFolderResult = folderResult;
    }

    public void startOAuth2Authentication(List<String> SCOPE) {
        if (USE_SLT) {
            // Launches the PKCE sign-in for the given scopes. The result is collected later when
            // checkCredentialsAndLoad calls Auth.getDbxCredential().
            Auth.startOAuth2PKCE(mActivity, APP_KEY, DbxRequestConfigFactory.getRequestConfig(),SCOPE);
        } else {
            Auth.startOAuth2Authentication(mActivity, APP_KEY);

        }
    }

    private void initializeDropBoxClient(String accessToken) {
        DropboxClientFactory.init(accessToken);
        mDbxClient = DropboxClientFactory.getClient();
    }

    private void initializeDropBoxClient(DbxCredential token) {
        DropboxClientFactory.init(token);
        mDbxClient = DropboxClientFactory.getClient();
    }

    public void loadDropBoxFileList(ListFolderTask.Callback callback) {
        // Uses the factory's client directly, so this throws IllegalStateException if no
        // credential has been loaded yet.
        new ListFolderTask(DropboxClientFactory.getClient(), callback).execute("");
    }

    public void setAccessTokenOnResume() {
        SharedPreferences prefs = mActivity.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        Log.d("DBHELPER", "before access check");
        checkCredentialsAndLoad();
        String uid = Auth.getUid();
        String storedUid = prefs.getString("user-id", null);
        // The account id is saved only when Auth reports one that differs from the stored id, for
        // example after linking another account.
        if (uid != null && !uid.equals(storedUid)) {
            prefs.edit().putString("user-id", uid).apply();
        }
    }

    public void checkCredentialsAndLoad() {
        SharedPreferences prefs = mActivity.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);

        if (USE_SLT) {
            // SLT
            String serialized = prefs.getString("credential", null);
            // With nothing persisted yet, the credential can only come from a just-finished
            // sign-in. If there was none, no client is built and mDbxClient keeps its previous
            // value.
            if (serialized == null) {
                DbxCredential credential = Auth.getDbxCredential();
                if (credential != null) {
                    prefs.edit().putString("credential", credential.toString()).apply();
                    initializeDropBoxClient(credential);
                }
            } else {
                // If credential is already serialized and persisted, load it.
                try {
                    // A parse failure ends in IllegalStateException, and because the constructor
                    // calls this method, a damaged stored value stops the helper from being built.
                    DbxCredential credential = DbxCredential.Reader.readFully(serialized);
                    initializeDropBoxClient(credential);
                } catch (JsonReadException ex) {
                    // The stored credential could not be parsed
                    throw new IllegalStateException("Credential data corrupted: " + ex.getMessage());
                }
            }
        } else {
            String accessToken = prefs.getString("access-token", null);
            if (accessToken == null) {
                accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    prefs.edit().putString("access-token", accessToken).apply();
                    initializeDropBoxClient(accessToken);
                }
            } else {
                initializeDropBoxClient(accessToken);
            }
        }
    }

    public String getUserId() {
        SharedPreferences prefs = mActivity.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        String currentUserId = prefs.getString("user-id", null);
        if (currentUserId == null) {
            currentUserId = "No Name";
        }
        return currentUserId;
    }


    /**
     * Reports only whether a value is persisted for the active mode; it neither contacts the
     * service nor checks the client.
     */
    public boolean hasToken() {
        SharedPreferences prefs = mActivity.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        if (USE_SLT) {
            String credential = prefs.getString("credential", null);
            return credential != null;
        } else {
            String accessToken = prefs.getString("access-token", null);
            return accessToken != null;
        }
    }

    public void startUploadToDropBox(Context context, UploadTask.Callback callback, String fileNamePath) {
        // Passes mDbxClient, which is set only after checkCredentialsAndLoad found a credential.
        // fileNamePath names both the folder and the file that UploadTask builds for the upload.
        new UploadTask(context, mDbxClient, callback,
                Environment.getExternalStorageDirectory() + "/DroidWallet/DropBoxFolder/")
                .execute(fileNamePath);
    }

    public void disconnect() {
        SharedPreferences prefs = mActivity.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE);
        Log.d("DROPBOXHELPER","disconnect");
        // SharedPreferences treats a null string as removing the key, so after both removals
        // hasToken returns false.
        prefs.edit().putString("access-token", null).apply();
        prefs.edit().putString("credential", null).apply();
    }

    public void successfulDropBoxDownload() {
        Toast.makeText(mActivity, "Successfully imported Database from your Drop Box Account.", Toast.LENGTH_LONG).show();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        Calendar c = Calendar.getInstance();
        // Stores the current time, in milliseconds since the epoch, under drop_box_download_time
        // in the default preferences.
        sharedPrefs.edit().putLong("drop_box_download_time", c.getTime().getTime()).apply();
    }
}
