/*
 * Carries one map point between screens and storage: its id, texts, icon, position, layer,
 * distance and road and bus flags. Points come in through the MapFeature constructor, parseJson or
 * the Parcel constructor, and go out through toJson or writeToParcel. The JSON keys written by
 * toJson must stay the ones parseJson reads, and the Parcel constructor must read fields in the
 * order writeToParcel writes them. The JSON form includes the bus fields; the Parcel form carries
 * id, texts, road and transparent flags, coordinates, storageId, layerName and distance.
 */
package app.routing;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import app.feature.MapFeature;

public class PointCache implements Parcelable {


    /**
     * Lets Android rebuild PointCache objects from a Parcel by delegating to the Parcel
     * constructor.
     */
    public static final Creator<PointCache> CREATOR = new Creator<PointCache>() {
        @Override
        public PointCache createFromParcel(Parcel source) {
            return new PointCache(source);
        }

        @Override
        public PointCache[] newArray(int size) {
            return new PointCache[size];
        }
    };
    public int id;
    public String title = "", detail = "", icon = "";
    public boolean road, transparent, busLine, busStation;
    public String lineNumber = "";
    public double x, y;
    public long storageId;
    public String layerName = "";
    /**
     * Stays -1 until setDistance is called; neither parseJson nor the MapFeature constructor sets
     * it.
     */
    public double distance = -1;
    /**
     * Unlike the other strings this starts as null, and JSONObject.put removes a key whose value
     * is null, so toJson leaves bus_direction out until it is set.
     */
    public String busDirection;

    /**
     * Leaves every field at its declared default: empty strings, false flags, zero coordinates and
     * distance -1.
     */
    public PointCache() {

    }

    /**
     * Each read must match the position of the same field in writeToParcel; changing one method
     * without the other shifts every later read.
     */
    public PointCache(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.detail = in.readString();
        this.icon = in.readString();
        this.road = in.readByte() != 0;
        this.transparent = in.readByte() != 0;
        this.x = in.readDouble();
        this.y = in.readDouble();
        this.storageId = in.readLong();
        this.layerName = in.readString();
        this.distance = in.readDouble();
    }

    public void setLineNumber(String lineNumber){
        this.lineNumber = lineNumber;
    }

    public void setRoad(boolean road) {
        this.road = road;
    }

    public void setStorageId(long storageId) {
        this.storageId = storageId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * Ignores this instance's fields and returns a new PointCache. Missing keys get the opt
     * defaults: 0 for id, an empty string for texts, false for flags and NaN for x and y. Detail,
     * layer_name and transparent are set only when present, so a missing one keeps the constructor
     * default. Malformed JSON throws JSONException.
     */
    public PointCache parseJson(String jsonCache) throws JSONException {
        JSONObject jobj = new JSONObject(jsonCache);
        PointCache pc = new PointCache();
        pc.setId(jobj.optInt("id"));
        pc.setTitle(jobj.optString("title"));
        if (jobj.has("detail")) {
            pc.setDetail(jobj.optString("detail"));
        }
        pc.setIcon(jobj.optString("icon"));
        pc.setRoad(jobj.optBoolean("isRoad"));
        pc.setX(jobj.optDouble("x"));
        pc.setY(jobj.optDouble("y"));
        if (jobj.has("layer_name")) {
            pc.setLayerName(jobj.optString("layer_name"));
        }
        if (jobj.has("transparent")) {
            pc.setTransparent(jobj.optBoolean("transparent"));
        }
        pc.setBusLine(jobj.optBoolean("isBusLine"));
        pc.setBusStation(jobj.optBoolean("isBusStation"));
        pc.setLineNumber(jobj.optString("lineNumber"));
        pc.setBusDirection(jobj.optString("bus_direction"));
        return pc;
    }

    /**
     * Writes the keys parseJson reads; storageId and distance are left out. JSONObject.put throws
     * JSONException for a NaN or infinite x or y, such as NaN from parsing JSON without x.
     */
    public String toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", this.getId());
        obj.put("title", this.getTitle());
        obj.put("detail", this.getDetail());
        obj.put("icon", this.getIcon());
        obj.put("isRoad", this.isRoad());
        obj.put("x", this.getX2());
        obj.put("y", this.getY2());
        obj.put("layer_name", this.getLayerName());
        obj.put("transparent", this.isTransparent());
        obj.put("isBusLine", this.isBusLine());
        obj.put("isBusStation", this.isBusStation());
        obj.put("lineNumber", this.getLineNumber());
        obj.put("bus_direction", this.getBusDirection());
        return obj.toString();
    }

    public String getBusDirection() {
        return busDirection;
    }

    public String getDetail() {
        return detail;
    }

    public double getDistance() {
        return distance;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getLayerName() {
        return layerName;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public long getStorageId() {
        return storageId;
    }

    public String getTitle() {
        return title;
    }

    public double getX2() {
        return x;
    }

    public double getY2() {
        return y;
    }

    public boolean isBusLine() {
        return busLine;
    }

    public boolean isBusStation() {
        return busStation;
    }

    public boolean isRoad() {
        return road;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setBusLine(boolean busLine) {
        this.busLine = busLine;
    }

    public void setBusStation(boolean busStation) {
        this.busStation = busStation;
    }

    public void setBusDirection(String busDirection) {
        this.busDirection = busDirection;
    }

    @Override
    public String toString() {
        return "PointCache{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", detail='" + detail + '\'' +
                ", icon='" + icon + '\'' +
                ", isRoad=" + road +
                ", isTransparent=" + transparent +
                ", x=" + x +
                ", y=" + y +
                ", storageID=" + storageId +
                ", layerName='" + layerName + '\'' +
                ", distance=" + distance +
                '}';
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Stores the name getIconName gives for a road type code, for example type 4 gives alley.
     */
    public void setIconFromType(int type) {
        icon = getIconName(type);
    }

    // maps a road type code to its icon name
    public final String getIconName(int type) {
        // Codes 1, 2, -1, 4 and 0 have their own names; any other code, such as 3, gets street.
        switch (type) {
            case 1:
                return "highway";
            case 2:
                return "boulevard";
            case -1:
                return "area";
            case 4:
                return "alley";
            case 0:
                return "square";
            default:
                return "street";
        }
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as one byte, 1 or 0, which the Parcel constructor turns back with
        // != 0.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.detail);
        dest.writeString(this.icon);
        dest.writeByte(this.road ? (byte) 1 : (byte) 0);
        dest.writeByte(this.transparent ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.x);
        dest.writeDouble(this.y);
        dest.writeLong(this.storageId);
        dest.writeString(this.layerName);
        dest.writeDouble(this.distance);
    }


    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int newPointID) {
        this.id = newPointID;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    /**
     * Copies the feature field by field under these pairings: isSelected fills road, isLocked
     * busLine, isHighlighted busStation, getCategory lineNumber, isEmphasized transparent, getNote
     * layerName and getSubId busDirection.
     */
    public PointCache(MapFeature f) {
        setId(f.getPointId());
        setTitle(f.getDisplayTitle());
        setDetail(f.getDescription());
        // A feature without a position is placed at 0, 0 instead of dereferencing null.
        if(f.getPosition() != null) {
            setX(f.getPosition().getX());
            setY(f.getPosition().getY());
        }else {
            setX(0);
            setY(0);
        }
        setIcon(f.getIconName());
        setLayerName(f.getNote());
        setRoad(f.isSelected());
        setBusLine(f.isLocked());
        setBusStation(f.isHighlighted());
        setLineNumber(f.getCategory());
        setTransparent(f.isEmphasized());
        setBusDirection(f.getSubId());

    }
}
