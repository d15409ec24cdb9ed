/*
 * Puts a fragment into a BottomSheetLayout in two stages. Builder collects the fragment class, its
 * arguments and the sheet options, and build() creates the fragment at once. show() then commits
 * the fragment into the sheet and opens the sheet. show() defers itself until the sheet is
 * attached, and only then picks the fragment manager from the view hierarchy.
 */
package launcher;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;

/**
 * Opens a fragment inside a BottomSheetLayout: the fragment takes the sheet's content container,
 * in the fragment manager of the fragment that holds the sheet (or of the activity), and the sheet
 * shows at the first of its peek states.
 */
public class FragmentLauncher {

    /**
     * Defaults: no retained instance, no animation, no peek states and null arguments.
     */
    public static class Builder<F extends Fragment> {
        private final Activity activity;
        private final BottomSheetLayout sheet;
        private final Class<F> fragmentClass;
        private boolean retainState;
        private boolean animated;
        private float[] peekStates = new float[0];
        private Bundle arguments;

        public Builder(Activity activity, BottomSheetLayout sheet, Class<F> fragmentClass) {
            this.activity = activity;
            this.sheet = sheet;
            this.fragmentClass = fragmentClass;
        }

        /** Keeps the fragment instance across a configuration change of the activity. */
        public Builder<F> setRetainState(boolean retainState) {
            this.retainState = retainState;
            return this;
        }

        /** Slides the sheet in. */
        public Builder<F> setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** The sheet's peek heights in dp, lowest first. */
        public Builder<F> setPeekStates(float... peekStates) {
            this.peekStates = peekStates;
            return this;
        }

        public Builder<F> withArguments(Bundle arguments) {
            this.arguments = arguments;
            return this;
        }

        /**
         * Each build creates a new fragment through its public no-argument constructor; a class
         * without one makes build throw IllegalStateException.
         */
        public FragmentLauncher build() {
            Fragment fragment;
            try {
                fragment = fragmentClass.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                throw new IllegalStateException("Can't create " + fragmentClass.getName(), e);
            }
            fragment.setArguments(arguments);
            fragment.setRetainInstance(retainState);
            return new FragmentLauncher(activity, sheet, fragment, peekStates, animated);
        }
    }

    private final Activity activity;
    private final BottomSheetLayout sheet;
    private final Fragment fragment;
    private final float[] peekStates;
    private final boolean animated;

    /**
     * Package-private, so launchers come only from Builder.build.
     */
    FragmentLauncher(Activity activity, BottomSheetLayout sheet, Fragment fragment, float[] peekStates, boolean animated) {
        this.activity = activity;
        this.sheet = sheet;
        this.fragment = fragment;
        this.peekStates = peekStates;
        this.animated = animated;
    }

    /** Waits for the sheet to be on screen when it is not yet, e.g. while its holder is created. */
    public void show() {
        // The posted call runs show again, and it keeps re-posting itself until the sheet is
        // attached.
        if (!sheet.isAttachedToWindow()) {
            sheet.post(this::show);
            return;
        }
        FragmentManager manager;
        try {
            // findFragment throws IllegalStateException for a sheet that sits in no fragment; the
            // activity's manager is used then, which requires the activity to be a
            // FragmentActivity.
            manager = FragmentManager.findFragment(sheet).getChildFragmentManager();
        } catch (IllegalStateException notInFragment) {
            manager = ((FragmentActivity) activity).getSupportFragmentManager();
        }
        // commit only schedules the transaction, while showSheet is handed the fragment right
        // away.
        manager.beginTransaction().replace(R.id.bslContent, fragment).commit();
        sheet.showSheet(fragment, peekStates, animated);
    }
}
