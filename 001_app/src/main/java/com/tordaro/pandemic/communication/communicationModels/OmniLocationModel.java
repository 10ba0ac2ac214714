/*
 * Copies one fix from an Android Location into a Gson body: position, altitude, speed and bearing.
 * The RMUID is not taken from the Location and is set later through setRMUID.
 */
package com.tordaro.pandemic.communication.communicationModels;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

/**
 * Class for fill response body
 */


public class OmniLocationModel
{
    @SerializedName("Latitude")
    public double mLatitude;

    @SerializedName("Longitude")
    public double mLongitude;

    @SerializedName("Altitude")
    public double mAltitude;

    @SerializedName("GPSSpeed")
    public float mGPSSpeed;

    @SerializedName("CardinalDirection")
    public int mCardinalDirection;

    @SerializedName("GeoLocation")
    public String mGeoLocation;

    @SerializedName("RMUID")
    public String mRMUID;

    /**
     * nativeRequest is dereferenced right away, so a null Location throws NullPointerException.
     */
    public OmniLocationModel(Location nativeRequest)
    {
        mLatitude = nativeRequest.getLatitude();
        mLongitude = nativeRequest.getLongitude();
        // Android returns 0.0 when the Location has no altitude, so 0.0 here cannot be told apart
        // from sea level.
        mAltitude = nativeRequest.getAltitude();
        // Location speed is in meters per second and is 0.0 when the fix has no speed.
        mGPSSpeed = nativeRequest.getSpeed();
        // The bearing is a float in degrees, and the cast truncates toward zero; for example,
        // 271.9 becomes 271.
        mCardinalDirection = (int)nativeRequest.getBearing();
        // Fixed text, not derived from the Location.
        mGeoLocation = "from android";
    }

    public double getAltitude()
    {
        return mAltitude;
    }

    public int getCardinalDirection()
    {
        return mCardinalDirection;
    }

    public float getGPSSpeed()
    {
        return mGPSSpeed;
    }

    public String getGeoLocation()
    {
        return mGeoLocation;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public String getRMUID()
    {
        return mRMUID;
    }

    public void setRMUID(String mRMUID)
    {
        this.mRMUID = mRMUID;
    }
}
