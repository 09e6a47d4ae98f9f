package app.rating;

import android.content.Context;

/**
 * The app's start of the rating prompt.
 */
public abstract class RatingPrompt {
    /** How long the question stays away after "Later". */
    static final long REMIND_LATER_WAIT_MILLIS = 3L * 24 * 60 * 60 * 1000;

    /**
     * Asks whether the app works well, then to rate it or to send feedback, unless rated, told
     * never, sent feedback, or told "Later" less than the wait ago.
     */
    public static void showIfNeeded(Context context) {
        if (RatingPrefs.getBoolean(context, RatingActions.RATED) || RatingPrefs.getBoolean(context, RatingActions.NEVER)
                || RatingPrefs.getBoolean(context, RatingActions.FEEDBACK_SENT)
                || System.currentTimeMillis() - RatingPrefs.getLong(context, RatingActions.REMIND_LATER_AT) < REMIND_LATER_WAIT_MILLIS) {
            return;
        }
        RatingConfig config = new RatingConfig();
        config.storeUrl = "market://details?id=" + context.getPackageName();
        config.feedbackSubject = context.getString(R.string.rating_feedback_subject);
        config.feedbackBody = "";
        config.feedbackFirstMessage = context.getString(R.string.rating_question);
        config.feedbackFirstPositiveText = context.getString(R.string.rating_yes);
        config.feedbackSecondPositiveText = context.getString(R.string.rating_no);
        config.feedbackFirstNeutralText = context.getString(R.string.rating_later);
        config.feedbackTitle = context.getString(R.string.rating_feedback_title);
        config.feedbackMessage = context.getString(R.string.rating_feedback_message);
        config.feedbackPositiveText = context.getString(R.string.rating_send_feedback);
        config.feedbackNegativeText = context.getString(R.string.rating_later);
        config.feedbackNeutralText = context.getString(R.string.rating_never);
        config.rateTitle = context.getString(R.string.rating_rate_title);
        config.rateMessage = context.getString(R.string.rating_rate_message);
        config.ratePositiveText = context.getString(R.string.rating_rate);
        config.rateNegativeText = context.getString(R.string.rating_later);
        config.rateNeutralText = context.getString(R.string.rating_never);
        RatingDialogs dialogs = new RatingDialogs(config);
        dialogs.setFeedbackInfo(true, context.getString(R.string.rating_feedback_email));
        dialogs.showRatingPrompt(context);
    }
}
