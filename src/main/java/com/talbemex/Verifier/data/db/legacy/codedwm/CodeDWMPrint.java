package com.talbemex.Verifier.data.db.legacy.codedwm;

import android.os.Parcel;
import android.os.Parcelable;

import com.talbemex.Verifier.data.db.legacy.CodeType;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.RawPayload;
import com.talbemex.dms.readers.BaseReader;

/**
 * Watermark record for a payload with neither GIAI nor GTIN_14. It shows only the payload's base
 * value.
 */
public class CodeDWMPrint extends CodeDWM
{
    private static final String PRIMARY_DISPLAY_NAME = "Payload ID";

    public static final Parcelable.Creator<CodeDWMPrint> CREATOR = new Parcelable.Creator<CodeDWMPrint>()
    {
        public CodeDWMPrint createFromParcel(Parcel in)
        {
            return new CodeDWMPrint(in);
        }

        public CodeDWMPrint[] newArray(int size)
        {
            return new CodeDWMPrint[size];
        }
    };

    CodeDWMPrint(final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(payload, imagePath, dwmScale, dwmRotation);
    }

    CodeDWMPrint(final int primaryKey, final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(primaryKey, payload, imagePath, dwmScale, dwmRotation);
    }

    CodeDWMPrint(final Parcel in)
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
        return PRIMARY_DISPLAY_NAME;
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
            RawPayload rawPayload = new RawPayload(mPayload);
            long baseValue;

            try
            {
                // hex base value shown as decimal
                baseValue = Long.parseLong(rawPayload.getBaseValue(), 16);
            }
            catch (final NumberFormatException e)
            {
                // An unparseable base value shows as no data instead of failing the display.
                return null;
            }

            return Long.toString(baseValue);
        }

        return null;
    }

    /**
     * Gets the secondary display name.
     *
     * @return The name of the data label.
     */
    @Override
    public String getSecondaryDisplayName()
    {
        // Print watermarks have no secondary field, so both secondary getters return null.
        return null;
    }

    /**
     * Gets the secondary decoded data.
     *
     * @return The data associated with the data label name.
     */
    @Override
    public String getSecondaryDecodedData()
    {
        return null;
    }

    @Override
    public CodeType getType()
    {
        return CodeType.Print_Watermark;
    }
}
