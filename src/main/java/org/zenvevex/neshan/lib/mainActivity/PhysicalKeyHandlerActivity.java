/*
 * Routes hardware keys to registered listeners and asks for a second back press before finishing.
 */
package org.zenvevex.neshan.lib.mainActivity;

import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;

import org.zenvevex.android.maps.MapActivity;

import unnamed.KeyHandler;
import unnamed.MapUpdateListener;
import unnamed.MapManager;
import unnamed.StringIds;

public class PhysicalKeyHandlerActivity extends MapActivity implements
		KeyHandler {
	private final ArrayList<MapUpdateListener> keyListeners = new ArrayList<>();

	@Override
	public void addKeyListener(final MapUpdateListener listener) {
		keyListeners.add(listener);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_SEARCH:
			// Listeners are tried in registration order, and the first that returns true consumes
			// the key. Other keys, and keys no listener handles, go to the base class.
			for (final MapUpdateListener listener : keyListeners) {
				if (listener.handleKey(keyCode)) {
					return true;
				}
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	private long lastBackPressTime = 0;
	private Toast exitToast;

	@Override
	public void onBackPressed() {
		long currentTime = System.currentTimeMillis();

		// lastBackPressTime starts at 0, so the first press only shows the toast. For example,
		// presses at 10,000 and 12,000 ms are 2,000 apart, so the second finishes. A second press
		// at 13,000 would be 3,000 apart and only restart the window.
		if (currentTime - lastBackPressTime <= 2500) {
			if (exitToast != null) {
				exitToast.cancel();
			}
			finish();
		} else {

			lastBackPressTime = currentTime;
			exitToast = Toast.makeText(this, StringIds.exit_message,
					Toast.LENGTH_SHORT);
			exitToast.show();
		}
	}

    protected void initSdk(){
        MapManager.init(this);
    }
}
