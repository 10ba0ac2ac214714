/*
 * One option entry inside a PostableEvent: an option ID and a value, plus an optional source
 * device and RSSI, set through three constructors that chain into one another.
 */
package com.tordaro.pandemic.communication.communicationModels;

import com.google.gson.annotations.SerializedName;

public class PostableOption
{
    @SerializedName("sourceDevice")
    public String sourceDevice;

    @SerializedName("dataValue")
    public String dataValue;

    @SerializedName("optionID")
    public String optionID;

    /**
     * Boxed Integer, so it stays null unless the four-argument constructor runs; Gson skips null
     * fields by default, so the key is then left out of the JSON.
     */
    @SerializedName("rssi")
    public Integer rssi;

    public PostableOption(String OptionID, String dataValue) {
        this.dataValue = dataValue;
        this.optionID = OptionID;
    }

    public PostableOption(String OptionID, String dataValue, String sourceDevice) {
        this(OptionID ,dataValue);
        this.sourceDevice = sourceDevice;
    }

    public PostableOption(String OptionID, String dataValue, String sourceDevice, int rssi) {
        this(OptionID ,dataValue, sourceDevice);
        this.rssi = rssi;
    }
}
