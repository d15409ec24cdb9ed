/*
 * Behaves exactly as PointRemoveHandler; only its constructor is declared.
 */
package app.sync;

import android.content.Context;

public class LegacyPointRemoveHandler extends PointRemoveHandler {

    public LegacyPointRemoveHandler(Context context) {
        super(context);
    }
}
