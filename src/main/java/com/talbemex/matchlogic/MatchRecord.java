package com.talbemex.matchlogic;

import com.talbemex.dms.payload.Payload;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MatchRecord is a class that holds match result by attribute by payload Add the
 * source of truth payload field to the match result to indicate MatchRecord is
 * from which payload This is needed if one attribute from many payloads results
 * in one list that we cannot tell if the payload has the attribute value or not
 */
public class MatchRecord
{
    Match.Attribute mAttribute;
    String mName;
    Object mValue;
    Payload mPayload;
    Match.AttributeMatchState mState;

    /**
     * One record per attribute and compared payload. mName is derived from the attribute, so
     * equals leaves it out.
     */
    MatchRecord(Match.Attribute attribute, Object value, Payload payload, Match.AttributeMatchState state)
    {
        this.mAttribute = attribute;
        this.mName = Match.getNameForAttribute(attribute);
        this.mValue = value;
        this.mPayload = payload;
        this.mState = state;
    }

    public Match.Attribute getAttribute()
    {
        return this.mAttribute;
    }


    public String getName()
    {
        return this.mName;
    }

    public Object getValue()
    {
        return this.mValue;
    }

    public Payload getPayload()
    {
        return this.mPayload;
    }

    public Match.AttributeMatchState getState()
    {
        return this.mState;
    }

    // Helper for list classes
    @Override
    public boolean equals(Object otherObj)
    {
        boolean isTypeOfMatchRecord = (otherObj instanceof MatchRecord);
        if(isTypeOfMatchRecord)
        {
            MatchRecord otherRecord = (MatchRecord)otherObj;
            // The value is compared null-safely because Missing records hold null. mPayload must
            // not be null.
            boolean isSameRecord = ((this.mAttribute == otherRecord.mAttribute) &&
                    (Objects.equals(this.mValue, otherRecord.mValue)) &&
                    (this.mPayload.equals(otherRecord.mPayload)) &&
                    (this.mState == otherRecord.mState));
            return isSameRecord;
        }

        return super.equals(otherObj);
    }

    public JSONObject toJson(boolean isShowingAllRecords, boolean isEasyToRead)
            throws JSONException
    {
        JSONObject destObj = new JSONObject();

        // Unless all records are shown, a missing attribute is reported as a mismatch without a value
        String stateString;
        String valueString = "";
        if(isShowingAllRecords || (this.mState != Match.AttributeMatchState.Missing))
        {
            stateString = this.mState.toString();
            if(isEasyToRead)
            {
                // Easy-to-read output uses the raw toString, so a Calendar is not formatted as
                // y-M-d.
                if(this.mValue != null)
                {
                    valueString = this.mValue.toString();
                }
            }
            else
            {
                // A Missing record holds a null value, so this yields null, and org.json then
                // drops the value key instead of writing an empty string.
                valueString = Match.getValueAsString(this.mValue);
            }
        }
        else
        {
            stateString = Match.AttributeMatchState.Mismatch.toString();
        }

        destObj.put(Match.Json_Attribute, this.mName);
        destObj.put(Match.Json_Value, valueString);
        destObj.put(Match.Json_Payload, this.mPayload.getPayloadString());
        destObj.put(Match.Json_Entry_State, stateString);

        return destObj;
    }
}
