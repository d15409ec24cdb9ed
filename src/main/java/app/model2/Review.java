/*
 * Carries one road error report between Android components as a Parcelable. writeToParcel flattens
 * every field into a parcel, and the Parcel constructor, reached through CREATOR, reads them back
 * in exactly the same sequence, so the two lists must always change together.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A report of errors in a road's data, as the user sends it and as reviewers get it back. shape
 * is the road's geometry as WKT, x and y where the report was made (web mercator). Fields are
 * written and read in the same order.
 */
public class Review implements Parcelable {
    public int id;
    public int roadId;
    public double x, y;
    public String oldName, newName, highway, shape, description;
    public boolean invalidName, shapeError, roadPublic, closed, uturn;
    /**
     * None until a report names an error (the report form sets a direction only when it is
     * ticked); their names are written to the parcel and sent to the server.
     */
    public DirectionError directionError = DirectionError.None;
    public LimitAccessError limitAccessError = LimitAccessError.None;

    public Review() {
    }

    /**
     * Reads the fields in writeToParcel's order. A field added to only one side shifts every later
     * read and corrupts the object.
     */
    protected Review(Parcel in) {
        id = in.readInt();
        roadId = in.readInt();
        x = in.readDouble();
        y = in.readDouble();
        oldName = in.readString();
        newName = in.readString();
        highway = in.readString();
        shape = in.readString();
        description = in.readString();
        // Booleans travel as single bytes, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        invalidName = in.readByte() != 0;
        shapeError = in.readByte() != 0;
        roadPublic = in.readByte() != 0;
        closed = in.readByte() != 0;
        uturn = in.readByte() != 0;
        // valueOf needs the exact constant name that writeToParcel wrote. Renaming a constant
        // therefore breaks reading parcels that hold the old name, while reordering the constants
        // does not.
        directionError = DirectionError.valueOf(in.readString());
        limitAccessError = LimitAccessError.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(roadId);
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeString(oldName);
        dest.writeString(newName);
        dest.writeString(highway);
        dest.writeString(shape);
        dest.writeString(description);
        dest.writeByte((byte) (invalidName ? 1 : 0));
        dest.writeByte((byte) (shapeError ? 1 : 0));
        dest.writeByte((byte) (roadPublic ? 1 : 0));
        dest.writeByte((byte) (closed ? 1 : 0));
        dest.writeByte((byte) (uturn ? 1 : 0));
        // name() is called on both enum fields, so neither may be null when the object is written.
        dest.writeString(directionError.name());
        dest.writeString(limitAccessError.name());
    }

    @Override
    public int describeContents() {
        // 0 states that the parcel holds no file descriptors.
        return 0;
    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public Review[] newArray(int size) {
            return new Review[size];
        }
    };

    /**
     * RoadReviewFragment gets these by ordinal: the order is kept.
     */
    public enum DirectionError {
        None,
        Oneway,
        Twoway,
        WrongOneway
    }

    public enum LimitAccessError {
        None,
        Asphalt,
        UnderConstruction,
        Excavation,
        Etc
    }
}
