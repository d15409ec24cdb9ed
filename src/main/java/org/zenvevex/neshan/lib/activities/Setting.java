/*
 * A preference screen built from the setting resource that listens to the default shared
 * preferences. When the "morezoom" option becomes true, it shows a warning dialog. The Yes button
 * only closes the dialog, and the No button is handled by MoreZoomClickListener with the same
 * preferences. Turning the option off shows nothing.
 */
package org.zenvevex.neshan.lib.activities;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import unnamed.PreferenceIds;
import unnamed.StringIds;
import unnamed.MoreZoomClickListener;

public class Setting extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
    private static int preferencesResId = PreferenceIds.setting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(preferencesResId);
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.compareTo("morezoom") == 0) {
			Boolean isMoreZoom = sharedPreferences.getBoolean("morezoom", false);

			if (isMoreZoom) {
				// Any failure while building or showing the dialog is printed and swallowed, so
				// the saved preference change itself stands.
				try{

				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(StringIds.use_more_internet_title)
						.setMessage(StringIds.use_more_internet)
						.setPositiveButton(StringIds.yes, null)
						.setNegativeButton(StringIds.no,
								new MoreZoomClickListener(this, sharedPreferences))
						.show();

				}
				catch(Throwable t){
					t.printStackTrace();
				}
			}
		}

	}
}
