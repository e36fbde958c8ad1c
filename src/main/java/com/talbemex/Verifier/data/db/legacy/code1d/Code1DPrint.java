/*
 * Concrete 1D barcode record that Code1D.createCode1D builds when the payload symbology is within
 * the print barcode mask; it keeps every accessor from Code1D and only adds the Print_Barcode type
 * and Parcel support.
 */
package com.talbemex.Verifier.data.db.legacy.code1d;

import android.os.Parcel;
import android.os.Parcelable;

import com.talbemex.Verifier.data.db.legacy.CodeType;
import com.talbemex.dms.payload.Payload;

public class Code1DPrint extends Code1D
{
    /**
     * Lets Android recreate a Code1DPrint from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Code1DPrint> CREATOR = new Parcelable.Creator<Code1DPrint>()
    {
        public Code1DPrint createFromParcel(Parcel in)
        {
            return new Code1DPrint(in);
        }

        public Code1DPrint[] newArray(int size)
        {
            return new Code1DPrint[size];
        }
    };

    Code1DPrint(final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(payload, imagePath, dwmScale, dwmRotation);
    }

    Code1DPrint(final int primaryKey, final Payload payload, final String imagePath, final double dwmScale, final double dwmRotation)
    {
        super(primaryKey, payload, imagePath, dwmScale, dwmRotation);
    }

    Code1DPrint(final Parcel in)
    {
        super(in);
    }

    @Override
    public CodeType getType()
    {
        return CodeType.Print_Barcode;
    }
}
