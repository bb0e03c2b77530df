/*
 * Static state shared with CallService: callState replays the latest call state to any new
 * subscriber, and call is the Call that answer, hangup and hold act on. These methods expect
 * onCallAdded to have set call; after onCallRemoved it is null.
 */
package com.draverel.dialer.dialer.call;

import android.telecom.Call;
import android.telecom.VideoProfile;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Acts on the call that CallService holds, and publishes that call's state.
 */
public class CallController {
    /**
     * CallService sends it the call's state and each later state.
     */
    public static BehaviorSubject<Integer> callState = BehaviorSubject.create();
    /**
     * Set by CallService while it holds a call.
     */
    static Call call;

    public void answer() {
        call.answer(VideoProfile.STATE_AUDIO_ONLY);
    }

    public void hangup() {
        call.disconnect();
    }

    public void hold(boolean hold) {
        if (hold) {
            call.hold();
        } else {
            call.unhold();
        }
    }
}
