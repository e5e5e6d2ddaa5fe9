/*
 * Preference row that swaps its normal view for an inflated toolbar. The toolbar's back arrow
 * closes the dialog of the enclosing preference screen. onCreateView builds and returns the
 * toolbar layout, and the click handler later finds that screen through this preference's key.
 */
package com.norlarix.myapps.droidwallet.Classes;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.norlarix.myapps.droidwallet.R;

public class ToolbarPreference extends Preference {

    public ToolbarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        super.onCreateView(parent);

        // Zeroing the parent's padding lets the toolbar reach the edges of the row.
        parent.setPadding(0, 0, 0, 0);

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View customLayout = inflater.inflate(R.layout.settings_toolbar, parent, false);

        Toolbar toolbar = (Toolbar) customLayout.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getTitle());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                PreferenceScreen screen =
                        (PreferenceScreen) getPreferenceManager().findPreference(getKey());
                // This requires the key to name a PreferenceScreen whose dialog is open; otherwise
                // the cast fails, or getDialog() gives nothing to dismiss.
                screen.getDialog().dismiss();
            }
        });

        return customLayout;
    }
}
