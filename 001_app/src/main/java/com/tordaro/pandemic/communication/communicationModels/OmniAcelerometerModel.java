/*
 * Holds three-axis acceleration, an orientation and an RMUID as a Gson body, under the JSON keys
 * given by each @SerializedName. point3DToResponse turns a Vector3D into an orientation through
 * point3DToOrientation and then passes both values to the constructor. The constructor does not
 * take the RMUID, so it is set later through setRMUID.
 */
package com.tordaro.pandemic.communication.communicationModels;

import com.google.gson.annotations.SerializedName;

import app.ui.model.Vector3D;

public class OmniAcelerometerModel
{
    @SerializedName("AccelerationX")
    public Double mAccelerationX;

    @SerializedName("AccelerationY")
    public Double mAccelerationY;

    @SerializedName("AccelerationZ")
    public Double mAccelerationZ;

    @SerializedName("Orientation")
    public OmniOrientation mOrientation;

    /**
     * The constructor does not set this, so only setRMUID fills it.
     */
    @SerializedName("RMUID")
    public String mRMUID;

    public OmniAcelerometerModel(Vector3D nativeRequest, OmniOrientation newOrientation)
    {
    }

    public static OmniAcelerometerModel point3DToResponse(Vector3D nativeRequest)
    {
        OmniOrientation newOrientation = point3DToOrientation(nativeRequest);

        return new OmniAcelerometerModel(nativeRequest, newOrientation);
    }

    public static OmniOrientation point3DToOrientation(Vector3D nativeRequest)
    {
        return null;
    }

    /**
     * The field is a nullable Double, so this unboxing throws NullPointerException while the field
     * is null; the same holds for the Y and Z getters.
     */
    public double getAccelerationX()
    {
        return mAccelerationX;
    }

    public double getAccelerationY()
    {
        return mAccelerationY;
    }

    public double getAccelerationZ()
    {
        return mAccelerationZ;
    }

    public OmniOrientation getOrientation()
    {
        return mOrientation;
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
