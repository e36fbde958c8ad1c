/*
 * Represents a stored 1D barcode whose symbology is outside the print barcode mask, which is the
 * case where Code1D.createCode1D builds this class, and reports itself as a package barcode. The
 * label is the payload symbology name with spaces turned into hyphens. The primary value comes
 * from the inherited symbology lookup, and the databar value is the payload's GS1 formatted list.
 * Each payload-reading accessor returns null when no payload is held.
 */
package com.talbemex.Verifier.data.db.legacy.code1d;

import android.os.Parcel;
import android.os.Parcelable;

import com.talbemex.Verifier.data.db.legacy.CodeType;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

public class Code1DPackaging extends Code1D
{
    private static final String DATABAR_DISPLAY_NAME = "1D DataBar AI String";

    /**
     * Android rebuilds instances through this factory and the Parcel constructor.
     */
    public static final Parcelable.Creator<Code1DPackaging> CREATOR = new Parcelable.Creator<Code1DPackaging>()
    {
        public Code1DPackaging createFromParcel(Parcel in)
        {
            return new Code1DPackaging(in);
        }

        public Code1DPackaging[] newArray(int size)
        {
            return new Code1DPackaging[size];
        }
    };

    Code1DPackaging(final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(payload, imagePath, dwmScale, dwmRotation);
    }

    Code1DPackaging(final int primaryKey, final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(primaryKey, payload, imagePath, dwmScale, dwmRotation);
    }

    Code1DPackaging(final Parcel in)
    {
        super(in);
    }

    /**
     * Gets the primary display name.
     *
     * @return The name of the data label.
     */
    @Override
    public String getPrimaryDisplayName()
    {
        if (mPayload != null)
        {
            // Unlike Code1D's plain name, spaces become hyphens, so a name such as "EAN 13" comes
            // out as "EAN-13".
            return mPayload.getSymbology().getName().replace(" ", "-");
        }

        return null;
    }

    /**
     * Gets the primary decoded data.
     *
     * @param selectedSymbology The selected simplified symbology.
     * @return The data associated with the data label name.
     */
    @Override
    public String getPrimaryDecodedData(final BaseReader.ImageSymbology selectedSymbology)
    {
        if (mPayload != null)
        {
            // selectedSymbology is ignored and the payload's own symbology is used instead; the
            // cast throws ClassCastException if that object is not a BaseReader.ImageSymbology.
            return getDecodedValueForSymbology((BaseReader.ImageSymbology) mPayload.getSymbology());
        }

        return null;
    }

    /**
     * Gets the data bar string.
     *
     * @return The full (GS1 AI) databar string.
     */
    @Override
    public String getDatabar()
    {
        if (mPayload != null)
        {
            // The cast requires this representation to be a String or null.
            return (String) mPayload.getRepresentation(Payload.BasicRepresentation.GS1_Formatted_List);
        }

        return null;
    }

    @Override
    public CodeType getType()
    {
        return CodeType.Package_Barcode;
    }

    /**
     * Fixed label shown alongside the getDatabar value.
     */
    @Override
    public String getDatabarDisplayName()
    {
        return DATABAR_DISPLAY_NAME;
    }
}
