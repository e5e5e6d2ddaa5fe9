/*
 * Copies the app's MoneyDB database into a file under the app's private files directory and
 * uploads it to the account root on a background thread, replacing any remote file with the same
 * name. createFileForUpload prepares the copy, doInBackground uploads it, and onPostExecute
 * reports through the Callback on the UI thread.
 */
package com.norlarix.myapps.droidwallet.DropBox;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class UploadTask extends AsyncTask<String, Void, FileMetadata> {

    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private String mFolder;
    private Exception mException;

    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception e);
    }

    /**
     * Package-private, so instances come from code in this package such as
     * DropBoxHelperV2.startUploadToDropBox.
     */
    UploadTask(Context context, DbxClientV2 dbxClient, Callback callback, String folderName) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
        mFolder = folderName;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);

        if (mException != null) {
            mCallback.onError(mException);
        } else if (result == null) {
            // A null result with no stored exception also counts as failure, so onError can
            // receive null and callers must allow for that.
            mCallback.onError(null);
        } else {
            mCallback.onUploadComplete(result);
        }
    }

    @Override
    protected FileMetadata doInBackground(String... params) {

        File file = null;
        try {
            file = createFileForUpload(params[0]);
        } catch (IOException e) {
            e.printStackTrace();
            mException = e;
        }

        if (file != null) {
            // The remote path is the local file's name at the root; for example fileName "MoneyDB"
            // gives files/MoneyDB/MoneyDB locally, uploaded as "/MoneyDB".
            String path = "/" + file.getName();
            try (InputStream inputStream = new FileInputStream(file)) {
                return mDbxClient.files().uploadBuilder(path)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
            } catch (DbxException | IOException e) {
                mException = e;
                return null;
            }

        }
        return null;
    }

    /**
     * Uses fileName twice, as a folder inside getFilesDir and as the file inside that folder. Any
     * stale copy is deleted first. If the database does not exist, the destination is returned
     * without being created, and opening it in doInBackground throws an IOException that ends in
     * onError.
     */
    private File createFileForUpload(String fileName) throws IOException {
        File path = mContext.getFilesDir();
        File folder = new File(path, fileName);
        folder.mkdir();
        if (folder.canWrite()) {
            Log.d("DW", "before file creation");
            File current = mContext.getDatabasePath("MoneyDB");
            File destination = new File(folder, fileName);
            if (destination.exists()) {
                Log.d("DW", "file already there on sd");
                if (destination.delete()) {
                    Log.d("DW", "delete");
                } else {
                    Log.d("DW", "not deleted");
                }
            } else {
                Log.d("DW", "file not on sdcard.");
            }
            if (current.exists()) {
                Log.d("DW", "current exists");
                try (FileChannel src = new FileInputStream(current).getChannel();
                     FileChannel dst = new FileOutputStream(destination).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
            }
            return destination;
        }
        return folder;
    }
}
