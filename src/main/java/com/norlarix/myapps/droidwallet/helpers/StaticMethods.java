package com.norlarix.myapps.droidwallet.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norlarix.myapps.droidwallet.CalculatorFragment;
import com.norlarix.myapps.droidwallet.Classes.Budget;
import com.norlarix.myapps.droidwallet.Classes.Transaction;
import com.norlarix.myapps.droidwallet.Fragments.AddBudgetFragment;
import com.norlarix.myapps.droidwallet.Fragments.AddTransactionFragment;
import com.norlarix.myapps.droidwallet.Fragments.SettingsFragment;
import com.norlarix.myapps.droidwallet.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Just a set of static methods to be used by various parts of the application.<br>
 * These methods, for example, help to determine which fragments to show and to check
 * if a certain fragment is already being shown. <br>
 * Also, all global variables are stored here.
 *
 */
public class StaticMethods {

	/** to convert dates to SQLite which are usually in yyyy-MM-dd format */
	public static SimpleDateFormat inDate = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Depending on the global setting, will print the date out into this
	 * format
	 */
	public static SimpleDateFormat outDate = new SimpleDateFormat("MM-dd-yyyy");

	/**
	 * Uses the device's default locale. updateGlobalVariables only replaces it while it is null;
	 * otherwise it changes just the currency, so number separators stay in the default locale.
	 */
	public static NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

	/**
	 * Will be initialized if the application has a LinkedDateRange, otherwise will be null<br>
	 * It is reset by destroyStaticVariables().
	 */
	public static DateRange linkedDateRange = null;

	/**
	 * Will update the outDate and currencyFormat variables from the passed in settings
	 * so that the other classes don't need to reinit them every time.
	 * @param context
	 */
	public static void updateGlobalVariables(Context context, GlobalSettings settings){
		if(outDate == null)
			outDate = new SimpleDateFormat("MM-dd-yyyy");

		Log.d("DW", "outDate = " + settings.datePattern);
		// A stored pattern that SimpleDateFormat rejects throws IllegalArgumentException here.
		outDate.applyPattern(settings.datePattern);

		// The locale is used only for its currency here, unless currencyFormat is still null.
		Locale locale = SettingsFragment.getLocaleForDefaultCurrency(context, settings.defaultCurrencyCode);
		if(currencyFormat == null)
			currencyFormat = NumberFormat.getCurrencyInstance(locale);

		currencyFormat.setCurrency(Currency.getInstance(locale));
	}

	public static void destroyAdMobView(AdView av){
		if(av != null){
			av.destroy();
		}
	}

	/**
	 * Just loads up the ad mob and sets it up so that we don't have to
	 * do it again in other places
	 * @param context
	 * @param adView
	 */
	public static void setupAdMobInformation(Context context, AdView adView){
		Log.d("DW", " Loading Ad Mob.");
		if(adView != null) {
			// For full purchases the view is disabled, destroyed and hidden rather than loaded, so
			// no ad request is ever made.
			if(GlobalSettings.getIsFullPurchase(context)){
				adView.setEnabled(false);
				adView.destroy();
				adView.setVisibility(View.GONE);
			} else {
				// The listener hides the view until the first ad loads.
				adView.setAdListener(new MyAdListener(adView));
				AdRequest adRequest = new AdRequest.Builder().build();

				adView.loadAd(adRequest);
			}
		}
	}

	/**
	 * Static method for storing if we should upload the changes to the cloud or not.
	 */
	public static void setUploadToDropBox(Context context, boolean shouldUpload){
		// Stored synchronously with commit().
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("should_upload_drop_box", shouldUpload).commit();
	}

	/**
	 * Resets the static linked date range.
	 */
	public static void destroyStaticVariables(){
		linkedDateRange = null;
	}

	public static ShapeDrawable getOvalShapeDrawable(int color){
		final ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(color);
		circle.getPaint().setAntiAlias(true);
		circle.getPaint().setDither(true);
		return circle;
	}

	public static TransitionDrawable getOvalTransitionDrawable(int color1, int color2){
		ShapeDrawable circle1 = getOvalShapeDrawable(color1);
		ShapeDrawable circle2 = getOvalShapeDrawable(color2);
		// TransitionDrawable starts on the first layer (color1). startTransition fades it to
		// color2.
		return new TransitionDrawable(new Drawable[] {circle1, circle2});
	}

	public static void showAddBudgetFragment(Budget budget, FragmentManager fm){
		// Adds only when no fragment with this tag exists, so repeated calls do not stack
		// duplicate budget fragments.
		final AddBudgetFragment frag = (AddBudgetFragment) fm.findFragmentByTag("ADD_BUDGET_FRAG");
		if(frag == null){
			final AddBudgetFragment addBudFrag = AddBudgetFragment.newInstance(budget);
			fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
					R.anim.slide_in_right, R.anim.slide_out_right)
			.add(R.id.fragment_container_all, addBudFrag, "ADD_BUDGET_FRAG")
			.commit();
		}
	}

	public static void showCalculatorFragment(String startingValue, FragmentManager fm){
		CalculatorFragment frag = CalculatorFragment.newInstance(startingValue);
		fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
				R.anim.slide_in_right, R.anim.slide_out_right)
				.add(R.id.fragment_container_all, frag, "Calculator_Tag")
				.commit();
	}

	/**
	 * Will return if the calculator fragment is currently showing
	 * @param fm
	 * @return
	 */
	public static boolean isCalculatorShowing(FragmentManager fm){
		CalculatorFragment cal = (CalculatorFragment) fm.findFragmentByTag("Calculator_Tag");
		// Returns false when no calculator has been added, as well as when it is added but not
		// visible.
		return cal == null ? false : cal.isVisible();
	}

	public static void setAddTransactionSpinner(FragmentManager fm){
		final AddTransactionFragment frag = (AddTransactionFragment) fm.findFragmentByTag("ADD_TRAN_FRAG");
		if(frag != null){
			frag.updateSpinner();
		}
	}

	/**
	 * The amount goes to whichever add fragment exists, and negative amounts are dropped. The
	 * calculator is removed whatever the amount.
	 */
	public static void setAddTransactionAmount(FragmentManager fm, double amount){
		final AddTransactionFragment frag = (AddTransactionFragment) fm.findFragmentByTag("ADD_TRAN_FRAG");
		if(frag != null){
			// Negative amounts are ignored
			if(amount >= 0)
				frag.setAmountText(amount);
		}
		final AddBudgetFragment budgFrag = (AddBudgetFragment) fm.findFragmentByTag("ADD_BUDGET_FRAG");
		if(budgFrag != null) {
			if(amount >= 0) {
				budgFrag.setAmountText(amount);
			}
		}
		final CalculatorFragment cal = (CalculatorFragment) fm.findFragmentByTag("Calculator_Tag");
		if(cal != null){
			fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
					R.anim.slide_in_right, R.anim.slide_out_right)
			.remove(cal).commit();
		}
	}

	public static void showAddTransactionFragment(int addTransactionFlag, int transactionTypeFlag, Transaction tran,
			final FragmentManager fm, final int delay){
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the main thread.
		final Handler h = new Handler();
		final Fragment frag = fm.findFragmentByTag("ADD_TRAN_FRAG");
		// The existence check runs now, not when the delayed add runs.
		if(frag != null)
			return;
		final AddTransactionFragment addtran = AddTransactionFragment.newInstance(transactionTypeFlag,
				addTransactionFlag, tran);
		// The fragment is added only after the given delay
		h.postDelayed(new Runnable() {
			@Override
			public void run() {

				fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
						R.anim.slide_in_right, R.anim.slide_out_right).add(R.id.fragment_container_all,
								addtran, "ADD_TRAN_FRAG").commit();
			}
		}, delay);
	}

	/**
	 * Just removes the fragment that is passed in.  Also, just
	 * checks to see if there is a fragment in that tag, if not, then
	 * doesn't do anything.
	 * @param fm
	 * @param tag
	 */
	public static void removeAddFragment(FragmentManager fm, String tag){
		Fragment frag = fm.findFragmentByTag(tag);
		if(frag != null) {
			fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
					R.anim.slide_in_right, R.anim.slide_out_right).remove(frag).commit();
		}
	}

	/**
	 * Will return a budget
	 * @param fm
	 * @return Returns null if there is not addBudgetFragment being shown
	 */
	public static Budget getBudgetFromAddBudgetFragment(FragmentManager fm){
		AddBudgetFragment frag = (AddBudgetFragment) fm.findFragmentByTag("ADD_BUDGET_FRAG");
		if(frag == null)
			return null;
		return frag.getCurrentBudget();
	}

	/**
	 * Will return a transaction variable if the add fragment is even showing and null
	 * if the fragment isn't showing
	 * @param fm
	 * @return
	 */
	public static Transaction getTransactionFromAddFragment(FragmentManager fm){
		AddTransactionFragment frag = (AddTransactionFragment) fm.findFragmentByTag("ADD_TRAN_FRAG");
		if(frag == null)
			return null;
		return frag.getCurrentTransaction();
	}

	/**
	 * Will set the instance state variables for the add fragment when the app is sleeping.
	 * @param fm
	 * @param outState
	 */
	public static void setAddFragmentVariablesForSaveState(FragmentManager fm, Bundle outState){
		AddTransactionFragment frag = (AddTransactionFragment) fm.findFragmentByTag("ADD_TRAN_FRAG");
		// With no add fragment nothing is written, so readers of this Bundle must handle both keys
		// being absent.
		if(frag == null)
			return;
		outState.putParcelable("add_tran_tran", frag.getCurrentTransaction());
		outState.putInt("add_tran_flag", frag.getAddFragmentFlag());
	}

	/**
	 * Will check if the fragment with the passed in tag is currently showing.
	 * @param fm
	 * @return
	 */
	public static boolean isAddFragmentShowing(FragmentManager fm, String tag){
		Fragment frag = fm.findFragmentByTag(tag);
		if(frag == null){
			return false;
		} else {
			if(frag.isVisible()){
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Should be called to check the empty view to see if we should
	 * show it or not.  Will also return if we have showed the image.
	 * @param emptyViewImage The image view to show.
	 * @param size The number of items; the empty view is shown when it is 0.
	 * @return True if we are showing empty view, false otherwise
	 */
	public static boolean checkToShowEmptyView(View emptyViewImage, int size){
		// Only exactly 0 shows the empty view. Any other value, including a negative one, hides
		// it.
		if(size == 0){
			animateEmptyViewIn(emptyViewImage);
			return true;
		} else {
			animateEmptyViewOut(emptyViewImage);
			return false;
		}
	}

	public static void animateEmptyViewIn(View emptyView){
		// Slides back to the view's rest position (translationY 0) over 250 ms.
		ViewPropertyAnimator.animate(emptyView).translationY(  0 ).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator()) ;
	}

	public static void animateEmptyViewOut(View emptyView){
		// Moves the view 250 px up over 250 ms. hideEmptyView uses the same offset.
		ViewPropertyAnimator.animate(emptyView).translationY(  -250 ).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Instantly hides the empty view by moving the y up.
	 * After 100 ms the view is set visible again while still moved up.
	 * @param emptyView
	 */
	public static void hideEmptyView( final View emptyView){
		// A duration of 0 applies the offset immediately. The view then becomes visible 100 ms
		// later while still shifted 250 px up, ready for animateEmptyViewIn.
		ViewPropertyAnimator.animate(emptyView).translationY( - 250 ).setDuration( 0 ).setInterpolator(new AccelerateDecelerateInterpolator());
		emptyView.postDelayed(new Runnable() {
			@Override
			public void run() {
				emptyView.setVisibility(View.VISIBLE);
			}
		}, 100);
	}

	/**
	 * Just hides the keyboard if it is being showed.  Passes in the activity to get the status and to show if to hide or not.
	 * @param activity The activity that holds the visible edit text.
	 */
	public static void hideSoftKeyBoard(Activity activity){
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		// getCurrentFocus() can be null, and a window token is needed to hide the keyboard.
		if(imm.isAcceptingText() && focus != null){
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * Just a convenience method so we don't have to remember the variables, just call this
	 * returns true if the style is light
	 * @param mContext
	 * @return
	 */
	public static boolean isThemeLight(Context mContext){
		// Theme 1 is light. isOldSchool treats 2 as the oldschool style.
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt("defaultTheme", 1) == 1;
	}
}
