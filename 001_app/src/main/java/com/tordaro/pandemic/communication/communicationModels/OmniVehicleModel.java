/*
 * Holds vehicle readings (VIN, RPM, speed, fuel, faults and trouble codes) as strings, with a
 * getter and a setter for each.
 */
package com.tordaro.pandemic.communication.communicationModels;

public class OmniVehicleModel
{
    /**
     * Every field is a String with no parsing, so numeric readings such as rpm keep whatever text
     * the setter received, and unset fields stay null.
     */
    public String vin;
    public String rpm;
    public String speed;
    public String fuel;
    public String faults;
    public String troubleCodes;

    public String getFaults() {
        return faults;
    }

    public String getFuel() {
        return fuel;
    }

    public String getRpm() {
        return rpm;
    }

    public String getSpeed() {
        return speed;
    }

    public String getTroubleCodes() {
        return troubleCodes;
    }

    public String getVin() {
        return vin;
    }

    public void setFaults(String faults) {
        this.faults = faults;
    }

    public void setFuel(String fuel) {
        this.fuel = fuel;
    }

    public void setRpm(String rpm) {
        this.rpm = rpm;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public void setTroubleCodes(String troubleCodes) {
        this.troubleCodes = troubleCodes;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }
}
