/*
 * Drives the Dropbox actions of the Settings screen end to end under Robolectric against a
 * DropboxStandInServer that keeps its files in a temporary folder, so each test can check uploaded
 * or restored bytes straight on disk. setUp resets static state, starts the server over that
 * folder and points the app at it through the dropbox.base.url system property, and tearDown stops
 * the server and clears the property again. signIn writes a credential where the app reads it,
 * openSettings reaches Settings through the TabsActivity menu, and click, press and restore tap
 * through preference rows and dialogs, calling AppTestSupport.settle after each tap before the
 * asserts read toasts, dialogs or files.
 */
package com.norlarix.myapps.droidwallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.norlarix.myapps.droidwallet.Fragments.SettingsFragment;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dropboxstandin.DropboxStandInServer;

/** Issue 11: the Dropbox jobs of Settings (TabsActivity -> menu 4) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * JUnit makes a fresh folder for each test and removes it afterwards, so a file uploaded in
     * one test never shows up in another test's restore list.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxStandInServer server;
    private File cloud;
    private Context app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        cloud = tmp.newFolder("cloud");
        // The server serves files out of cloud, so what an upload writes can be read back from
        // that folder and what a test puts there is what the restore list offers.
        server = DropboxStandInServer.start(0, cloud);
        // The app is pointed at the server through this property, so it has to be set before any
        // activity is launched.
        System.setProperty("dropbox.base.url", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so that nothing run later sends requests to a server that has already been
        // stopped.
        System.clearProperty("dropbox.base.url");
    }

    /** Stands in for the sign-in: the credential and uid where DropBoxHelperV2 keeps them. */
    private void signIn() {
        // The expiry is now plus 86400000 ms, one day, so the credential has not expired at any
        // point during the test.
        DbxCredential cred = new DbxCredential("standin-token", System.currentTimeMillis() + 86400000L, null, "YOUR_APP_KEY");
        // Same preference file and keys the sign-in leaves behind; commit writes synchronously, so
        // the values are in place before the next screen reads them.
        app.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE).edit()
                .putString("credential", DbxCredential.Writer.writeToString(cred))
                .putString("user-id", "dbid:standin").commit();
    }

    /**
     * Robolectric records the intent the menu item starts but launches nothing, so
     * SettingsFragmentHolder is built by hand from that intent.
     */
    private ActivityController<SettingsFragmentHolder> openSettings(TabsActivity tabs) {
        Menu menu = shadowOf(tabs).getOptionsMenu();
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(4));
        Intent next = shadowOf(tabs).getNextStartedActivity();
        ActivityController<SettingsFragmentHolder> settings = Robolectric.buildActivity(SettingsFragmentHolder.class, next).setup();
        AppTestSupport.settle();
        return settings;
    }

    private static SettingsFragment fragment(ActivityController<SettingsFragmentHolder> c) {
        return (SettingsFragment) c.get().getSupportFragmentManager().findFragmentByTag("pref_tag");
    }

    /**
     * Preferences have no views of their own to click, so the row is found by identity in the
     * ListView adapter and clicked through performItemClick; the test fails if the key has no row.
     */
    private static void click(SettingsFragment f, String key) {
        ListView list = (ListView) f.getView();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) == f.findPreference(key)) {
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                AppTestSupport.settle();
                return;
            }
        }
        fail("no preference " + key);
    }

    /**
     * which is one of the DialogInterface button constants, BUTTON_POSITIVE or BUTTON_NEGATIVE
     * here.
     */
    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        AppTestSupport.settle();
    }

    /**
     * The file the app opens under the name MoneyDB, compared byte for byte with files in cloud.
     */
    private File localDb() {
        return app.getDatabasePath("MoneyDB");
    }

    /**
     * Reads off the shared adapter instance, opening it first if an earlier step left it closed.
     */
    private static double totalExpenses(Context c) {
        MoneyDbAdapter db = MoneyDbAdapter.getInstance(c);
        if (!db.isOpen()) db.open();
        Cursor cur = db.computeTotalExpenses();
        double total = cur.getDouble(0);
        cur.close();
        return total;
    }

    /**
     * Builds a string such as "Expense=$100.00 " from the rows the RecyclerView has currently laid
     * out as children, so a test can check a total with contains.
     */
    private static String overviewRows(TabsActivity tabs) {
        RecyclerView list = tabs.findViewById(R.id.overview_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append('=')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.amount)).getText()).append(' ');
        return rows.toString();
    }

    /** Picks the stand-in's file name in the restore list, then Download and YES on the warning. */
    private static void restore(SettingsFragment f, String name) {
        click(f, "dropboxRestore");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = list.getListView().getAdapter();
        int pos = -1;
        // Keeps the last item whose text equals name; pos stays -1 when none matches, which the
        // assert below reports.
        for (int i = 0; i < items.getCount(); i++) if (name.equals(items.getItem(i).toString())) pos = i;
        assertTrue("listed " + name, pos >= 0);
        // Clicking the item only selects the file; the first positive press starts the download
        // and the second answers the warning that follows.
        shadowOf(list).clickOnItem(pos);
        press(list, DialogInterface.BUTTON_POSITIVE);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void linkStartsSignInAndUnlinkRemovesTheCredential() {
        TabsActivity tabs = AppTestSupport.launch().get();
        ActivityController<SettingsFragmentHolder> settings = openSettings(tabs);
        SettingsFragment f = fragment(settings);
        // With no credential stored yet, the upload row is disabled.
        assertFalse(f.findPreference("dropboxSync").isEnabled());
        click(f, "dropBoxLink");
        // Link only starts AuthActivity; the test cannot finish that sign-in, so signIn stores its
        // result and pause then resume makes Settings read the preferences again.
        Intent auth = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());

        signIn();
        settings.pause().resume();
        for (String key : new String[] {"dropboxSync", "dropboxRestore", "autoDropBoxUpload", "dropBoxUnLink"})
            assertTrue(key, f.findPreference(key).isEnabled());
        // The summary ends with the user id stored by signIn.
        assertTrue(f.findPreference("dropBoxLink").getSummary().toString().endsWith("dbid:standin"));

        // Unlink removes the stored credential and turns upload and restore off while the link row
        // is enabled again.
        click(f, "dropBoxUnLink");
        assertNull(app.getSharedPreferences("dropbox-sample", Context.MODE_PRIVATE).getString("credential", null));
        assertFalse(f.findPreference("dropboxSync").isEnabled());
        assertFalse(f.findPreference("dropboxRestore").isEnabled());
        assertTrue(f.findPreference("dropBoxLink").isEnabled());

        // Automatic upload still ticked, a change pending: exit uploads nothing once unlinked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoDropBoxUpload", true).commit();
        // Sets the same pending-change flag as exitUploadsTheAutoFileWhenAChangeIsPending, so only
        // the unlink stands between exit and an upload.
        StaticMethods.setUploadToDropBox(tabs, true);
        // Options item 17 is the exit item; the tabs screen finishes either way.
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(tabs).getOptionsMenu().findItem(17));
        AppTestSupport.settle();
        assertFalse(new File(cloud, "autoDroidWalletDropBoxFile").exists());
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void uploadRefusesTheAutoNameThenStoresTheDatabase() throws Exception {
        signIn();
        SettingsFragment f = fragment(openSettings(AppTestSupport.launch().get()));
        // autoDroidWalletDropBoxFile is the name exit uploads to; typing it here is refused with a
        // toast and nothing reaches the folder.
        click(f, "dropboxSync");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.di_edittext)).setText("autoDroidWalletDropBoxFile");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Data NOT saved"));
        assertEquals(0, cloud.list().length);

        click(f, "dropboxSync");
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.di_edittext)).setText("");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Successfully uploaded"));
        assertArrayEquals(Files.readAllBytes(localDb().toPath()),
                Files.readAllBytes(new File(cloud, "droidWalletDropBoxFile").toPath()));
    }

    @Test
    public void restoreReplacesTheDatabaseWithTheChosenFile() throws Exception {
        // Both expenses are dated today so the overview counts them, showing $100.00 before the
        // restore.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        MoneyDbAdapter db = MoneyDbAdapter.getInstance(app).open();
        db.createExpense(42.0, 1L, today, "backed up");
        // The backup is copied after the first expense only, so it holds 42.00 and not the later
        // 58.00; the overview totals tell the two databases apart.
        Files.copy(localDb().toPath(), new File(cloud, "backup").toPath());
        db.createExpense(58.0, 1L, today, "after the backup");
        signIn();
        ActivityController<TabsActivity> tabs = AppTestSupport.launch();
        ActivityController<SettingsFragmentHolder> settings = openSettings(tabs.get());
        assertTrue(overviewRows(tabs.get()).contains("Expense=$100.00"));

        restore(fragment(settings), "backup");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Successfully imported"));
        // The restore replaces the local file with the chosen one byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(cloud, "backup").toPath()), Files.readAllBytes(localDb().toPath()));
        // Settings is closed and the tabs screen paused and resumed so the overview reloads from
        // the restored file and now shows only the 42.00.
        settings.get().finish();
        tabs.pause().resume();
        AppTestSupport.settle();
        assertTrue(overviewRows(tabs.get()).contains("Expense=$42.00"));
    }

    @Test
    public void missingFileOrFailingServerGivesAnErrorMessage() throws Exception {
        signIn();
        MoneyDbAdapter.getInstance(app).open().createExpense(42.0, 1L, "2024-01-10", "kept");
        Files.write(new File(cloud, "gone").toPath(), new byte[] {1, 2, 3});
        ActivityController<SettingsFragmentHolder> settings = openSettings(AppTestSupport.launch().get());
        SettingsFragment f = fragment(settings);

        click(f, "dropboxRestore");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(list).clickOnItem(0);
        press(list, DialogInterface.BUTTON_POSITIVE);
        // The file is listed and chosen first, then deleted before the warning is answered, so the
        // listing succeeds but the download finds nothing.
        new File(cloud, "gone").delete();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error Downloading File.", ShadowToast.getTextOfLatestToast());
        // A failed download leaves the local database as it was, with the 42.00 expense still in
        // it.
        assertEquals(42.0, totalExpenses(settings.get()), 0.001);

        // With the server down, both the listing and the upload fail, each with its own error
        // toast.
        server.stop();
        click(f, "dropboxRestore");
        assertEquals("Error Loading List.", ShadowToast.getTextOfLatestToast());
        click(f, "dropboxSync");
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Uploading File"));
    }

    @Test
    public void cancelledUploadNameDialogStartsEmptyNextTime() {
        signIn();
        SettingsFragment f = fragment(openSettings(AppTestSupport.launch().get()));
        click(f, "dropboxSync");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.di_edittext)).setText("typed then cancelled");
        // Cancelling has to clear the field, so the next open shows it empty rather than the name
        // typed before.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        click(f, "dropboxSync");
        assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.di_edittext)).getText().toString());
    }

    @Test
    public void exitUploadsTheAutoFileWhenAChangeIsPending() throws Exception {
        signIn();
        // Automatic upload switched on plus a pending change are the two conditions for exit to
        // upload.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoDropBoxUpload", true).commit();
        TabsActivity tabs = AppTestSupport.launch().get();
        StaticMethods.setUploadToDropBox(tabs, true);
        tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(tabs).getOptionsMenu().findItem(17));
        AppTestSupport.settle();
        assertArrayEquals(Files.readAllBytes(localDb().toPath()),
                Files.readAllBytes(new File(cloud, "autoDroidWalletDropBoxFile").toPath()));
        // The read defaults to true, so this passes only if exit wrote should_upload_drop_box as
        // false after uploading.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("should_upload_drop_box", true));
        assertTrue(tabs.isFinishing());
    }
}
