/*
 * Watermark record for payloads that carry a GTIN-14 but no GIAI, as chosen by CodeDWM's
 * factories, and reported as Package_Watermark. The primary value is looked up for the caller's
 * selected symbology and falls back to the payload's GTIN-14 when that yields nothing. The
 * secondary label and value follow one priority: SGTIN-96 serial number first, then simple product
 * ID extra data. The two getters must keep matching tests so that they stay paired. The databar
 * string is the payload's GS1 formatted list.
 */
package com.talbemex.Verifier.data.db.legacy.codedwm;

import android.os.Parcel;
import android.os.Parcelable;

import com.talbemex.Verifier.data.db.legacy.CodeType;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

public class CodeDWMPackaging extends CodeDWM
{
    private static final String PRIMARY_DISPLAY_NAME = "Talbemex Barcode";

    private static final String DATABAR_DISPLAY_NAME = "Talbemex Barcode AI String";

    private static final String SECONDARY_DISPLAY_NAME_SERIAL_NUMBER = "Serial Number";

    private static final String SECONDARY_DISPLAY_NAME_CUSTOM_DATA = "Custom Data";

    /**
     * Android uses this Parcelable factory to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<CodeDWMPackaging> CREATOR = new Parcelable.Creator<CodeDWMPackaging>()
    {
        public CodeDWMPackaging createFromParcel(Parcel in)
        {
            return new CodeDWMPackaging(in);
        }

        public CodeDWMPackaging[] newArray(int size)
        {
            return new CodeDWMPackaging[size];
        }
    };

    CodeDWMPackaging(final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(payload, imagePath, dwmScale, dwmRotation);
    }

    CodeDWMPackaging(final int primaryKey, final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(primaryKey, payload, imagePath, dwmScale, dwmRotation);
    }

    CodeDWMPackaging(final Parcel in)
    {
        super(in);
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
        String primaryDecodedData;
        
        // A null selection skips the symbology lookup entirely and goes straight to the GTIN-14
        // fallback.
        if(selectedSymbology != null)
        {
            primaryDecodedData = getDecodedValueForSymbology(selectedSymbology);
        }
        else
        {
            primaryDecodedData = null;
        }
        
        // The fallback also runs when the lookup for a non-null symbology yields null; if the
        // payload is null as well, the method returns null.
        if ((primaryDecodedData == null) && (mPayload != null))
        {
            // upconvert to gtin14
            primaryDecodedData = (String) mPayload.getRepresentation(Payload.BasicRepresentation.GTIN_14);
        }


        return primaryDecodedData;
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
            // Same GS1 formatted list source as Code1DPackaging, labelled by DATABAR_DISPLAY_NAME.
            return (String) mPayload.getRepresentation(Payload.BasicRepresentation.GS1_Formatted_List);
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
        if (mPayload != null)
        {
            // The serial number wins when both fields are present, so a payload with both shows
            // "Serial Number" and never "Custom Data".
            if (mPayload.getRepresentation(Payload.Sgtin96Representation.SGTIN96_SerialNumber) != null)
            {
                return SECONDARY_DISPLAY_NAME_SERIAL_NUMBER;
            }
            else if (mPayload.getRepresentation(Payload.BasicRepresentation.SimpleProductID_ExtraData) != null)
            {
                return SECONDARY_DISPLAY_NAME_CUSTOM_DATA;
            }
        }

        // Null when there is no payload or neither secondary field is present.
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
        if (mPayload != null)
        {
            // Each representation is fetched twice, once to test and once to return. The order of
            // the two tests must match getSecondaryDisplayName so that the label and the value
            // describe the same field.
            if (mPayload.getRepresentation(Payload.Sgtin96Representation.SGTIN96_SerialNumber) != null)
            {
                return (String) mPayload.getRepresentation(Payload.Sgtin96Representation.SGTIN96_SerialNumber);
            }
            else if (mPayload.getRepresentation(Payload.BasicRepresentation.SimpleProductID_ExtraData) != null)
            {
                return (String) mPayload.getRepresentation(Payload.BasicRepresentation.SimpleProductID_ExtraData);
            }
        }

        return null;
    }

    @Override
    public CodeType getType()
    {
        return CodeType.Package_Watermark;
    }

    @Override
    public String getDatabarDisplayName()
    {
        return DATABAR_DISPLAY_NAME;
    }

    @Override
    public String getPrimaryDisplayName()
    {
        return PRIMARY_DISPLAY_NAME;
    }
}
