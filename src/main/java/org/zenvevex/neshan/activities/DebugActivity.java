/*
 * Shows a read-only debug screen. onCreate inflates the layout and calls bindViews to wire the
 * views, then populateDebugInfo writes the user and player ids, fixed version numbers and every
 * entry of the NESHAN preferences into one text view. A switch sets the process-wide
 * LayerStyles.showIds flag, and the backup button only shows a toast.
 */
package org.zenvevex.neshan.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Map;

import app.ui.base.BaseActivity;

import app.base.PackSyncManager;
import app.data.LayerStyles;

import org.zenvevex.map.traffic.mashhad.R;

public class DebugActivity extends BaseActivity
{
    public TextView debugTextView;

    private void onBackupClicked(View view) {
        Toast.makeText(this,"sorry, it is not possible because of google-play-protect policy",Toast.LENGTH_SHORT).show();

    }

    public final void appendIntEntry(StringBuilder sb, String key, int value)
    {
        sb.append(key);
        sb.append(": ");
        sb.append(value);
        sb.append('\n');
    }

    public final void appendEntry(StringBuilder sb, String key, String value)
    {
        sb.append(key);
        sb.append(": ");
        sb.append(value);
        sb.append('\n');
    }

    /**
     * Must run after bindViews, because debugTextView is assigned there; the app and database
     * versions are hard-coded numbers, not read at run time.
     */
    public final void populateDebugInfo()
    {
        PackSyncManager unpaCoreManager = PackSyncManager.getInstance(this);
        StringBuilder sb = new StringBuilder();

        appendIntEntry(sb, "user pack", unpaCoreManager.getUserId());
        appendIntEntry(sb, "player pack", unpaCoreManager.getPlayerId());
        appendIntEntry(sb, "app version", 53009);
        appendIntEntry(sb, "dbVersion", 413);
        // Prints a header line with an empty value, giving "shared Prefrences: " and a newline
        // before the preference entries.
        appendEntry(sb, "shared Prefrences", "");
        appendPreferences(sb);


        debugTextView.setText((CharSequence)sb);
    }

    /**
     * Listing order follows the map from getAll, so it is not fixed; every value other than the
     * routes JSON is shown through toString.
     */
    public final void appendPreferences(StringBuilder sb)
    {
        SharedPreferences prefs = getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        Map<String,?> keys = prefs.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            // The stored routes JSON is too large to display
            if(entry.getKey().equals("LAST_ROUTES_JSON"))
                appendEntry(sb, entry.getKey(), "striped json");
            else
                appendEntry(sb, entry.getKey(), entry.getValue().toString());
        }
    }



    public final void bindViews()
    {
        // The font path comes from a string resource, and the same bold face is applied to both
        // the switch and the debug text.
        Typeface faceBold = Typeface.createFromAsset(getAssets(), this.getResources().getString(R.string.font_path));

        SwitchCompat switchServerId = findViewById(R.id.serverIdSwitch);
        debugTextView = findViewById(R.id.txtDebugView);

        switchServerId.setTypeface(faceBold);
        debugTextView.setTypeface(faceBold);

        findViewById(R.id.btnBackupDb).setOnClickListener(DebugActivity.this::onBackupClicked);

        switchServerId.setOnCheckedChangeListener((buttonView, isChecked) -> onServerSwitchChanged(buttonView, isChecked));
    }

    /**
     * Writes a static field, so the choice applies to the whole process and outlasts this
     * activity.
     */
    public static void onServerSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        LayerStyles.showIds = isChecked;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // bindViews has to come first, since populateDebugInfo writes into debugTextView.
        bindViews();

        populateDebugInfo();
    }
}
