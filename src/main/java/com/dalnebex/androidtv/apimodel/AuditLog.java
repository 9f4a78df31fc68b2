package com.dalnebex.androidtv.apimodel;

/**
 * An application log entry sent to the back end's audit log.
 */
public class AuditLog {
    public String DeviceKey;
    public int Level;
    public String Source;
    public String Message;
    public String StackTrace;
}
