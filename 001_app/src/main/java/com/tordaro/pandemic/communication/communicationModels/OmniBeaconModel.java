/*
 * Plain holder for one beacon sighting: serial number, timestamp, range and RSSI, all filled by
 * the constructor.
 */
package com.tordaro.pandemic.communication.communicationModels;

public class OmniBeaconModel
{
    public String _serialNumber;
    public long _timestamp;
    public double _range;
    /**
     * The constructor is the only code shown that sets this; unlike the other fields it has no
     * setter.
     */
    public int _rssi;

    public double get_range()
    {
        return _range;
    }

    public int get_rssi()
    {
        return _rssi;
    }

    public String get_serialNumber()
    {
        return _serialNumber;
    }

    public long get_timestamp()
    {
        return _timestamp;
    }

    public void set_range(double _range)
    {
        this._range = _range;
    }

    public void set_serialNumber(String _serialNumber)
    {
        this._serialNumber = _serialNumber;
    }

    public void set_timestamp(long _timestamp)
    {
        this._timestamp = _timestamp;
    }

    /**
     * Arguments come in the order serial, range, timestamp, rssi, which differs from the field
     * order, so callers must pass range before timestamp.
     */
    public OmniBeaconModel(String serialNumber, double range, long timestamp, int rssi) {
        _serialNumber = serialNumber;
        _timestamp = timestamp;
        _range = range;
        _rssi = rssi;
    }


}
