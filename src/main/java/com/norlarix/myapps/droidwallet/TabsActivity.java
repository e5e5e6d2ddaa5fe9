/*
 * Hosts the wallet's main screen. It is a ViewPager of up to five tab fragments (overview,
 * expenses, income, recurring, budgets), chosen from preferences, with a tab strip and action bar
 * recolored for each tab. onCreate applies the theme and restores saved state, then either builds
 * the pager at once or only colors the first visible tab while recurring transactions are pending.
 * onResume then runs the recurring updater behind a progress dialog, and recurringTaskCompleted
 * builds the pager. The nested adapter keeps SparseArrays keyed by fixed tab ids 0–4, which the
 * activity uses to route saves, back presses and refreshes to the fragment that owns them.
 */
package com.norlarix.myapps.droidwallet;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.norlarix.myapps.droidwallet.Classes.Budget;
import com.norlarix.myapps.droidwallet.DropBox.DropBoxHelperV2;
import com.norlarix.myapps.droidwallet.DropBox.UploadTask;
import com.norlarix.myapps.droidwallet.Fragments.AddBudgetFragment;
import com.norlarix.myapps.droidwallet.Fragments.AddTransactionFragment;
import com.norlarix.myapps.droidwallet.Fragments.BudgetListFragment;
import com.norlarix.myapps.droidwallet.Fragments.ExpenseListFragment;
import com.norlarix.myapps.droidwallet.Fragments.OverviewFragment;
import com.norlarix.myapps.droidwallet.Fragments.RecurringListFragment;
import com.norlarix.myapps.droidwallet.dialogs.DialogProgressFragment;
import com.norlarix.myapps.droidwallet.dialogs.DisplayMessageDialogFragment;
import com.norlarix.myapps.droidwallet.dialogs.ListDialogFragment;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.PinSetterHelper;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;


/**
 * Receives the save callbacks of the add-transaction and add-budget fragments and forwards each
 * one to the list fragment currently on screen.
 */
public class TabsActivity extends AppCompatActivity implements AddTransactionFragment.AddTransactionSaveInterface , AddBudgetFragment.AddBudgetFragmentInterface {
	private TitlePagerAdapter adapter;
	private ViewPager mViewPager;
	private PagerSlidingTabStrip mTabsStrip;
	private GlobalSettings globalSettings;
	private UpdateRecurringTransactions updater;
	private AdView adView;
	/**
	 * Zero means no color has been applied yet, so changeColor sets colors directly instead of
	 * animating. After that, oldColorActionBar holds the last newColorTab and oldTabColor the last
	 * strip background.
	 */
	private int oldColorActionBar =0;
	private int oldTabColor = 0;

	/**
	 * True until the first onResume. It decides whether onCreate checks the pin or records a pause
	 * time, and whether onResume reloads settings.
	 */
	private boolean initialLoad =true;
	/**
	 * True on a fresh start and restored from saved state otherwise. While true, onCreate skips
	 * building the pager and onResume starts the recurring updater.
	 */
	public boolean runRecurring;
	/**
	 * Pager page restored from saved state, used to color the tabs once the pager exists.
	 */
	int initialTabColorPosition=0;
	public DialogProgressFragment progress;

	/**
	 * Maps the chosen row back to a tab id through getHiddenIndexes, which lists hidden tabs in
	 * the same order as getHiddenTabStrings. Example: with income and budgets hidden, row 1 gives
	 * id 4. It then opens HiddenTabHolder with request code 12345.
	 */
	private ListDialogFragment.ListDialogResult hiddenTabsDialogResult = new ListDialogFragment.ListDialogResult() {
		@Override
		public void listDialogResult(int position, Bundle b) {
			ArrayList<Integer> indexes = getHiddenIndexes();
			Intent i = new Intent(TabsActivity.this, HiddenTabHolder.class);
			i.putExtra("hidden", indexes.get(position));
			startActivityForResult(i, 12345);

		}
	};
	/**
	 * Replaced in checkToAddRecurringPayments by an async handler on the main looper.
	 */
	private Handler mUpdaterHandler = new Handler();

	@Override
	public void onSave(boolean isRecurring) {
		StaticMethods.hideSoftKeyBoard(this);
		// Treats the key at the current page's index in mPageReferenceMap as the tab id. Ids 1 and
		// 2 are the expense and income list fragments and 3 is the recurring list; any other id
		// ignores the save.
		int pos = adapter.mPageReferenceMap.keyAt(mViewPager.getCurrentItem());
		Log.d("DW", "On Save, viewpager == "+mViewPager.getCurrentItem() + " "+pos);
		if(pos == 1 || pos==2){

		((ExpenseListFragment)adapter.getFragment(mViewPager.getCurrentItem())).onSave(isRecurring);
		}
		else if(pos ==3){
			((RecurringListFragment)adapter.getFragment(mViewPager.getCurrentItem())).onSave(isRecurring);
		}

	}

	public void onBudgetSaved(Budget b){
		StaticMethods.hideSoftKeyBoard(this);
		// The instanceof check drops a budget save that arrives while another tab is showing.
		if(adapter.getFragment(mViewPager.getCurrentItem()) instanceof BudgetListFragment) {
			((BudgetListFragment) adapter.getFragment(mViewPager.getCurrentItem())).onBudgetSaved(b);
		}

	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("DW", "folder: "+this.getResources().getInteger(R.integer.folder_number));
		Log.d("DW", "Tabs Activity OnCreate.");

		// Settings must exist before setThemeAndView reads the theme selection from them.
		globalSettings = new GlobalSettings(this);
		// setTheme runs before super.onCreate and setContentView so the inflated layout uses the
		// chosen theme.
		setThemeAndView();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_material);
		// May replace globalSettings with the parceled copy and restore runRecurring, initialLoad
		// and the page index.
		checkSavedInstanceState(savedInstanceState);
		setLocalAdapterViews();
		// While recurring transactions are pending there is no adapter yet, so only the first
		// visible tab's colors are applied.
		if(!runRecurring) {
			setAdapterInfo();
			changeTabColorByPosition(initialTabColorPosition, false);
		}
		else{
			changeColorForPreLoad();
		}
		updateColors();
		checkForUpdateDialog();
		Log.d("DW", "Tabs initial is: "+initialLoad);
		if(initialLoad) {
			checkToShowPin();
		}else {
			BaseActivity.setPauseTime(this);
		}
		StaticMethods.updateGlobalVariables(this, globalSettings);
		createInterstitial();
		setupAdMobInformation();
		Log.d("DW", "At the end of the on create method.");

	}

	/**
	 * Passes the first visible tab id directly (forKeyValue true) because no adapter exists to
	 * convert a page position. Example: with the overview hidden, the key is 1 and the colors are
	 * red.
	 */
	private void changeColorForPreLoad() {
		changeTabColorByPosition(getTabTitles().keyAt(0),true);
	}

	/**
	 * The pin check counts only when protection is on and the stored pin is valid; in that case
	 * the resume time is recorded through BaseActivity.
	 */
	public void checkToShowPin(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean showPin = sp.getBoolean("password_protection", false);
		// The default sentinel stands for a pin that was never set.
		String pinValue = sp.getString("pinValue", "droid_wallet_not_answered**&&");

		if(pinIsInvalid(pinValue)){
			showPin=false;
		}
		Log.d("DW","showPin = "+ showPin);
		if(showPin) {
			BaseActivity.setResumeTime(this);

		}
	}
	/**
	 * A pin is invalid when it is the sentinel, or when its decrypted form is not an integer or is
	 * not exactly four characters long.
	 */
	public static boolean pinIsInvalid(String pinValue) {
		Crypto crypto = new Crypto("FJKLD3426198VUU3881HDJAFNDSJ2131DKAVFJKD");
		return pinValue.equals("droid_wallet_not_answered**&&") || !PinSetterHelper.isInteger(crypto.decrypt(pinValue)) || crypto.decrypt(pinValue).length() != 4;
	}

	public void setupAdMobInformation() {
		Log.d("DW", "check to show ad...");
		adView = findViewById(R.id.adView);
		StaticMethods.setupAdMobInformation(this, adView);
	}


	/**
	 * On restore, a missing "recurring" key defaults to true. A fresh start forces recurring
	 * processing and page 0. Because a restored initialLoad is false, a recreated activity skips
	 * the pin check.
	 */
	public void checkSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			runRecurring =savedInstanceState.getBoolean("recurring", true);
			initialLoad = savedInstanceState.getBoolean("initial");
			globalSettings = savedInstanceState.getParcelable("settings");
			StaticMethods.linkedDateRange = savedInstanceState.getParcelable("linked");
			initialTabColorPosition = savedInstanceState.getInt("child", 0);

		}
		else {
			initialTabColorPosition = 0;
			runRecurring = true;
		}
	}

	public void setThemeAndView() {
		// 0 is dark, 1 light and 2 old school; any other value falls back to dark.
		switch (globalSettings.themeSelection) {
		case 0:
			Log.d("DW", "dark");
			setTheme(R.style.Theme_DroidWallet_Dark);
			break;
		case 1:
			Log.d("DW", "Light");
			setTheme(R.style.Theme_DroidWallet_Light);
			break;
		case 2:
			//Old school theme
			Log.d("DW", "old");
			setTheme(R.style.Theme_DroidWallet_OldSchool);
			break;
		default:
			setTheme(R.style.Theme_DroidWallet_Dark);

		}
	}
	
	/**
	 * The add_color_to_db flag starts true and is overwritten with createColorsForDefaultList's
	 * result. That result is false after success, so coloring runs once, and true after an
	 * SQLException, so it is retried on the next launch.
	 */
	public void updateColors(){
		SharedPreferences sp = getSharedPreferences("preferences", 0);
		boolean addColor = sp.getBoolean("add_color_to_db", true);
		

		if(addColor){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("add_color_to_db",createColorsForDefaultList());
			editor.apply();
		}
		
	}

	/**
	 * Gives the first 11 expense and income types, in cursor order, the fixed palette entries, and
	 * every later type a random RGB color. Example: 14 expense types get 11 palette colors and 3
	 * random ones. Both cursors go into managedCursors so onDestroy closes them.
	 */
	public boolean createColorsForDefaultList() {
		
		MoneyDbAdapter dbHelper = MoneyDbAdapter.getInstance(this);
		try {
			if(!dbHelper.isOpen()){
				dbHelper.open();
			}
		
			
			Cursor expenseTypes = dbHelper.getAllTypes(0);
			Cursor incomeTypes = dbHelper.getAllTypes(1);
			startManagingCursor(expenseTypes);
			startManagingCursor(incomeTypes);
			
			Random rand = new Random();
			int []colorArray = new int[]{Color.rgb(15, 186, 255),
						Color.rgb(0, 255, 0),Color.rgb(48, 244, 255 ) ,Color.rgb(255, 241, 119),
						Color.rgb(255,95,71),Color.rgb(168,56,255 ), Color.rgb(255,48,203),
						Color.rgb(255, 121, 25),Color.rgb(30, 255,157 ),Color.rgb(255, 66,113),
						Color.rgb(184, 255,33)};
			
			// count indexes the palette, and the count<11 check keeps it within the 11 entries.
			int count = 0;
			expenseTypes.moveToFirst();
			while(!expenseTypes.isAfterLast()){
				if(count<11){
					dbHelper.editTypeColor(expenseTypes.getLong(expenseTypes.getColumnIndexOrThrow("_id")),
							colorArray[count],0);
				}
				else{
				//get A RANDOM COLOR RED GREEN AND BLUE
					dbHelper.editTypeColor(expenseTypes.getLong(expenseTypes.getColumnIndexOrThrow("_id")),
							Color.rgb( rand.nextInt(256),rand.nextInt(256), rand.nextInt(256)),0);
				}
				
				expenseTypes.moveToNext();
				count++;
			}
			
			
			// Reset so the income types start again at the first palette color.
			count = 0;
			incomeTypes.moveToFirst();
			while(!incomeTypes.isAfterLast()){
				if(count<11){
					dbHelper.editTypeColor(incomeTypes.getLong(incomeTypes.getColumnIndexOrThrow("_id")),
							colorArray[count],1);
				}
				else{
				//get A RANDOM COLOR RED GREEN AND BLUE
					dbHelper.editTypeColor(incomeTypes.getLong(incomeTypes.getColumnIndexOrThrow("_id")),
							Color.rgb( rand.nextInt(256),rand.nextInt(256), rand.nextInt(256)),1);
				}
				
				incomeTypes.moveToNext();
				count++;
			}
		} catch (SQLException e) {
			return true;
		}
		
		return false;
	}

	/**
	 * A stored app_version of -1 means none was saved, so a first install counts as a version
	 * change. The dialog appears only for versions listed in displayUpdateDialog. The new version
	 * is stored unless TESTING is set, in which case the dialog returns on every launch.
	 */
	public void checkForUpdateDialog(){
		
		try {
			SharedPreferences sharedPrefs = getSharedPreferences("preferences", 0);
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int previousVersion = sharedPrefs.getInt("app_version", -1);
			int currentVersion = pInfo.versionCode;
			
			if(previousVersion != currentVersion){
				if(displayUpdateDialog(currentVersion)){
					createUpdateDialog(pInfo.versionCode);
				}
				if(!DroidWallet.TESTING){
					sharedPrefs.edit().putInt("app_version", pInfo.versionCode).apply();
				}
			}
				
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	
	public void createUpdateDialog(int version){
		
		
		DisplayMessageDialogFragment dialog = DisplayMessageDialogFragment.newInstance(
				getString(R.string.update_version_dialog_title),
				getUpdateDialogMessage(version));
				dialog.show(getSupportFragmentManager(), "UPDATE_DIALOG");
		
	}
	
	/**
	 * Returns an empty string for any other version; displayUpdateDialog accepts only these same
	 * four codes.
	 */
	public String getUpdateDialogMessage(int version){
		
		switch(version){
		case 39:
			return getResources().getString(R.string.version_39); 
		case 44:
			return getResources().getString(R.string.version_44);
		case 45:
			return getResources().getString(R.string.version_45);
		case 58:
			return getString(R.string.verstion_58);
		
		}
		return "";
	}
	
	/**
	 * Keys are the fixed tab ids 0–4 and values are titles. Hidden tabs are left out, so the index
	 * in the SparseArray equals the pager position. Example: with income hidden, positions 0–3 map
	 * to ids 0, 1, 3, 4. Every preference defaults to shown.
	 */
	public SparseArray<String> getTabTitles(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SparseArray<String> tabs = new SparseArray<>();
		if(sp.getBoolean(getString(R.string.pref_tabs_show_overview_key), true)){
			tabs.put(0,getResources().getString(R.string.overview));
		}
		
		if(sp.getBoolean(getString(R.string.pref_tabs_show_expense_key), true)){
			tabs.put(1,getResources().getString(R.string.expense));
		}
		if(sp.getBoolean(getString(R.string.pref_tabs_show_income_key), true)){
			tabs.put(2,getResources().getString(R.string.income));	
		}
		if(sp.getBoolean(getString(R.string.pref_tabs_show_recurring_key), true)){
			tabs.put(3,getResources().getString(R.string.recur));
		}
		if(sp.getBoolean(getString(R.string.pref_tabs_show_budgets_key), true)){

			//budges at position 4
			tabs.put(4,getResources().getString(R.string.budget));
		}
		
		return tabs;
	}
	
	
	 /**
	  * Indicator height is 5 pixels.
	  */
	 public void setLocalAdapterViews(){
					mViewPager = (ViewPager) findViewById(R.id.pager);
					mTabsStrip  = (PagerSlidingTabStrip) findViewById(R.id.tabs);
					mTabsStrip.setIndicatorHeight(5);
	}
	
	public void setAdapterInfo(){
		Log.d("DW", "Tabs Set Adapter Info.");
		// Each call creates a new adapter, so a rebuild starts with an empty fragment reference
		// map.
		adapter = new TitlePagerAdapter(this);
		Log.d("DW", "after tabs added.");
		adapter.setTabs(getTabTitles());
				mViewPager.setAdapter(adapter);
				// With five pages, a limit of 4 keeps every created page attached.
				mViewPager.setOffscreenPageLimit(4);
				mTabsStrip.setTextColor(Color.WHITE);
				
				
				//fixes text color based on theme now.
				if(globalSettings.isOldSchool()){
					 mTabsStrip.setBackgroundColor(getResources().getColor(R.color.old_school_tab));
				}
				else{
				switch(globalSettings.themeSelection){
				case 1:
					//Light theme
					mTabsStrip.setBackgroundColor(getResources().getColor(R.color.white));
					mTabsStrip.setTextColor(getResources().getColor(R.color.card_primary_text_white));
					break;
				case 0:
					//dark theme
					mTabsStrip.setBackgroundColor(getResources().getColor(R.color.background_black));
					mTabsStrip.setTextColor(getResources().getColor(R.color.card_primary_text_black));
					break;	
				}
				}
				
				mTabsStrip.setDividerColor(Color.LTGRAY);
				mTabsStrip.setUnderlineHeight(0);
				
					
				  // Attaching the pager is deferred to a later pass of the main message queue.
				  mTabsStrip.post(new Runnable(){

						@Override
						public void run() {
							mTabsStrip.setViewPager(mViewPager);
						}
					
				});
				  // Selection recolors using the pager position, which changeTabColorByPosition
				  // converts to a tab id.
				  mTabsStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
					  
					  @Override
					  public void onPageSelected(int position) {
						  Log.d("DW","On Page Selected: pos: "+position);
						  changeTabColorByPosition(position, false);
					  }

					@Override
					public void onPageScrollStateChanged(int arg0) {
						
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}
					  
					  
				  });
					mTabsStrip.setAllCaps(true);
	}
	
	/**
	 * With forKeyValue false, pos is a pager position converted to a tab id through adapter.mTabs,
	 * so the adapter must exist. Each id uses its 500 shade for the indicator and action bar and
	 * its 50 shade (light theme) or 900 shade (other themes) for the strip background. Ids outside
	 * 0–4 change nothing.
	 */
	public void changeTabColorByPosition(int pos, boolean forKeyValue){	 
		 if(!forKeyValue){
			 pos = adapter.mTabs.keyAt(pos);
		 }

					 switch(pos){
					 case 0:
						 switch(globalSettings.themeSelection){
						 case 1:
							 changeColor(getResources().getColor(R.color.cyan_500), getResources().getColor(R.color.cyan_50));
							 break;
						 default:
							 changeColor(getResources().getColor(R.color.cyan_500), getResources().getColor(R.color.cyan_900));
						
						 }
						 break;
					 case 1:
						 switch(globalSettings.themeSelection){
						 case 1:
							// LIGHT THEME 
							 changeColor(getResources().getColor(R.color.red_500),getResources().getColor(R.color.red_50));
							
							 break;
						 default:
							 changeColor(getResources().getColor(R.color.red_500), getResources().getColor(R.color.red_900));
						
						 }
						 break;
					 case 2:
						 switch(globalSettings.themeSelection){
						 case 1:
							 changeColor(getResources().getColor(R.color.green_500), getResources().getColor(R.color.green_50));
							 
							 break;
						 default:
							 changeColor(getResources().getColor(R.color.green_500), getResources().getColor(R.color.green_900));
							
						 }
						
						 break;
					 case 3:
						 switch(globalSettings.themeSelection){
						 case 1:
							 changeColor(getResources().getColor(R.color.orange_500), getResources().getColor(R.color.orange_50));
							 
							 break;
						 default:
						 
							
							 changeColor(getResources().getColor(R.color.orange_500), getResources().getColor(R.color.orange_900));
							 break;
							
						 
						 }
						 
						 break;
					 case 4:			
						 switch(globalSettings.themeSelection){
						 case 1:
							 changeColor(getResources().getColor(R.color.purple_500), getResources().getColor(R.color.purple_50));
							 
							 break;
						 default:
							
							 changeColor(getResources().getColor(R.color.purple_500), getResources().getColor(R.color.purple_900));
							 break;	
							
						 
						 }
						 break;

					 }
		
	}
	/**
	 * The first call sets colors directly. Later calls crossfade from the previous colors over 250
	 * ms. The action bar gets newColorTab and the strip background gets newColorActionBar.
	 */
	private void changeColor(int newColorTab, int newColorActionBar) {
		mTabsStrip.setIndicatorColor(newColorTab);
		
		ActionBar actionBar = getSupportActionBar();
		
		if(oldColorActionBar ==0){
			mTabsStrip.setBackgroundColor(newColorActionBar);
			actionBar.setBackgroundDrawable(new ColorDrawable(newColorTab));	
		}
		else{
			ColorDrawable oldColorDrawableActionBar = new ColorDrawable(oldColorActionBar);
			ColorDrawable newColorDrawableActionBar = new ColorDrawable(newColorTab);
			ColorDrawable oldColorDrawableTab = new ColorDrawable(oldTabColor);
			ColorDrawable newColorDrawableTab = new ColorDrawable(newColorActionBar);
			 
			
			TransitionDrawable transitionDrawableTab = new TransitionDrawable(new Drawable[] { oldColorDrawableTab, newColorDrawableTab});
			TransitionDrawable transitionDrawableActionBar = new TransitionDrawable(new Drawable[] { oldColorDrawableActionBar, newColorDrawableActionBar });
			actionBar.setBackgroundDrawable(transitionDrawableActionBar);
			transitionDrawableActionBar.startTransition(250);
			

			 mTabsStrip.setBackgroundDrawable(transitionDrawableTab);	
			 transitionDrawableTab.startTransition(250);
		}
		 
		 
		 // Kept as the starting colors of the next crossfade.
		 oldColorActionBar=newColorTab;
		 oldTabColor = newColorActionBar;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("settings", globalSettings);
		outState.putBoolean("initial", initialLoad);
		outState.putParcelable("linked", StaticMethods.linkedDateRange);
		if(mViewPager !=null){
			outState.putInt("child", mViewPager.getCurrentItem());
		}
		else{
			//shouldn't happen
			outState.putInt("child", 0);
		}
		outState.putBoolean("recurring", runRecurring);
	}



	public boolean onPrepareOptionsMenu(Menu menu){
		
		// Item 28, the hidden-tabs entry, is visible only when at least one tab is hidden.
		MenuItem item = menu.findItem(28);
		if(item != null){
			ArrayList<Integer> list = getHiddenIndexes();
			if(list.size() >0){
				item.setVisible(true);
			}
			else{
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Ids 17 and 28 match the items added in onCreateOptionsMenu.
			case 17:
				//exit
				exitApp();
				break;
			case 28:
			    showHiddenTabsDialog();

				break;
		
			}
	
		return super.onOptionsItemSelected(item);
		
	}
	

	/**
	 * The complement of getTabTitles, in ascending id order; it matches getHiddenTabStrings row
	 * for row.
	 */
	private ArrayList<Integer> getHiddenIndexes(){
		ArrayList<Integer> tabIndex = new ArrayList<>();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if(!sp.getBoolean(getString(R.string.pref_tabs_show_overview_key), true)){
			tabIndex.add(0);
		}
		if(!sp.getBoolean(getString(R.string.pref_tabs_show_expense_key), true)){
			tabIndex.add(1);
		}
		if(!sp.getBoolean(getString(R.string.pref_tabs_show_income_key), true)){
			tabIndex.add(2);
		}
		if(!sp.getBoolean(getString(R.string.pref_tabs_show_recurring_key), true)){
			tabIndex.add(3);
		}
		if(!sp.getBoolean(getString(R.string.pref_tabs_show_budgets_key), true)){
			tabIndex.add(4);
		}
		return tabIndex;
		
	}
	
	private ArrayList<String> getHiddenTabStrings(){
		ArrayList<String> tabStrings = new ArrayList<>();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if(!sp.getBoolean(getString(R.string.pref_tabs_show_overview_key), true)){
			tabStrings.add(getResources().getString(R.string.overview));
		}
		if(!sp.getBoolean(getString(R.string.pref_tabs_show_expense_key), true)){
			tabStrings.add(getResources().getString(R.string.expense));
		}
		if(!sp.getBoolean(getString(R.string.pref_tabs_show_income_key), true)){
			tabStrings.add(getResources().getString(R.string.income));
		}
		if(!sp.getBoolean(getString(R.string.pref_tabs_show_recurring_key), true)){
			tabStrings.add(getResources().getString(R.string.recur));
		}
		if(!sp.getBoolean(getString(R.string.pref_tabs_show_budgets_key), true)){
			tabStrings.add(getResources().getString(R.string.budget));
		}
		
		return tabStrings;
		
	}

	private void showHiddenTabsDialog() {
	   ArrayList<String> tabs = getHiddenTabStrings();
		// Each row is a hidden tab's title; the result callback converts the row back to an id.
		ListDialogFragment list = ListDialogFragment.newInstance("Hidden Tabs",tabs.toArray(new String[tabs.size()]),
				-1L, null, true);
		list.setListDialogResult(hiddenTabsDialogResult);
		list.setCancelable(true);
		list.show(getSupportFragmentManager(), "hidden_dialog");

	}

	@Override
	public void onBackPressed() {

		// The visible fragment gets the first chance to consume back; only unhandled presses exit
		// the app.
		int key = adapter.mPageReferenceMap.keyAt(mViewPager.getCurrentItem());
		// Each cast matches the fragment type getAdapterFragment creates for that tab id.
		switch(key){
			case 0:
				if(((OverviewFragment)adapter.getFragment(mViewPager.getCurrentItem())).backPressed()){
					return;
				}
				break;
			case 1:
			case 2:
				if(((ExpenseListFragment)adapter.getFragment(mViewPager.getCurrentItem())).onBackPressed()){
					return;
				}
				break;
			case 3:
				if(((RecurringListFragment)adapter.getFragment(mViewPager.getCurrentItem())).onBackPressed()){
					return;
				}
				break;
			case 4:
				if(((BudgetListFragment)adapter.getFragment(mViewPager.getCurrentItem())).onBackPressed()){
					return;
				}
				break;

		}
		exitApp();
	}



	/**
	 * Result 999 tells the calling activity to exit as well, and onActivityResult here treats 999
	 * the same way. finish() is called right away without waiting for the upload callbacks, which
	 * set the result when the upload ends.
	 */
	public void exitApp() {
		
		Log.d("DW","on EXIT APP.");
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		boolean auto_upload =sp.getBoolean("autoDropBoxUpload", false);
		boolean upload = sp.getBoolean("should_upload_drop_box", false);
		 
			// Uploads only when auto upload is on, a change is pending and an account is linked;
			// the pending flag is cleared only after a successful upload.
			DropBoxHelperV2 dbHelper = new DropBoxHelperV2(this);
			if((auto_upload && upload && dbHelper.hasToken())){ //upload to dropbox
				dbHelper.startUploadToDropBox(this, new UploadTask.Callback() {
					@Override
					public void onUploadComplete(FileMetadata result) {
						sp.edit().putBoolean("should_upload_drop_box",false).apply();
						setResult(999);
					}

					@Override
					public void onError(Exception e) {
						setResult(999);
						Toast.makeText(TabsActivity.this, "Error Uploading to Dropbox",Toast.LENGTH_SHORT).show();

					}
				}, "autoDroidWalletDropBoxFile");

			}

        else{
 			setResult(999);
        }
		
		finish();
		
	}

	public void resetPauseTime(){
		// -1 in "pause" clears the stored pause time; onDestroy calls this.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("pause", -1).apply();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Orders 9 and 10 place the hidden-tabs item before the exit item.
		boolean success = super.onCreateOptionsMenu(menu);
		//add items.
		menu.add(0, 28, 9, R.string.show_hidden_tabs);
		MenuItem item = menu.add(0,17, 10, R.string.exit_app);
		item.setIcon(R.drawable.ic_cancel_white_24dp);
		
		return success;
	}



	/**
	 * Any child activity returning 999, such as HiddenTabHolder from request 12345, makes this
	 * activity exit too.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		 super.onActivityResult(requestCode, resultCode, intent);
		 if(resultCode == 999){
			 exitApp();
		 }
		
		 
	}
	/**
	 * Stores f under the given key, replacing any earlier entry, so lookups by tab id find it.
	 */
	public void updateWeakReference(Fragment f, int position){
		adapter.mPageReferenceMap.put(position, f);
	}

	public static boolean isUSLocale(Context c){
		// Each link is null-checked; the result is true only when the ISO3 country code is "USA".
		return c != null && c.getResources() != null && c.getResources().getConfiguration() != null && c.getResources().getConfiguration().locale !=null && c.getResources().getConfiguration().locale.getISO3Country().equals("USA");
	}

		/**
		 * mTabs maps page index to tab id and title; mPageReferenceMap caches created fragments
		 * keyed by tab id.
		 */
		private class TitlePagerAdapter extends FragmentStatePagerAdapter {
			private SparseArray<String> mTabs;
			private SparseArray<Fragment> mPageReferenceMap;

			public TitlePagerAdapter(AppCompatActivity activity) {
				super(activity.getSupportFragmentManager());
				mPageReferenceMap = new SparseArray<>();
				mTabs = new SparseArray<>();
			}

			public void setTabs(SparseArray<String> tabs) {
				mTabs = tabs;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				int key = mTabs.keyAt(position);
				Log.d("DW", "Title: " + mTabs.get(key).toUpperCase());
				return mTabs.get(key).toUpperCase();
			}



			@Override
			public Fragment getItem(int position) {
				Log.d("DW", "get Fragment " + position);
				Fragment item = getAdapterFragment(position);
				int key = mTabs.keyAt(position);
				mPageReferenceMap.put(key, item);
				return item;
			}

			/**
			 * Maps a page's tab id to its fragment. ExpenseListFragment serves both expenses (0)
			 * and income (1); an unknown id gives null.
			 */
			public Fragment getAdapterFragment(int pos) {
				Log.d("DW", "Get Adapter Fragment: " + pos);
				int tabId = mTabs.keyAt(pos);
				switch (tabId) {
					case 0:
						//overview
						return OverviewFragment.newInstance();
					case 1:
						//expense list
						return ExpenseListFragment.newInstance(0);
					case 2:
						//income list
						return ExpenseListFragment.newInstance(1);
					case 3:
						//recuring transaction fragment
						return RecurringListFragment.newInstance(0);
					case 4:
						//budget fragment
						return BudgetListFragment.newInstance();

					default:
						return null;

				}
			}

			/**
			 * Indexes into the reference map, so position n returns the fragment with the n-th
			 * smallest cached tab id.
			 */
			public Fragment getFragment(int position) {
				int key = mPageReferenceMap.keyAt(position);
				return mPageReferenceMap.get(key);
			}



			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes the entry whose key equals the page position.
				super.destroyItem(container,position,object);
				mPageReferenceMap.remove(position);

			}

			@Override
			public int getCount() {
				return mTabs.size();

			}
		}



	public void onPause(){
		super.onPause();
		// Records the pause time for the pin check and pauses the ad.
		BaseActivity.setPauseTime(this);
		if(adView != null)
			adView.pause();
	}


	/**
	 * Recreates settings when needed, since onDestroy sets them to null.
	 */
	public GlobalSettings getGlobalSettings(){
		if(globalSettings == null){
			globalSettings = new GlobalSettings(this);
		}
		
		return globalSettings;
	}



	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("DW","Tabs on resume. "+initialLoad);

		// The first resume skips reloading because onCreate just loaded the settings; later
		// resumes record the resume time and refresh settings and globals.
		if(!initialLoad) {
			BaseActivity.setResumeTime(this);
			globalSettings.updateGlobalSettings(this);
			StaticMethods.updateGlobalVariables(this, globalSettings);
		}
		initialLoad =false;
		// Signals the Android backup service on every resume.
		callBackupManager(this);
		// onCreate may restore the linked range from saved state; otherwise it is created here.
		if(StaticMethods.linkedDateRange == null) {
			StaticMethods.linkedDateRange = new DateRange(globalSettings);
			StaticMethods.linkedDateRange.setInitialDateRange("tabs resume.");
		}
		
		Log.d("DW", "At the end of on resume function Tabs Activity.");
		if(adView != null)
			adView.resume();
		
		// Runs last so the progress dialog and updater start after the rest of resume.
		checkToAddRecurringPayments();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

	}

	/**
	 * Builds the pager that was deferred during recurring processing and colors the saved page.
	 * commitAllowingStateLoss lets the dialog removal run after state is saved. When the progress
	 * reference was lost, the dialog is found by tag. Clearing progress and updater stops later
	 * checks from dismissing anything.
	 */
	public void recurringTaskCompleted() {
		Log.d("DW","on Reccurring Task Completed.");
		runRecurring=false;
		setAdapterInfo();
		
		changeTabColorByPosition(initialTabColorPosition,false);
		if(progress !=null){
			getSupportFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();
		}
		else{
			DialogProgressFragment frag = (DialogProgressFragment)getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG");
			if(frag !=null){
				frag.dismiss();
			}
		}
		progress = null;
		updater = null;
	}



	public void checkToAddRecurringPayments(){
		Log.d("DW","check to run recurring crap.");
		// Shows a non-cancelable progress dialog tagged PROGRESS_DIALOG and starts the updater 200
		// ms later on the main looper. The flag is cleared so this runs once per start.
		if (runRecurring) {

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			progress =DialogProgressFragment.newInstance("Please Wait", "Adding Recurring Transactions");
			progress.setCancelable(false);
			transaction.add(progress,"PROGRESS_DIALOG");
			transaction.addToBackStack(null);
			transaction.commitAllowingStateLoss();
			updater = new UpdateRecurringTransactions(null, this, Calendar.getInstance(), -1L, 0);
			mUpdaterHandler = HandlerCompat.createAsync(Looper.getMainLooper());

			mUpdaterHandler.postDelayed(new Runnable() {
				public void run() {
					updater.execute();
				}
			}, 200);
			runRecurring =false;
		}

		// With no updater pending, any leftover progress dialog is dismissed.
		if(updater == null) {
			if (progress != null) {
				progress.dismiss();
			}
		}


	}

	/**
	 * Finds the page index of tab id pos in the reference map. It returns 25 for the current page,
	 * 800 for an adjacent page and 1300 for pages farther away. Index 0 or a missing id (-1)
	 * returns 0. Example: current page 2 and an index of 3 give 800.
	 */
	public int getDelayTime(int pos){
		int pageIndex = adapter.mPageReferenceMap.indexOfKey(pos);

		//index key to get actually position.

		if(pageIndex >0){
			if(pageIndex == mViewPager.getCurrentItem()){
				//the current page selected
				return 25;
			}
			else if((Math.abs(pageIndex-mViewPager.getCurrentItem())) ==1){
				//if the current page selected adjacent to the values
				return 800;
			}
			else{
				return 1300;
			}

		}else{
			//if its 0 its the overview fragment
			return 0;
		}

	}

    public static void callBackupManager(Context activity){

            // Tells the Android backup service that app data changed.
            new BackupManager(activity).dataChanged();
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("DW","Tabs Destroy.");
		// Clears the pause time, closes managed cursors, destroys the ad view, clears static state
		// and drops settings.
		resetPauseTime();
		destroyManagedCursors();
		StaticMethods.destroyAdMobView(adView);
		StaticMethods.destroyStaticVariables();
		globalSettings = null;

	}


	/**
	 * Does nothing before the adapter exists, which is the case while recurring transactions are
	 * being added. Keys are the fixed tab ids 0, 3 and 4.
	 */
	public void resetRecurringAndBudgetLists(boolean resetBudgets, boolean resetRecurring) {
		if(adapter != null) {
			// The overview is refreshed whenever cached; resetBudgets refreshes budgets and
			// resetRecurring refreshes recurring items.
			if (adapter.mPageReferenceMap.get(0) != null) {
				OverviewFragment overviewFragment = (OverviewFragment) adapter.mPageReferenceMap.get(0);
				if (overviewFragment != null) {
					overviewFragment.resume();
				}
			}

			if (resetBudgets && adapter.mPageReferenceMap.get(4) != null) {
				BudgetListFragment budgetFragment = (BudgetListFragment) adapter.mPageReferenceMap.get(4);
				if (budgetFragment != null) {
					budgetFragment.onResume();
				}
			}

			if (resetRecurring && adapter.mPageReferenceMap.get(3) != null) {
				RecurringListFragment recurringFragment = (RecurringListFragment) adapter.mPageReferenceMap.get(3);
				if (recurringFragment != null) {
					recurringFragment.resume();
				}
			}
		}
	}


	/**
	 * Runs only when date ranges are linked. It refreshes the cached overview, expense and income
	 * fragments, tab ids 0–2, other than the tab id passed in.
	 */
	public void setInformationChanger(int position) {
		if (!globalSettings.isLinked) {
			return;
		}
		for (int i = 0; i < 3; i++) {
			if (i != position) {
				// Runs once for each tab other than position.
				adapter.notifyDataSetChanged();

				Fragment f = adapter.mPageReferenceMap.get(i);
				if (f != null) {
					//the fragment's view is gone, so rebuild the adapter.
					if (f.getView() == null) {
						mViewPager.setAdapter(null);
						setAdapterInfo();
						TitlePagerAdapter newAdapter = (TitlePagerAdapter) mViewPager.getAdapter();
						f = newAdapter.getItem(newAdapter.mTabs.indexOfKey(i));

					}

					if (position != 0 && i == 0) {
						((OverviewFragment) f).resume();
					}

					if (position != 1 && i == 1) {
						((ExpenseListFragment) f).resume();
					}

					if (position != 2 && i == 2) {
						((ExpenseListFragment) f).resume();
					}
				}


			}
		}
	}



    /**
     * Tracks cursors in place of the Activity's own management; duplicates are ignored and all are
     * closed in onDestroy.
     */
    private final ArrayList<Cursor> managedCursors = new ArrayList<Cursor>();

    @Override
    public void startManagingCursor(Cursor c) {
        // The list is locked for each add, remove and close pass.
        synchronized (managedCursors) {
            if (!managedCursors.contains(c))
                managedCursors.add(c);
        }

    }

    @Override
    public void stopManagingCursor(Cursor c) {
        synchronized (managedCursors) {
            managedCursors.remove(c);
        }

    }

    private void destroyManagedCursors() {
        synchronized (managedCursors) {
            for (Cursor c : managedCursors)
                c.close();
        }
    }


	public void createInterstitial() {

		// Full purchases skip this; otherwise the ad counter advances while it is below the next
		// showing threshold.
		boolean isFullVersion = GlobalSettings.getIsFullPurchase(this);
		if(isFullVersion){
			return;
		}
		if(globalSettings.interstitial_next_showing > globalSettings.interstitial_counter){
			globalSettings.addToTheAdCounter(this, false);
		}
 
}


	/**
	 * Lists the version codes that get a dialog; it must stay in step with getUpdateDialogMessage.
	 */
	public boolean displayUpdateDialog(int version) {
		switch (version) {
			case 39:
			case 58:
			case 44:
			case 45:
				return true;
			default:
				return false;

		}
	}
}
