/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves.
 * The phone's vibration motor is a device that is not rebuilt here: this class only
 * keeps the requested vibration's strength and end time, so the game's calls run.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int frequency;
    private static long endTime;

    public static void startVibra(int freq, long duration) {
        frequency = freq;
        endTime = System.currentTimeMillis() + duration;
    }

    public static void stopVibra() {
        frequency = 0;
        endTime = 0;
    }
}
