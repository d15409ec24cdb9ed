/*
 * A point command reads a server point id and an action from JSON. When run as PointDeleted, it
 * removes the matching locally stored point.
 */
package app.command;

import android.content.Context;

import app.data.recent.PointStore;

import org.json.JSONObject;

public class PointCommand extends CommandAction{

    public int pointId = 0;
    public PointAction action;

    public PointCommand(Context context, JSONObject jsonObject) {
        super(context);
        try {
            // This is the server-side id, matched by deleteByServerId rather than a local key.
            this.pointId = jsonObject.getInt("id");
            action = PointAction.valueOf(jsonObject.getString("action"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void execute() {
        switch (action){
            case PointDeleted:
                // A storage failure is caught here, so the command run ends quietly.
                try {
                    new PointStore(context).deleteByServerId(pointId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public enum PointAction{
        PointDeleted
    }
}
