/*
 * A thread that adds every params entry as a query parameter to a fixed ping endpoint and sends
 * the resulting URL through UrlPinger on this thread.
 */
package app.ping;

import android.net.Uri;

import java.util.Iterator;
import java.util.Map;

public final class PingSender extends Thread {
    public final Map params;

    public PingSender(PingClient target, Map params) {
        super();
        this.params = params;
    }

    @Override
    public final void run() {
        Uri.Builder builder = Uri.parse("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps").buildUpon();
        Iterator iterator = params.keySet().iterator();
        while(iterator.hasNext()) {
            // Keys and values are cast to String, so a non-string entry throws ClassCastException
            // inside run.
            String key = (String) iterator.next();
            builder.appendQueryParameter(key, (String) params.get(key));
        }
        String url = builder.build().toString();
        UrlPinger.sendPing(url);
    }
}
