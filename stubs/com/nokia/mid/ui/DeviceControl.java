/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibrator is a
 * device: this keeps the last request so it can be seen, and vibrates nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    static int lastVibraFrequency;
    static long lastVibraDuration;

    public static void startVibra(int frequency, long duration) {
        lastVibraFrequency = frequency;
        lastVibraDuration = duration;
    }
}
