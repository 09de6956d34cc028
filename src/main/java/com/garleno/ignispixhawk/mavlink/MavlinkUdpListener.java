/*
 * Holds one ground-station peer's address, port and last-heard time.
 */
package com.garleno.ignispixhawk.mavlink;

import java.net.InetAddress;

public class MavlinkUdpListener {
    public InetAddress address = null;
    public int port = -1;
    public long lastTimeWeHeardFromThisListener = 0;
}
