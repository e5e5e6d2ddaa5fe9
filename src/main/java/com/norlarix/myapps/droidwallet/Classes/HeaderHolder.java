/*
 * Wraps the two header TextViews of an inflated layout and swaps their text with a fade. Callers
 * pass either plain text or an interval label plus an entry count. With a nonzero duration, each
 * view fades out, takes its new text once the fade ends, then fades back in.
 */
package com.norlarix.myapps.droidwallet.Classes;

import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.norlarix.myapps.droidwallet.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class HeaderHolder {

    public TextView amount;
    public TextView name;
    public String summary;
    public String count;

    public HeaderHolder(View inflatedView, int amountId, int nameId) {
        // Both labels are loaded from resources once, here, so later updates need no context.
        summary = inflatedView.getContext().getString(R.string.summary_list);
        count = inflatedView.getContext().getString(R.string.count);
        amount = (TextView) inflatedView.findViewById(amountId);
        name = (TextView) inflatedView.findViewById(nameId);

    }

    public void updateHeaderText(final String newName , final String newAmount){
        // The default is a 250 ms fade, so a full swap takes about 500 ms.
        updateHeaderText(newName , newAmount , 250);
    }

    public void updateHeaderText(final String newName , final String newAmount , final int duration){
        // A zero duration skips the animation and sets the text at once.
        if(duration==0){
            name.setText(newName);
            amount.setText(newAmount);
            return;
        }
        ViewPropertyAnimator.animate(name).alpha(0).setDuration(duration)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        // The new text is set only after the fade-out's duration has passed, so the old text is
        // gone before the new one shows.
        name.postDelayed(new Runnable() {
            @Override
            public void run() {
                name.setText(newName);

                ViewPropertyAnimator.animate(name).alpha(1).setDuration(duration)
                        .setInterpolator(new AccelerateDecelerateInterpolator());
            }
        }, duration);


        ViewPropertyAnimator.animate(amount).alpha(0).setDuration(duration)
                .setInterpolator(new AccelerateDecelerateInterpolator());

        amount.postDelayed(new Runnable() {
            @Override
            public void run() {
                amount.setText(newAmount);

                ViewPropertyAnimator.animate(amount).alpha(1).setDuration(duration)
                        .setInterpolator(new AccelerateDecelerateInterpolator());
            }
        }, duration);

    }

    public void updateHeaderDisplay(String interval, int entries , int duration) {
        // For 7 entries, the amount view shows the count label followed by " : 7", while the
        // interval goes to the name view.
        String countText = count + " : " + entries;
        Log.d("DW" , "update header display duration: "  + duration);
        updateHeaderText(interval , countText , duration);
    }

    public void setHeaderVisibility(int visibility) {
        name.setVisibility(visibility);
        amount.setVisibility(visibility);
    }
}
