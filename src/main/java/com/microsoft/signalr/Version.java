/*
 * Returns a fixed detailed version string for the SignalR client package.
 */
package com.microsoft.signalr;

class Version {
    public static String getDetailedVersion() {
        return "8.0.16";
    }
}
