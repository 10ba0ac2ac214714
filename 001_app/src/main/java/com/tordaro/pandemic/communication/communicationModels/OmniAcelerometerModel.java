package com.tordaro.pandemic.communication.communicationModels;

import com.google.gson.annotations.SerializedName;

import app.network.a_2;

/**
 * Holds accelerometer axes, orientation and RMUID, serialized by Gson under the annotated keys.
 */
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

    @SerializedName("RMUID")
    public String mRMUID;

    public OmniAcelerometerModel(a_2 nativeRequest, OmniOrientation newOrientation)
    {
    }

    public static OmniAcelerometerModel point3DToResponse(a_2 nativeRequest)
    {
        OmniOrientation newOrientation = point3DToOrientation(nativeRequest);

        return new OmniAcelerometerModel(nativeRequest, newOrientation);
    }

    public static OmniOrientation point3DToOrientation(a_2 nativeRequest)
    {
        return null;
    }

    /**
     * Unboxes the Double field, so reading it while the field is null throws NullPointerException.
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

    /**
     * RMUID is assigned only through this setter or the public field.
     */
    public void setRMUID(String RMUID)
    {
        mRMUID = RMUID;
    }
}
