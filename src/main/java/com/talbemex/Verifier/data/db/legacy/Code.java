/*
 * Holds one decoded symbol: its payload, the capture image path and the watermark scale and
 * rotation, and derives from the payload the GS1 metadata, symbology-specific values and a DataBar
 * check that subclasses build on. Each constructor that gets a payload or its string also builds a
 * CpmBase from that string. Only id, payload string, image path, scale and rotation are parcelled;
 * the Parcel constructor rebuilds Payload and CpmBase from the string. GS1 metadata is built on
 * first request and cached, and resolve data is set from outside. Subclasses supply the primary
 * and secondary display values and the CodeType.
 */
package com.talbemex.Verifier.data.db.legacy;

import android.os.Parcel;
import android.os.Parcelable;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Any data decoded from a barcode or a digital watermark
 */
public abstract class Code implements Parcelable {

    /**
     * GS1 application identifiers, package-private so GS1Metadata can map them to labels.
     */
    static final String AI_COUNT = "30";
    static final String AI_SELL_BY_DATE = "16";
    static final String AI_PRICE = "3922";
    static final String AI_WEIGHT_KG_2D = "3102";
    static final String AI_WEIGHT_KG_3D = "3103";
    static final String AI_WEIGHT_LB_2D = "3202";
    static final String AI_WEIGHT_LB_3D = "3203";

    /**
     * Combines the Code39, Code128 and QR symbologies into a single mask for subclasses.
     */
    protected static final int PRINT_BARCODE_MASK = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_1D_Code39
            , BaseReader.ImageSymbology.Image_1D_Code128
            , BaseReader.ImageSymbology.Image_QRCode);

    private int mId;
    /**
     * Set once from the payload string and written to the parcel; getCpmPath reads the payload
     * instead of this field.
     */
    private String mCpmPath;
    private String mImagePath;

    private final double mScale;
    private final double mRotation;

    protected Payload mPayload;
    protected CpmBase mCpmBase;
    private List<GS1Metadata> mGs1MetadataList;
    private List<? extends IResolveData> mResolveDataList;

    /**
     * Codes built this way get id 0.
     */
    protected Code(Payload decodedPayload, String imagePath, double dwmScale, double dwmRotation) {
        this(0, decodedPayload, imagePath, dwmScale, dwmRotation);
    }

    protected Code(int id, Payload decodedPayload, String imagePath, double dwmScale, double dwmRotation) {
        mId = id;
        mPayload = decodedPayload;
        mImagePath = imagePath;
        mScale = dwmScale;
        mRotation = dwmRotation;

        // With a null payload, mCpmPath and mCpmBase stay null, so getCpmPath, getGS1Metadata and
        // getSymbology return null and canRepresentAsDatabar returns false.
        if (mPayload != null) {
            mCpmPath = mPayload.getPayloadString();
            mCpmBase = new CpmBase(mCpmPath);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, payload string, image path,
     * scale, rotation.
     */
    protected Code(Parcel in) {
        mId = in.readInt();
        mCpmPath = in.readString();
        mImagePath = in.readString();
        mScale = in.readDouble();
        mRotation = in.readDouble();

        if (mCpmPath != null) {
            mPayload = new Payload(mCpmPath);
            mCpmBase = new CpmBase(mCpmPath);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Code code = (Code) o;

        // Equality ignores mId and the resolve and GS1 lists, so the same payload, scale, rotation
        // and image path under different ids compare equal.
        if (!Objects.equals(mPayload, code.mPayload)) return false;
        if (Double.compare(code.mScale, mScale) != 0) return false;
        if (Double.compare(code.mRotation, mRotation) != 0) return false;
        return Objects.equals(mImagePath, code.mImagePath);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, keeping the two consistent.
        return Objects.hash(mPayload, mScale, mRotation, mImagePath);
    }

    public int getId() {
        return mId;
    }

    public String getCpmPath() {
        return (mPayload != null) ? mPayload.getPayloadString() : null;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imgPath) {
        mImagePath = imgPath;
    }

    public double getRotation() {
        return mRotation;
    }

    public double getScale() {
        return mScale;
    }

    public void setResolveData(List<? extends IResolveData> resolveDataList) {
        mResolveDataList = resolveDataList;
    }

    /**
     * Built once from the payload's GS1 map, one GS1Metadata per entry; an entry "3922" becomes a
     * GS1Metadata labelled "Price". Later calls return the cached list, and the result is null
     * when there is no payload.
     */
    public List<GS1Metadata> getGS1Metadata() {
        if (mGs1MetadataList == null && mPayload != null) {
            mGs1MetadataList = new ArrayList<>();

            Map<String, String> gs1Data = mPayload.getGS1Data();
            for (Map.Entry<String, String> entry : gs1Data.entrySet()) {
                String ai = entry.getKey();
                String value = entry.getValue();
                mGs1MetadataList.add(new GS1Metadata(ai, value));
            }
        }
        return mGs1MetadataList;
    }

    /**
     * EAN-8, EAN-13, UPC-E and UPC-A get their own representation; every other symbology falls
     * back to GTIN-14. A null representation or payload gives null, and any other result is turned
     * into a string with String.valueOf.
     */
    protected String getDecodedValueForSymbology(BaseReader.ImageSymbology symbology) {
        Object result = null;
        if (mPayload != null) {
            switch (symbology) {
                case Image_1D_EAN8:
                    result = this.mPayload.getRepresentation(Payload.BasicRepresentation.EAN_8);
                    break;

                case Image_1D_EAN13:
                    result = this.mPayload.getRepresentation(Payload.BasicRepresentation.EAN_13);
                    break;

                case Image_1D_UPCE:
                    result = this.mPayload.getRepresentation(Payload.BasicRepresentation.UPC_E);
                    break;

                case Image_1D_UPCA:
                    result = this.mPayload.getRepresentation(Payload.BasicRepresentation.UPC_A);
                    break;

                default:
                    result = this.mPayload.getRepresentation(Payload.BasicRepresentation.GTIN_14);
                    break;
            }
            if (result != null) {
                return String.valueOf(result);
            }
        }
        return null;
    }

    public List<? extends IResolveData> getResolveDataList() {
        return mResolveDataList;
    }

    /**
     * Returns null when the payload's symbology is not an image symbology.
     */
    public BaseReader.ImageSymbology getSymbology() {
        if (mPayload != null) {
            BaseReader.Symbology symbology = mPayload.getSymbology();
            if (symbology instanceof BaseReader.ImageSymbology) {
                return (BaseReader.ImageSymbology) symbology;
            }
        }
        return null;
    }

    /**
     * True when the symbology name contains "DataBar", or when the CPM version is "v9" with
     * subtype 2, whatever the symbology name.
     */
    public boolean canRepresentAsDatabar() {
        boolean result = false;
        if (mPayload != null) {
            result = mPayload.getSymbology().getName().contains("DataBar");

            if (mCpmBase != null) {
                if (mCpmBase.getVersion().equals("v9") && mCpmBase.getSubType() == 2) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The base implementations return null.
     */
    public String getDatabar() {
        return null;
    }

    public String getDatabarDisplayName() {
        return null;
    }

    public abstract String getPrimaryDecodedData(BaseReader.ImageSymbology imageSymbology);

    public abstract String getPrimaryDisplayName();

    public String getSecondaryDecodedData() { return null; }

    public abstract String getSecondaryDisplayName();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay in step with Code(Parcel); the stored mCpmPath is written, not the
     * payload's current string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mCpmPath);
        dest.writeString(mImagePath);
        dest.writeDouble(mScale);
        dest.writeDouble(mRotation);
    }

    public abstract CodeType getType();

}
