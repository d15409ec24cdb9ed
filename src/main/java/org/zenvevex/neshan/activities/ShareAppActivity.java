/*
 * Shows a dialog-style screen with three actions: open a form, share the app, or open the app's
 * page in the Bazaar store. Each of these three goes through onClick, which first stores the
 * "shareActivity_dont_show" flag in the "NESHAN" preferences and then acts. The separate
 * tvShareBazaar text opens the store page without storing the flag. The screen closes after the
 * store launch attempt, when the form returns any result, or from the close button.
 */
package org.zenvevex.neshan.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.util.AppUtils;

import app.ui.base.BaseActivity;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.map.traffic.mashadNew.FormActivity;

public class ShareAppActivity extends BaseActivity implements View.OnClickListener {

    public View rateBazaarView;
    public TextView shareBazaarView;
    public TextView sendMessageView;
    public TextView shareAppView;
    public TextView descriptionView;
    public TextView titleView;
    public ImageButton closeButton;

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSendMessage:
                saveDontShowFlag();
                startActivityForResult(new Intent(this, FormActivity.class), 1);
                break;

            case R.id.tvShareApp:
                saveDontShowFlag();
                AppUtils.shareApp(this);
                break;
            case R.id.llRateBazaar:
                saveDontShowFlag();
                openBazaarPage();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_app);
        rateBazaarView = findViewById(R.id.llRateBazaar);
        closeButton = findViewById(R.id.ibClose);

        shareBazaarView = findViewById(R.id.tvShareBazaar);
        sendMessageView = findViewById(R.id.tvSendMessage);
        shareAppView = findViewById(R.id.tvShareApp);
        descriptionView = findViewById(R.id.tvDescription);
        titleView = findViewById(R.id.tvTitle);

        // The font path comes from a string resource, and one Typeface is loaded and shared by all
        // five text views.
        Typeface iranSansFont = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        shareBazaarView.setTypeface(iranSansFont);
        sendMessageView.setTypeface(iranSansFont);
        shareAppView.setTypeface(iranSansFont);

        descriptionView.setTypeface(iranSansFont);
        titleView.setTypeface(iranSansFont);

        closeButton.setOnClickListener(this);
        rateBazaarView.setOnClickListener(this);
        sendMessageView.setOnClickListener(this);
        shareAppView.setOnClickListener(this);
        // This replaces the listener set a few lines above, so the close button ends up calling
        // onCloseClicked and not onClick.
        closeButton.setOnClickListener(v -> onCloseClicked(v));
        shareBazaarView.setOnClickListener(v -> onShareBazaarClicked(v));
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onShareBazaarClicked(View v) {
        openBazaarPage();
    }

    public final void saveDontShowFlag() {
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background, so the flag is kept even though the screen may finish right after.
        getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putBoolean("shareActivity_dont_show", true).apply();
    }

    public final void openBazaarPage() {
        try {
            Intent bazaarIntent = new Intent(Intent.ACTION_EDIT);
            bazaarIntent.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
            bazaarIntent.setPackage("com.farsitel.bazaar");
            startActivity(bazaarIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
