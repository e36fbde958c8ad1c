/*
 * Pairs one GS1 application identifier with its value and a readable label chosen from Code's AI
 * constants. Code.getGS1Metadata creates one instance for each entry of the payload's GS1 map. The
 * label is parcelled along with AI and value, so it is not looked up again after unparcelling.
 */
package com.talbemex.Verifier.data.db.legacy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A single GS1 metadata field.
 */
public class GS1Metadata implements Parcelable {

    /**
     * Lets Android rebuild instances from a Parcel through the private constructor.
     */
    public static final Creator<GS1Metadata> CREATOR = new Creator<GS1Metadata>() {
        public GS1Metadata createFromParcel(Parcel in) {
            return new GS1Metadata(in);
        }

        public GS1Metadata[] newArray(int size) {
            return new GS1Metadata[size];
        }
    };

    private final String mAi;
    private final String mDescription;
    private final String mValue;

    private static final String AI_COUNT_DESC = "Var. Count";
    private static final String AI_SELL_BY_DATE_DESC = "Sell By";
    private static final String AI_PRICE_DESC = "Price";
    private static final String AI_WEIGHT_KG_DESC = "Net Weight (kg)";
    private static final String AI_WEIGHT_LB_DESC = "Net Weight (lb)";

    /**
     * The label is fixed at construction; a null ai makes the string switch in getDescriptionForAi
     * throw NullPointerException.
     */
    public GS1Metadata(String ai, String value) {
        mAi = ai;
        mValue = value;
        mDescription = getDescriptionForAi();
    }

    /**
     * The 2- and 3-decimal weight AIs share a label, so "3202" and "3203" both give "Net Weight
     * (lb)"; any AI not listed gives null.
     */
    private String getDescriptionForAi() {
        switch (mAi) {
            case Code.AI_COUNT:
                return AI_COUNT_DESC;

            case Code.AI_PRICE:
                return AI_PRICE_DESC;

            case Code.AI_SELL_BY_DATE:
                return AI_SELL_BY_DATE_DESC;

            case Code.AI_WEIGHT_KG_2D:
            case Code.AI_WEIGHT_KG_3D:
                return AI_WEIGHT_KG_DESC;

            case Code.AI_WEIGHT_LB_2D:
            case Code.AI_WEIGHT_LB_3D:
                return AI_WEIGHT_LB_DESC;

            default:
                return null;
        }
    }

    /**
     * The read order matches writeToParcel: AI, value, description.
     */
    private GS1Metadata(Parcel in) {
        mAi = in.readString();
        mValue = in.readString();
        mDescription = in.readString();
    }

    public String getAi() {
        return mAi;
    }

    public String getValue() {
        return mValue;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * For AI "3922" this gives "Price (3922)"; an unlabelled AI formats its null description as
     * "null".
     */
    public String getFormattedDescription() {
        return String.format(Locale.US, "%s (%s)", mDescription, mAi);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GS1Metadata that = (GS1Metadata) o;

        // Only AI and value count, since the description follows from the AI.
        if (mAi != null ? !mAi.equals(that.mAi) : that.mAi != null) return false;
        return mValue != null ? mValue.equals(that.mValue) : that.mValue == null;
    }

    @Override
    public int hashCode() {
        int result = mAi != null ? mAi.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mAi);
        parcel.writeString(mValue);
        parcel.writeString(mDescription);
    }
}
