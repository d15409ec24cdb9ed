/*
 * Describes one road piece: id, type, highway class, name, icon, an x/y position, and oneway,
 * bridge and tunnel flags held as Short. It can travel between Android components as a Parcelable,
 * and writeToParcel and the Parcel constructor use the same field order. The three flags are
 * written as strings, with null written as "0", so a parcelled copy reads them back as 0 rather
 * than null.
 */
package app.model2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.zenvevex.map.traffic.mashhad.R;

public class RoadSegment implements Parcelable {

    public int id;
    public String type;
    public String highway;
    public String name;
    public String icon;
    public double x;
    public double y;
    public Short oneway, bridge, tunnel;

    /**
     * Cached result of hasName, where null means it has not been computed yet. It is not
     * parcelled, so a rebuilt copy computes it again.
     */
    private Boolean hasName;

    /**
     * A name counts only if it is non-null, non-empty and differs from the road_no_name string
     * resource. The result is computed on the first call and reused after that, so later changes
     * to name are not reflected.
     */
    public boolean hasName(Context context) {
        if (hasName == null)
            hasName = (name != null && !name.isEmpty() && !name.equals(context.getString(R.string.road_no_name)));
        return hasName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(type);
        parcel.writeString(highway);
        parcel.writeString(name);
        parcel.writeString(icon);
        parcel.writeDouble(x);
        parcel.writeDouble(y);
        parcel.writeString(oneway == null ? "0" : oneway.toString());
        parcel.writeString(bridge == null ? "0" : bridge.toString());
        parcel.writeString(tunnel == null ? "0" : tunnel.toString());
    }

    public static final Parcelable.Creator<RoadSegment> CREATOR = new Creator<RoadSegment>() {
        @Override
        public RoadSegment createFromParcel(Parcel parcel) {
            return new RoadSegment(parcel);
        }

        @Override
        public RoadSegment[] newArray(int i) {
            return new RoadSegment[i];
        }
    };

    public RoadSegment(Parcel parcel) {
        id = parcel.readInt();
        type = parcel.readString();
        highway = parcel.readString();
        name = parcel.readString();
        icon = parcel.readString();
        x = parcel.readDouble();
        y = parcel.readDouble();
        // Parses the decimal strings written by writeToParcel; for example "1" becomes 1, and a
        // null flag written as "0" becomes 0.
        oneway = Short.valueOf(parcel.readString());
        bridge = Short.valueOf(parcel.readString());
        tunnel = Short.valueOf(parcel.readString());
    }

    /**
     * Leaves every field at its default, with the three Short flags null.
     */
    public RoadSegment() {

    }


}
