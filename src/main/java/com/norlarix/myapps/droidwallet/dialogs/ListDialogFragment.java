/*
 * Shows a titled list of choices in an AlertDialog and reports the tapped index to a listener.
 * newInstance packs the title, items, an id, an extras bundle and the cancelable flag into the
 * fragment arguments, and onCreateDialog reads them back to build the dialog. The listeners are
 * kept only in fields, so one must be set on this instance before a tap for any result to arrive.
 */
package com.norlarix.myapps.droidwallet.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norlarix.myapps.droidwallet.R;

public class ListDialogFragment extends DialogFragment {

    /**
     * Use this factory rather than the constructor, because onCreateDialog reads every value from
     * the arguments bundle it fills in.
     */
    public static ListDialogFragment newInstance(String title, String[] items,
                                                 long id, Bundle extras, boolean cancelable)
    {
        ListDialogFragment f = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        args.putBoolean("cancelable", cancelable);
        args.putLong("id", id);
        args.putBundle("bundle", extras);
        f.setArguments(args);

        return f;
    }

    public interface ListDialogResult
    {
        void listDialogResult(int selected, Bundle extras);
    }

    public interface ListDialogResultId
    {
        void listDialogResult(int selected, long itemId);
    }

    private ListDialogResult result;
    public void setListDialogResult(ListDialogResult listener)
    {
        result = listener;
    }

    private ListDialogResultId resultId;
    public void setListDialogResultId(ListDialogResultId listener)
    {
        resultId = listener;
    }

    private Long mId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString("title");
        String[] items = getArguments().getStringArray("items");
        final boolean cancelable = getArguments().getBoolean("cancelable");
        // The -1 default applies only when "id" is missing, and newInstance always stores it.
        mId = getArguments().getLong("id", -1);
        final Bundle extras = getArguments().getBundle("bundle");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
               .setItems(items, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                       // The extras listener wins whenever it is set. The id listener fires only
                       // when there is no extras listener and the id is positive, so an id of 0 or
                       // -1 dismisses with no callback.
                       if (result != null)
                           result.listDialogResult(which, extras);
                       else if (resultId != null && mId > 0)
                           resultId.listDialogResult(which, mId);
                   }
               });

        // A Cancel button is added only for cancelable dialogs, and it just dismisses without
        // sending a result.
        if (cancelable)
        {
            builder.setCancelable(true)
                   .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();
                           }
                   });
        }

        return builder.create();
    }
}
