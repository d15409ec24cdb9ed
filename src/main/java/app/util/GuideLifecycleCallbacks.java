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
 * Fragment lifecycle listener that asks Guide to re-check its guide state on two of the callbacks;
 * the rest only forward to the base class.
 */
public class GuideLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

    @Override
    public void a(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        super.a(fm, f, savedInstanceState);
    }

    @Override
    public void b(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull Context context) {
        super.b(fm, f, context);
    }

    @Override
    public void c(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        super.c(fm, f, savedInstanceState);
    }

    @Override
    public void d (FragmentManager fm, Fragment f) {
        super.d(fm, f);
    }

    /**
     * The guide check runs only when the fragment's l() result is a MainActivity2, and receives
     * that result.
     */
    @Override
    public void e(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
        super.e(fm, fragment);
        if (fragment.l() instanceof MainActivity2){
            Guide.getInstance().checkForHandlingGuide(fragment.l());
        }
    }

    @Override
    public void f(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.f(fm, f);
    }

    @Override
    public void i (FragmentManager fm, Fragment f) {
        super.i(fm, f);
    }

    @Override
    public void j(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
        super.j(fm, f, savedInstanceState);
    }

    /**
     * Unlike e, this passes the fragment itself to the guide check, with no type test.
     */
    @Override
    public void k (FragmentManager fm, Fragment f) {
        super.k(fm, f);
        Guide.getInstance().checkForHandlingGuide(f);
    }

    @Override
    public void l(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.l(fm, f);
    }

    @Override
    public void m(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
        super.m(fm, f, v, savedInstanceState);
    }

    @Override
    public void n(@NonNull FragmentManager fm, @NonNull Fragment f) {
        super.n(fm, f);
    }
}
