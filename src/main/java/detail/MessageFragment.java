/*
 * Shows one text message taken from the fragment's "message" argument. onCreateView inflates the
 * layout and binds the text view, then applies fonts and sends HIDE_MENU before filling in the
 * text. setMessage can replace the text later, but only after bindViews5 has found the view.
 */
package detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

import app.mapui.MapBaseFragment;

import app.util2.FontManager;

public class MessageFragment extends MapBaseFragment {

	public TextView messageView;
	public static float messageOffset = 51;

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public final void bindViews5(View v) {
		messageView = (TextView) v.findViewById(R.id.tvMessage);
	}

	public final void showMessage() {
		// getArguments must be non-null here; a missing "message" key yields null from getString.
		Bundle args = getArguments();

		String message = args.getString("message");
		messageView.setText(message);
	}

	/**
	 * Besides asking the activity to hide the menu, this applies the app fonts to every view under
	 * v.
	 */
	public final void closeMenu(View v) {
		FontManager.applyFontsToViews(getActivity(), (ViewGroup) v);
		((MainActivity2) getActivity()).dispatchIntent(new Intent("HIDE_MENU"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.message_detail, container, false);
		bindViews5(v);
		closeMenu(v);
		showMessage();
		onReady();

		// Clears the activity's transitioning flag after setup, as MeasureFragment does.
		if (getActivity() != null && getActivity() instanceof MainActivity2) ((MainActivity2) getActivity()).transitioning = false;

		return v;
	}

	public final void onReady() {}

}
