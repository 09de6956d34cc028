/*
 * Holds one status text with the system and component ids it came from, stamped at construction
 * with the time and a display prefix.
 */
package com.garleno.ignispixhawk.mavlink;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusMessage {
    /**
     * One formatter shared by all instances; SimpleDateFormat is not synchronized, so construction
     * must not run on several threads at once.
     */
    public static final SimpleDateFormat diagnosticTimeStampFormat = new SimpleDateFormat("HH:mm:ss - ");
    public String message;
    public long timeReceived;
    public String formattedDatePrefix;

    public int systemId;
    public int componentId;

    public StatusMessage(String message, int systemId, int componentId) {
        this.message = message;
        timeReceived = System.currentTimeMillis();
        formattedDatePrefix = diagnosticTimeStampFormat.format(new Date(timeReceived));

        this.systemId = systemId;
        this.componentId = componentId;
    }
}
