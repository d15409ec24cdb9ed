/*
 * Holds a titled list of long timing values, built from JSON with a "title" string and a "timing"
 * array, and passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must stay in step: the title string goes first, then the timing values as one long
 * array. CREATOR uses that constructor to rebuild items.
 */
package org.zenvevex.neshan.model.BottomSheetLayout.MetroStation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimingItem implements Parcelable {
    public String title;
    public List<Long> timing;

    public TimingItem(String title, List<Long> timing) {
        this.title = title;
        this.timing = timing;
    }

    public static List<TimingItem> parseJson(JSONArray timeArray) throws JSONException {
        List<TimingItem> result = new ArrayList<>();

        for (int i = 0; i < timeArray.length(); i++) {
            result.add(parseJson(timeArray.getJSONObject(i)));
        }

        return result;
    }

    /**
     * Each entry of the "timing" array is read in order with getLong; a missing key or a
     * non-numeric entry throws JSONException.
     */
    public static TimingItem parseJson(JSONObject object) throws JSONException {
        List<Long> timing = new ArrayList<>();
        JSONArray timingArray = object.getJSONArray("timing");
        for (int i = 0; i < timingArray.length(); i++) {
            timing.add(timingArray.getLong(i));
        }

        return new TimingItem(
                object.getString("title"),
                timing
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        // The boxed list is copied into a primitive array because the parcel is written with
        // writeLongArray. timing must be non-null and hold no null elements, or the unboxing
        // throws.
        long timing_[] = new long[this.timing.size()];
        for (int a = 0; a < this.timing.size(); a++) {
            timing_[a] = this.timing.get(a);
        }
        dest.writeLongArray(timing_);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    public TimingItem(Parcel in) {
        // Reads must follow the write order in writeToParcel: the title first, then the array.
        this.title = in.readString();
        this.timing = new ArrayList<>();
        long[] timing_ = in.createLongArray();
        for (long aTiming_ : timing_) {
            this.timing.add(aTiming_);
        }
    }

    public static final Parcelable.Creator<TimingItem> CREATOR = new Parcelable.Creator<TimingItem>() {
        @Override
        public TimingItem createFromParcel(Parcel source) {
            return new TimingItem(source);
        }

        @Override
        public TimingItem[] newArray(int size) {
            return new TimingItem[size];
        }
    };
}
