/*
 * Robolectric tests that open CallActivity for an active call handed in through TelecomTestBase
 * and then drive its controls: the hang-up, speaker, mute and hold buttons, the in-call keypad
 * with its DTMF tones, and the back key. Effects are checked on the shadowed AudioManager, on the
 * telecom requests the base class records, on the digits view and on the tones that Robolectric's
 * ToneGenerator shadow logged.
 */
package com.draverel.dialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.telecom.Call;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draverel.dialer.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The call screen's controls, on the screen that CallService opens for an active call.
 */
public class CallControlsTest extends TelecomTestBase {
    private final AudioManager audioManager = (AudioManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

    /**
     * Adding an active call makes the app start CallActivity; openStarted takes that started
     * intent and runs the activity up to resumed.
     */
    private CallActivity openCallScreen() throws Exception {
        addCall(Call.STATE_ACTIVE);
        return openStarted(CallActivity.class);
    }

    /**
     * Reads the default color of the icon's tint list, which is how the screen marks a control as
     * on or off.
     */
    private static int tint(CallActivity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getImageTintList().getDefaultColor();
    }

    /**
     * Two clicks: the first must turn the effect on and tint the icon tool_theme, the second must
     * turn it off and restore background_dialer_white, so each control is checked as a toggle and
     * not a one-way switch.
     */
    private static void assertToggles(CallActivity activity, int id, BooleanSupplier effect) {
        activity.findViewById(id).performClick();
        assertTrue(effect.getAsBoolean());
        assertEquals(activity.getResources().getColor(R.color.tool_theme), tint(activity, id));
        activity.findViewById(id).performClick();
        assertFalse(effect.getAsBoolean());
        assertEquals(activity.getResources().getColor(R.color.background_dialer_white), tint(activity, id));
    }

    @Test
    public void hangUpDisconnects() throws Exception {
        openCallScreen().findViewById(R.id.btn_hangup_outgoing).performClick();
        // The hang-up button reaches telecom as a disconnectCall request on the adapter.
        assertTrue(telecomRequests.contains("disconnectCall"));
    }

    @Test
    public void speakerAndMuteToggleTheirStateAndTint() throws Exception {
        CallActivity activity = openCallScreen();
        assertToggles(activity, R.id.img_speaker, audioManager::isSpeakerphoneOn);
        assertToggles(activity, R.id.img_micro, audioManager::isMicrophoneMute);
    }

    @Test
    public void holdHoldsThenUnholds() throws Exception {
        // After the first click the requests are exactly [holdCall]; the second click appends
        // unholdCall, so the equality turns false as the toggle check expects.
        assertToggles(openCallScreen(), R.id.img_hold, () -> telecomRequests.equals(Arrays.asList("holdCall")));
        assertEquals(Arrays.asList("holdCall", "unholdCall"), telecomRequests);
    }

    /**
     * Pressing then releasing mirrors a finger going down and up; DialpadKeyButton passes both to
     * its OnPressedListener, and the screen answers by appending the digit and sounding its tone.
     */
    private static void press(CallActivity activity, int key) {
        activity.findViewById(key).setPressed(true);
        activity.findViewById(key).setPressed(false);
    }

    private static String digits(CallActivity activity) {
        return ((TextView) activity.findViewById(R.id.digits)).getText().toString();
    }

    @Test
    public void keypadSendsTonesAndSlidesBack() throws Exception {
        CallActivity activity = openCallScreen();
        // Opening the keypad hides the option row and the phone number so the keypad takes their
        // place.
        activity.findViewById(R.id.img_keypad).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_keypad).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_option).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_phone_number).getVisibility());

        press(activity, R.id.five);
        press(activity, R.id.pound);
        assertEquals("5#", digits(activity));
        assertEquals(Arrays.asList(ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_P), playedTones());
        // With the ringer silent a key still adds its digit but plays no tone, so the log stays at
        // the two earlier tones.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        press(activity, R.id.one);
        assertEquals("5#1", digits(activity));
        assertEquals(2, playedTones().size());

        // The back arrow reverses the swap.
        activity.findViewById(R.id.dialpad_back).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_keypad).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_option).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_phone_number).getVisibility());
    }

    @Test
    public void noToneWhenDtmfSettingIsOff() throws Exception {
        // The DTMF setting is switched off before the screen opens; a pressed key then still
        // reaches the digits field but sounds nothing.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 0);
        CallActivity activity = openCallScreen();
        activity.findViewById(R.id.img_keypad).performClick();
        press(activity, R.id.one);
        assertEquals("1", digits(activity));
        assertTrue(playedTones().isEmpty());
    }

    @Test
    public void backKeyStaysOnCallScreen() throws Exception {
        CallActivity activity = openCallScreen();
        // A full back press, down then up; the activity must not start finishing, so the call
        // screen cannot be left this way.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    /**
     * Keeps only each logged tone's type, so a test can compare against ToneGenerator constants
     * such as TONE_DTMF_5.
     */
    private static List<Integer> playedTones() {
        List<Integer> tones = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            tones.add(tone.type());
        }
        return tones;
    }
}
