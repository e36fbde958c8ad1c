/*
 * Groups the codes captured in one verification with an id, a match status and a timestamp. The
 * no-argument constructor starts a new one with a random UUID, WAITING_FOR_ANYTHING and the
 * current time; codes then arrive through addCode and the outcome through setMatch. The parcel
 * carries id, code list, status and timestamp in that order, and equality covers all four.
 */
package com.talbemex.Verifier.data.db.legacy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A verification: the captured codes together with their match status and a timestamp.
 */
public class Verification implements Parcelable {
    private final String mId;
    private final Long mTimeStamp;

    /**
     * Starts empty, but the constructors taking a list store it as given, including the null that
     * Verification(id, match, timestamp) passes.
     */
    private List<Code> mCodes = new ArrayList<>();
    private VerificationStatus mMatch;

    public static final Creator<Verification> CREATOR = new Creator<Verification>() {
        @Override
        public Verification createFromParcel(Parcel in) {
            return new Verification(in);
        }

        @Override
        public Verification[] newArray(int size) {
            return new Verification[size];
        }
    };

    public Verification() {
        mId = UUID.randomUUID().toString();
        mMatch = VerificationStatus.WAITING_FOR_ANYTHING;
        mTimeStamp = System.currentTimeMillis();
    }

    /**
     * The field initializer has already created mCodes, so readList fills that list; the read
     * order mirrors writeToParcel.
     */
    protected Verification(Parcel in) {
        mId = in.readString();
        in.readList(mCodes, Code.class.getClassLoader());
        mMatch = (VerificationStatus) in.readSerializable();
        mTimeStamp = in.readLong();
    }

    /**
     * The list is kept by reference, not copied.
     */
    public Verification(String id, List<Code> codes, VerificationStatus match, Long timestamp) {
        mId = id;
        mCodes = codes;
        mMatch = match;
        mTimeStamp = timestamp;
    }

    public Verification(String id, VerificationStatus match, Long timestamp) {
        this(id, null, match, timestamp);
    }

    public Verification(List<Code> codes, VerificationStatus match, Long timestamp) {
        this(UUID.randomUUID().toString(), codes, match, timestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Verification that = (Verification) o;

        if (!Objects.equals(mMatch, that.mMatch)) return false;
        if (!Objects.equals(mTimeStamp, that.mTimeStamp)) return false;
        if (!mId.equals(that.mId)) return false;
        if (!Objects.equals(mCodes, that.mCodes)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mCodes, mMatch, mTimeStamp);
    }

    public void setMatch(VerificationStatus match) {
        mMatch = match;
    }

    /**
     * When the list is null, the code is silently dropped.
     */
    public void addCode(Code code) {
        if (mCodes != null) {
            mCodes.add(code);
        }
    }

    public String getId() {
        return mId;
    }

    public VerificationStatus getMatch() {
        return mMatch;
    }

    /**
     * A null timestamp reads as 0.
     */
    public long getTimeStamp() {
        return mTimeStamp != null ? mTimeStamp : 0L;
    }

    public List<Code> getCodes() {
        return mCodes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay in step with Verification(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeList(mCodes);
        dest.writeSerializable(mMatch);
        dest.writeLong(mTimeStamp);
    }
}
