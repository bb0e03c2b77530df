/*
 * Robolectric tests of the disconnect path: the end screen's extras and missed-call label after a
 * ringing call, the number kept after a call dropped while connecting, and the call screen
 * finishing one second after the disconnect.
 */
package com.draverel.dialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telecom.Call;
import android.widget.TextView;

import com.draverel.dialer.R;
import com.draverel.dialer.dialer.endCall.EndCallsActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * After a disconnect: the call screen closes and the end screen opens.
 */
public class EndCallTest extends TelecomTestBase {
    /**
     * Moves the main looper's clock forward and runs work posted with a delay up to that point;
     * idle alone runs only work that is already due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void unansweredRingingCallOpensMissedCallScreen() throws Exception {
        CallActivity.answerState = 2; // left by an earlier call answered from the notification
        addCall(Call.STATE_RINGING);
        updateCall(Call.STATE_DISCONNECTED);
        // 1000 ms of looper time covers any delay before the end screen is started.
        idleFor(1000);
        Intent intent = nextStartedActivity(EndCallsActivity.class);
        assertEquals("5551234", intent.getStringExtra("phone"));
        // start_call is "2", the ringing state's value, which the end screen turns into the missed
        // label.
        assertEquals("2", intent.getStringExtra("start_call"));

        EndCallsActivity activity = open(EndCallsActivity.class, intent).get();
        assertEquals("5551234", ((TextView) activity.findViewById(R.id.tv_end_phone)).getText().toString());
        assertEquals("Missed call", ((TextView) activity.findViewById(R.id.tv_end_state)).getText().toString());
    }

    @Test
    public void disconnectWhileConnectingOpensEndScreenWithShownNumber() throws Exception {
        addCall(Call.STATE_CONNECTING);
        openStarted(CallActivity.class);
        updateCall(Call.STATE_DISCONNECTED);
        // Half a second is enough here, and the number in the extras is the one the call screen
        // showed.
        idleFor(500);
        assertEquals("5551234", nextStartedActivity(EndCallsActivity.class).getStringExtra("phone"));
    }

    @Test
    public void disconnectedCallScreenFinishesOneSecondLater() throws Exception {
        addCall(Call.STATE_ACTIVE);
        CallActivity activity = openStarted(CallActivity.class);
        updateCall(Call.STATE_DISCONNECTED);
        // The finish runs on RxJava's computation scheduler, which TelecomTestBase swaps for a
        // TestScheduler; at 900 ms the activity is still open and at 1000 ms it is finishing.
        computationScheduler.advanceTimeBy(900, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        computationScheduler.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }
}
