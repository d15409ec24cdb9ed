/*
 * Base class for the handlers that apply one sync-pack job to a local store. The Action codes name
 * the kinds of job, and each subclass implements handle.
 */
package app.base;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.data.recent.PointCallback;

/**
 * Applies one job of a sync pack to a local store.
 */
public abstract class BaseSyncHandler {

    /**
     * The job codes a pack carries: points (A, AT, D, DT), layers (AL, EL, DL), categories
     * (AC, EC, DC), layer categories (ALC, DLC), metadata (AM, EM, DM), metro lines (AML, DML)
     * and metro stations (AMS, DMS).
     */
    public enum Action {
        A, AT, D, DT, AL, EL, DL, AC, EC, DC, ALC, DLC, AM, EM, DM, AML, DML, AMS, DMS
    }

    public Context context;

    public BaseSyncHandler(Context context) {
        this.context = context;
    }

    /**
     * Writes the job in data through callback. Parse and storage failures propagate to the caller.
     */
    public abstract void handle(JSONObject data, PointCallback callback) throws IOException, JSONException;
}
