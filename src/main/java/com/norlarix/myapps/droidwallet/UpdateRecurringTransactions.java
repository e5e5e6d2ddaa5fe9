/*
 * Runs in the background to post due recurring transactions as expenses or incomes and to move
 * each recurring row's next_date_add forward. doInBackground opens the shared MoneyDbAdapter and
 * loads either one recurring row or every row due by mDate. For each row, it adds a transaction
 * and advances the date through NextDateHelper until next_date_add is after mDate. onPostExecute
 * then runs the auto-export check and notifies the fragment, or the activity if no fragment was
 * given.
 */
package com.norlarix.myapps.droidwallet;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norlarix.myapps.droidwallet.Fragments.RecurringListFragment;
import com.norlarix.myapps.droidwallet.Fragments.SettingsFragment;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import java.text.ParseException;
import java.util.Calendar;

public class UpdateRecurringTransactions extends AsyncTask<Void,Void,Void>
{

	/**
	 * Cut-off date: rows are processed while their next_date_add, formatted the same way, sorts at
	 * or before it.
	 */
	private Calendar mDate;
	private MoneyDbAdapter mDb;
	private long recurringId; 
	private NextDateHelper helper;
	private Activity mActivity;
	private Fragment mFragment;
	private View mView;
	/**
	 * Flag 1 together with a view from setViewToAnimate makes onPostExecute refresh the
	 * RecurringListFragment list.
	 */
	private int mFlag=0;
	
	/*
	* recurringId > 0 adds that one recurring row
	* recurringId 0 or less adds every row that is due
	 */
	public UpdateRecurringTransactions(Fragment fragment,Activity activity,Calendar date,long recId,int flag)
	{
		mFragment=fragment;
		mActivity=activity;
		mDate=date;
		recurringId=recId;
		mFlag=flag;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		// Runs on every completion, including when no rows were found.
		SettingsFragment.checkAutoExport(mActivity, mActivity);
		// The fragment takes priority over the activity. It must be a BaseFragment, and a
		// RecurringListFragment when the flag is 1, or the cast throws.
		if(mFragment!=null)
		{
			((BaseFragment)mFragment).recurringTaskCompleted();
			if(mFlag==1&&mView!=null)
			{
				((RecurringListFragment)mFragment).setList(false);
			}
		}
		else if(mActivity!=null)
		{
			((TabsActivity)mActivity).recurringTaskCompleted();
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		helper=new NextDateHelper();
	}
	
	@Override
	protected Void doInBackground(Void... param)
	{
		try {
			// The adapter comes from getInstance and is opened only if it is not already open.
			if(mDb==null)
			{
				mDb=MoneyDbAdapter.getInstance(mActivity);
				if(!mDb.isOpen())
					mDb.open();
			}
			Cursor result=null;
			if(recurringId>0)
			{
				result=mDb.getRecurringTransactionForSoloAdd(recurringId);
			}
			else
			{
				// Dates are compared as strings in the StaticMethods.inDate format, so that format
				// has to sort in date order for this query and the loop below.
				result=mDb.getRecurringTransactionsForAutoAdd(StaticMethods.inDate.format(mDate.getTime()));
			}
			if(result!=null)
			{
				String nextDateAdd,firstDate;
				boolean active=false;
				int type,type_id;
				double amount;
				//read the recurring transactions, add the active ones that are due
				//and move next_date_add in the database past the current date
				long id;
				result.moveToFirst();
				while(!result.isAfterLast())
				{	
					String changedNextDate,comment;
					type=result.getInt(result.getColumnIndexOrThrow("type_flag"));
					type_id=result.getInt(result.getColumnIndexOrThrow("t_type"));
					amount=result.getDouble(result.getColumnIndexOrThrow("t_amount"));
					comment=result.getString(result.getColumnIndexOrThrow("t_comment"));
					nextDateAdd=result.getString(result.getColumnIndexOrThrow("next_date_add"));
					firstDate=result.getString(result.getColumnIndexOrThrow("first_date"));
					changedNextDate=result.getString(result.getColumnIndexOrThrow("changed_next_date"));
					if(result.getInt(result.getColumnIndexOrThrow("is_active"))==1)
						active=true;
					else
						active=false;
					
					// Loops so a row that missed several intervals catches up. For example, if
					// next_date_add is three intervals behind mDate, three transactions are added
					// and the date is advanced and written three times. Inactive rows skip the add
					// but still advance.
					while(nextDateAdd.compareTo(StaticMethods.inDate.format(mDate.getTime()))<=0)
					{
						if(active)
							addTransaction(type,type_id,amount,comment,changedNextDate);
						helper.setCalendarDate(StaticMethods.inDate.parse(nextDateAdd));
						helper.setChangedDate(StaticMethods.inDate.parse(changedNextDate));
						helper.setInterval(result.getInt(result.getColumnIndexOrThrow("interval_type")));
						helper.setStartDateString(firstDate);
						changedNextDate=helper.setAndGetNextDateForDatabase();
						id=result.getLong(result.getColumnIndexOrThrow("_id"));
						// The computed date feeds both the next transaction's date and the loop's
						// comparison.
						nextDateAdd=changedNextDate;
						mDb.updateRecurringNextdate(id, changedNextDate);
					}
					result.moveToNext();
				}
				result.close();
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void setViewToAnimate(View v)
	{
		mView=v;
	}
	
	public void addTransaction(int type,long type_id,double amount,String comment,String date)
	{
		// type_flag 0 adds an expense; any other value adds an income.
		if(type==0)
		{
			mDb.createExpense(amount,type_id,date,comment);
		}
		else
		{
			mDb.createIncome(amount,type_id,date,comment);
		}
	}
}
