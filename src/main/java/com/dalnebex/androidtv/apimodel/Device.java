package com.dalnebex.androidtv.apimodel;

/**
 * A device slot of the account; DeviceKey is null while no device is registered in it.
 */
public class Device {
    public String DeviceKey;
    public int CustomerId;
    public Integer TargetId;
    public String Model;
}
