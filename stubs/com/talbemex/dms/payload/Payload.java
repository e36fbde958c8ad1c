/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.payload;

import com.talbemex.dms.internal.CpmPath;
import com.talbemex.dms.readers.BaseReader;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A decoded code, identified by its payload string ("CPM path", grammar in CpmPath). Two
 * payloads are equal when their payload strings are equal.
 */
public class Payload {

    /** A form in which a payload's content can be read. */
    public interface Representation {
    }

    /** GTIN forms and general lists. */
    public enum BasicRepresentation implements Representation {
        GTIN_14, EAN_13, EAN_8, UPC_A, UPC_E, GIAI, GS1_Formatted_List, GS1_List, SimpleProductID_ExtraData
    }

    /** The two fields of a GIAI. */
    public enum GIAIFieldRepresentation implements Representation {
        GIAI_CompanyPrefix, GIAI_AssetID
    }

    /** Typed GS1 Application Identifier values. */
    public enum GS1_AI_Representation implements Representation {
        GS1_AI_ItemCount, GS1_AI_Price, GS1_AI_SellByDate, GS1_AI_WeightKg, GS1_AI_WeightLb
    }

    /** Fields of a serialised GTIN. */
    public enum Sgtin96Representation implements Representation {
        SGTIN96_SerialNumber
    }

    private final String payloadString;
    private final CpmPath path;

    /** Never throws; text that is no payload gives an unknown symbology with no representations. */
    public Payload(String payloadString) {
        this.payloadString = (payloadString == null) ? "" : payloadString;
        this.path = CpmPath.parse(this.payloadString);
    }

    public String getPayloadString() {
        return payloadString;
    }

    /** Never null; Image_Unknown for text that is no payload. */
    public BaseReader.Symbology getSymbology() {
        return path.getSymbology();
    }

    /**
     * The value in the given form, or null when the payload has none. GTIN, GS1 list, GIAI field,
     * serial and extra data values are Strings, the item count an Integer, price and weights
     * BigDecimals with the AI's scale, the sell-by date a GregorianCalendar.
     */
    public Object getRepresentation(Payload.Representation representation) {
        return copy(path.getRepresentations().get(representation));
    }

    /** Every present representation (no null values); a new map on each call. */
    public Map<Payload.Representation, Object> getAllRepresentations() {
        Map<Payload.Representation, Object> all = new LinkedHashMap<Payload.Representation, Object>();
        for (Map.Entry<Payload.Representation, Object> entry : path.getRepresentations().entrySet()) {
            all.put(entry.getKey(), copy(entry.getValue()));
        }
        return all;
    }

    /** GS1 AI to raw value string, in element string order; empty when the payload has none. */
    public Map<String, String> getGS1Data() {
        return new LinkedHashMap<String, String>(path.getGs1Data());
    }

    private static Object copy(Object value) {
        // Calendars are mutable; every caller gets its own.
        return (value instanceof Calendar) ? ((Calendar) value).clone() : value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Payload)) {
            return false;
        }
        return payloadString.equals(((Payload) o).payloadString);
    }

    @Override
    public int hashCode() {
        return payloadString.hashCode();
    }

    @Override
    public String toString() {
        return payloadString;
    }
}
