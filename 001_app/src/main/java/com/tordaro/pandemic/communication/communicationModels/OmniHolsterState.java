/*
 * Holster states, each with a display string returned by toString and a numeric code, held as a
 * string, returned by getDataValue.
 */
package com.tordaro.pandemic.communication.communicationModels;

public enum OmniHolsterState
{
    NO_RECORD("NO_RECORD", "1"),
    MANUAL_RECORD("MANUAL_RECORD", "2"),
    AUTO_RECORD("AUTO_RECORD", "3"),
    /**
     * The stored text here is not the same as name(), so toString and name() give different
     * strings for this constant.
     */
    UNKNOWN("UNKOWN", "-1");

    public String mState;
    public String mDataValue;


    private OmniHolsterState(String state, String dataValue)
    {
        mState = state;
        mDataValue = dataValue;
    }

    public String getDataValue()
    {
        return mDataValue;
    }

    @Override
    public String toString()
    {
        return mState;
    }
}
