/*
 * Parcelable holder for a where-is player's id, name and always flag, which are written to and
 * rebuilt from a Parcel.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A where-is player; always is set when the player may see the other's location at any time.
 */
public class Player implements Parcelable {
    public int player_id;
    public String name;
    public boolean always;

    public Player() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; the boolean travels as a byte,
     * and any nonzero value means true.
     */
    protected Player(Parcel in) {
        player_id = in.readInt();
        name = in.readString();
        always = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(player_id);
        dest.writeString(name);
        dest.writeByte((byte) (always ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel readers use CREATOR to rebuild single Players and arrays.
     */
    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };
}
