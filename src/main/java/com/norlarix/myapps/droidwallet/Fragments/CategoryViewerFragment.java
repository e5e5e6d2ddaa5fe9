/*
 * Shows transactions, plain or recurring, in a RecyclerView and forwards row popup choices to the
 * parent fragment. The adapter can exist before the view, through initializeAdapter or the first
 * updateTransactionInformation, and is attached in onCreateView or onActivityCreated; its row
 * layout and income/expense flag are fixed when it is created. Later updates either swap the list
 * instantly or replay it as animated removals and insertions, and single rows can be added,
 * replaced or removed. Each popup is built from the tapped row's kind, and the chosen id,
 * position, transaction and anchor view go to the parent through
 * TransactionViewerPopupMenuInterface.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlarix.myapps.droidwallet.Classes.RecurringTransaction;
import com.norlarix.myapps.droidwallet.Classes.Transaction;
import com.norlarix.myapps.droidwallet.Classes.TransparentItemDivider;
import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

public class CategoryViewerFragment extends Fragment{
    /**
     * The parent fragment implements this. id is the popup item's array index, so its meaning
     * depends on which menu was built.
     */
    public interface TransactionViewerPopupMenuInterface{
		public void onPopupMenuSelected(int id, int childPosition, Transaction child, View view);
	}
    private RecyclerView mRecyclerViewer;
    /**
     * Holds the last list given to updateDataSet. Here it is only read for logging in
     * onActivityCreated.
     */
    private ArrayList<Transaction> transactionList;
    private TransactionRecyclerAdapter adapter;
    /**
     * Labels for the recurring-transaction menus. They are filled in onActivityCreated because
     * getString needs an attached fragment.
     */
    private String[] differentDateMenu = null;
    private String[] sameDateMenu = null;

    public CategoryViewerFragment(){}

    /**
     * The adapter must already exist, from initializeAdapter or updateTransactionInformation, or
     * this call fails.
     */
    public void addItem(Transaction newItem){
        adapter.addItem(newItem);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.transaction_recycler_viewer, null);
        mRecyclerViewer = (RecyclerView) rootView.findViewById(R.id.transaction_recycler);
        // An adapter built before the view existed gets attached here.
        if(adapter != null) {
            mRecyclerViewer.setAdapter(adapter);
        }
        mRecyclerViewer.setLayoutManager(new LinearLayoutManager(getActivity()));
        Log.d("DW","Save cat create view saved == " + (savedInstanceState == null));
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(adapter != null){
            Log.d("DW", "save cat state adapter");
            // Stores the adapter's current rows as parcelables under adapter_items. Nothing is
            // stored when no adapter exists.
            outState.putParcelableArrayList("adapter_items", adapter.mDataSet);
        }
        Log.d("DW","Save Category Viewer Fragment.");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu labels need resources, and these are available once the activity is created.
        initializeStringsForContextMenu();
        Log.d("DW", "Save category: activity bundle: adapter: " + (savedInstanceState == null));
        // Attaches an adapter that was created while no recycler was available to receive it.
        if(adapter != null){
            Log.d("DW", "Save category: not null, there is something there.");
            mRecyclerViewer.setAdapter(adapter);
        }
        if(transactionList != null)
            Log.d("DW", "Save category: list is not null.");
        else
            Log.d("DW", "Save category: list is is null.");
    }

    public void addColoredDividerLine(int color){
        mRecyclerViewer.addItemDecoration(new TransparentItemDivider(getActivity(), LinearLayoutManager.VERTICAL, color));
    }

    /**
     * Updates data only on transaction that is at position
     * @param positionInList position of the transaction in the list
     * @param updatedChild newly updated transaction
     */
    public void updateTransaction(int positionInList, Transaction updatedChild, boolean animate){
        // Replaces one element in place and redraws only that row. positionInList must be within
        // the adapter's list, and the adapter must exist. Both branches leave an animator
        // installed afterwards.
        if(animate) {
            if (mRecyclerViewer.getItemAnimator() == null)
                mRecyclerViewer.setItemAnimator(new DefaultItemAnimator());
            adapter.mDataSet.set(positionInList, updatedChild);
        }else{
            mRecyclerViewer.setItemAnimator(null);
            adapter.mDataSet.set(positionInList, updatedChild);
            mRecyclerViewer.setItemAnimator(new DefaultItemAnimator());
        }
        adapter.notifyItemChanged(positionInList);
    }
    public void removeItem(int position){
        if(adapter != null) {
            adapter.removeItem(position);
        }
    }
    /**
     * Returns the adapter's row count and fails if no adapter exists yet.
     */
    public int getCategoryCount(){
        return adapter.getItemCount();
    }
    /**
     * Unlike updateTransactionInformation, this needs an existing adapter and recycler, and it
     * keeps a reference to freshDataSet in transactionList.
     */
    public void updateDataSet(ArrayList<Transaction> freshDataSet, boolean animate){
        this.transactionList = freshDataSet;
        if(animate){
            mRecyclerViewer.setItemAnimator(new DefaultItemAnimator());
            adapter.updateDataSet(freshDataSet);
        }else{
            mRecyclerViewer.setItemAnimator(null);
            adapter.updateData(freshDataSet);
        }
    }

    /**
     * Starts from an empty list, so rows can then be added one at a time with addItem.
     */
    public void initializeAdapter(int transactionLayoutId, int transactionFlag){
        adapter = new TransactionRecyclerAdapter(new ArrayList<Transaction>(), transactionLayoutId, transactionFlag);
    }
    /**
     * The first call creates the adapter with the given layout and flag, and attaches it only if
     * the view exists. Later calls reuse that adapter, so transactionLayoutId and transactionFlag
     * are ignored and only the data changes.
     */
    public void updateTransactionInformation(int transactionLayoutId, ArrayList<Transaction> freshDataSet, boolean animate, int transactionFlag){
        if(adapter == null){
            adapter = new TransactionRecyclerAdapter(freshDataSet, transactionLayoutId, transactionFlag);
            if(mRecyclerViewer != null) {
                mRecyclerViewer.setAdapter(adapter);
            }
        }else if(animate){
            mRecyclerViewer.setItemAnimator(new DefaultItemAnimator());
            adapter.updateDataSet(freshDataSet);
        }else{
            mRecyclerViewer.setItemAnimator(null);
            adapter.updateData(freshDataSet);
        }
    }

    public void removeTransactionFragment(FragmentManager fm, boolean withAnimation){
        // A true dual_pane resource keeps the list visible, and nothing is committed.
        boolean isDualPane = getResources().getBoolean(R.bool.dual_pane);
        if(isDualPane)
            return;
        if(withAnimation) {
            fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                    R.anim.slide_in_right, R.anim.slide_out_right).hide(this).commit();
        }else{
            fm.beginTransaction().hide(this).commit();
        }
    }
    public void showTransactionFragment(FragmentManager fm, int itemLayoutId, ArrayList<Transaction> dataSet, int transactionFlag, boolean withAnimation){
        // Animates the data change only if the list is already showing. A hidden list takes the
        // data instantly and then slides in.
        updateTransactionInformation(itemLayoutId, dataSet, withAnimation && this.isVisible(), transactionFlag);
        if(!this.isVisible()){
            fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                    R.anim.slide_in_right, R.anim.slide_out_right).show(this).commit();
        }
    }

    /**
     * Builds both recurring menus, and each label's array index becomes its menu item id.
     * differentDateMenu has 8 labels because original_date sits at index 5, which pushes
     * activate/deactivate to 6 and delete to 7; sameDateMenu has those two at 5 and 6.
     */
    public void initializeStringsForContextMenu(){
        differentDateMenu = new String[8];
        differentDateMenu[0] = getString(R.string.edit_recurring_transaction);
        differentDateMenu[1] = getResources().getString(R.string.add_next_date);
        differentDateMenu[2] = getResources().getString(R.string.add_until);
        differentDateMenu[3] = getResources().getString(R.string.change_next);
        differentDateMenu[4] = getResources().getString(R.string.skip_one);
        differentDateMenu[5] = getResources().getString(R.string.original_date);
        differentDateMenu[6] = getResources().getString(R.string.decativate);
        differentDateMenu[7] = getResources().getString(R.string.delete_recurring);

        sameDateMenu = new String[7];
        sameDateMenu[0] = getString(R.string.edit_recurring_transaction);
        sameDateMenu[1] = getResources().getString(R.string.add_next_date);
        sameDateMenu[2] = getResources().getString(R.string.add_until);
        sameDateMenu[3] = getResources().getString(R.string.change_next);
        sameDateMenu[4] = getResources().getString(R.string.skip_one);
        sameDateMenu[5] = getResources().getString(R.string.decativate);
        sameDateMenu[6] = getResources().getString(R.string.delete_recurring);
    }

    @SuppressWarnings("unchecked")
	public class TransactionRecyclerAdapter extends RecyclerView.Adapter<TransactionRecyclerAdapter.ViewHolder>{

        private ArrayList<Transaction> mDataSet;
        /**
         * A value of 1 selects the income edit and delete labels; any other value selects the
         * expense ones.
         */
        private int transactionTypeFlag;
        /**
         * Layout inflated for every row, whatever the view type.
         */
        private int transactionLayoutId;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            private PopupMenu pop;
            private ChildMenuListener myListener;
            public View color;
            public View highlight;
            public View activation_highlight;
            public TextView amount;
            public TextView comment;
            public TextView date;
            public TextView type_name;
            public RelativeLayout transactionLayout;

            public ViewHolder(View v) {
                super(v);

                type_name = (TextView)v.findViewById(R.id.bl_type);
                amount = (TextView)v.findViewById(R.id.bl_amount);
                date = (TextView)v.findViewById(R.id.bl_date);
                comment = (TextView)v.findViewById(R.id.bl_comment);
                color = v.findViewById(R.id.header_line_holder);
                //highlight for when being clicked
                highlight = v.findViewById(R.id.highlighter);
                //final layout covering the whole item and used for dimming when the recurring item is not active
                activation_highlight = v.findViewById(R.id.activation_highlighter);
                // Disabled for inactive recurring rows in onBindViewHolder.
                transactionLayout = (RelativeLayout)v.findViewById(R.id.trans_item_relative_layout);

                v.setOnClickListener(this);
            }
            @Override
            public void onClick(View v) {
                createPopup(v);
            }
            public void createPopup(View v){
                // The first element's type decides the menu for every row, so the list is expected
                // to hold only one kind of transaction.
                if(mDataSet.get(0) instanceof RecurringTransaction){
                    createPopupForReuccing(v, ((RecurringTransaction)mDataSet.get(getPosition())).isActive);
                }else {
                    createPopupForTransactions(v);
                }
            }
            //populates the small popup menu used for recurring transactions
            public void createPopupForReuccing(View v, boolean active){
                // The activate/deactivate slot is relabeled from the row's isActive value on every
                // open. The shared arrays would otherwise keep whatever label the previously
                // tapped row set.
                RecurringTransaction thisReccur = (RecurringTransaction)mDataSet.get(getPosition());
                pop = new PopupMenu(v.getContext(), v);
                if(thisReccur.differentDates){
                    for(int i = 0; i < differentDateMenu.length; i++){
                        if(active)
                            differentDateMenu[6] = getString(R.string.decativate);
                        else
                            differentDateMenu[6] = getString(R.string.activate);
                        pop.getMenu().add(0, i, 0, differentDateMenu[i]);
                    }
                }else{
                    if(active)
                        sameDateMenu[5] = getString(R.string.decativate);
                    else
                        sameDateMenu[5] = getString(R.string.activate);
                    for(int i = 0; i < sameDateMenu.length; i++){
                        pop.getMenu().add(0, i, 0, sameDateMenu[i]);
                    }
                }
                showMenu(v);
            }
            //option menu strictly for normal transactions
            public void createPopupForTransactions(View v){
                pop = new PopupMenu(v.getContext(), v);
                String[] subMenuStrings = new String[4];
                // Item ids are 0 edit, 1 repeat, 2 repeat at the current date and 3 delete. Only
                // the edit and delete labels differ between income and expense.
                if(transactionTypeFlag == 1) {
                    subMenuStrings[1] = getResources().getString(R.string.repeat_income);
                    subMenuStrings[2] = getResources().getString(R.string.repeat_income_current_date);
                    subMenuStrings[0] = getResources().getString(R.string.edit_income);
                    subMenuStrings[3] = getResources().getString(R.string.delete_income);
                }else{
                    subMenuStrings[1] = getResources().getString(R.string.repeat_income);
                    subMenuStrings[2] = getResources().getString(R.string.repeat_income_current_date);
                    subMenuStrings[0] = getResources().getString(R.string.edit_expense);
                    subMenuStrings[3] = getResources().getString(R.string.delete_expense);
                }
                for(int i = 0; i < subMenuStrings.length; i++)
                    pop.getMenu().add(0, i, 0, subMenuStrings[i]);
                showMenu(v);
            }
            public void showMenu(View view){
                // One listener per holder is reused, and it is handed the newly tapped view, which
                // reaches the parent as the anchor.
                if(myListener == null) {
                    myListener = new ChildMenuListener(view);
                }else{
                    myListener.setView(view);
                }
                // Scrolls the tapped row into view before the popup opens over it.
                mRecyclerViewer.smoothScrollToPosition(getPosition());
                pop.setOnMenuItemClickListener(myListener);
                pop.show();
            }
            @SuppressWarnings("unchecked")
            private class ChildMenuListener implements PopupMenu.OnMenuItemClickListener {
                View v;
                public ChildMenuListener(View v){
                    this.v = v;
                }
                public void setView(View v){
                    this.v = v;
                }
                public boolean onMenuItemClick(MenuItem item) {
                    // The position is read at click time, so the transaction matches the row even
                    // after the holder was rebound. A parent fragment that does not implement
                    // TransactionViewerPopupMenuInterface makes the cast throw.
                    Transaction trans = mDataSet.get(getPosition());
                    ((TransactionViewerPopupMenuInterface)CategoryViewerFragment.this.getParentFragment()).onPopupMenuSelected(item.getItemId(), getPosition(), trans, v);
                    return false;
                }
            }
        }
        public TransactionRecyclerAdapter(ArrayList<Transaction> datalist, int layoutId, int transactionFlag){
            mDataSet = datalist;
            transactionTypeFlag = transactionFlag;
            this.transactionLayoutId = layoutId;
        }
        /**
         * Appends at the end and animates the insert; for example, with 3 rows the new one is
         * notified at index 3. The animator is restored first if a non-animated update removed it.
         */
        public void addItem(Transaction newItem){
            if(mRecyclerViewer.getItemAnimator() == null)
                mRecyclerViewer.setItemAnimator(new DefaultItemAnimator());
            mDataSet.add(newItem);
            notifyItemInserted(mDataSet.size() - 1);
        }
        /**
         * position must be valid for the current list, or remove throws.
         */
        public void removeItem(int position){
            if(mRecyclerViewer.getItemAnimator() == null)
                mRecyclerViewer.setItemAnimator(new DefaultItemAnimator());
            if(mDataSet != null) {
                mDataSet.remove(position);
                notifyItemRemoved(position);
            }
        }
        /**
         * Clears the previous list object before adopting freshList, then redraws all rows at once
         * without item animations.
         */
        public void updateData(ArrayList<Transaction> freshList){
            mDataSet.clear();
            mDataSet = freshList;
            notifyDataSetChanged();
        }
        /**
         * Removes old rows from the last index down, so every notified index still exists at that
         * moment. It then appends each fresh item at index i, so the animator plays every removal
         * and insertion.
         */
        public void updateDataSet(ArrayList<Transaction> freshList){
            if(mDataSet != null)
                for (int i = mDataSet.size() - 1 ; i >= 0; i--) {
                    mDataSet.remove(i);
                    notifyItemRemoved(i);
                }
            for (int i = 0; i < freshList.size(); i++) {
                mDataSet.add(freshList.get(i));
                notifyItemInserted(i);
            }
        }

        @Override
        public TransactionRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Every row uses the layout fixed at construction.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(transactionLayoutId, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(TransactionRecyclerAdapter.ViewHolder viewHolder, int i) {
            viewHolder.amount.setText(mDataSet.get(i).amountString);
            // The category line text is followed directly by the comment, with no separator added.
            viewHolder.comment.setText(mDataSet.get(i).categoryLine + mDataSet.get(i).comment);
            viewHolder.color.setBackgroundDrawable(StaticMethods.getOvalShapeDrawable(mDataSet.get(i).categoryColor));
            viewHolder.date.setText(mDataSet.get(i).dateToDisplay);

            //if the transaction is a recurring one
            if(mDataSet.get(i) instanceof RecurringTransaction){
                // Recurring rows show the category name. Both activity branches set the layout,
                // overlay and dot alpha, because recycled holders keep the previous row's state;
                // an inactive row gets its dot at 0.2 alpha and an active one back at 1.
                viewHolder.type_name.setText(((RecurringTransaction)mDataSet.get(i)).categoryName);
                //If this recurring transaction is still active
                if(((RecurringTransaction)mDataSet.get(i)).isActive){
                    //make it clickable by enabling it!
                    viewHolder.transactionLayout.setEnabled(true);
                    viewHolder.activation_highlight.setSelected(false);
                    ViewHelper.setAlpha(viewHolder.color, 1f);
                //INACTIVE
                }else{
                    //disable it, aka not clickable
                    viewHolder.transactionLayout.setEnabled(false);
                    viewHolder.activation_highlight.setSelected(true);
                    ViewHelper.setAlpha(viewHolder.color, 0.2f);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }
    }
}
