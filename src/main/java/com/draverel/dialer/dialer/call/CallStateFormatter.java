/*
 * Maps a telecom call state constant to the text the call screen shows, so that STATE_DIALING
 * reads "Dialing".
 */
package com.draverel.dialer.dialer.call;

import android.telecom.Call;

/**
 * Gives the readable name of an android.telecom.Call state.
 */
public class CallStateFormatter {
    /**
     * callState is unboxed for the switch, so a null argument throws NullPointerException instead
     * of reaching default.
     */
    public static String format(Integer callState) {
        switch (callState) {
            case Call.STATE_NEW:
                return "New";
            case Call.STATE_DIALING:
                return "Dialing";
            case Call.STATE_RINGING:
                return "Ringing";
            case Call.STATE_HOLDING:
                return "On hold";
            case Call.STATE_ACTIVE:
                return "Active";
            case Call.STATE_DISCONNECTED:
                return "Disconnected";
            case Call.STATE_SELECT_PHONE_ACCOUNT:
                return "Select account";
            case Call.STATE_CONNECTING:
                return "Connecting";
            case Call.STATE_DISCONNECTING:
                return "Disconnecting";
            case Call.STATE_PULLING_CALL:
                return "Pulling call";
            case Call.STATE_AUDIO_PROCESSING:
                return "Audio processing";
            // A simulated ringing call reads the same as a real one.
            case Call.STATE_SIMULATED_RINGING:
                return "Ringing";
            // Any value outside these constants gives "Unknown".
            default:
                return "Unknown";
        }
    }
}
