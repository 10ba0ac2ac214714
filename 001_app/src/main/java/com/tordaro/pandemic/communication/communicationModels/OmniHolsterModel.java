/*
 * Gson body reporting a holster state, with a fixed sensor name and an RMUID set after
 * construction.
 */
package com.tordaro.pandemic.communication.communicationModels;

import com.google.gson.annotations.SerializedName;

public class OmniHolsterModel
{
    @SerializedName("SensorName")
    public String mSensorName = "Holster Status";

    @SerializedName("RMUID")
    public String mRMUID;

    /**
     * Gson writes enums by name() unless a constant is annotated, so this serializes as, for
     * example, MANUAL_RECORD and not as toString or the data value.
     */
    @SerializedName("State")
    public OmniHolsterState mState;


    public OmniHolsterModel( OmniHolsterState newState)
    {
         mState = newState;
    }

    public String getRMUID()
    {
        return mRMUID;
    }

    public OmniHolsterState getState(){ return  mState; }

    public void setRMUID(String mRMUID)
    {
        this.mRMUID = mRMUID;
    }

}
