/*
 * Packs one named sensor reading into a Gson body: the name, the value, the units and an RMUID.
 */
package com.tordaro.pandemic.communication.communicationModels;

import com.google.gson.annotations.SerializedName;

import com.tordaro.pandemic.communication.enums.Options;

/**
 * Class used to fill response body
 */

public class OmniAnalogModel
{
    @SerializedName("sensorName")
    public String mSensorName;

    @SerializedName("value")
    public double mValue;

    @SerializedName("units")
    public String mUnits;

    /**
     * The constructor leaves this null, and only setRMUID fills it.
     */
    @SerializedName("RMUID")
    public String mRMUID;

    public OmniAnalogModel(Options options, double savedValue)
    {
        // Options.toString returns the display name, not the constant name; for example,
        // HEART_RATE gives "Heart Rate" and its units give "bpm".
        mSensorName = options.toString();
        mValue = savedValue;

        mUnits = options.getUnits();
    }

    public String getSensorName()
    {
        return mSensorName;
    }

    public String getUnits()
    {
        return mUnits;
    }

    public double getValue()
    {
        return mValue;
    }

    public String getmRMUID()
    {
        return mRMUID;
    }

    public void setRMUID(String RMUID)
    {
        mRMUID = RMUID;
    }
}
