/*
 * Sensor and report options, each with a string option ID, a unit label and a display name
 * returned by toString. fromDisplayName maps a display name back to its constant, and
 * OmniAnalogModel reads the display name and units to label a reading.
 */
package com.tordaro.pandemic.communication.enums;

public enum Options
{
    /**
     * Declaration order does not follow ID order; for example, ORIENTATION ("2") sits between
     * BAROMETER ("14") and AMBIENT_TEMPERATURE ("15").
     */
    ACCELEROMETER_X("6", "g", "AccelerationX"),
    ACCELEROMETER_Y("7", "g", "AccelerationY"),
    ACCELEROMETER_Z("8", "g", "AccelerationZ"),
    LAT("9","degrees", "Lat"),
    LNG("10","degrees", "Lng"),
    /**
     * An empty unit string marks a value with no units, and getUnits returns it as it is.
     */
    HOLSTER_STATUS("11", "", "Holster"),
    HUMIDITY("12", "%rH", "Humidity"),
    LIGHT("13", "lux", "Light"),
    BAROMETER("14", "mBar", "Barometer"),
    ORIENTATION("2", "", "Orientation"),
    AMBIENT_TEMPERATURE("15", "F", "Temperature"),
    DISTANCE("19", "m", "Distance"),
    HEART_RATE("20", "bpm", "Heart Rate"),
    ALTITUDE("25", "meters", "GPS Altitude"),
    DIRECTION("23", "degrees", "DIRECTION"),
    SIGNAL_STRENGTH("34", "dB", "Signal Strength"),
    WIFI_SSID("35", "", "SSID"),
    RSSI("36", "dB", "RSSI"),
    SATELLITE_COUNT("37", "", "Satellite Count"),
    LOCATION_ACCURACY("38", "meters", "Location Accuracy"),
    BATTERY_LEVEL("43", "%", "Battery Level"),
    PEDOMETER("44", "steps", "Steps Count"),
    TDCRACKAMP("47", "dB", "TD Crack Amp"),
    TDCRACKTIME("51", "samples", "TD Crack Time"),
    TDTHUMPAMP("48", "dB", "TD Thump Amp"),
    TDTHUMPTIME("52", "samples", "TD Thump Time"),
    TDCTI("56", "ms", "TD Crack-Thump Interval"),
    PDCRACKAMP("45", "dB", "PD Crack Amp"),
    PDCRACKTIME("49", "samples", "PD Crack Time"),
    PDTHUMPAMP("46", "dB", "PD Thump Amp"),
    PDTHUMPTIME("50", "samples", "PD Thump Time"),
    PDCTI("57", "ms", "PD Crack-Thump Interval"),
    STARTOFRECORDINGTIME("53", "UTC", "Start of Recording time"),
    SAMPLE_RATE("58", "hz", "Sample Rate"),
    VEHICLE_SPEED("29", "mph", "Vehicle Speed"),
    VIN("30", "", "VIN"),
    FUEL_LEVEL("28", "%", "Fuel Level"),
    DTC_ACTIVE_FAULT("31", "faults", "Number of Faults"),
    DTC_FAULT("32", "", "Faults"),
    RPM("33", "rpm", "Engine RPM"),
    FAILURE_REASON("67", "", "failure reason"),
    SHOT_LOGS("77", "", "shot logs"),
    STATION_PRESSURE("82", "mBar", "Station Pressure"),
    DEW_POINT("83", "F", "Dew Point"),
    HEAT_STRESS_INDEX("84", "F", "Heat Stress Index"),
    WET_BULB_TEMPERATURE("85", "F", "Wet Bulb Temperature"),
    SATELLITE_DETAILS("99","", "Detailed Satellite Information"),
    PROXIMITY("100", "cm", "Proximity to screen"),
    IMPACT_GS("101", "g", "Impact Gs"),
    PHONE_STATE("107", "", "Phone State"),
    CELL_ID("110", "", "Cell Tower ID"),
    COVID_TEST_DATE("138", "", "Covid Test Date"),
    COVID_CONFIRMED_DATE("139", "", "Covid Confirmed Date"),
    COVID_CASE_NUMBER("140", "", "Covid Case Number"),
    COVID_START_DATE("141", "", "Covid Start Symptoms Date"),
    COVID_TEST_TYPE("142", "", "Covid Test Type"),
    COVID_TEST_RESULT("143", "", "Covid Test Result");




    /**
     * Option IDs and display names are each distinct across all constants, so a reverse lookup by
     * either one finds at most one match.
     */
    public final String optionID;
    public final String units;
    public final String displayName;


    Options(String optionID, String units, String displayName)
    {
        this.optionID = optionID;
        this.units = units;
        this.displayName = displayName;
    }

    /**
     * Compares against toString, that is the display name, exactly and case-sensitively: "Heart
     * Rate" gives HEART_RATE, but "HEART_RATE" or "heart rate" gives null. A null argument also
     * returns null, because String.equals(null) is false.
     */
    public static Options fromDisplayName(String displayName) {

        for(Options opt: Options.values()) {

            if(opt.toString().equals(displayName))
                return opt;
        }

        return null;
    }

    /**
     * Returns the string ID; for example, HEART_RATE gives "20".
     */
    public String getID()
    {
        return optionID;
    }

    public String getUnits()
    {
        return units;
    }

    /**
     * Because toString returns the display name, string conversions and fromDisplayName see the
     * display name, while Enum.valueOf still needs the constant name.
     */
    @Override
    public String toString()
    {
        return displayName;
    }
}
