package com.dalnebex.androidtv.apimodel;

/**
 * An application log entry sent to the statistics service.
 */
public class DeviceLog {
    public String DeviceKey;
    public int Level;
    public String Message;
    public String StackTrace;
    public String SoftwareVersion;
    public String EventGroup;
    public int EventCode;
}
