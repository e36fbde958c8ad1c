/*
 * Holds four resolve-service strings and exposes them through IResolveData. The getter names
 * differ from the fields: getThumbnailUrl returns the stored image path and getContent returns the
 * service URL. Instances are immutable and parcelable, with equality over all four strings.
 */
package com.talbemex.Verifier.data.db.legacy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Generic data from the resolve service.
 */
public class ResolveData implements Parcelable, IResolveData {

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<ResolveData> CREATOR = new Creator<ResolveData>() {
        @Override
        public ResolveData createFromParcel(Parcel in) {
            return new ResolveData(in);
        }

        @Override
        public ResolveData[] newArray(int size) {
            return new ResolveData[size];
        }
    };

    private final String mDwmServiceTitle;
    private final String mDwmServiceSubtitle;
    private final String mDwmServiceImagePath;
    private final String mDwmServiceUrl;

    /**
     * The constructor takes image path, title, subtitle, URL, an order that differs from the
     * parcel order of title, subtitle, image path, URL.
     */
    public ResolveData(String dwmServiceImagePath, String dwmServiceTitle,
            String dwmServiceSubtitle, String dwmServiceUrl) {
        mDwmServiceImagePath = dwmServiceImagePath;
        mDwmServiceTitle = dwmServiceTitle;
        mDwmServiceSubtitle = dwmServiceSubtitle;
        mDwmServiceUrl = dwmServiceUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResolveData that = (ResolveData) o;

        // Each field is compared with Objects.equals, so two null values count as equal.
        if (!Objects.equals(mDwmServiceTitle, that.mDwmServiceTitle))
            return false;
        if (!Objects.equals(mDwmServiceSubtitle, that.mDwmServiceSubtitle))
            return false;
        if (!Objects.equals(mDwmServiceImagePath, that.mDwmServiceImagePath))
            return false;
        return Objects.equals(mDwmServiceUrl, that.mDwmServiceUrl);
    }


    @Override
    public int hashCode() {
        return Objects.hash(
                mDwmServiceTitle,
                mDwmServiceSubtitle,
                mDwmServiceImagePath,
                mDwmServiceUrl
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order matches writeToParcel: title, subtitle, image path, URL.
     */
    protected ResolveData(Parcel in) {
        mDwmServiceTitle = in.readString();
        mDwmServiceSubtitle = in.readString();
        mDwmServiceImagePath = in.readString();
        mDwmServiceUrl = in.readString();
    }

    /**
     * The thumbnail URL is the stored image path.
     */
    @Override
    public String getThumbnailUrl() {
        return mDwmServiceImagePath;
    }

    @Override
    public String getSubtitle() {
        return mDwmServiceSubtitle;
    }

    @Override
    public String getTitle() {
        return mDwmServiceTitle;
    }

    /**
     * The content is the stored service URL.
     */
    @Override
    public String getContent() {
        return mDwmServiceUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDwmServiceTitle);
        dest.writeString(mDwmServiceSubtitle);
        dest.writeString(mDwmServiceImagePath);
        dest.writeString(mDwmServiceUrl);
    }
}
