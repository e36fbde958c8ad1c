/*
 * Abstract base for watermark code records that passes construction straight to Code and picks a
 * concrete subclass from what the payload can represent. Both factory overloads apply the same
 * three-way test and differ only in whether a primary key is passed on.
 */
package com.talbemex.Verifier.data.db.legacy.codedwm;

import android.os.Parcel;

import com.talbemex.Verifier.data.db.legacy.Code;
import com.talbemex.dms.payload.Payload;

public abstract class CodeDWM extends Code
{

    CodeDWM(final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(payload, imagePath, dwmScale, dwmRotation);
    }

    CodeDWM(final int primaryKey, final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(primaryKey, payload, imagePath, dwmScale, dwmRotation);
    }

    CodeDWM(final Parcel in)
    {
        super(in);
    }

    public static CodeDWM createCodeDWM(final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        // GIAI is tested first, so a payload with both GIAI and GTIN-14 representations becomes
        // CodeDWMGIAI; with no GIAI, a missing GTIN-14 selects the print record and a present one
        // selects packaging.
        if (payload.getRepresentation(Payload.BasicRepresentation.GIAI) != null)
        {
            return new CodeDWMGIAI(payload, imagePath, dwmScale, dwmRotation);
        }
        else if (payload.getRepresentation(Payload.BasicRepresentation.GTIN_14) == null)
        {
            return new CodeDWMPrint(payload, imagePath, dwmScale, dwmRotation);
        }
        else
        {
            return new CodeDWMPackaging(payload, imagePath, dwmScale, dwmRotation);
        }
    }

    public static CodeDWM createCodeDWM(final int primaryKey, final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        // Keep this chain in step with the overload above so that a record built with its key gets
        // the same subclass as one built without it.
        if (payload.getRepresentation(Payload.BasicRepresentation.GIAI) != null)
        {
            return new CodeDWMGIAI(primaryKey, payload, imagePath, dwmScale, dwmRotation);
        }
        else if (payload.getRepresentation(Payload.BasicRepresentation.GTIN_14) == null)
        {
            return new CodeDWMPrint(primaryKey, payload, imagePath, dwmScale, dwmRotation);
        }
        else
        {
            return new CodeDWMPackaging(primaryKey, payload, imagePath, dwmScale, dwmRotation);
        }
    }
}
