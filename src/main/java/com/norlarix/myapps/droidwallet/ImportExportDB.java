/*
 * Backs up, restores and exports the app's database using files in the app's external files
 * directory. ExportDatabaseTask copies the database file out under a name plus ext.
 * ImportDatabaseTask copies such a file back over the database. ConvertToCsvTask writes expense
 * and income rows as two CSV files into the subfolder named by mFolder. Each task is an inner
 * AsyncTask that uses the outer fields: it shows a numbered activity dialog before its work,
 * removes it afterwards and reports through a toast. Export and import clear mFile, the CSV task
 * resets mFolder to CSV, and saveInfo and restoreInfo carry those two fields through a Bundle.
 */
package com.norlarix.myapps.droidwallet;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.norlarix.myapps.droidwallet.helpers.OnlyDB;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImportExportDB {

    /**
     * Context used for every toast and by deleteFile and areThereFiles; the tasks resolve their
     * paths through their own Activity.
     */
    private Context mCtx;
    private String currentDBPath;
    private String ext;
    private String mFolder = "CSV";
    /**
     * Selected backup name; the tasks never read it, but both export and import set it to null
     * when they finish.
     */
    private String mFile;
    private String folderLocation;
    /**
     * Fixed CSV names, so each CSV export into the same folder overwrites the previous pair.
     */
    private String csvExpenseFilename = "Expenses" + ".dw.csv"; 
    private String csvIncomeFilename = "Income" + ".dw.csv"; 

    public ImportExportDB(Context c, String currentDBPath, String fileFolder, String extention) {
        mCtx = c;
        this.currentDBPath = currentDBPath;
        // The CSV folders live where ConvertToCsvTask writes them, in the external files directory
        // (null while shared storage is unavailable, which the tasks report as NOSD).
        folderLocation = String.valueOf(c.getExternalFilesDir(null));
        // Suffix appended to every backup name, so a backup named n lives in the file n + ext.
        ext = extention;
    }

    public String getFolderLocation() {
        return folderLocation;
    }

    public String getExt() {
        return ext;
    }

    public void setMFile(String file) {
        this.mFile = file;
    }

    public String getMFile() {
        return mFile;
    }

    public String getMFolder() {
        return mFolder;
    }

    public void setMFolder(String mFolder) {
        this.mFolder = mFolder;
    }

    public void resetMFolder() {
        this.setMFolder("CSV");
    }
    
    /**
     * Starts an Async Task that saves the database under the auto save name without showing a toast.
     */
    public void startAutoExportProcess(Activity activity) {
        // Passes false so the autosave reports nothing, and always uses the same name, so each
        // autosave replaces the last one: doInBackground deletes an existing file first.
        new ExportDatabaseTask(activity, getAutoName(), false).execute();

    }
    
    /**
     * Passes in a file name to be deleted from the external storage.
     * @param filename - File name to be deleted. 
     */
    public void deleteFile(String filename) {
        File externalFiles;

        externalFiles = mCtx.getExternalFilesDir(null);
        // Builds the path the same way the export task does, so a name from the export list maps
        // to the same file.
        File file = new File(externalFiles, filename + ext);

        // delete returns false when the file is missing or cannot be removed, and in that case no
        // message is shown.
        if (file.delete()) {
            Toast.makeText(mCtx, "DELETED - " + filename + " from SD Card!", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Creates the external files directory if it is missing, but only checks for the mFolder
     * subfolder and does not create it; ConvertToCsvTask creates it.
     */
    public boolean MFolderExists() {
        File folder = new File(folderLocation);
        folder.mkdir();
        File f = new File(folder, mFolder);
        return f.exists();
    }

    /**
     * Checks to see if there are any folders in the app's external files directory.
     * @return Returns true if there are folders.
     */
    public boolean areThereFolders() {
        File externalFiles = mCtx.getExternalFilesDir(null);
        externalFiles.mkdir();
        FileFilter filter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };

        // listFiles returns null when the directory cannot be read, which is why the result is
        // checked for null before its length.
        File[] files = externalFiles.listFiles(filter);
        return files != null && files.length > 0;

    }

    /**
     * Only the fully mounted state counts, so storage that is mounted read-only also gives false.
     */
    public static boolean isExternalStorageAvail() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean areThereFiles(boolean showAutoFile) {
        File externalFiles = mCtx.getExternalFilesDir(null);
        externalFiles.mkdir();

        // The filter receives the extension, the full autosave file name and the caller's flag, so
        // the caller chooses whether the autosave copy counts as a file.
        FilenameFilter filter = new OnlyDB(ext, getAutoName() + ext, showAutoFile);
        String[] files = externalFiles.list(filter);
        return files != null && files.length > 0;
    }

    /**
     * Stores the two fields under the keys "file" and "folder", which restoreInfo reads back.
     */
    public Bundle saveInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("file", mFile);
        bundle.putString("folder", mFolder);
        return bundle;
    }

    public void restoreInfo(Bundle bundle) {
        // A null bundle leaves both fields as they are; a bundle without a key sets that field to
        // null.
        if (bundle != null) {
            mFile = bundle.getString("file");
            mFolder = bundle.getString("folder");
        }
    }

    /**
     * Copies the app's database file to filename + ext in the external files directory and reports
     * the result through the codes below.
     */
    public class ExportDatabaseTask extends AsyncTask<Void, Void, Integer> {

        private String filename = null;
        private boolean showToast;
        private Activity mActivity;

        static final private int SAVED = 0;
        static final private int NODB = 1;
        static final private int NOSD = 2;
        static final private int ERROR = 3;

        public ExportDatabaseTask(Activity activity, String filename, Boolean showToast) {
            super();
            this.mActivity = activity;
            this.filename = filename;
            this.showToast = showToast;
        }

        @Override
        protected void onPreExecute() {
            // Dialog id 19 is shown here and removed by the same id in onPostExecute, so both
            // numbers must stay equal.
            mActivity.showDialog(19);
        }

        @Override
        protected Integer doInBackground(Void... unused) {
            int returnNumber = ERROR;
            try {

                File externalFiles = mActivity.getExternalFilesDir(null);
                File exportedDB = new File(externalFiles, filename + ext);
                // Only the last path segment of currentDBPath is used, resolved inside the app's
                // database directory: a path ending in money.db becomes money.db there.
                File currentDB = mActivity.getDatabasePath(new File(currentDBPath).getName());
                // An older copy with the same name is deleted before writing; a failed delete is
                // only logged, and the output stream then overwrites the file anyway.
                if (exportedDB.exists()) { 
                    Log.d("DW", "file already there on sd");
                    if (exportedDB.delete()) {

                        Log.d("DW", "delete");
                    } else {
                        Log.d("DW", "not deleted");
                    }

                }
                if (currentDB.exists()) {
                    try (FileInputStream src = new FileInputStream(currentDB);
                         FileOutputStream dst = new FileOutputStream(exportedDB)) {
                        // Files.copy writes the whole database file into dst, and
                        // try-with-resources closes both streams, even when the copy throws.
                        Files.copy(currentDB.toPath(), dst);
                    }
                    returnNumber = SAVED;
                } else {
                    returnNumber = NODB;
                }
            } catch (Exception e) { 

            }

            // mFile is cleared whatever the result.
            mFile = null;
            return returnNumber;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            mActivity.removeDialog(19);
            // With showToast false, as in the autosave, the dialog still closes but the result is
            // not reported.
            if (showToast) {
                switch (integer) {
                    case ERROR:
                        Toast.makeText(mCtx, "ERROR", Toast.LENGTH_LONG).show();
                        break;
                    case NOSD:
                        Toast.makeText(mCtx, "Make Sure there is a SD Card!", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case NODB:
                        Toast.makeText(mCtx, "Found no Database to save!", Toast.LENGTH_LONG)
                                .show();
                        break;
                    case SAVED:
                        Toast.makeText(mCtx, "Saved database: " + filename + " to SD Card!",
                                Toast.LENGTH_LONG).show();
                        break;

                }
            }

        }

    }

    /**
     * Overwrites the app's database file with the backup filename + ext from the external files
     * directory.
     */
    public class ImportDatabaseTask extends AsyncTask<Void, Void, Integer> {

        private String filename = null;
        private Activity mActivity;

        static final private int IMPORTED = 0;
        static final private int NODB = 1;
        static final private int NOSD = 2;
        static final private int ERROR = 3;

        public ImportDatabaseTask(Activity activity, String filename) {
            super();

            this.mActivity = activity;
            this.filename = filename;
        }

        @Override
        protected void onPreExecute() {
            mActivity.showDialog(20);
        }

        @Override
        protected Integer doInBackground(Void... unused) {
            int returnNumber;
            try {

                File extDirectory;
                File folderLoc;

                folderLoc = new File(folderLocation);
                folderLoc.mkdir();

                // A null external files directory means shared storage is unavailable, which is
                // reported as NOSD.
                if (mActivity.getExternalFilesDir(null) != null) {
                    extDirectory = mActivity.getExternalFilesDir(null);
                    File sd = new File(extDirectory, filename + ext);

                    // The target is the live database file, resolved the same way as in the export
                    // task.
                    File data = mActivity.getDatabasePath(new File(currentDBPath).getName());

                    if (sd.exists()) {

                        // Opening a FileOutputStream on the database file truncates it.
                        // transferFrom then copies src.size() bytes starting at position 0, so the
                        // database becomes a byte-for-byte copy of the backup.
                        try (FileChannel src = new FileInputStream(sd).getChannel();
                             FileChannel dst = new FileOutputStream(data).getChannel()) {
                            dst.transferFrom(src, 0, src.size());
                        }

                        returnNumber = IMPORTED;
                    } else {
                        // When the backup is missing, the database file is not opened or changed.
                        returnNumber = NODB;
                    }

                } else {
                    returnNumber = NOSD;
                }

            } catch (Exception e) {
                returnNumber = ERROR;

            }
            mFile = null;
            return returnNumber;
        }

        @Override
        protected void onPostExecute(Integer integer) {

            mActivity.removeDialog(20);

            // Unlike the export task, the result is always shown.
            switch (integer) {
                case ERROR:
                    Toast.makeText(mCtx, "ERROR", Toast.LENGTH_LONG).show();
                    break;
                case NOSD:
                    Toast.makeText(mCtx, "Make Sure there is a SD Card!", Toast.LENGTH_LONG).show();
                    break;
                case NODB:
                    Toast.makeText(mCtx, "Found no Database to import!", Toast.LENGTH_LONG).show();
                    break;
                case IMPORTED:
                    Toast.makeText(mCtx, "Imported database: " + filename + " from SD Card!",
                            Toast.LENGTH_LONG).show();
                    break;

            }

        }

    }

    /**
     * The work is split across three callbacks that share the fields below: onPreExecute opens the
     * cursors and output files, doInBackground writes the rows, and onPostExecute closes
     * everything and reports the result.
     */
    public class ConvertToCsvTask extends AsyncTask<Void, Void, Integer> {

        private Cursor expenseCursor;
        private Cursor incomeCursor;
        private MoneyDbAdapter db;
        private Activity mActivity;
        private FileOutputStream fileOutExpenses;
        private FileOutputStream fileOutIncome;
        private File csvExpense;
        private File csvIncome;
        private File folderLoc;
        /**
         * These codes differ from the other tasks' codes (ERROR is 2 here), and only this class's
         * onPostExecute reads them.
         */
        final private int SAVED = 0;
        final private int NOSD = 1;
        final private int ERROR = 2;

        public ConvertToCsvTask(Activity activity) { 
            super();

            this.mActivity = activity;
        }
        
    /**
     * OnPreExecute() opens the database cursors, creates the CSV files and shows the
     * activity's progress dialog.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Uses the shared adapter instance and opens it only when it is not already open.
        db = MoneyDbAdapter.getInstance(mActivity);
        if (!db.isOpen()) {
            db.open();
        }
        expenseCursor = db.fetchAllExpensesforCSV();
        incomeCursor = db.fetchAllIncomeforCSV();

        // Puts each cursor on its first row for the write loops. For an empty cursor, isAfterLast
        // is true from the start, so its loop writes nothing.
        if (expenseCursor != null)
            expenseCursor.moveToFirst();
        if (incomeCursor != null)
            incomeCursor.moveToFirst();

        File externalFiles;

        externalFiles = mActivity.getExternalFilesDir(null);
        externalFiles.mkdir();
        // The target folder is externalFiles/mFolder, so a caller sets mFolder before execute to
        // pick the folder.
        folderLoc = new File(externalFiles, mFolder);
        folderLoc.mkdir();
        csvExpense = new File(folderLoc, csvExpenseFilename);
        csvIncome = new File(folderLoc, csvIncomeFilename);

        try {
            // Each FileOutputStream creates or truncates its file. If opening one fails, its
            // stream stays null and the file may not exist, so the canWrite check in
            // doInBackground returns NOSD.
            fileOutExpenses = new FileOutputStream(csvExpense);
            fileOutIncome = new FileOutputStream(csvIncome);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Dialog 21 is removed again at the end of onPostExecute.
        mActivity.showDialog(21);
    }
    
    /**
     * DoInBacground takes the cursor info from the database and formats it and adds it to a char
     * buffer to be written to the FileOutputStream(). The Database's Date is in yyyy-MM-dd format and
     * is converted to MM-dd-yyyy format.
     */
    @Override
    protected Integer doInBackground(Void... unused) {

        int returnNumber;
        // Column names in CSV column order. The progress maximum set next is the sum of both row
        // counts: 10 expenses and 4 income rows give 14.
        final String[] from = new String[] { "date", "t_amount", "t_name", "t_comment" };
        ((SettingsFragmentHolder) mActivity).setCSVDialogProgressMax(expenseCursor.getCount()
                + incomeCursor.getCount());

        try {

            // Both unmounted storage and an unwritable output file give NOSD, and then nothing is
            // written.
            if (!isExternalStorageAvail()) {
                return NOSD;
            } else if (!csvExpense.canWrite() || ! csvIncome.canWrite()) {
                return NOSD;
            } else {

                StringBuilder row = new StringBuilder();
                String field = "";
                // count is shared by both loops, so progress keeps rising across the files: with
                // 10 expenses, the income rows report 10 to 13.
                int count = 0; 
                SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-mm-dd");
                SimpleDateFormat csvDateFormat = new SimpleDateFormat("mm-dd-yyyy");
                Date date = null;

                while (! expenseCursor.isAfterLast()) {
                    // One builder is reused for every row and cleared at the start of each pass.
                    row.setLength(0);

                    date = dbDateFormat.parse(expenseCursor.getString(expenseCursor.getColumnIndexOrThrow(from[0])));
                    field = csvDateFormat.format(date);
                    row.append(field);
                    // The amount is read as a double, so 12.5 is written as 12.5 and 3 as 3.0.
                    field = String.valueOf(expenseCursor
                            .getDouble(expenseCursor.getColumnIndexOrThrow(from[1])));
                    row.append(", ");
                    row.append(field);
                    // Commas inside names and comments become semicolons, so they cannot add
                    // columns: "Food, lunch" is written as "Food; lunch".
                    field = expenseCursor.getString(expenseCursor.getColumnIndexOrThrow(from[2]))
                            .replace(',', ';');
                    row.append(", ");
                    row.append(field);
                    field = expenseCursor.getString(expenseCursor.getColumnIndexOrThrow(from[3]))
                            .replace(',', ';');
                    row.append(", ");
                    row.append(field);
                    // Each row is date, amount, name and comment joined by ", " and ended by a
                    // newline; no header row is written.
                    row.append("\n");

                    // getBytes uses the platform's default charset.
                    fileOutExpenses.write(row.toString().getBytes());

                    ((SettingsFragmentHolder) mActivity).updateCSVDialog(count);
                    count++;
                    Log.d("CSV", "* " + count);
                    expenseCursor.moveToNext();
                }
                // Writes the income rows in the same format as the expense rows, into the second
                // file.
                while (! incomeCursor.isAfterLast()) {
                    row.setLength(0);

                    date = dbDateFormat.parse(incomeCursor.getString(incomeCursor.getColumnIndexOrThrow(from[0])));
                    field = csvDateFormat.format(date);
                    row.append(field);
                    field = String.valueOf(incomeCursor
                            .getDouble(incomeCursor.getColumnIndexOrThrow(from[1])));
                    row.append(", ");
                    row.append(field);
                    field = incomeCursor.getString(incomeCursor.getColumnIndexOrThrow(from[2]))
                            .replace(',', ';');
                    row.append(", ");
                    row.append(field);
                    field = incomeCursor.getString(incomeCursor.getColumnIndexOrThrow(from[3]))
                            .replace(',', ';');
                    row.append(", ");
                    row.append(field);
                    row.append("\n");

                    fileOutIncome.write(row.toString().getBytes());

                    ((SettingsFragmentHolder) mActivity).updateCSVDialog(count);

                    count++;
                    Log.d("CSV", "* " + count);
                    incomeCursor.moveToNext();
                }
                returnNumber = SAVED;

            }
        } catch (Exception e) {
            // Any exception from parsing, reading a column or writing stops both loops; rows
            // already written stay in the files.
            returnNumber = ERROR;
            Log.d("DroidWallet", e.getMessage());

        }

        return returnNumber;
    }
    
    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);

        // Cursors and streams are closed here, after the background work, whatever the result
        // code.
        expenseCursor.close();
        incomeCursor.close();
        try {
            // The null checks cover streams that onPreExecute failed to open.
            if (fileOutExpenses != null) {
                fileOutExpenses.flush();
                fileOutExpenses.close();
            }
            if (fileOutIncome != null) {
                fileOutIncome.flush();
                fileOutIncome.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String message;
        switch (integer) {
            case SAVED:
                message = "Saved CSV files: \"" + csvExpenseFilename + " and " + csvIncomeFilename + " to folder " + mFolder + "\" in SD Card!";
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                break;

            case NOSD:
                message = "Make Sure there is a SD Card!";
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                break;

            case ERROR:
                Toast.makeText(mCtx, "EXCEPTION ERROR", Toast.LENGTH_LONG).show();
                break;
        }

        // Puts the folder back to CSV, as resetMFolder does, so the next export uses CSV unless
        // the caller sets mFolder again.
        mFolder = "CSV";
        mActivity.removeDialog(21);
        }
    }
    
    /**
     * Fixed name that startAutoExportProcess saves under and that areThereFiles passes to its
     * filter.
     */
    public String getAutoName() {
        return "autosaveDroidwallet";
    }
}
