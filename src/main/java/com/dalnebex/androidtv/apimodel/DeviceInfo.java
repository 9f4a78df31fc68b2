package com.dalnebex.androidtv.apimodel;

/**
 * What the back end knows of this device's account.
 */
public class DeviceInfo {
    public Integer ProviderCustomerId;
}
