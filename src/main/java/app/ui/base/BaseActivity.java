/*
 * Activity base that keeps its own lifecycle registry and moves it to the matching state in each
 * lifecycle callback. onCreate runs setup hooks in a fixed order: views first, then fonts over
 * those views, then listeners, data and observers.
 */
package app.ui.base;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import app.util2.FontManager;
import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    public LifecycleRegistry lifecycleRegistry = null;

    @Override
    public Lifecycle getLifecycle() {
        // Created on first request, so a caller before onCreate still gets a registry, and
        // onCreate reuses that same object.
        if (lifecycleRegistry == null) {
            lifecycleRegistry = new LifecycleRegistry(this);
        }
        return lifecycleRegistry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry = (LifecycleRegistry) getLifecycle();
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        initViews();
        // Fonts are applied after initViews so the views it builds are included.
        FontManager.applyFonts(this);
        initListeners();
        initData();
        initObservers();
    }

    @Override
    public void onDestroy() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        super.onResume();
    }

    @Override
    public void onStart() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        super.onStart();
    }

    /**
     * The setup hooks do nothing unless a subclass overrides them; activities that set up their
     * views in their own onCreate override none.
     */
    public void initViews() {
    }

    public void initObservers() {
    }

    public void initData() {
    }

    public void initListeners() {
    }
}
