package com.talbemex.matchlogic;

import android.util.ArrayMap;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.RawPayload;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a set of Payloads and whether their attributes Match, Partially Match or Mismatch.
 * It is able to support more than 2 Payloads.
 */
public class Match
{
    /**
     * Payloads that share one value of a single attribute, serialized as their payload strings in
     * the order they were added.
     */
    static class AttributeValueEntry
    {
        List<Payload> mPayloads = new ArrayList<Payload>();

        JSONArray toJson()
        {
            JSONArray array = new JSONArray();

            for(Payload payload : this.mPayloads)
            {
                array.put(payload.getPayloadString());
            }

            return array;
        }
    }

    /**
     * All values seen for one attribute, each with the payloads that carried it. Values are map
     * keys, so two payloads agree only when their value objects are equal under equals and
     * hashCode. A BigDecimal also compares scale, so 1.0 and 1.00 count as two values.
     */
    static class AttributeValueSet
    {
        Map<Object, AttributeValueEntry> mEntryMap; //<value, payloads>

        AttributeValueSet()
        {
            this.mEntryMap = new HashMap<Object, AttributeValueEntry>();
        }

        void addValue(Object value, Payload payload)
        {
            //get the entry for this value
            //null if there is no mapping for this value
            AttributeValueEntry entry = this.mEntryMap.get(value);

            //if no entry for this value yet, create a new entry and add it into the map
            if(entry == null)
            {
                entry = new AttributeValueEntry();
            }

            entry.mPayloads.add(payload);

            this.mEntryMap.put(value, entry);
        }

        boolean isMatch()
        {
            // Match means every payload that has this attribute carries the same value. A set is
            // created only when a value is added, so it is never empty here.
            boolean result = (this.mEntryMap.size() == 1);
            return result;
        }

        //find payload in entry and return the value
        Object getAttributeValueForPayload(Payload searchPayload)
        {
            Object result = null;
            Set<Object> keys = this.mEntryMap.keySet();

            for(Iterator<Object> i = keys.iterator(); i.hasNext();)
            {
                //get the key
                Object key = i.next();
                AttributeValueEntry entry = this.mEntryMap.get(key);

                if(entry != null && entry.mPayloads.contains(searchPayload))
                {
                    result = key;
                    break;
                }
            }
            // Null means the payload has no value for this attribute. Stored values are never
            // null, because addPayload skips null representations.
            return result;
        }

        //create a new record based on the attribute and a payload
        MatchRecord createRecordForPayload(Attribute attribute, Payload searchPayload)
        {
            Object value = getAttributeValueForPayload(searchPayload);
            // The state describes the attribute across all payloads, not this payload alone. With
            // GTINs A, A and B, all three records are Mismatch, including both A payloads.
            boolean attributeValueIsMatch = isMatch();
            AttributeMatchState state;

            if(value == null)
            {
                state = AttributeMatchState.Missing;
            }
            else
            {
                if(attributeValueIsMatch)
                {
                    state = AttributeMatchState.Match;
                }
                else
                {
                    state = AttributeMatchState.Mismatch;
                }
            }

            MatchRecord record = new MatchRecord(attribute, value, searchPayload, state);
            return record;
        }

        JSONArray toJson()
        {
            JSONArray array = new JSONArray();

            Set<Object> keys = this.mEntryMap.keySet();
            try
            {
                for(Iterator<Object> i = keys.iterator(); i.hasNext();)
                {
                    JSONObject destObj = new JSONObject();

                    //get the key
                    Object key = i.next();
                    AttributeValueEntry entry = this.mEntryMap.get(key);

                    destObj.put(Json_Value, Match.getValueAsString(key));
                    destObj.put(Json_PayloadList, entry.toJson());
                    array.put(destObj);
                }
            }
            catch(JSONException jsonError)
            {
                // On a JSON error, the entries serialized so far are returned and the rest are
                // dropped.
                jsonError.printStackTrace();
            }
            return array;
        }
    }

    /**
     * This is an inner class because toJson walks the enclosing match's attribute definitions.
     * Output therefore follows that list's order rather than hash order, and attributes no payload
     * has are left out.
     */
    public class AttributeMap
    {
        Map<Attribute, AttributeValueSet> mMap;

        public AttributeMap()
        {
            this.mMap = new HashMap<Attribute, AttributeValueSet>();
        }

        int getEntryCount()
        {
            int count = this.mMap.size();
            return count;
        }

        JSONArray toJson()
                throws JSONException
        {
            JSONArray destArray = new JSONArray();
            for(AttributeDefinition attributeDef : Match.this.mAttributeReps)
            {
                //get the value set for this attribute from the map
                AttributeValueSet attributeValueSet = this.mMap.get(attributeDef.mAttribute);

                //if null, payload did not yield a value for this attribute
                if(attributeValueSet != null)
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(Match.Json_Attribute, Match.getNameForAttribute(attributeDef.mAttribute));
                    jsonObject.put(Match.Json_ValueMap, attributeValueSet.toJson());

                    destArray.put(jsonObject);
                }
            }

            return destArray;
        }
    }

    public static class WatermarkType
    {
        int mType;
        int mSubtype;
        String mName;

        WatermarkType(int type, int subtype, String name)
        {
            this.mType = type;
            this.mSubtype = subtype;
            this.mName = name;
        }
    }

    public static class PayloadInfo
    {
        Payload mPayload;
        boolean mHasExtraData;
        boolean mIsBarcode;

        PayloadInfo(Payload payload, boolean hasExtraData)
        {
            this.mPayload = payload;
            this.mHasExtraData = hasExtraData;

            // Parsed once here, so addPayload and populateSparklesTable read the flag instead of
            // parsing again.
            this.mIsBarcode = (new CpmBase(payload.getPayloadString())).is1DBarCode();
        }

        public Payload getPayload()
        {
            return this.mPayload;
        }

        // Helper for list classes
        @Override
        public boolean equals(Object otherObj)
        {
            // Compares against a bare Payload, which isNewPayload relies on. Comparing two
            // PayloadInfo objects falls back to identity.
            boolean isTypeOfPayload = (otherObj instanceof Payload);
            if(isTypeOfPayload)
            {
                Payload otherPayload = (Payload)otherObj;
                return this.mPayload.equals(otherPayload);
            }

            return super.equals(otherObj);
        }
    }

    public static class AttributeDefinition
    {
        Attribute mAttribute;
        Payload.Representation mRepresentation;
        String mAttributeName;
        AttributeType mAttributeType;
        boolean mMismatchAllowed;
        AttributeDataType mDataType;

        AttributeDefinition(Attribute attribute, Payload.Representation rep, String attributeName, AttributeType attributeType, boolean mismatchAllowed, AttributeDataType dataType)
        {
            this.mAttribute = attribute;
            this.mRepresentation = rep;

            this.mAttributeName = attributeName;

            this.mAttributeType = attributeType;
            this.mMismatchAllowed = mismatchAllowed;
            this.mDataType = dataType;
        }
    }

    public enum Attribute
    {
        Gtin, Asset_ID, Company_Prefix, Count, ExtraData, Price, SellByDate, SerialNumber, Weight_Kg, Weight_Lb, MarkType
    }

    ;

    public enum AttributeDataType
    {
        String, Integer, Float, Date
    }

    ;

    public enum MatchState
    {
        Match, PartialMatch, Mismatch, Incomplete
    }

    ;

    public enum MatchColor
    {
        Green,    // Match
        Orange,    // PARTIAL MATCH
        Red,    // MISMATCH
        None    // No result for the payload
    }

    ;

    public enum AttributeMatchState
    {
        Match, Mismatch, Missing
    }

    ;

    public enum AttributeType
    {
        Gtin, ExtraData, WmOnly
    }

    ;

    /**
     * List order sets the order of match records and of JSON output. Only Asset ID, Company Prefix
     * and Extra Data allow a mismatch, which then counts as PartialMatch. A difference in any
     * other attribute is a full Mismatch.
     */
    private final List<AttributeDefinition> mAttributeReps =
            Arrays.asList(new AttributeDefinition(Attribute.Gtin, Payload.BasicRepresentation.GTIN_14, Name_GTIN, AttributeType.Gtin, false, AttributeDataType.String),
                    new AttributeDefinition(Attribute.Asset_ID, Payload.GIAIFieldRepresentation.GIAI_AssetID, Name_AssetId, AttributeType.ExtraData, true, AttributeDataType.String),
                    new AttributeDefinition(Attribute.Company_Prefix, Payload.GIAIFieldRepresentation.GIAI_CompanyPrefix, Name_CompanyPrefix, AttributeType.ExtraData, true, AttributeDataType.String),
                    new AttributeDefinition(Attribute.Count, Payload.GS1_AI_Representation.GS1_AI_ItemCount, Name_Count, AttributeType.ExtraData, false, AttributeDataType.Integer),
                    new AttributeDefinition(Attribute.ExtraData, Payload.BasicRepresentation.SimpleProductID_ExtraData, Name_ExtraData, AttributeType.ExtraData, true, AttributeDataType.String),
                    new AttributeDefinition(Attribute.Price, Payload.GS1_AI_Representation.GS1_AI_Price, Name_Price, AttributeType.ExtraData, false, AttributeDataType.Float),
                    new AttributeDefinition(Attribute.SellByDate, Payload.GS1_AI_Representation.GS1_AI_SellByDate, Name_SellBy, AttributeType.ExtraData, false, AttributeDataType.Date),
                    new AttributeDefinition(Attribute.SerialNumber, Payload.Sgtin96Representation.SGTIN96_SerialNumber, Name_SerialNum, AttributeType.ExtraData, false, AttributeDataType.String),
                    new AttributeDefinition(Attribute.Weight_Kg, Payload.GS1_AI_Representation.GS1_AI_WeightKg, Name_WeightKg, AttributeType.ExtraData, false, AttributeDataType.Float),
                    new AttributeDefinition(Attribute.Weight_Lb, Payload.GS1_AI_Representation.GS1_AI_WeightLb, Name_WeightLb, AttributeType.ExtraData, false, AttributeDataType.Float),
                    // NOTE: The mark type has no representation; it is only reported for watermarks
                    new AttributeDefinition(Attribute.MarkType, null, Name_MarkType, AttributeType.WmOnly, false, AttributeDataType.String));

    /**
     * Checked in order. The first version and subtype the payload yields a value for names the
     * mark type, otherwise Name_Other.
     */
    private final List<WatermarkType> mWmTypes = Arrays.asList(new WatermarkType(5, 0, Name_v5),
            new WatermarkType(7, 0, Name_v7),
            new WatermarkType(8, 0, Name_v80),
            new WatermarkType(8, 1, Name_v81),
            new WatermarkType(9, 0, Name_v90),
            new WatermarkType(9, 1, Name_v91),
            new WatermarkType(9, 2, Name_v92));

    private final List<PayloadInfo> mPayloads;
    private final List<MatchRecord> mMatchRecords;

    AttributeMap mAttributeMap;
    private MatchState mMatchState;
    private boolean mSparklesEnabled = true;
    /**
     * Keyed by payload string, so payloads with the same string share one state.
     */
    private final Map<String, MatchState> mSparklesMap = new ArrayMap<String, MatchState>();
    private Payload mSourceOfTruth;
    private Payload mBarcode;

    static final String Name_v5 = "Print";
    static final String Name_v7 = "Packaging";
    static final String Name_v80 = "GS1 GTIN-14+ (v8.0)";
    static final String Name_v81 = "GS1 GIAI (v8.1)";
    static final String Name_v90 = "GS1 GTIN-14+ (v9.0)";
    static final String Name_v91 = "GS1 GTIN-14+ (v9.1)";
    static final String Name_v92 = "GS1 GTIN-14+ (v9.2)";
    static final String Name_Other = "Other";

    private static final String Name_GTIN = "GTIN";
    private static final String Name_AssetId = "Asset ID";
    private static final String Name_CompanyPrefix = "Company Prefix";
    private static final String Name_Count = "Count";
    private static final String Name_ExtraData = "Extra Data";
    private static final String Name_Price = "Price";
    private static final String Name_SellBy = "Sell By Date";
    private static final String Name_SerialNum = "Serial Number";
    private static final String Name_WeightKg = "Weight in Kilograms";
    private static final String Name_WeightLb = "Weight in Pounds";
    private static final String Name_MarkType = "Talbemex Barcode Type";

    static final String Json_Value = "value";
    static final String Json_Payload = "payload";
    static final String Json_Attribute = "attribute";
    static final String Json_State = "matchState";
    private static final String Json_ValueMap = "valueMap";
    static final String Json_Entry_State = "state";

    static final String Json_AttributeArray = "attributes";
    private static final String Json_Attribute_Gtin = "gtin";
    private static final String Json_Attribute_AssetID = "assetID";
    private static final String Json_Attribute_CompanyPrefix = "companyPrefix";
    private static final String Json_Attribute_ExtraData = "extraData";
    private static final String Json_Attribute_Count = "count";
    private static final String Json_Attribute_Price = "price";
    private static final String Json_Attribute_WeightKg = "weightKg";
    private static final String Json_Attribute_WeightLb = "weightLbs";
    private static final String Json_Attribute_SerialNumber = "serialNumber";
    private static final String Json_Attribute_SellByDate = "sellByDate";

    private static final String Date_Format = "y-M-d";

    private static final String Json_PayloadList = "payloads";

    private static final String Json_MatchRecords = "matchRecords";
    private static final String Json_MatchData = "matchData";
    private static final String Json_AttributeMap = "attributeMap";

    public Match()
    {
        this.mPayloads = new ArrayList<PayloadInfo>();
        this.mMatchRecords = new ArrayList<MatchRecord>();
        this.mAttributeMap = new AttributeMap();
        this.mMatchState = MatchState.Incomplete;
    }

    /**
     * Used only for the pairwise comparisons in determinePayloadMatchState. Sparkles are off so
     * the nested match never builds its own sparkles table, which would compare again and recurse.
     * mMatchState stays null until the first addPayload.
     */
    private Match(boolean sparkleEnabled)
    {
        this.mPayloads = new ArrayList<PayloadInfo>();
        this.mMatchRecords = new ArrayList<MatchRecord>();
        this.mAttributeMap = new AttributeMap();
        this.mSparklesEnabled = sparkleEnabled;
    }

    /**
     * Resets every result but keeps the sparkles setting.
     */
    public void clear()
    {
        this.mPayloads.clear();
        this.mAttributeMap.mMap.clear();
        this.mMatchRecords.clear();
        this.mMatchState = MatchState.Incomplete;
        this.mSparklesMap.clear();
        this.mBarcode = null;
        this.mSourceOfTruth = null;
    }

    public List<PayloadInfo> getPayloads()
    {
        return this.mPayloads;
    }

    public MatchState getMatchState()
    {
        return this.mMatchState;
    }

    public List<MatchRecord> getMatchRecords()
    {
        return this.mMatchRecords;
    }

    public boolean isReadyForVerifySparkles()
    {
        // Verify needs a barcode plus at least one other payload.
        return ((this.mBarcode != null) && (this.mPayloads.size() > 1));
    }

    public boolean isReadyForInspectSparkles()
    {
        // Inspect mode applies only while no barcode has been added.
        return ((this.mBarcode == null) && (this.mPayloads.size() > 0));
    }

    // The match state maps to the color of the same ordinal
    public MatchColor getColorForVerifyPayload(Payload payload)
    {
        // The map stays empty until a barcode has been added, so every payload is None before
        // that.
        MatchState matchState = mSparklesMap.get(payload.getPayloadString());
        if(matchState != null)
        {
            // Match gives Green, PartialMatch Orange, Mismatch Red and Incomplete None. Reordering
            // or extending either enum breaks this lookup.
            return MatchColor.values()[matchState.ordinal()];
        }

        return MatchColor.None;
    }

    public MatchColor getColorForInspectPayload(Payload payload)
    {
        if((this.mBarcode == null) && (mPayloads.size() != 0))
        {
            // The first payload is green, all others are red
            if(payload.equals(mPayloads.get(0).mPayload))
            {
                return MatchColor.Green;
            }
            return MatchColor.Red;
        }
        return MatchColor.None;
    }

    // Add a new payload in the match
    // The payload must not already exist in the match
    // Return true is a new payload is added succesfully
    // Otherwise false
    public boolean addPayload(Payload payload)
    {
        // Only add a payload once
        if(!isNewPayload(payload))
        {
            return false;
        }

        // "Reset" match results to calculate state between all payloads
        this.mMatchRecords.clear();

        boolean hasExtraData = false;
        // Only representations named in mAttributeReps are recorded, so a payload contributes at
        // most one value per attribute.
        Map<Payload.Representation, Object> allPayloadReps = payload.getAllRepresentations();
        for(AttributeDefinition attribDef : mAttributeReps)
        {
            // Watermark type will not have a representation
            if(attribDef.mRepresentation != null)
            {
                Object val = allPayloadReps.get(attribDef.mRepresentation);
                if(val != null)
                {
                    // Payloads with extra data take part in the extra data comparisons
                    if(attribDef.mAttributeType == AttributeType.ExtraData)
                    {
                        // A GTIN alone does not count as extra data. This flag decides whether the
                        // payload joins every ExtraData comparison in buildMatchResult.
                        hasExtraData = true;
                    }

                    addAttributeForPayload(attribDef.mAttribute, val, payload);
                }
            }
        }

        // If it's a watermark, then go get the type and add it to the match
        if(isWatermark(payload))
        {
            // getWatermarkType falls back to Name_Other, so every watermark gets a mark type.
            String markType = getWatermarkType(payload);
            if(markType != null)
            {
                addAttributeForPayload(Attribute.MarkType, markType, payload);
            }
        }

        // We still need the actual payload in our list for reference
        PayloadInfo newPayload = new PayloadInfo(payload, hasExtraData);
        // Added before buildMatchResult, which walks mPayloads, and after its attribute values are
        // already in the map.
        this.mPayloads.add(newPayload);
        this.mMatchState = buildMatchResult();

        if(this.mSparklesEnabled)
        {
            // Set the SOT
            if(newPayload.mIsBarcode)
            {
                // The latest barcode replaces any earlier one as the pivot. It must be set before
                // the sparkles table is rebuilt from it.
                this.mBarcode = payload;
            }
            populateSparklesTable();
        }

        return true;
    }

    private MatchState buildMatchResult()
    {
        // Create the initial state of our result
        MatchState resultState;
        // A lone payload stays Incomplete, because each of its records compares it only with
        // itself, so none can be Missing or Mismatch.
        if(this.mPayloads.size() > 1)
        {
            // Assume we are always matched when we start
            resultState = MatchState.Match;
        }
        else
        {
            // We don't have enough payloads right now, so we are incomplete
            resultState = MatchState.Incomplete;
        }

        // Clear out any Match Records from previous match calculations
        this.mMatchRecords.clear();

        // Iterate through all known attributes for compare logic
        for(AttributeDefinition attributeDefinition : this.mAttributeReps)
        {
            // Fetch the value set for this attribute
            AttributeValueSet valueSet = this.mAttributeMap.mMap.get(attributeDefinition.mAttribute);

            // No payloads have a value for this attribute
            if(valueSet == null)
            {
                continue;
            }

            // See if we need to filter the attributes on a join list
            boolean onJoinList = (attributeDefinition.mAttributeType == AttributeType.Gtin);
            // GTIN compares every payload. ExtraData attributes compare only payloads carrying
            // some extra data, so a payload with a price but no count is Missing for count. Mark
            // type compares only watermarks.
            boolean filterByExtraData = (attributeDefinition.mAttributeType == AttributeType.ExtraData);
            boolean filterByWmTypeOnly = (attributeDefinition.mAttributeType == AttributeType.WmOnly);
            boolean attributeValueMismatchIsPartialMatch = attributeDefinition.mMismatchAllowed;

            // Interate through all payloads to get attribute values
            for(PayloadInfo payloadInfo : this.mPayloads)
            {
                // See if the payload should be included in the attribute comparison
                boolean includePayloadInCompare;

                boolean payloadHasExtraData = (payloadInfo.mHasExtraData);
                if(onJoinList ||
                        (filterByExtraData && payloadHasExtraData) ||
                        (filterByWmTypeOnly && isWatermark(payloadInfo.mPayload)))
                {
                    includePayloadInCompare = true;
                }
                else
                {
                    includePayloadInCompare = false;
                }

                // Only include the payload for this attribute if it is on the join list
                if(includePayloadInCompare)
                {
                    // Create a match record for this payload and value pair
                    MatchRecord matchRecord = valueSet.createRecordForPayload(attributeDefinition.mAttribute, payloadInfo.mPayload);

                    // Save the match for later JSON output
                    this.mMatchRecords.add(matchRecord);

                    // Update the result state if necessary
                    // A mismatch takes precedence over a partial match

                    if(matchRecord.mState == AttributeMatchState.Missing)
                    {
                        // A payload without a value for an attribute it is compared on always
                        // makes the whole match a Mismatch, even for attributes that allow a
                        // mismatch.
                        resultState = MatchState.Mismatch;
                    }
                    else if(matchRecord.mState == AttributeMatchState.Mismatch)
                    {
                        // Once Mismatch, the state never returns to PartialMatch or Match.
                        if((resultState != MatchState.Mismatch) &&
                                attributeValueMismatchIsPartialMatch)
                        {
                            resultState = MatchState.PartialMatch;
                        }
                        else
                        {
                            resultState = MatchState.Mismatch;
                        }
                    }
                }
            }
        }

        return resultState;
    }

    public JSONObject toJson(boolean includeMatchRecords)
            throws JSONException
    {
        JSONObject destObject = new JSONObject();

        // Create a simple JSON array for all the payload for an easy list
        JSONArray payloadSummaryArray = new JSONArray();
        for(PayloadInfo payloadInfo : this.mPayloads)
        {
            payloadSummaryArray.put(payloadInfo.mPayload.getPayloadString());
        }

        // Add all the representations for each payload
        destObject.put(Json_PayloadList, representationsToJson());

        // Add the overall match results to an object, then to the whole
        JSONObject matchResult = new JSONObject();
        matchResult.put(Json_State, this.mMatchState.toString());

        // Organize the match results by attribute
        {
            // Group match result by attribute
            matchResult.put(Json_AttributeMap, this.mAttributeMap.toJson());
        }

        // The match records are only included when requested
        if(includeMatchRecords)
        {
            // Serialize the match results
            JSONArray matchResultsArray = new JSONArray();
            for(MatchRecord record : this.mMatchRecords)
            {
                // All records are shown, so Missing stays Missing rather than being reported as
                // Mismatch.
                matchResultsArray.put(record.toJson(true, false));
            }

            matchResult.put(Json_MatchRecords, matchResultsArray);
        }
        destObject.put(Json_MatchData, matchResult);

        return destObject;
    }

    private JSONArray representationsToJson()
            throws JSONException
    {
        JSONArray payloadRepArray = new JSONArray();
        for(PayloadInfo payloadInfo : this.mPayloads)
        {
            JSONObject jsonPayloadInfo = new JSONObject();
            jsonPayloadInfo.put(Json_Payload, payloadInfo.mPayload.getPayloadString());

            // Create the representation object for the attributes
            JSONObject repObject = new JSONObject();
            Map<Payload.Representation, Object> allPayloadReps = payloadInfo.mPayload.getAllRepresentations();
            for(AttributeDefinition attribDef : this.mAttributeReps)
            {
                // Watermark type will not have a representation
                if(attribDef.mRepresentation != null)
                {
                    Object val = allPayloadReps.get(attribDef.mRepresentation);
                    if(val != null)
                    {
                        // MarkType never reaches here, which matters because
                        // getJsonNameForAttribute has no name for it.
                        repObject.put(getJsonNameForAttribute(attribDef.mAttribute), getValueAsString(val));
                    }
                }
            }

            // Add in the full GS1 string if present
            Object val = allPayloadReps.get(Payload.BasicRepresentation.GS1_Formatted_List);
            if(val != null)
            {
                // Strip out the 0x1d chars for output
                String gs1List = ((String)val).replaceAll("[\u001d]", "");
                repObject.put("gs1", gs1List);
            }

            // Wrap the representation object in an array under the attributes key
            JSONArray matchAttribArray = new JSONArray();
            matchAttribArray.put(repObject);
            jsonPayloadInfo.put(Json_AttributeArray, matchAttribArray);

            payloadRepArray.put(jsonPayloadInfo);
        }

        return payloadRepArray;
    }

    private void populateSparklesTable()
    {
        this.mSparklesMap.clear();
        // The barcode is the provisional source of truth. With no barcode, the table stays empty
        // and there is no source of truth.
        if((this.mSourceOfTruth = this.mBarcode) == null)
        {
            return;
        }

        boolean firstNonBarcodeMatchFound = false;
        for(PayloadInfo payloadInfo : mPayloads)
        {
            // We search for the first matching non-barcode as the perceived source of truth
            if(!payloadInfo.mIsBarcode)
            {
                // If it is a match to the barcode, then it's good to use the SOT
                if(determinePayloadMatchState(this.mBarcode, payloadInfo.mPayload) == MatchState.Match)
                {
                    this.mSourceOfTruth = payloadInfo.mPayload;
                    firstNonBarcodeMatchFound = true;
                    break;
                }
            }
        }

        // Nothing to compare against without a SOT
        if(mSourceOfTruth == null)
        {
            return;
        }

        // Now loop though all payload and see what the result is when compared with the SOT
        boolean atLeast1PieceNeedsSparkles = false;
        for(PayloadInfo payloadInfo : this.mPayloads)
        {
            // This includes the source of truth itself, which comes back as Match through the
            // equality shortcut. Each call builds a nested two-payload match, so one addPayload
            // costs one comparison per payload.
            MatchState state = determinePayloadMatchState(this.mSourceOfTruth, payloadInfo.mPayload);
            atLeast1PieceNeedsSparkles |= state == MatchState.PartialMatch; // Global sparkles flag
            this.mSparklesMap.put(payloadInfo.mPayload.getPayloadString(), state);
        }

        // If at least one payload gets a sparkles, then the pivot needs it too
        if(atLeast1PieceNeedsSparkles && firstNonBarcodeMatchFound)
        {
            // Now force the SOT to be flagged for sparkles
            this.mSparklesMap.put(this.mSourceOfTruth.getPayloadString(), MatchState.PartialMatch);
        }
    }

    private MatchState determinePayloadMatchState(Payload payloadA, Payload payloadB)
    {
        // Save the recursion if we are able
        if(payloadA.equals(payloadB))
        {
            return MatchState.Match;
        }

        // Re-use the matching by creating a new match object with only 2 payloads
        Match match = new Match(false);
        // The second add cannot be rejected as a duplicate, since equal payloads returned above.
        // The result is therefore Match, PartialMatch or Mismatch, never Incomplete.
        match.addPayload(payloadA);
        match.addPayload(payloadB);
        return match.getMatchState();
    }

    // Payload string of the source of truth, or null if there is none
    String getSourceOfTruth()
    {
        // Null until a barcode has been added.
        String strSot = null;
        if(this.mSourceOfTruth != null)
        {
            strSot = this.mSourceOfTruth.getPayloadString();
        }
        return strSot;
    }

    private void addAttributeForPayload(Attribute attribute, Object val, Payload payload)
    {
        // find the values that has been mapped to this attribute already
        // Example GTIN may have 2 types of values in the same Payload set
        AttributeValueSet valueSet = this.mAttributeMap.mMap.get(attribute);

        // If no previous attribute values exist, then create a new set
        if(valueSet == null)
        {
            valueSet = new AttributeValueSet();
        }

        // Add the value to the set, associated with this payload
        valueSet.addValue(val, payload);

        // Update the map
        this.mAttributeMap.mMap.put(attribute, valueSet);
    }

    private boolean isWatermark(Payload payload)
    {
        // Parses the payload string on every call. buildMatchResult calls this once per payload
        // for the mark type attribute.
        CpmBase cpmBase = new CpmBase(payload.getPayloadString());
        boolean isWatermark = cpmBase.isImageWatermark();
        return isWatermark;
    }

    private boolean isNewPayload(Payload payload)
    {
        boolean isNewPayload;

        for(PayloadInfo payloadinfo : this.mPayloads)
        {
            // Relies on PayloadInfo.equals accepting a bare payload, so duplicates are judged by
            // Payload.equals.
            if(payloadinfo.equals(payload))
            {
                isNewPayload = false;
                return isNewPayload;
            }
        }

        // if payload is not duplicate
        isNewPayload = true;

        return isNewPayload;
    }

    private String getWatermarkType(Payload payload)
    {
        String markTypeString = Name_Other;
        RawPayload returnTypeRaw = new RawPayload(payload);
        for(WatermarkType markType : this.mWmTypes)
        {
            Object value = returnTypeRaw.getValueForVersionAndSubType(markType.mType, markType.mSubtype);
            boolean isMatchedType = (value != null);
            if(isMatchedType)
            {
                markTypeString = markType.mName;
                break;
            }
        }

        return markTypeString;
    }

    static String getNameForAttribute(Attribute attrib)
    {
        // Every Attribute has a case, so null is returned only if a constant is added without one.
        String attribName = null;
        switch(attrib)
        {
            case Gtin:
                attribName = Name_GTIN;
                break;
            case Asset_ID:
                attribName = Name_AssetId;
                break;
            case Company_Prefix:
                attribName = Name_CompanyPrefix;
                break;
            case Count:
                attribName = Name_Count;
                break;
            case ExtraData:
                attribName = Name_ExtraData;
                break;
            case Price:
                attribName = Name_Price;
                break;
            case SellByDate:
                attribName = Name_SellBy;
                break;
            case SerialNumber:
                attribName = Name_SerialNum;
                break;
            case Weight_Kg:
                attribName = Name_WeightKg;
                break;
            case Weight_Lb:
                attribName = Name_WeightLb;
                break;
            case MarkType:
                attribName = Name_MarkType;
                break;
        }

        return attribName;
    }

    static String getJsonNameForAttribute(Attribute attrib)
    {
        // MarkType has no case and yields this empty string.
        String attribName = "";

        switch(attrib)
        {
            case Gtin:
                attribName = Json_Attribute_Gtin;
                break;
            case Asset_ID:
                attribName = Json_Attribute_AssetID;
                break;
            case Company_Prefix:
                attribName = Json_Attribute_CompanyPrefix;
                break;
            case Count:
                attribName = Json_Attribute_Count;
                break;
            case ExtraData:
                attribName = Json_Attribute_ExtraData;
                break;
            case Price:
                attribName = Json_Attribute_Price;
                break;
            case SellByDate:
                attribName = Json_Attribute_SellByDate;
                break;
            case SerialNumber:
                attribName = Json_Attribute_SerialNumber;
                break;
            case Weight_Kg:
                attribName = Json_Attribute_WeightKg;
                break;
            case Weight_Lb:
                attribName = Json_Attribute_WeightLb;
                break;
        }

        return attribName;
    }

    /**
     * Null in, null out. Used both for JSON values and for value-map keys.
     */
    static String getValueAsString(Object val)
    {
        String strVal = null;
        if(val != null)
        {
            if(val instanceof BigDecimal)
            {
                // toString keeps the scale, so 2.50 stays 2.50, and some scales print in exponent
                // form such as 1E+3.
                strVal = ((BigDecimal)val).toString();
            }
            else if(val instanceof Calendar)
            {
                // The fixed locale keeps output independent of the device locale. y-M-d does not
                // pad, so month 3 and day 5 print as 3 and 5 after the year.
                SimpleDateFormat dateFormat = new SimpleDateFormat(Date_Format, Locale.US);
                Calendar calenderVal = (Calendar)val;
                Date dateVal = calenderVal.getTime();

                strVal = dateFormat.format(dateVal);
            }
            else if(val instanceof Integer)
            {
                strVal = ((Integer)val).toString();
            }
            else
            {
                strVal = val.toString();
            }
        }

        return strVal;
    }
}
