/*
 * Runs one Dropbox folder listing off the main thread and hands it to a Callback on the main
 * thread: either the listing or the DbxException the SDK threw.
 */
package com.norlarix.myapps.droidwallet.DropBox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists a Dropbox folder ("" is the root) on a background thread and reports the result on the
 * main thread.
 */
public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the main thread.
     */
    private Exception mException;

    public interface Callback {
        void onDataLoaded(ListFolderResult result);

        void onError(Exception e);
    }

    ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            // params[0] is the folder path; one listFolder call is made and its result returned as
            // is.
            return mDbxClient.files().listFolder(params[0]);
        } catch (DbxException e) {
            mException = e;
            return null;
        }
    }
}
