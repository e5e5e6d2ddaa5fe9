/*
 * Base RecyclerView adapter that keeps a list of items and remembers which item id was last
 * clicked. It shows the selection by clearing the selected state on every attached child and then
 * setting it on the clicked view. Changing the short-text mode rebinds all rows.
 */
package com.norlarix.myapps.droidwallet.Classes;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;

import java.util.ArrayList;

public abstract  class HighlightedRecyclerAdapter<S , T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    protected long selectedId;
    protected ArrayList<S> mDataSet;
    protected RecyclerView recyclerView;


    public HighlightedRecyclerAdapter(RecyclerView recyclerView, ArrayList<S> data) {
        super();
        this.recyclerView = recyclerView;
        mDataSet = data;
    }

    public S getItem(int position){
        return mDataSet.get(position);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void resetAllToNonSelected() {
        selectedId = -1;
        updateAllChildrenViews();
    }

    public void updateAllChildrenViews() {
        // Only views currently attached to the RecyclerView are cleared; rows bound later are not
        // touched here.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View item = recyclerView.getChildAt(i);
            item.setSelected(false);
        }
    }

    public void updateItems(ArrayList<S> newDataSet) {

        if(mDataSet != null) {
            // Removing from the end keeps each index valid as the list shrinks. Three old items
            // are removed at 2, 1, 0, then new items are inserted at 0, 1, and so on. The same
            // list object is kept and refilled.
            for (int a = mDataSet.size() - 1; a >= 0; a--) {
                mDataSet.remove(a);
                notifyItemRemoved(a);
            }
        }
        //fill with new data
        for (int a = 0; a < newDataSet.size(); a++) {
            mDataSet.add(newDataSet.get(a));
            notifyItemInserted(a);
        }

    }

    public void viewHolderItemClicked(View itemView, long id) {
        selectedId = id;
        updateAllChildrenViews();
        itemView.setSelected(true);
    }

    protected boolean shortText = false;
    public void showShortText(Context context , boolean show){
        Log.d("DW" , "Show Short text: old: " + shortText + " new: " + show);
        // Outside the old-school theme, the mode is forced off without a rebind.
        if(!GlobalSettings.isThemeOldSchool(context)){
            shortText = false;
            return;
        }
        if(shortText == show)
            return;
        shortText = show;
        notifyItemRangeChanged(0, getItemCount());
    }

}
