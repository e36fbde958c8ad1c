/*
 * Kinds of code that each Code subclass reports through getType.
 */
package com.talbemex.Verifier.data.db.legacy;

public enum CodeType {
    Package_Watermark,
    Package_Barcode,

    Print_Watermark,
    Print_Barcode,

    Giai,

    Unknown
}
