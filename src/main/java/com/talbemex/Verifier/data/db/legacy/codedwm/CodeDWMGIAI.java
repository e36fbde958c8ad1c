/*
 * Watermark record for payloads carrying a GIAI, which CodeDWM's factories check before any other
 * case. It pairs two fixed labels, company prefix and asset ID, with the payload's GIAI company
 * prefix and asset ID fields, and reports the Giai code type. Both value getters return null when
 * no payload is held, and the selected symbology argument is not used.
 */
package com.talbemex.Verifier.data.db.legacy.codedwm;

import android.os.Parcel;
import android.os.Parcelable;

import com.talbemex.Verifier.data.db.legacy.CodeType;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

public class CodeDWMGIAI extends CodeDWM
{
    private static final String PRIMARY_DISPLAY_NAME = "Company Prefix";

    private static final String SECONDARY_DISPLAY_NAME = "Asset ID";

    /**
     * Android Parcelable factory that rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<CodeDWMGIAI> CREATOR = new Parcelable.Creator<CodeDWMGIAI>()
    {

        @Override
        public CodeDWMGIAI createFromParcel(Parcel in)
        {
            return new CodeDWMGIAI(in);
        }

        @Override
        public CodeDWMGIAI[] newArray(int size)
        {
            return new CodeDWMGIAI[size];
        }
    };

    CodeDWMGIAI(final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(payload, imagePath, dwmScale, dwmRotation);
    }

    CodeDWMGIAI(final int primaryKey, final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(primaryKey, payload, imagePath, dwmScale, dwmRotation);
    }

    CodeDWMGIAI(final Parcel in)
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
        if (mPayload != null)
        {
            // This value is paired with PRIMARY_DISPLAY_NAME, and the cast requires the field
            // representation to be a String or null.
            return (String) mPayload.getRepresentation(Payload.GIAIFieldRepresentation.GIAI_CompanyPrefix);
        }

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
            // This value is paired with SECONDARY_DISPLAY_NAME; unlike Code1D, which has no
            // secondary value, this record always reports a secondary label.
            return (String) mPayload.getRepresentation(Payload.GIAIFieldRepresentation.GIAI_AssetID);
        }

        return null;
    }

    @Override
    public CodeType getType()
    {
        return CodeType.Giai;
    }

    @Override
    public String getPrimaryDisplayName()
    {
        return PRIMARY_DISPLAY_NAME;
    }

    @Override
    public String getSecondaryDisplayName()
    {
        return SECONDARY_DISPLAY_NAME;
    }
}
