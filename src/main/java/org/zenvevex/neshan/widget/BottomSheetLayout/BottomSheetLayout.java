/*
 * Hosts one fragment in a child FrameLayout anchored to the bottom, and sizes that child by
 * changing its layout height rather than by moving it. peekSizes holds the peek heights in pixels,
 * converted from dp by dp(). targetHeight maps a state index to a height, and any index at or past
 * the end of the list means the full layout height. A drag is detected in onInterceptTouchEvent,
 * followed in onTouchEvent and snapped on release to the nearest state through setPeekActiveIndex,
 * which is the path that notifies listeners through notifyState. While the sheet is not shown,
 * every touch goes to the touch dispatcher view.
 */
package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.traffic.mashhad.R;

/**
 * Bottom sheet with several peek heights. The sheet rests at one of its peek states (index 0 is
 * the lowest) or expanded to the full height of the layout, whose index is the number of peek
 * states. A fragment shown in it (see launcher.FragmentLauncher) sits in the content container
 * R.id.bslContent. Dragging the sheet moves it between the states unless it is locked; touches
 * above the sheet go to the touch dispatcher view, e.g. the map under it.
 */
public class BottomSheetLayout extends FrameLayout {

    public interface OnSheetSlideListener {
        /** index: the state the sheet moves to; slideOffset: how far it got there, 0 to 100. */
        void onSheetSlide(int index, int slideOffset);
    }

    public interface OnDismissSheetListener {
        void onDismissSheet();
    }

    public interface OnShowSheetListener {
        void onShowSheet();
    }

    /** Told of the sheet's moves when it is the fragment shown in the sheet. */
    public interface SheetContent {
        void onSheetStateChanged(int newState);

        void onSheetSizeChanged(int state, int progress);
    }

    private final FrameLayout content;
    /**
     * Pixel heights of the peek states in index order; nothing here sorts them, and the expanded
     * height is not stored but taken from getHeight().
     */
    private final List<Integer> peekSizes = new ArrayList<>();
    /**
     * Ranges over 0..peekSizes.size(); the value peekSizes.size() is the expanded state.
     */
    private int peekActiveIndex;
    private boolean shown;
    private boolean locked;
    private boolean canExpand = true;
    private boolean innerCloser;
    private Fragment innerFragment;
    private View touchDispatcherView;
    private OnSheetSlideListener onSheetSlideListener;
    private OnDismissSheetListener onDismissSheetListener;
    private OnShowSheetListener onShowSheetListener;
    /**
     * Finger Y and sheet height at ACTION_DOWN; every drag height is measured from these two
     * values.
     */
    private float downY;
    private int downHeight;
    private boolean dragging;
    /**
     * Decided once per gesture at ACTION_DOWN, so a gesture that starts above the sheet stays with
     * the dispatcher view even if the finger moves onto the sheet.
     */
    private boolean dispatching;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new FrameLayout(context);
        content.setId(R.id.bslContent);
        // Clickable makes the container claim the down event, so later moves pass through
        // onInterceptTouchEvent, where a drag can be taken over.
        content.setClickable(true);
        // Height 0 with bottom gravity: the sheet grows upward from the bottom edge as
        // setSheetHeight raises its height.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
        content.setVisibility(GONE);
    }

    /**
     * Shows the fragment, already put in the content container, at the lowest of the given peek
     * heights (dp).
     */
    public void showSheet(Fragment fragment, float[] peekStates, boolean animated) {
        innerFragment = fragment;
        // Replaces any earlier peek states; the dp values become pixels here, rounded to the
        // nearest pixel.
        peekSizes.clear();
        for (float peek : peekStates) {
            peekSizes.add(dp(peek));
        }
        peekActiveIndex = 0;
        shown = true;
        content.setVisibility(VISIBLE);
        // The final height is applied first; the animation only slides the container up from below
        // via its translation.
        setSheetHeight(targetHeight(0));
        if (onShowSheetListener != null) onShowSheetListener.onShowSheet();
        // the fragment hears of the state once it has its views: when the sheet has slid in, or
        // after the fragment's transaction
        if (animated) {
            // Translating by the sheet's own height puts its top at the bottom edge, just out of
            // view.
            content.setTranslationY(targetHeight(0));
            content.animate().translationY(0).setDuration(200).withEndAction(() -> {
                // The identity check drops the callback if another fragment was shown during the
                // 200 ms slide; the posted branch below checks the same way.
                if (innerFragment == fragment) notifyState(peekActiveIndex);
            }).start();
        } else {
            post(() -> {
                if (innerFragment == fragment) notifyState(peekActiveIndex);
            });
        }
    }

    public Fragment getInnerFragment() {
        return innerFragment;
    }

    /** True while a fragment is shown in the sheet. */
    public boolean isReady() {
        // isAdded excludes a fragment that has already been removed while the flags still say
        // shown.
        return shown && innerFragment != null && innerFragment.isAdded();
    }

    public boolean isExpanded() {
        return shown && peekActiveIndex == peekSizes.size();
    }

    public int getPeekSheetSize() {
        return peekSizes.size();
    }

    public int getPeekActiveIndex() {
        return peekActiveIndex;
    }

    /**
     * Moves the sheet to a peek state; the index after the last one expands it. The fragment hears
     * of a change of state only.
     */
    public void setPeekActiveIndex(int index) {
        // Out-of-range indexes, and expanding while expansion is off, are ignored silently and
        // send no notification.
        if (index < 0 || index > peekSizes.size() || (index == peekSizes.size() && !canExpand)) return;
        boolean changed = index != peekActiveIndex;
        peekActiveIndex = index;
        // While hidden only the index changes; notifyState still fires on a change.
        if (shown) setSheetHeight(targetHeight(index));
        if (changed) notifyState(index);
    }

    /** Adds a peek state of the given height (dp) after the others. */
    public void addPeekIndex(int peek) {
        // If the sheet is expanded, peekActiveIndex now names this new peek instead, because the
        // expanded index moves up by one; the height is not reapplied.
        peekSizes.add(dp(peek));
    }

    /** Sets the height (dp) of one peek state. */
    public void setPeekSize(int index, int size) {
        // An index one past the end appends, like addPeekIndex; any larger index is ignored.
        if (index < peekSizes.size()) {
            peekSizes.set(index, dp(size));
        } else if (index == peekSizes.size()) {
            peekSizes.add(dp(size));
        }
        // Only a change to the active state resizes the shown sheet right away.
        if (shown && index == peekActiveIndex) setSheetHeight(targetHeight(index));
    }

    public void expand() {
        // Expanded is the index equal to the number of peeks, e.g. 2 with peeks of 120 and 300 dp.
        if (canExpand) setPeekActiveIndex(peekSizes.size());
    }

    /** Hides the sheet and tells the dismiss listener. */
    public void collapse() {
        if (!shown) return;
        shown = false;
        // Reset so the next show starts from the lowest peek; no state notification is sent on
        // dismiss.
        peekActiveIndex = 0;
        content.setVisibility(GONE);
        if (onDismissSheetListener != null) onDismissSheetListener.onDismissSheet();
    }

    public boolean canExpand() {
        return canExpand;
    }

    public void setCanExpand(boolean canExpand) {
        // Does not move an already expanded sheet down; it only stops later drags and expand()
        // from reaching full height.
        this.canExpand = canExpand;
    }

    /** While locked the sheet can't be dragged. */
    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    /** With an inner closer the shown fragment closes itself: dragging down does not dismiss. */
    public void setInnerCloser(boolean innerCloser) {
        this.innerCloser = innerCloser;
    }

    public View getTouchDispatcherView() {
        return touchDispatcherView;
    }

    public void setTouchDispatcherView(View touchDispatcherView) {
        this.touchDispatcherView = touchDispatcherView;
    }

    public void setOnSheetSlideListener(OnSheetSlideListener listener) {
        onSheetSlideListener = listener;
    }

    public void setOnDismissSheetListener(OnDismissSheetListener listener) {
        onDismissSheetListener = listener;
    }

    public void setOnShowSheetListener(OnShowSheetListener listener) {
        onShowSheetListener = listener;
    }

    /** Back steps the sheet down one state. */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of Back is handled; at the lowest peek the key is passed on unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && shown && peekActiveIndex > 0) {
            setPeekActiveIndex(peekActiveIndex - 1);
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // While the sheet is hidden, every gesture also goes to the dispatcher view.
            dispatching = !shown || ev.getY() < content.getTop();
        }
        if (dispatching) {
            // above the sheet: the touch belongs to what is under it
            return touchDispatcherView != null && touchDispatcherView.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked no gesture is ever taken from the children, so the content scrolls and
        // clicks as usual.
        if (locked) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // The start height is recorded so each move applies relative to it rather than
                // adding up.
                downHeight = content.getHeight();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // After the finger has moved more than the system touch slop, returning true takes
                // the rest of the gesture away from the fragment's views.
                dragging = Math.abs(ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A hidden or locked sheet falls back to ordinary FrameLayout handling.
        if (locked || !shown) return super.onTouchEvent(ev);
        // Dragging up lowers Y, so the height grows by downY minus y: downHeight 300 px, downY 900
        // and y 800 give 400, clamped to 0..layout height. On ACTION_DOWN it uses the previous
        // gesture's values and is not used.
        int height = Math.max(0, Math.min(getHeight(), downHeight + (int) (downY - ev.getY())));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down event and the layout handles the gesture
                // itself.
                downY = ev.getY();
                downHeight = content.getHeight();
                return true;
            case MotionEvent.ACTION_MOVE:
                setSheetHeight(height);
                int target = nearestState(height);
                int from = targetHeight(peekActiveIndex);
                int to = targetHeight(target);
                // Percent of the way from the current state's height to the nearest state's: from
                // 300 to 600, a height of 450 gives 50, and so does a drag from 600 to 300; equal
                // heights give 100.
                int progress = to == from ? 100 : Math.max(0, Math.min(100, 100 * (height - from) / (to - from)));
                if (onSheetSlideListener != null) onSheetSlideListener.onSheetSlide(target, progress);
                if (innerFragment instanceof SheetContent) ((SheetContent) innerFragment).onSheetSizeChanged(target, progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // A release below half the lowest peek dismisses, e.g. under 60 px for a 120 px
                // peek, unless the fragment closes itself.
                if (!innerCloser && peekSizes.size() > 0 && height < peekSizes.get(0) / 2) {
                    collapse();
                } else {
                    // Otherwise the sheet snaps to the nearest allowed state and notifies only if
                    // the state changed.
                    setPeekActiveIndex(nearestState(height));
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** The state whose height is nearest the given one; expanded counts only when allowed. */
    private int nearestState(int height) {
        // With expansion off, the highest peek is the top candidate.
        int last = canExpand ? peekSizes.size() : peekSizes.size() - 1;
        int best = 0;
        for (int i = 1; i <= last; i++) {
            // Strictly less keeps the lower index on a tie: a height of 200 between peeks of 100
            // and 300 picks index 0.
            if (Math.abs(targetHeight(i) - height) < Math.abs(targetHeight(best) - height)) best = i;
        }
        return best;
    }

    private int targetHeight(int index) {
        // Before the first layout getHeight() is 0, so MATCH_PARENT is returned, and
        // setSheetHeight applies it as a fill-parent height.
        if (index >= peekSizes.size()) return getHeight() > 0 ? getHeight() : LayoutParams.MATCH_PARENT;
        return peekSizes.get(index);
    }

    private void setSheetHeight(int height) {
        LayoutParams params = (LayoutParams) content.getLayoutParams();
        params.height = height;
        content.setLayoutParams(params);
    }

    private void notifyState(int index) {
        // A settled state is reported with progress 100 to both the slide listener and the
        // fragment, before the fragment's state callback.
        if (onSheetSlideListener != null) onSheetSlideListener.onSheetSlide(index, 100);
        if (innerFragment instanceof SheetContent) {
            ((SheetContent) innerFragment).onSheetSizeChanged(index, 100);
            ((SheetContent) innerFragment).onSheetStateChanged(index);
        }
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 45 dp at density 2.75 is 123.75, plus 0.5 gives 124.25,
        // stored as 124.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
