/*
 * Reads three extras from its starting intent and writes them into the end-of-call layout's views,
 * choosing the missed or ended label from start_call.
 */
package com.draverel.dialer.dialer.endCall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.draverel.dialer.R;

/**
 * The end-of-call screen: the number, whether the call was missed or ended, and its duration, as
 * CallActivity.handleCallUpdate puts them in the intent's extras.
 */
public class EndCallsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the lookups return null.
        setContentView(R.layout.activity_end_call);

        // An absent start_call compares unequal to "2" and so shows the ended label.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_end_phone)).setText(intent.getStringExtra("phone"));
        // start_call is the state before the disconnect: "2" (ringing) means nobody answered.
        ((TextView) findViewById(R.id.tv_end_state)).setText(
                "2".equals(intent.getStringExtra("start_call")) ? R.string.call_missed : R.string.call_ended);
        ((TextView) findViewById(R.id.tv_end_duration)).setText(intent.getStringExtra("duration"));
    }
}
