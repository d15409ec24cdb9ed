/*
 * Holds one feedback entry: a uuid, a rank, an email, a comment and optional phone, app and
 * Android version details filled in through setters. The constructor records the device's SDK
 * level and model and the creation time, and these fields are final. versionCode is fixed at 0 and
 * has no setter. Both constructors go through the four-argument one, so device data and date are
 * always captured.
 */
package org.zenvevex.neshan.model;

import android.os.Build;

import java.util.Date;

public class Feedback
{
    private String uuid;
    private final String date;
    private final int sdkInt;
    private final String device;
    private String deviceModel;
    private String androidVersionRelease;
    private int androidVersionSdkInt;
    private int rank;
    private String email;
    private String comment;
    private final int versionCode;
    private String appVersion;
    private String phone;

    public Feedback(String uuid, int rank, String email, String comment)
    {
        this.uuid = uuid;
        this.rank = rank;
        this.email = email;
        this.comment = comment;
        // Set to 0 in every instance, and no setter changes it.
        this.versionCode = 0;
        this.sdkInt = Build.VERSION.SDK_INT;
        this.device = Build.MODEL;
        // Date.toString uses the default time zone and the "EEE MMM dd HH:mm:ss zzz yyyy" layout,
        // so the value is text rather than a timestamp.
        this.date = new Date().toString();
    }

    public Feedback()
    {
        // Delegates so that sdkInt, device and date are still filled. uuid, email and comment
        // start as null and rank starts as 0.
        this(null, 0, null, null);
    }

    /**
     * Returns the SDK level captured at construction. This is separate from androidVersionSdkInt,
     * which stays 0 until its setter is called.
     */
    public int getAndroid()
    {
        return sdkInt;
    }

    public String getAndroidVersionRelease()
    {
        return androidVersionRelease;
    }

    public int getAndroidVersionSdkInt()
    {
        return androidVersionSdkInt;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public String getComment()
    {
        return comment;
    }

    public String getDate()
    {
        return date;
    }

    public String getDevice()
    {
        return device;
    }

    public String getDeviceModel()
    {
        return deviceModel;
    }

    public String getEmail()
    {
        return email;
    }

    public String getPhone()
    {
        return phone;
    }

    public int getRank()
    {
        return rank;
    }

    public String getUuid()
    {
        return uuid;
    }

    public int getVersionCode()
    {
        return versionCode;
    }

    public void setAndroidVersionRelease(String androidVersionRelease)
    {
        this.androidVersionRelease = androidVersionRelease;
    }

    public void setAndroidVersionSdkInt(int androidVersionSdkInt)
    {
        this.androidVersionSdkInt = androidVersionSdkInt;
    }

    public void setAppVersion(String appVersion)
    {
        this.appVersion = appVersion;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public void setDeviceModel(String deviceModel)
    {
        this.deviceModel = deviceModel;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setRank(int rank)
    {
        this.rank = rank;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * Prints only uuid, rank, email and comment. Phone and device details are left out.
     */
    @Override
    public String toString()
    {
        return "Feedback{" +
                "uuid='" + uuid + '\'' +
                ", rank=" + rank +
                ", email='" + email + '\'' +
                ", comment='" + comment + '\'' +
                '}';
    }
}
