/*
 * Builds the colour dialog entirely in code. newInstance stores the current colour in the
 * arguments. onCreateDialog reads it back, puts it in front of the fixed palette when the palette
 * lacks it, and lays the swatches out as horizontal rows inside one vertical LinearLayout, which
 * becomes the AlertDialog's view. Each swatch's click handler captures its own colour and forwards
 * it through the listener set by setColorPickerSetter. The Cancel button only closes the dialog,
 * so the caller hears nothing on cancel.
 */
package com.norlarix.myapps.droidwallet.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlarix.myapps.droidwallet.R;

/**
 * A grid of colour swatches: the default category colours of TabsActivity.createColorsForDefaultList,
 * with the current colour first when it is not one of them. The current colour has a ring around
 * it. Tapping a swatch hands its colour to the listener and closes the dialog. The listener is a
 * plain field and must be set again if the fragment is recreated.
 */
public class ColorPickerDialogFragment extends DialogFragment {

    /**
     * Eleven distinct palette colours, shown in this order. Color.rgb gives them full alpha, so a
     * current colour with any other alpha never matches one of them.
     */
    private static final int[] COLORS = new int[]{Color.rgb(15, 186, 255),
            Color.rgb(0, 255, 0), Color.rgb(48, 244, 255), Color.rgb(255, 241, 119),
            Color.rgb(255, 95, 71), Color.rgb(168, 56, 255), Color.rgb(255, 48, 203),
            Color.rgb(255, 121, 25), Color.rgb(30, 255, 157), Color.rgb(255, 66, 113),
            Color.rgb(184, 255, 33)};

    /**
     * Swatches per row. With the 11 palette colours alone the rows hold 4, 4 and 3; with a 12th
     * colour in front they hold 4, 4 and 4.
     */
    private static final int COLUMNS = 4;

    public interface ColorPickerSetter
    {
        void onColorSelected(int newColor);
    }

    /**
     * Lives only on this instance and is not saved in the bundle. While it is null, a tap just
     * closes the dialog.
     */
    private ColorPickerSetter colorPickerSetter;

    /**
     * Unlike the listener, the colour stored under "color" is restored when the fragment is
     * recreated.
     */
    public static ColorPickerDialogFragment newInstance(int currentColor)
    {
        ColorPickerDialogFragment f = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("color", currentColor);
        f.setArguments(args);
        return f;
    }

    public void setColorPickerSetter(ColorPickerSetter listener)
    {
        colorPickerSetter = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Relies on the fragment having been made by newInstance; without those arguments
        // getArguments() is null.
        final int currentColor = getArguments().getInt("color");

        // The array shared with COLORS is only read, never written, so using it directly is enough
        // when no colour has to be added.
        int[] colors = COLORS;
        boolean inPalette = false;
        for (int c : COLORS)
            if (c == currentColor)
                inPalette = true;
        if (!inPalette) {
            // For example, a current colour outside the palette gives a 12-entry array: that
            // colour at index 0 and the palette at indexes 1 to 11.
            colors = new int[COLORS.length + 1];
            colors[0] = currentColor;
            System.arraycopy(COLORS, 0, colors, 1, COLORS.length);
        }

        // dp() converts to pixels for the screen density; at density 2.0 a swatch is 96 px and the
        // margin 16 px.
        int size = dp(48);
        int margin = dp(8);

        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;

        for (int i = 0; i < colors.length; i++) {
            // Starts a new row at i = 0, 4 and 8. Because index 0 always creates a row first, row
            // is set before the first addView.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getActivity());
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            // A per-iteration final copy, so each anonymous listener keeps its own swatch colour
            // and not the loop's last one.
            final int color = colors[i];

            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            // Exactly one swatch gets the grey ring. The palette colours differ from one another,
            // and the current colour either equals one of them or was prepended as the only copy.
            if (color == currentColor)
                swatch.setStroke(dp(4), Color.GRAY);

            View swatchView = new View(getActivity());
            swatchView.setBackgroundDrawable(swatch);
            swatchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before the callback, so the listener runs while the dialog is
                    // already on its way out.
                    dismiss();
                    if (colorPickerSetter != null)
                        colorPickerSetter.onColorSelected(color);
                }
            });
            // Each swatch has an 8 dp margin on every side, so neighbouring swatches sit 16 dp
            // apart and the grid's own padding adds 8 dp at the edges.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatchView, params);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.change_color))
                .setView(grid)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * applyDimension returns a float that the cast truncates; 8 dp at density 1.75 gives 14.0, and
     * 48 dp at 1.5 gives 72.
     */
    private int dp(int value)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
