package com.norlarix.myapps.droidwallet;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.norlarix.myapps.droidwallet.Fragments.PieChartFragment;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

/**
 * Base for fragments that keep their own child screens in fragmentStack. Subclasses supply the
 * show and remove action for each stack code.
 */
public abstract class DWFragment extends BaseFragment {

    /**
     * Long-press repeat timing: the first repeat comes 800 ms after the press, then one every 100
     * ms.
     */
    private final long INITIAL_INTERVAL = 800L;
    private final long QUICK_INTERVAL = 100L;

    /**
     * The last element is the top of the stack.
     */
    protected ArrayList<Integer> fragmentStack; // 0 - Transaction Frag, 1 - addTransFrag, 2 - PieChartFrag
    protected Handler listSetter = new Handler();
    /** The hide that removeShadowFragment posts; showShadowFragment cancels it. */
    private Runnable hideShadow;

    public DWFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("DW", "Super Created.");
        checkSavedFragmentStack(savedInstanceState);
    }

    /**
     * Reads the list saved under "stack" in onSaveInstanceState. When nothing was saved, a stack
     * this instance already holds is kept; an empty one is created only if there is none.
     */
    public void checkSavedFragmentStack(Bundle savedInstanceState) {
        // Restore the saved fragment stack
        if (savedInstanceState != null) {
            fragmentStack = (ArrayList<Integer>) savedInstanceState.getSerializable("stack");
        }
        if (fragmentStack == null) {
            // Nothing saved, start with an empty stack.
            fragmentStack = new ArrayList<Integer>();
        }
    }

    /**
     * An open calculator is closed before any entry is popped, so one back press only closes the
     * calculator. With an empty stack inside HiddenTabHolder the activity is closed here;
     * elsewhere the false result leaves closing to the caller.
     */
    public boolean removeTopFragmentFromStack() {
        // Check the fragment stack, and load the correct fragment.  Return true if there was
        // a fragment in the stack, or false if not.  (If not, the activity should be closed.)
        if (fragmentStack.size() == 0) {
            if (getActivity() instanceof HiddenTabHolder)
                exitActivity();
            return false;
        }
        // Check to see if the calculator is showing.  If so, remove it.
        if (StaticMethods.isCalculatorShowing(getActivity().getSupportFragmentManager())) {
            Log.d("DW", "Calculator showing");
            // Closing the calculator uses up this back press and leaves the stack unchanged.
            StaticMethods.setAddTransactionAmount(getActivity().getSupportFragmentManager(), -1.0);
            return true;
        }
        Log.d("DW", "calculator not showing");
        // Pops the top code. An unknown code is still removed, and only the refresh below runs for
        // it.
        int type = fragmentStack.remove(fragmentStack.size() - 1);
        switch (type) {
            case 0:
                removeTransactionFragment();
                break;
            case 1:
                removeAddFragment();
                break;
            case 2:
                PieChartFragment.removePieChartFragment(getChildFragmentManager());
                break;
            default:
                // Should never be here.  It will update the screen anyway.
                break;
        }
        // Load the correct fragment based on the list.
        showCorrectFragmentFromStack(false);

        // Show or hide the add button based on what fragment was loaded.
        getActivity().supportInvalidateOptionsMenu();

        return true;
    }

    /**
     * Any pending post is cancelled first, so only the latest request runs. The stack is read when
     * the runnable runs, not when it is posted. On initial load the delay is 0; otherwise it is
     * the platform short animation time, so the removal above starts before the next screen is
     * shown.
     */
    public void showCorrectFragmentFromStack(final boolean initialLoad) {
        // Check the fragment stack, and load the correct fragment.
        listSetter.removeCallbacksAndMessages(null);
        listSetter.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragmentStack.isEmpty()) {
                    // On initial load an empty stack is left alone. onEmptyStack runs only after a
                    // removal.
                    if (!initialLoad) {
                        onEmptyStack();
                    }
                } else {
                    switch (fragmentStack.get(fragmentStack.size() - 1)) {
                        case 0:
                            Log.d("DW", "showing: Transaction");
                            // initialLoad doubles as the animate flag.
                            showTransactionFragment(initialLoad);
                            break;
                        case 1:
                            showAddTransactionFromBackStack();
                            break;
                        case 2:
                            Log.d("DW", "showing: pie");
                            // From the stack, the pie chart always appears without animation.
                            showPieChartFragment(false);
                            break;
                        default:
                            // Should never be here.
                            break;
                    }
                }
            }
        }, initialLoad ? 0 : getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    public abstract void showTransactionFragment(boolean animate);

    public abstract void removeTransactionFragment();

    public abstract void showAddTransactionFromBackStack();

    public abstract void removeAddFragment();

    public abstract void showPieChartFragment(boolean animate);

    public abstract void onEmptyStack();

    /**
     * Fades the view with id viewId in over 250 ms. If it is already visible, a pending hide from
     * removeShadowFragment is cancelled and it is animated back to alpha 1 from its current
     * alpha. A missing view is ignored.
     */
    public void showShadowFragment(int viewId) {
        // Animate in the shadow fragment
        View viewToAnim = getView().findViewById(viewId);
        if(viewToAnim != null) {
            if (viewToAnim.getVisibility() != View.VISIBLE) {
                // Start transparent so the view doesn't appear at full opacity before the fade.
                ViewHelper.setAlpha(viewToAnim, 0f);
                viewToAnim.setVisibility(View.VISIBLE);
                ViewPropertyAnimator.animate(viewToAnim).alpha(1f).setDuration(250L).setInterpolator(new DecelerateInterpolator());
            } else {
                viewToAnim.removeCallbacks(hideShadow);
                viewToAnim.clearAnimation();
                ViewPropertyAnimator.animate(viewToAnim).alpha(1f).setDuration(250L).setInterpolator(new DecelerateInterpolator());
            }
        }
    }

    /**
     * Fades out over 200 ms, then sets GONE at 201 ms, just after the fade ends. Does nothing when
     * the view is missing or not visible.
     */
    public void removeShadowFragment(int viewId) {
        // Animate out and hide the shadow fragment
        final View viewToAnim = getView().findViewById(viewId);
        if(viewToAnim != null && viewToAnim.getVisibility() == View.VISIBLE) {
            ViewHelper.setAlpha(viewToAnim, 1f);
            ViewPropertyAnimator.animate(viewToAnim).alpha(0f).setDuration(200L).setInterpolator(new DecelerateInterpolator());
            hideShadow = new Runnable() {
                @Override
                public void run() {
                    viewToAnim.setVisibility(View.GONE);
                }
            };
            viewToAnim.postDelayed(hideShadow, 201L);
        }
    }

    /**
     * Hit test in window coordinates with inclusive edges. Example: a view at (100, 200) sized
     * 50x40 accepts x 100..150 and y 200..240.
     */
    public boolean withInBounds(View view, float x, float y) {
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        int right = pos[0] + view.getWidth();
        int bottom = pos[1] + view.getHeight();
        if(pos[0] <= x && x <= right) {
            if(pos[1] <= y && y <= bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both arrows work the same way: one step on press, then repeated steps after 800 ms and every
     * 100 ms until release or cancel. Moving off the arrow only clears the pressed look; the
     * repeat keeps going.
     */
    public void setArrowListeners(View arrowLayout) {
        // Handle the arrow clicks here
        View.OnTouchListener clickListener;
        clickListener = new View.OnTouchListener() {
            float x = 0, y = 0;

            // Setup handlers for long press.
            private Handler mHandler = new Handler();
            // Re-posts itself, so it runs until it is removed on ACTION_UP or ACTION_CANCEL.
            public final Runnable changeRange = new Runnable() {
                @Override
                public void run() {
                    updateRangeAndList();
                    mHandler.postDelayed(changeRange, QUICK_INTERVAL);
                }
            };

            public void updateRangeAndList() {
                increaseDateArrowClicked();
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        view.setPressed(true);
                        updateRangeAndList();
                        // The handler is dropped on release, so a new press creates a new one.
                        if (mHandler == null) {
                            mHandler = new Handler();
                        }
                        mHandler.postDelayed(changeRange, INITIAL_INTERVAL);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x = motionEvent.getRawX();
                        y = motionEvent.getRawY();
                        if (!withInBounds(view, x, y)) {
                            view.setPressed(false);
                        } else {
                            view.setPressed(true);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        view.setPressed(false);
                        // Remove the repeat before dropping the handler, or the posted runnable
                        // can no longer be removed through it.
                        mHandler.removeCallbacks(changeRange);
                        mHandler = null;
                        break;
                }
                // Consumes every event, so this listener receives the rest of the gesture.
                return true;
            }
        };
        arrowLayout.findViewById(R.id.expense_plus).setOnTouchListener(clickListener);

        // Handle minus arrow clicks.
        clickListener = new View.OnTouchListener() {
            // Setup handlers for long press.
            private Handler mHandler = new Handler();
            // Same repeat as the plus arrow, but each step moves the date backwards.
            public final Runnable changeRange = new Runnable() {
                @Override
                public void run() {
                    updateRangeAndList();
                    mHandler.postDelayed(changeRange, QUICK_INTERVAL);
                }
            };

            float x = 0, y = 0;
            public void updateRangeAndList() {
                decreaseDateArrowClicked();
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        view.setPressed(true);
                        updateRangeAndList();
                        if (mHandler == null) {
                            mHandler = new Handler();
                        }
                        mHandler.postDelayed(changeRange, INITIAL_INTERVAL);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x = motionEvent.getRawX();
                        y = motionEvent.getRawY();
                        if (!withInBounds(view, x, y)) {
                            view.setPressed(false);
                        } else {
                            view.setPressed(true);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        view.setPressed(false);
                        mHandler.removeCallbacks(changeRange);
                        mHandler = null;
                        break;
                }
                return true;
            }
        };
        arrowLayout.findViewById(R.id.expense_minus).setOnTouchListener(clickListener);
        Log.d("DW", "end arrow.");
    }

    public abstract void increaseDateArrowClicked();

    public abstract void decreaseDateArrowClicked();

    /**
     * Sets the upload flag and RESULT_OK for the caller before finishing.
     */
    public void exitActivity() {
        StaticMethods.setUploadToDropBox(getActivity(), true);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Uses the same "stack" key that checkSavedFragmentStack reads.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("stack", fragmentStack);
    }
}
