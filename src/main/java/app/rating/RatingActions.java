package app.rating;

import android.content.Context;

/**
 * Records the user's answers to the rating prompt.
 */
abstract class RatingActions {
    static final String RATED = "rated";
    static final String NEVER = "never_show";
    static final String FEEDBACK_SENT = "feedback_sent";
    static final String REMIND_LATER_AT = "remind_later_at";

    static void markRated(Context context) {
        RatingPrefs.putBoolean(context, RATED, true);
    }

    static void neverShow(Context context) {
        RatingPrefs.putBoolean(context, NEVER, true);
    }

    static void markFeedbackSent(Context context) {
        RatingPrefs.putBoolean(context, FEEDBACK_SENT, true);
    }

    static void remindLater(Context context) {
        RatingPrefs.putLong(context, REMIND_LATER_AT, System.currentTimeMillis());
    }
}
