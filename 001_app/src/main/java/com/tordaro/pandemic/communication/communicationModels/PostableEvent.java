/*
 * Top-level event for a device: a type ID, a device ID, a creation timestamp and a list of
 * PostableOption entries. Serialize turns the whole event into JSON.
 */
package com.tordaro.pandemic.communication.communicationModels;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Base model for communication
 */

public class PostableEvent
{
    @SerializedName("eventTypeID")
    public String eventTypeID;

    @SerializedName("deviceID")
    public String deviceID;

    /**
     * Gson writes this field under the key createStamp, not timestamp.
     */
    @SerializedName("createStamp")
    public long timestamp;

    public List<PostableOption> optionList;

    public PostableEvent(String devID, long ts, String typeId)
    {
        eventTypeID = typeId;
        deviceID = devID;
        timestamp = ts;

        optionList = new ArrayList<PostableOption>();
    }

    public String Serialize(){
        Gson gson = new Gson();
        String params = "";
        // Any exception during serialization is logged and an empty string is returned instead of
        // JSON.
        try {
            params = gson.toJson(this);
        } catch (Exception e) {
            Log.e("params", e.getMessage());
        }
        return params;
    }

    public List<PostableOption> getOptionList()
    {
        return optionList;
    }
}
