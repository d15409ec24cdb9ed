/*
 * Base for bottom sheet dialogs. setupDialog builds the content from createContentView, applies
 * fonts, installs the content and sizes the sheet. It then calls configureDialog, setupListeners
 * and onContentReady in that order.
 */
package app.ui.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.util2.FontManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Base fragment for implementing bottom sheet functionality
 */
public abstract class BottomSheetBaseFragment extends BottomSheetDialogFragment {

    /**
     * Stays null when the parent's behaviour is not a BottomSheetBehavior.
     */
    public BottomSheetBehavior bottomSheetBehavior;

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        final View contentView = createContentView();

        // The content is cast to ViewGroup here, so createContentView must return one or this step
        // throws ClassCastException.
        FontManager.applyFontsToViews(getContext(), (ViewGroup) contentView);
        dialog.setContentView(contentView);
        // Must follow setContentView, since the content's parent, whose layout params carry the
        // sheet behaviour, exists only after the content is installed.
        setupBottomSheet(contentView);
        configureDialog(dialog);
        setupListeners();
        onContentReady();
    }

    public void setupBottomSheet(final View contentView) {
        CoordinatorLayout.Behavior bottomSheetBehavior =
                ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        if (bottomSheetBehavior != null && bottomSheetBehavior instanceof BottomSheetBehavior) {
            this.bottomSheetBehavior = (BottomSheetBehavior) bottomSheetBehavior;
            // Set the peek height once the content has been measured
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removes itself on the first layout pass, so the peek height is set once to
                    // the measured content height, such as 480 px for 480 px of content. Later
                    // growth leaves it unchanged.
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int measuredHeight = contentView.getMeasuredHeight();
                    BottomSheetBaseFragment.this.bottomSheetBehavior.setPeekHeight(measuredHeight);
                }

            });
        }
    }

    public abstract View createContentView();

    public abstract void onContentReady();

    public abstract void setupListeners();

    public abstract void configureDialog(Dialog dialog);
}
