package com.talbemex.Verifier.data.db.legacy.code1d;

import android.os.Parcel;

import com.talbemex.Verifier.data.db.legacy.Code;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;

/**
 * Base for 1D barcode records. The factories below pick the subclass from the payload's symbology.
 */
public abstract class Code1D extends Code
{
    Code1D(final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(payload, imagePath, dwmScale, dwmRotation);
    }

    Code1D(final int primaryKey, final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(primaryKey, payload, imagePath, dwmScale, dwmRotation);
    }

    Code1D(final Parcel in)
    {
        super(in);
    }

    public static Code1D createCode1D(final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        // Symbologies inside PRINT_BARCODE_MASK become print records and every other symbology
        // falls through to packaging. payload must be non-null because it is dereferenced here.
        if (payload.getSymbology().withinMask(PRINT_BARCODE_MASK))
        {
            return new Code1DPrint(payload, imagePath, dwmScale, dwmRotation);
        }
        else
        {
            return new Code1DPackaging(payload, imagePath, dwmScale, dwmRotation);
        }
    }

    public static Code1D createCode1D(final int primaryKey, final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        // Keep the same rule as the overload above, so that a record rebuilt with its primary key
        // gets the subclass it was created with.
        if (payload.getSymbology().withinMask(PRINT_BARCODE_MASK))
        {
            return new Code1DPrint(primaryKey, payload, imagePath, dwmScale, dwmRotation);
        }
        else
        {
            return new Code1DPackaging(primaryKey, payload, imagePath, dwmScale, dwmRotation);
        }
    }

    /**
     * Gets the primary display name.
     *
     * @return The name of the data label.
     */
    @Override
    public String getPrimaryDisplayName()
    {
        // There is no null check on mPayload here, unlike the packaging override, so a payload
        // must be set before calling.
        return mPayload.getSymbology().getName();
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
        // selectedSymbology is ignored and the value comes only from mCpmBase.
        return mCpmBase.getValue();
    }

    /**
     * Gets the secondary display name.
     *
     * @return The name of the data label.
     */
    @Override
    public String getSecondaryDisplayName()
    {
        // 1D codes have no secondary field, so both secondary getters return null.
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
}
