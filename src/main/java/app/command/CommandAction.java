package app.command;

import android.content.Context;

import app.ui.base.BaseActivity;

/**
 * Base for commands pushed by the server. Subclasses must implement execute; showDialog does
 * nothing unless overridden.
 */
public abstract class CommandAction {

    public final Context context;

    public CommandAction(Context context){
        this.context = context;
    }

    // Shows the command's details when its notification is opened.
    public void showDialog(BaseActivity activity){}

    // Runs the command received from the server.
    public abstract void execute();

}
