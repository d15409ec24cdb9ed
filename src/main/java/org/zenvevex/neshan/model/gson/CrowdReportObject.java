/*
 * Model for a crowd-report entry that Gson fills from a JSON array and that Android components can
 * pass to each other as a Parcelable. Entries form a tree through the child list. The Parcel
 * constructor and writeToParcel must handle the fields in the same order, so any new field has to
 * sit at the same position in both.
 */
package org.zenvevex.neshan.model.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.GsonBuilder;

public class CrowdReportObject implements Parcelable {

    public enum CrowdReportUiType {
        REPORT, LINK
    }

    public String key;
    public String title;
    public String itemTitle;
    public String icon;
    public List<String> items;
    public boolean active;
    public List<CrowdReportObject> child;

    public CrowdReportUiType type;

    /**
     * Rebuilds an entry from a parcel. Child entries are recreated recursively through CREATOR,
     * and type comes back as the serialized enum constant.
     */
    public CrowdReportObject(Parcel in) {
        this.key = in.readString();
        this.title = in.readString();
        this.itemTitle = in.readString();
        this.icon = in.readString();
        this.items = in.createStringArrayList();
        this.active = in.readByte() != 0;
        this.child = in.createTypedArrayList(CrowdReportObject.CREATOR);
        this.type = (CrowdReportUiType) in.readSerializable();
    }

    public static final Creator<CrowdReportObject> CREATOR = new Creator<CrowdReportObject>() {
        @Override
        public CrowdReportObject createFromParcel(Parcel in) {
            return new CrowdReportObject(in);
        }

        @Override
        public CrowdReportObject[] newArray(int size) {
            return new CrowdReportObject[size];
        }
    };

    /**
     * Any exception during parsing yields an empty ArrayList. A successful parse returns the
     * fixed-size list view over the array that Gson produced.
     */
    public static List<CrowdReportObject> parsJsonArray(String jsonBuilding) {
        try {
            GsonBuilder provider = new GsonBuilder();
            return Arrays.asList((provider.create()).fromJson(jsonBuilding, CrowdReportObject[].class));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.title);
        dest.writeString(this.itemTitle);
        dest.writeString(this.icon);
        dest.writeStringList(this.items);
        dest.writeByte((byte) (this.active ? 1 : 0));
        dest.writeTypedList(this.child);
        dest.writeSerializable(this.type);
    }
}
