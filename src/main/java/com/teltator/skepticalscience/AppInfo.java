/*
 * Holds connection settings as static constants: an app id string, a server host, port 443 and a
 * 64-byte key array.
 */
package com.teltator.skepticalscience;

public class AppInfo {
    public static final String SpeechKitAppId = "YOUR_SPEECHKIT_APP_ID";
    public static final String SpeechKitServer = "sandbox.nmdp.nuancemobility.net";
    public static final int SpeechKitPort = 443;

    // PASTE YOUR APPLICATION KEY HERE
    public static final byte[] SpeechKitApplicationKey = new byte[64];
}
