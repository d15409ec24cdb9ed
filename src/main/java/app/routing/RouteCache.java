/*
 * Keeps one computed route with its type, start and end labels and positions so it can be stored
 * as JSON and looked up again. matchesRoute decides whether a new request equals a stored one;
 * parseJson and toJson share the same eight keys.
 */
package app.routing;

import com.rallevia.core.MapPos;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.MapLayers;

public class RouteCache {
    /**
     * Not written by toJson nor read by parseJson, so it must be set separately.
     */
    public long storeId;
    public String route, type, from, to;
    public MapPos posFrom;
    public MapPos posTo;

    public RouteCache(String route, String type, String from, MapPos posFrom, String to, MapPos posTo) {

        this.route = route;
        this.type = type;
        this.from = from;
        this.posFrom = posFrom;
        this.to = to;
        this.posTo = posTo;
    }

    public RouteCache() {

    }

    /**
     * Matches when type is equal and both positions are equal by MapLayers.samePosition; the route
     * text and the from and to labels are not compared.
     */
    public boolean matchesRoute(RouteCache rcache) {
        if (this.type.equals(rcache.type) && MapLayers.samePosition(this.posFrom, rcache.posFrom) && MapLayers.samePosition(this.posTo, rcache.posTo)) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites this instance and returns it. If a key is missing or has the wrong type, it logs
     * the JSONException and returns null, with the fields read before the failure already
     * replaced.
     */
    public RouteCache parseJson(String cache) {
        try {
            JSONObject jobj = new JSONObject(cache);
            this.route = jobj.getString("route");
            type = jobj.getString("type");
            from = jobj.getString("from");
            to = jobj.getString("to");
            posFrom = new MapPos(jobj.getDouble("posFromX"), jobj.getDouble("posFromY"));
            posTo = new MapPos(jobj.getDouble("posToX"), jobj.getDouble("posToY"));
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null instead of throwing when building fails, including when posFrom or posTo is
     * null.
     */
    public JSONObject toJson() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("route", this.route);
            jobj.put("type", this.type);
            jobj.put("from", this.from);
            jobj.put("posFromX", this.posFrom.getX());
            jobj.put("posFromY", this.posFrom.getY());
            jobj.put("to", this.to);
            jobj.put("posToX", this.posTo.getX());
            jobj.put("posToY", this.posTo.getY());
            return jobj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public String toString() {
        return "RouteCache{" +
                "storeId=" + storeId +
                ", route='" + route + '\'' +
                ", type='" + type + '\'' +
                ", from='" + from + '\'' +
                ", posFrom=" + posFrom +
                ", to='" + to + '\'' +
                ", posTo=" + posTo +
                '}';
    }
}
