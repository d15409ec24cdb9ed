/*
 * Builds and shows a dialog from the dialog_base layout, all inside the constructor. The title,
 * input field and checkbox row are shown only when their strings are non-empty, and the left
 * button only when btn1 is non-null. On a click, each button fills its DialogActionTask with the
 * dialog, the current input text and the checkbox state, then posts it to a Handler so it runs
 * after the click callback returns. The click handlers do not dismiss the dialog, so closing it is
 * left to the action. Any dismissal posts onClose when one is given.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;

import org.zenvevex.map.traffic.mashhad.R;

import app.util2.FontManager;
import app.util2.StringUtils;

public class InputDialog
{

  public InputDialog(final Activity activity, final String title, final String msg, final String hintStr, final String layStr, final DialogButton btn1, final DialogButton btn2, final Runnable onClose)
  {
    final Dialog dialog = new Dialog(activity);
    final Window window = dialog.getWindow();
    // Android requires window features to be requested before setContentView, which is called a
    // few lines below.
    window.requestFeature(Window.FEATURE_NO_TITLE);
    // Clearing the window's default background leaves only what the layout itself draws visible.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);
    dialog.setContentView(R.layout.dialog_base);

    final TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
    final TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
    final TextView tvLayover = (TextView) dialog.findViewById(R.id.tv1);
    final TextView tvDenial = (TextView) dialog.findViewById(R.id.tvLeft);
    final TextView tvAprove = (TextView) dialog.findViewById(R.id.tvRight);
    final AppCompatEditText etInput = (AppCompatEditText) dialog.findViewById(R.id.etInput);
    final RelativeLayout rlChecked = (RelativeLayout) dialog.findViewById(R.id.rlChecked);
    final AppCompatCheckBox checkBox = (AppCompatCheckBox) dialog.findViewById(R.id.chk1);

    tvTitle.setTypeface(FontManager.getInstance(activity).getLightTypeface());
    tvMessage.setTypeface(FontManager.getInstance(activity).getLightTypeface());
    tvLayover.setTypeface(FontManager.getInstance(activity).getLightTypeface());
    tvDenial.setTypeface(FontManager.getInstance(activity).getLightTypeface());
    tvAprove.setTypeface(FontManager.getInstance(activity).getLightTypeface());
    etInput.setTypeface(FontManager.getInstance(activity).getLightTypeface());


    // When the title is empty, the view keeps whatever visibility the layout gives it. The message
    // below is set even when msg is empty.
    if (StringUtils.isNotEmpty(title))
    {
      tvTitle.setVisibility(View.VISIBLE);
      tvTitle.setText(title);
    }
    tvMessage.setText(msg);

    if (StringUtils.isNotEmpty(hintStr))
    {
      etInput.setVisibility(View.VISIBLE);
      etInput.setHint(hintStr);
    }
    if (StringUtils.isNotEmpty(layStr))
    {
      rlChecked.setVisibility(View.VISIBLE);
      tvLayover.setText(layStr);
    }

    // btn1 is optional. btn2 is used without a null check, so callers must always pass it.
    if (btn1 != null)
    {
      tvDenial.setVisibility(View.VISIBLE);
      tvDenial.setText(btn1.getLabel());
      // getColor2 holds a color resource id, which is resolved to an actual color here.
      tvDenial.setTextColor(activity.getResources().getColor(btn1.getColor2()));
      tvDenial.setOnClickListener(v -> {
        // The same task object is reused on every click, and its dialog, text and checked state
        // are overwritten each time before it is posted.
        DialogActionTask action = btn1.getAction();
        action.setDialog(dialog);
        action.setText(etInput.getText().toString());
        action.setChecked(checkBox.isChecked());
        // Handler() binds to the looper of the current thread, here the UI thread running the
        // click, so the action runs as a later message on that thread.
        new Handler().post(action);
      });
    }

    tvAprove.setText(btn2.getLabel());
    tvAprove.setTextColor(activity.getResources().getColor(btn2.getColor2()));
    tvAprove.setOnClickListener(v -> {
      DialogActionTask action = btn2.getAction();
      action.setDialog(dialog);
      action.setText(etInput.getText().toString());
      action.setChecked(checkBox.isChecked());
      new Handler().post(action);
    });


    // Tapping anywhere on the row flips the checkbox, so the whole row acts as the touch target.
    rlChecked.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));

    // Cancelling by touching outside or pressing back also ends in a dismiss, so onClose runs for
    // every way the dialog closes.
    dialog.setOnDismissListener(dia -> {
      if (onClose != null)
      {
        new Handler().post(onClose);
      }
    });

    dialog.show();
  }

  /**
   * Describes one dialog button: its label, a color resource id and the action posted when it is
   * clicked.
   */
  public static class DialogButton
  {
    public String label;
    public int color;
    public DialogActionTask action;

    public DialogButton(final String label, final int color, final DialogActionTask action)
    {
      this.label = label;
      this.color = color;
      this.action = action;
    }

    /**
     * Defaults the label color to the R.color.text resource.
     */
    public DialogButton(final String label, final DialogActionTask action)
    {
      this.label = label;
      this.color = R.color.text;
      this.action = action;
    }

    public DialogActionTask getAction()
    {
      return action;
    }

    public String getLabel()
    {
      return label;
    }

    public int getColor2()
    {
      return color;
    }
  }

  /**
   * Runnable that InputDialog fills with the dialog and the input values before posting it.
   * Subclasses override run and read getDialog and getText.
   */
  public static class DialogActionTask implements Runnable
  {
    public Dialog dialog = null;
    public String text = "";

    public Dialog getDialog()
    {
      return dialog;
    }

    public String getText()
    {
      return text;
    }

    public void setDialog(final Dialog dialog)
    {
      this.dialog = dialog;
    }

    public void setText(final String text)
    {
      this.text = text;
    }

    /**
     * The base class discards the checkbox state, so a subclass must override this method to
     * receive it.
     */
    public void setChecked(final boolean check)
    {
    }

    /**
     * Does nothing here; the behavior of a button comes from a subclass overriding run.
     */
    @Override
    public void run()
    {

    }
  }
}
