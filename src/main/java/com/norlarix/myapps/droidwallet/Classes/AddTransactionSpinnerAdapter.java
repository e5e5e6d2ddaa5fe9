/*
 * Feeds a list of TransactionType entries to a spinner. In the open drop-down, each row shows a
 * color swatch filled with the entry's color beside its name. The closed spinner uses
 * ArrayAdapter's own view, built from the resource passed in.
 */
package com.norlarix.myapps.droidwallet.Classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norlarix.myapps.droidwallet.R;

import java.util.List;

public class AddTransactionSpinnerAdapter extends ArrayAdapter<TransactionType> {

    public Context mContext;
    public List<TransactionType> items;

    public AddTransactionSpinnerAdapter(Context context, int resource, List<TransactionType> objects) {
        super(context, resource, objects);

        mContext = context;
        items = objects;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused, and only a missing view is inflated. It is inflated with
        // attachToRoot false because the spinner adds it itself.
        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.spinner_add_tran_item, parent, false);
        }

        TransactionType item = items.get(position);

        view.findViewById(R.id.spinner_color).setBackgroundColor(item.color);

        TextView txView = (TextView) view.findViewById(R.id.spinner_text);
        txView.setText(item.name);

        return view;
    }


}
