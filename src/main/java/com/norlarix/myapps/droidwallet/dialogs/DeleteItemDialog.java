/*
 * Base for the confirm-delete dialogs, shared through a generic item type. Subclasses pack their
 * item with arguments() into the fragment arguments and override onResult to forward to their own
 * listener. onCreateDialog unpacks the item and the position and sends both buttons through one
 * listener to onResult. Because the item and position live in the bundle, they come back when the
 * fragment is recreated, while each subclass listener has to be set again.
 */
package com.norlarix.myapps.droidwallet.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlarix.myapps.droidwallet.R;

/**
 * Asks before an item is deleted. onResult gets the DialogInterface button pressed
 * (BUTTON_POSITIVE to delete), with the item and the list position given to arguments().
 */
abstract class DeleteItemDialog<T extends Parcelable> extends DialogFragment
{
    /**
     * The item must be Parcelable to go into the Bundle. The position is not used here and is only
     * handed back to onResult unchanged.
     */
    static Bundle arguments(String title, String message, Parcelable item, int position)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putParcelable("item", item);
        args.putInt("position", position);
        return args;
    }

    /**
     * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. onCancel is not overridden, so
     * back or an outside touch never reaches this method.
     */
    abstract void onResult(int which, int position, T item);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // getParcelable is resolved to T without a check, so the item comes back as the type the
        // subclass stored.
        final T item = args.getParcelable("item");
        final int position = args.getInt("position");

        // One listener serves both buttons; only which tells Delete from Cancel. The listener
        // dismisses first, then reports.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onResult(which, position, item);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(getString(R.string.delete), listener)
                .setNegativeButton(getString(R.string.cancel), listener);

        return builder.create();
    }
}
