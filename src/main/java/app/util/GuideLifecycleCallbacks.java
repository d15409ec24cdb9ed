/*
 * Fragment lifecycle listener that asks the Guide singleton to check its guide at two points. The
 * first is each time a fragment starts, when it passes that fragment. The second is each time a
 * fragment detaches, when it passes the host, but only if the host is a MainActivity2. Every other
 * override only calls the superclass. It acts only on the FragmentManager it is registered with.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.tools.guide.Guide;

/**
 * The base class's callbacks do nothing, so the pass-through overrides below add no behaviour.
 */
public class GuideLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    @Override
    public void onFragmentActivityCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        super.onFragmentActivityCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
        super.onFragmentAttached(fm, f, context);
    }

    @Override
    public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        super.onFragmentCreated(fm, f, savedInstanceState);
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        super.onFragmentDestroyed(fm, f);
    }

    /**
     * The guide check runs only when the fragment's getActivity() result is a MainActivity2, and receives
     * that result.
     */
    @Override
    public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
        super.onFragmentDetached(fm, fragment);
        // instanceof is false for null, so a fragment whose getActivity() returns null at this
        // point skips the check.
        if (fragment.getActivity() instanceof MainActivity2){
            Guide.getInstance().checkForHandlingGuide(fragment.getActivity());
        }
    }

    @Override
    public void onFragmentPaused(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentPaused(fm, f);
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        super.onFragmentResumed(fm, f);
    }

    @Override
    public void onFragmentSaveInstanceState(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        super.onFragmentSaveInstanceState(fm, f, savedInstanceState);
    }

    /**
     * Unlike onFragmentDetached, this passes the fragment itself to the guide check, with no type test.
     */
    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        super.onFragmentStarted(fm, f);
        // This runs on every start, including each return from the stopped state, so the check can
        // run many times for the same fragment.
        Guide.getInstance().checkForHandlingGuide(f);
    }

    @Override
    public void onFragmentStopped(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentStopped(fm, f);
    }

    @Override
    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onFragmentViewCreated(fm, f, v, savedInstanceState);
    }

    @Override
    public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.onFragmentViewDestroyed(fm, f);
    }
}
