/*
 * Fetches a file from the account root on a background thread and writes it over the app's MoneyDB
 * database, then reports to a Callback on the UI thread. doInBackground looks up the file's
 * metadata, and restoreFileToPhone downloads that revision to the cache and copies it onto the
 * database file. onPostExecute then calls onError or onDownloadComplete, depending on whether
 * mException was set.
 */
package com.norlarix.myapps.droidwallet.DropBox;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class DownloadTask extends AsyncTask<String, Void, File> {


    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * The background steps set this on failure, and onPostExecute reads it; a non-null value means
     * onError is called instead of onDownloadComplete.
     */
    private Exception mException;

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    public DownloadTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);

        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected File doInBackground(String... params) {
        FileMetadata metadata = null;

        try {
            // params[0] is a bare file name placed at the root; for example "MoneyDB" is looked up
            // as "/MoneyDB".
            metadata = (FileMetadata) mDbxClient.files().getMetadata("/" + params[0]);
        } catch (DbxException e) {
            e.printStackTrace();
            mException = e;
            return null;
        }

        return restoreFileToPhone(metadata);
    }

    public File restoreFileToPhone(FileMetadata metadata) {

        // Overwrite the local database with the downloaded file
        Log.d("DW", "restoring File To Phone");
        // The file is downloaded into the cache first, and only a whole download is then
        // written over the database itself.
        File databaseFile = mContext.getDatabasePath("MoneyDB");
        File downloaded = new File(mContext.getCacheDir(), "MoneyDB.download");
        try {
            try (OutputStream outputStream = new FileOutputStream(downloaded)) {
                // Asking for the exact revision from the metadata means the bytes saved belong to
                // the file version just looked up.
                mDbxClient.files().download(metadata.getPathLower(), metadata.getRev())
                        .download(outputStream);
            }
            try (FileChannel src = new FileInputStream(downloaded).getChannel();
                 FileChannel dst = new FileOutputStream(databaseFile).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }
            // The cache copy is removed only on success; after a failure it stays in the cache,
            // and the next attempt's FileOutputStream overwrites it.
            downloaded.delete();
        } catch (DbxException | IOException e) {
            e.printStackTrace();
            mException = e;
            return null;
        }
        return databaseFile;
    }
}
