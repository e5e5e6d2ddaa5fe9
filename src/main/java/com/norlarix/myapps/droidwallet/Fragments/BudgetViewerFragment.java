/*
 * Shows budgets in a RecyclerView, one row per budget with its amounts, a colored dot and a
 * progress bar, and passes row menu choices up to the parent fragment. The parent pushes data in
 * through updateDataSet or showBudgetFragment. The first call creates BudgetRecyclerAdapter around
 * the given list; later calls either swap the list at once or replay it as per-item removals and
 * insertions. Tapping a row opens a two-entry popup, and the choice, the budget and its adapter
 * position go to the parent through BudgetItemPopUpMenuInterface.
 */
package com.norlarix.myapps.droidwallet.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlarix.myapps.droidwallet.Classes.Budget;
import com.norlarix.myapps.droidwallet.Classes.TransparentItemDivider;
import com.norlarix.myapps.droidwallet.R;
import com.norlarix.myapps.droidwallet.helpers.DateRange;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import java.util.ArrayList;

public class BudgetViewerFragment extends Fragment{
    //interface implemented by the parent fragment
	public interface BudgetItemPopUpMenuInterface{
		//position is the adapter position of the budget
        void onPopUpMenuItemSelected(int itemId, Budget budget, int position);
	}
    private RecyclerView mRecyclerViewer;
    private BudgetRecyclerAdapter adapter;
    private DateRange dateRange;

    public BudgetViewerFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.transaction_recycler_viewer, null);
        mRecyclerViewer = (RecyclerView) rootView.findViewById(R.id.transaction_recycler);
        // Rows stack vertically. The default animator installed here is later removed or replaced
        // by updateDataSet, depending on whether a change should animate.
        mRecyclerViewer.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerViewer.setItemAnimator(new DefaultItemAnimator());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dateRange = new DateRange(getActivity());
    }

    /**
     * The first call only creates the adapter around the caller's list, whatever animate says.
     * After that, animate chooses between an animated per-item replay and an instant
     * notifyDataSetChanged swap. The recycler must already exist, so this can only run after
     * onCreateView.
     */
    public void updateDataSet(ArrayList<Budget> list, boolean animate){
        if(adapter == null){
            adapter = new BudgetRecyclerAdapter(list);
            mRecyclerViewer.setAdapter(adapter);
        }else if(animate){
            mRecyclerViewer.setItemAnimator(new DefaultItemAnimator());
            adapter.updateDataSet(list);
        }else{
            // With no animator, the full refresh below redraws every row without fade or move
            // effects.
            mRecyclerViewer.setItemAnimator(null);
            adapter.updateData(list);
        }
    }

    /**
     * Removes budget from list
     * @param budegtContainerPos position of the budget in the datalist.
     */
    public void removeItem(int budegtContainerPos){
        // Before the first updateDataSet there is no adapter, and the call does nothing.
        if(adapter != null) {
            adapter.removeItem(budegtContainerPos);
        }
    }

    public void addColoredDividerLine(int color){
        // Each call adds one more decoration, so calling it twice draws two dividers between rows.
        mRecyclerViewer.addItemDecoration(new TransparentItemDivider(getActivity(), LinearLayoutManager.VERTICAL, color));
    }

    public void removeBudgetFragment(FragmentManager fm, boolean withAnimation){
        // When the dual_pane resource is true, the fragment stays visible and no transaction is
        // committed.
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
    public void showBudgetFragment(FragmentManager fm, ArrayList<Budget> dataSet, boolean withAnimation){
        // Animation is requested only when the list is already on screen. A hidden list gets its
        // data instantly and then slides in as a whole; for example, a hidden fragment with
        // withAnimation true passes false to updateDataSet.
        updateDataSet(dataSet, withAnimation && this.isVisible());
        if(!this.isVisible()){
            fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right,
                    R.anim.slide_in_right, R.anim.slide_out_right).show(this).commit();
        }
    }

    /**
     * Binds the budget list to rows. It keeps the caller's list object rather than a copy, because
     * the constructor stores the reference it is given.
     */
    public class BudgetRecyclerAdapter extends RecyclerView.Adapter<BudgetRecyclerAdapter.ViewHolder>{
        private ArrayList<Budget> mDataSet;

        public BudgetRecyclerAdapter(ArrayList<Budget> datalist){
            mDataSet = datalist;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.budget_child_material, viewGroup, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            Budget budget = mDataSet.get(i);

            viewHolder.name.setText(budget.name);
            viewHolder.category.setText(budget.category);
            viewHolder.total.setText(StaticMethods.currencyFormat.format(budget.total));
            viewHolder.spent.setText(StaticMethods.currencyFormat.format(budget.spent));
            // Exactly zero left to spend counts as within budget and shows green.
            if(budget.toSpend >= 0)
                viewHolder.toSpend.setTextColor(Color.GREEN);
            else
                viewHolder.toSpend.setTextColor(Color.RED);
            viewHolder.toSpend.setText(StaticMethods.currencyFormat.format(budget.toSpend));
            viewHolder.color.setBackgroundDrawable(StaticMethods.getOvalShapeDrawable(budget.color));

            // The bar is scaled to the budget total. The int casts drop any fractional part of the
            // amounts.
            viewHolder.bar.setMax((int)budget.total);
            //if this budget is OVER spent
            if(budget.spent >= budget.total){
                viewHolder.bar.setProgress(0);
                viewHolder.bar.setSecondaryProgress((int)budget.spent);
            }else{//budget is not over spent
                viewHolder.bar.setSecondaryProgress(0);
                viewHolder.bar.setProgress((int)budget.spent);
            }
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        /**
         * Empties the old list object first, then adopts freshList itself and redraws all rows at
         * once, without per-item animations.
         */
        public void updateData(ArrayList<Budget> freshList){
            mDataSet.clear();
            mDataSet = freshList;
            notifyDataSetChanged();
        }
        /**
         * Removes old rows from the end backwards, so each notified index is still valid when it
         * is reported. It then appends the fresh items, notifying each insertion at its index, so
         * the animator plays every removal and insertion.
         */
        public void updateDataSet(ArrayList<Budget> freshList){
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
        /**
         * A non-animated update leaves no animator, so one is restored first to animate the
         * removal. position must be within the current list.
         */
        public void removeItem(int position){
            if(mRecyclerViewer.getItemAnimator() == null)
                mRecyclerViewer.setItemAnimator(new DefaultItemAnimator());
            if(mDataSet != null) {
                mDataSet.remove(position);
                notifyItemRemoved(position);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public ChildMenuListener childMenuListener;
            public PopupMenu pop;

            public TextView name;
            public TextView category;
            public TextView total;
            public TextView toSpend;
            public TextView spent;
            public ProgressBar bar;
            public View color;

            public ViewHolder(View v){
                super(v);

                name = (TextView)v.findViewById(R.id.budget_name);
                category = (TextView)v.findViewById(R.id.budget_categories);
                total = (TextView)v.findViewById(R.id.b_total);
                toSpend = (TextView)v.findViewById(R.id.b_tospend);
                spent = (TextView)v.findViewById(R.id.b_spent);
                bar = (ProgressBar)v.findViewById(R.id.budget_progress);
                color = v.findViewById(R.id.header_line_holder);

                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                showMenu(view);
            }

            public void showMenu(View v) {
                // A new popup is built on every tap, anchored on the tapped row.
                pop = new PopupMenu(v.getContext(), v);
                String[] subMenuStrings = {getString(R.string.edit_budget), getString(R.string.delete_budget)};
                // Menu item ids are the array indexes, 0 for edit and 1 for delete, and the parent
                // receives these ids.
                for (int i = 0; i < subMenuStrings.length; i++)
                    pop.getMenu().add(0, i, 0, subMenuStrings[i]);
                // The listener is created once per holder and reused. It reads the holder's
                // position at click time, so it still points to the right budget after the holder
                // is rebound.
                if(childMenuListener == null) {
                    childMenuListener = new ChildMenuListener();
                }
                pop.setOnMenuItemClickListener(childMenuListener);
                pop.show();
            }
            @SuppressWarnings("unchecked")
            private class ChildMenuListener implements PopupMenu.OnMenuItemClickListener {
                public ChildMenuListener(){}
                public boolean onMenuItemClick(MenuItem item) {
                    // The parent fragment is cast to BudgetItemPopUpMenuInterface, so a parent
                    // that does not implement it makes this click throw ClassCastException.
                    // Returning false leaves the click unconsumed.
                    Log.d("DW", "budget menu item clicked " + mDataSet.get(getPosition()).name);
                    ((BudgetItemPopUpMenuInterface)BudgetViewerFragment.this.getParentFragment()).onPopUpMenuItemSelected(item.getItemId(),  mDataSet.get(getPosition()), getPosition());
                    return false;
                }
            }
        }
    }
}
