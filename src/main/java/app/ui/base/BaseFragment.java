package app.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.zenvevex.neshan.activities.MainActivity2;

import app.util2.FontManager;

/**
 * Base fragment providing common functionality for app fragments
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Stored in onAttach and returned by getContext, so it stays set after detach and goes stale
     * then.
     */
    public Context context;

    public void refreshParentActivity() {
        // isFragmentReady requires an activity, a context and isAdded() to all hold before the activity
        // is touched.
        if (!isFragmentReady()) {
            return;
        }
        if (getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).handleBackNavigation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity2) {
                ((MainActivity2) getActivity()).hideLoading();
            }
        }
    }

    public boolean isFragmentReady() {
        // getContext returns the stored field, so a non-null result does not by itself prove the
        // fragment is still attached.
        return getActivity() != null && getContext() != null && isAdded();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fonts are applied to the new view before the subclass hooks run; createView has to
        // return a ViewGroup, or this cast throws.
        final View view = createView(inflater);

        FontManager.applyFontsToViews(getContext(), (ViewGroup) view);
        initListeners();
        initViews();
        initData();
        return view;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public boolean handleIntent(Intent intent, Runnable action) {
        // Default accepts every intent without running the action.
        return true;
    }

    /**
     * The hooks do nothing unless a subclass overrides them; fragments that build their view in
     * their own onCreateView override none, and one without a view gets null here.
     */
    public View createView(LayoutInflater inflater) {
        return null;
    }

    public void initData() {
    }

    public void initViews() {
    }

    public void initListeners() {
    }

    public boolean allowsBackNavigation() {
        return true;
    }
}
