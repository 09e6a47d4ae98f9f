package app.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrorel.main.ZenroRelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    private final Activity activity = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();

    private static String click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** Starts the app again and tells whether it asked the question. */
    private static boolean nextStartAsks() {
        ShadowDialog.reset();
        Robolectric.buildActivity(ZenroRelActivity.class).setup();
        return ShadowDialog.getLatestDialog() != null;
    }

    private Intent chosen() {
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void happyUserRatesInTheStoreAndIsNotAskedAgain() {
        assertEquals("Is ZenroRel working well for you?", click(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Would you rate ZenroRel in the store?", click(DialogInterface.BUTTON_POSITIVE));
        assertTrue(RatingPrefs.getBoolean(activity, RatingActions.RATED));
        assertEquals("market://details?id=com.zenrorel", chosen().getDataString());

        ShadowDialog.reset();
        RatingPrompt.showIfNeeded(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unhappyUserSendsFeedback() {
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Would you send us a short note about what does not work?", click(DialogInterface.BUTTON_POSITIVE));
        assertTrue(RatingPrefs.getBoolean(activity, RatingActions.FEEDBACK_SENT));
        Intent email = chosen();
        assertEquals("support@zenrorel.com", email.getData().getSchemeSpecificPart());
        assertEquals("Feedback on ZenroRel", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(RatingPrefs.getBoolean(activity, RatingActions.RATED));
        assertFalse(nextStartAsks());
    }

    @Test
    public void laterAndNeverAreRecorded() {
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(RatingPrefs.getLong(activity, RatingActions.REMIND_LATER_AT) > 0);
        assertFalse(nextStartAsks());
        RatingPrefs.putLong(activity, RatingActions.REMIND_LATER_AT,
                System.currentTimeMillis() - RatingPrompt.REMIND_LATER_WAIT_MILLIS - 1);
        assertTrue(nextStartAsks());
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(RatingPrefs.getBoolean(activity, RatingActions.NEVER));
        ShadowDialog.reset();
        RatingPrompt.showIfNeeded(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutFeedbackFirstTheRateDialogComesFirstAndCallbacksRun() {
        RatingConfig config = new RatingConfig();
        int[] calls = {0};
        config.rateLaterCallback = () -> calls[0]++;
        config.rateMessage = "rate?";
        config.rateNegativeText = "later";
        new RatingDialogs(config).showRatingPrompt(activity);
        assertEquals("rate?", click(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(1, calls[0]);
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
    }
}
