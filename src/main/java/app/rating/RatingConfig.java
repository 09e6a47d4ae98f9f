package app.rating;

/**
 * The texts, store address and callbacks of the rating dialogs; a null callback is skipped.
 */
class RatingConfig {
    int dialogTheme = ResIds.dialogTheme;
    String storeUrl;
    String feedbackSubject;
    String feedbackBody;

    CharSequence feedbackFirstMessage;
    CharSequence feedbackFirstPositiveText;
    CharSequence feedbackSecondPositiveText;
    CharSequence feedbackFirstNeutralText;

    CharSequence feedbackTitle;
    CharSequence feedbackMessage;
    CharSequence feedbackPositiveText;
    CharSequence feedbackNegativeText;
    CharSequence feedbackNeutralText;

    CharSequence rateTitle;
    CharSequence rateMessage;
    CharSequence ratePositiveText;
    CharSequence rateNegativeText;
    CharSequence rateNeutralText;

    Runnable feedbackFirstCallback;
    Runnable feedbackSecondCallback;
    Runnable feedbackLaterCallback;
    Runnable feedbackPositiveCallback;
    Runnable laterCallback;
    Runnable feedbackNeverCallback;
    Runnable rateCallback;
    Runnable rateLaterCallback;
    Runnable rateNeverCallback;
}
