/*
 * Plain holder: width, height and period default to zero, text to empty.
 */
package com.garleno.ignispixhawk.mavlink;

public class VideoFormatDescription {
    public int width = 0;
    public int height = 0;
    public int period = 0;
    String stringForm = "";
}
