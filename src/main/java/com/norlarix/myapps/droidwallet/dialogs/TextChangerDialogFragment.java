/*
 * Lets the user pick a text size on a SeekBar with a maximum of 50, and returns it through
 * TextChangeResult when Save is pressed. newInstance stores the starting size in the arguments.
 * onCreateDialog inflates the layout, clamps and shows that size, and keeps the SeekBar in a field
 * so the button handlers can reach it. onStart then rewires the Reset button so it moves the bar
 * back to 16 while the dialog stays open.
 */
package com.norlarix.myapps.droidwallet.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlarix.myapps.droidwallet.R;

public class TextChangerDialogFragment extends DialogFragment {

    public static TextChangerDialogFragment newInstance(int numSize)
    {
        TextChangerDialogFragment f = new TextChangerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("size", numSize);
        f.setArguments(args);
        return f;
    }

    public interface TextChangeResult
    {
        void onTextSizeChange(int size);
    }

    private TextChangeResult result;
    public void setTextChangeResult(TextChangeResult listener)
    {
        result = listener;
    }

    /**
     * Assigned in onCreateDialog and read later by the Save and Reset handlers, so it is null
     * until the dialog has been created.
     */
    private SeekBar seeker;

    @Override
    public void onStart() {
        super.onStart();

        // must override in order to prevent the default behavior of dismissing the dialog
        // It must be done within the onStart override.
        AlertDialog dlg = (AlertDialog)getDialog();
        // AlertDialog creates its buttons only once it is shown, so this lookup belongs in onStart
        // rather than in onCreateDialog.
        Button button = dlg.getButton(Dialog.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the progress actually changes, onProgressChanged also updates the label to
                // read 16.
                seeker.setProgress(16); // reset to the default text size
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int setSizeFromShared = getArguments().getInt("size");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Sizes above 50 are cut to 50 to fit the bar's maximum set below, so a stored size of 72
        // opens at 50.
        if (setSizeFromShared > 50)
            setSizeFromShared = 50;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.dialog_auto_save_changer, null);
        seeker = (SeekBar) container.findViewById(R.id.seeker);
        final TextView seekvalue = (TextView) container.findViewById(R.id.seek_value);
        TextView summary = (TextView)container.findViewById(R.id.summary);
        summary.setText(getString(R.string.text_size_changer_dialog_summary));

        seeker.setMax(50);
        seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged
                            (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Keeps the label in step with every change, whether it comes from a drag
                        // or from setProgress.
                        seekvalue.setText(getString(R.string.current_size) + " " + progress);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                }
        );

        // set the text size seeker progress to the passed-in size
        seeker.setProgress(setSizeFromShared);
        // The label is set here directly because setProgress does not call the listener when the
        // value is unchanged, for example a starting size of 0 on a new bar.
        seekvalue.setText(getString(R.string.current_size) + " " + setSizeFromShared);

        builder.setTitle("Select Text Size:")
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The reported size is the bar's position at the moment of the tap.
                        // Without a listener, Save only dismisses the dialog.
                        if (result != null)
                            result.onTextSizeChange(seeker.getProgress());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                    // Does nothing, because onStart installs the Reset handler on the button
                    // itself, which also keeps the dialog from dismissing.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.setView(container);

        return builder.create();
    }
}
