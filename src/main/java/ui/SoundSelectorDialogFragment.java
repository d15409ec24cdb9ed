/*
 * Bottom sheet for choosing the navigator voice: sound off, a female voice or a male voice, saved
 * as soundMode 0, 1 or 2. setupListeners shows the check for the saved mode and creates the
 * handler that the row clicks use, so it must run before any click. Each choice updates the three
 * checks, saves the mode and configures the handler. It then asks the fragment tagged "navigator"
 * to refresh its sound icon and dismisses the sheet shortly afterwards.
 */
package ui;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;

import app.bottomsheet.NavigatorFragment;
import app.map.geo.Screen;
import app.ui.base.BottomSheetBaseFragment;
import app.util2.Preferences;

public class SoundSelectorDialogFragment extends BottomSheetBaseFragment {

    public NavigatorDataSaverHandler navigatorHandler;
    public View soundOffRow, womanRow, manRow;
    public View offCheck, womanCheck, manCheck;
    public ImageView offIcon, womanIcon, manIcon;

    @Override
    public View createContentView() {
        View contentView;

        contentView = View.inflate(getContext(), R.layout.navigator_sound_selector, null);

        manRow = contentView.findViewById(R.id.vMan);
        womanRow = contentView.findViewById(R.id.vWomen);
        soundOffRow = contentView.findViewById(R.id.vOff);

        manIcon = (ImageView) contentView.findViewById(R.id.ivMan);
        manCheck = contentView.findViewById(R.id.ivManCheck);
        womanIcon = (ImageView) contentView.findViewById(R.id.ivWomen);
        womanCheck = contentView.findViewById(R.id.ivWomenCheck);
        offIcon = (ImageView) contentView.findViewById(R.id.ivOff);
        offCheck = contentView.findViewById(R.id.ivOffCheck);

        return contentView;
    }

    @Override
    public void onContentReady() {
        // Each row forwards its click, with the clicked view, to the matching private selection
        // method.
        soundOffRow.setOnClickListener((v) -> selectSoundOff(v));
        womanRow.setOnClickListener((v) -> selectWomanVoice(v));
        manRow.setOnClickListener((v) -> selectManVoice(v));
    }

    @Override
    public void setupListeners() {
        int type;

        // 0: sound off, 1: female voice, 2: male voice
        type = Preferences.getInstance(getActivity()).getInt(Screen.Navigator, "soundMode", 2);
        // With no saved value, mode 2 is assumed, and any other value shows no check. Only VISIBLE
        // is set here, so the other checks keep whatever visibility the layout gives them.
        switch (type) {
            case 0:
                offCheck.setVisibility(View.VISIBLE);
                break;
            case 1:
                womanCheck.setVisibility(View.VISIBLE);
                break;
            case 2:
                manCheck.setVisibility(View.VISIBLE);
                break;
        }

        navigatorHandler = new NavigatorDataSaverHandler(getActivity());
    }

    @Override
    public void configureDialog(Dialog dialog) {
        PorterDuffColorFilter colorFilter;
        int color;

        // The same color is applied to all three icons with SRC_ATOP, which tints only the pixels
        // each icon draws.
        color = getResources().getColor(R.color.sound_bar_icon);
        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        manIcon.setColorFilter(colorFilter);
        color = getResources().getColor(R.color.sound_bar_icon);
        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        womanIcon.setColorFilter(colorFilter);
        color = getResources().getColor(R.color.sound_bar_icon);
        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        offIcon.setColorFilter(colorFilter);
    }

    /**
     * Each choice updates the checks, saves the mode and then configures the handler, so the saved
     * value and the handler match once the click has been handled.
     */
    private void selectSoundOff(View v) {
        offCheck.setVisibility(View.VISIBLE);
        womanCheck.setVisibility(View.INVISIBLE);
        manCheck.setVisibility(View.INVISIBLE);
        Preferences.getInstance(getActivity()).putInt(Screen.Navigator, "soundMode", 0);

        // Turning sound off only deactivates sound; the speaker is not changed here.
        navigatorHandler.setActiveSound(false);

        // The lookup returns null when no fragment has this tag, so this needs the navigator
        // fragment to be attached.
        NavigatorFragment navigatorFragment = (NavigatorFragment) getActivity().getSupportFragmentManager().findFragmentByTag("navigator");
        navigatorFragment.updateSoundIcon();
        // The 300 ms delay keeps the new check visible briefly before the sheet closes. The
        // no-argument Handler posts to the looper of the thread handling the click.
        new Handler().postDelayed(() -> dismissAfterSoundOff(), 300);
    }

    private void dismissAfterSoundOff() {
        dismiss();
    }

    private void selectWomanVoice(View v) {
        offCheck.setVisibility(View.INVISIBLE);
        womanCheck.setVisibility(View.VISIBLE);
        manCheck.setVisibility(View.INVISIBLE);
        Preferences.getInstance(getActivity()).putInt(Screen.Navigator, "soundMode", 1);

        navigatorHandler.setActiveSound(true);
        // The speaker name string is passed to the handler unchanged; the male choice passes a
        // different name.
        navigatorHandler.setSpeaker("Ava");

        NavigatorFragment navigatorFragment = (NavigatorFragment) getActivity().getSupportFragmentManager().findFragmentByTag("navigator");
        navigatorFragment.updateSoundIcon();
        new Handler().postDelayed(() -> dismissAfterWomanVoice(), 300);
    }

    private void dismissAfterWomanVoice() {
        dismiss();
    }

    private void selectManVoice(View v) {
        offCheck.setVisibility(View.INVISIBLE);
        womanCheck.setVisibility(View.INVISIBLE);
        manCheck.setVisibility(View.VISIBLE);
        Preferences.getInstance(getActivity()).putInt(Screen.Navigator, "soundMode", 2);

        navigatorHandler.setActiveSound(true);
        navigatorHandler.setSpeaker("Omid");

        NavigatorFragment navigatorFragment = (NavigatorFragment) getActivity().getSupportFragmentManager().findFragmentByTag("navigator");
        navigatorFragment.updateSoundIcon();
        new Handler().postDelayed(() -> dismissAfterManVoice(), 300);
    }

    private void dismissAfterManVoice() {
        dismiss();
    }
}
