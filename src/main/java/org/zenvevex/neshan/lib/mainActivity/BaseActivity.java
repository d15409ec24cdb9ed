/*
 * A base activity whose final onCreate fixes the startup order: it first loads the default shared
 * preferences into preferences, then runs onPreInit, the abstract initUi and onPostInit, and
 * subclasses hook in by overriding those steps. initSdk runs the base SDK init, then onReady, then
 * sets up DeviceIdProvider with this activity as context.
 */
package org.zenvevex.neshan.lib.mainActivity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import unnamed.DeviceIdProvider;

public abstract class BaseActivity extends PhysicalKeyHandlerActivity {
	protected SharedPreferences preferences;



	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

        onPreInit(savedInstanceState);
		initUi(savedInstanceState);
        onPostInit(savedInstanceState);
	}

	protected void onPreInit(Bundle savedInstanceState) {

	}

    protected void onPostInit(Bundle savedInstanceState){

    }

	@Override
	protected void initSdk() {
		super.initSdk();

		onReady();

        DeviceIdProvider.getInstance(this);
	}

	protected abstract void initUi(Bundle savedInstanceState);

    protected abstract void onReady();
}
