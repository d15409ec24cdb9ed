/*
 * Carries an error report for a point: its ids, description, image URL and an ErrorType. It can be
 * passed between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * handle fields in the same order (two ints, two strings, then the enum name), because a Parcel
 * stores no field names.
 */
package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

public class PointError implements Parcelable {

    public int pointErrorId;
    public int pointId;
    public String description, imageURL;
    public ErrorType errorType;

    public PointError(Parcel parcel) {
        pointErrorId = parcel.readInt();
        pointId = parcel.readInt();
        description = parcel.readString();
        imageURL = parcel.readString();
        // valueOf throws IllegalArgumentException for a name that is not in ErrorType. Also,
        // writeToParcel calls errorType.name(), so errorType must be set before an instance is
        // parcelled.
        errorType = ErrorType.valueOf(parcel.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(pointErrorId);
        parcel.writeInt(pointId);
        parcel.writeString(description);
        parcel.writeString(imageURL);
        parcel.writeString(errorType.name());
    }

    @Override
    public String toString() {
        return "PointErrorsEntity{" +
                "pointErrorId=" + pointErrorId +
                ", pointId=" + pointId +
                ", description='" + description + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", errorType=" + errorType +
                '}';
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances; newArray only allocates an
     * array of nulls of the requested size.
     */
    public static final Parcelable.Creator<PointError> CREATOR = new Creator<PointError>() {
        @Override
        public PointError createFromParcel(Parcel parcel) {
            return new PointError(parcel);
        }

        @Override
        public PointError[] newArray(int i) {
            return new PointError[i];
        }
    };

    /**
     * Constants travel through parcels by name, so renaming one means a parcel written with the
     * old name can no longer be read.
     */
    public enum ErrorType {
        PermanentClose,  //تعطیلی دائم
        NotExist, //وجود ندارد
        Transferred, //انتقال مکان
        IncorrectInformation, //اطلاعات اشتباه
        Duplicate, //تکراری
    }
}
