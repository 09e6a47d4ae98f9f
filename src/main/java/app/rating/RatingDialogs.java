/*
 * Shows the rating prompt as AlertDialogs that the user can close only through a button, built
 * from a RatingConfig, and routes each button to a handler. Each handler first runs its optional
 * callback from the config. It then either records the choice through RatingActions, or moves on
 * to another dialog, the store or an email. When feedbackFirst is set, showRatingPrompt first asks
 * a question whose buttons lead to the rate dialog, the feedback dialog or a later reminder;
 * otherwise it goes straight to the rate dialog. setFeedbackInfo must run before the feedback path
 * so that the email address is known.
 */
package app.rating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the feedback and rate dialogs and the small helpers that open the email client
 * or the store.
 */
class RatingDialogs {
    /**
     * Supplies every title, message, button label, theme, store URL and optional callback used
     * below; assigned once in the constructor.
     */
    private final RatingConfig config;
    /**
     * False until setFeedbackInfo runs, so by default showRatingPrompt skips the intermediate
     * question.
     */
    private boolean feedbackFirst;
    /**
     * Recipient of the mailto intent; stays null until setFeedbackInfo is called.
     */
    private String feedbackEmail;

    RatingDialogs(RatingConfig config) {
        this.config = config;
    }

    protected void setFeedbackInfo(boolean feedbackFirst, String email) {
        this.feedbackFirst = feedbackFirst;
        this.feedbackEmail = email;
    }

    // -------------------------------------------------------------------------
    // Shared low-level helpers
    // -------------------------------------------------------------------------

    private static void sendFeedbackEmail(Context context, String email, String subject,
                                          String body) {
        // Uri.fromParts puts the address into a mailto URI, so ACTION_SENDTO resolves only to apps
        // that handle mailto rather than to any share target.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The chooser makes the user pick the handling app each time, with the configured chooser
        // title.
        context.startActivity(Intent.createChooser(intent,
                context.getString(RatingStrings.chooserTitle)));
    }

    private static void openStoreUrl(Context context, String storeUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        // These flags are set on the inner view intent, so the chosen store app opens in its own
        // task and document and is not kept in history after the user leaves it.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        context.startActivity(Intent.createChooser(intent,
                context.getString(RatingStrings.chooserTitle)));
    }

    // -------------------------------------------------------------------------
    // Dialog click handlers (feedback)
    // -------------------------------------------------------------------------

    private void onFeedbackPositive(Context context, DialogInterface dialog, int which) {
        // The optional hook runs before the state is stored and the email app opens.
        if (config.feedbackPositiveCallback != null) {
            config.feedbackPositiveCallback.run();
        }
        // The feedback-sent state is stored before the email activity starts, so it is kept even
        // if the user backs out of the email app.
        RatingActions.markFeedbackSent(context);
        sendFeedbackEmail(context, feedbackEmail, config.feedbackSubject, config.feedbackBody);
    }

    private void onLaterClick(Context context, DialogInterface dialog, int which) {
        if (config.laterCallback != null) {
            config.laterCallback.run();
        }
        // The same reminder call is shared by the later buttons of all three dialogs.
        RatingActions.remindLater(context);
    }

    private void onNeverFeedbackClick(Context context, DialogInterface dialog, int which) {
        if (config.feedbackNeverCallback != null) {
            config.feedbackNeverCallback.run();
        }
        // The never button of the feedback dialog stores the same never-show state as the never
        // button of the rate dialog.
        RatingActions.neverShow(context);
    }

    // -------------------------------------------------------------------------
    // Dialog click handlers (rate)
    // -------------------------------------------------------------------------

    private void onRateClick(Context context, DialogInterface dialog, int which) {
        if (config.rateCallback != null) {
            config.rateCallback.run();
        }
        // The rated state is stored before the store opens, so it does not depend on the user
        // finishing in the store.
        RatingActions.markRated(context);
        openStoreUrl(context, config.storeUrl);
    }

    private void onRateLaterClick(Context context, DialogInterface dialog, int which) {
        if (config.rateLaterCallback != null) {
            config.rateLaterCallback.run();
        }
        RatingActions.remindLater(context);
    }

    private void onRateNeverClick(Context context, DialogInterface dialog, int which) {
        if (config.rateNeverCallback != null) {
            config.rateNeverCallback.run();
        }
        RatingActions.neverShow(context);
    }

    // -------------------------------------------------------------------------
    // Dialog click handlers (feedback-first branch)
    // -------------------------------------------------------------------------

    private void onFeedbackFirstClick(Context context, DialogInterface dialog, int which) {
        if (config.feedbackFirstCallback != null) {
            config.feedbackFirstCallback.run();
        }
        // Nothing is stored here; the outcome is left to whichever button the user presses in the
        // rate dialog.
        showRateDialog(context);
    }

    private void onFeedbackSecondClick(Context context, DialogInterface dialog, int which) {
        if (config.feedbackSecondCallback != null) {
            config.feedbackSecondCallback.run();
        }
        // As with the first button, nothing is stored until the feedback dialog's own buttons are
        // pressed.
        showFeedbackDialog(context);
    }

    private void onFeedbackLaterClick(Context context, DialogInterface dialog, int which) {
        if (config.feedbackLaterCallback != null) {
            config.feedbackLaterCallback.run();
        }
        RatingActions.remindLater(context);
    }

    // -------------------------------------------------------------------------
    // Dialog presenters
    // -------------------------------------------------------------------------

    private void showFeedbackDialog(Context context) {
        // The builder is themed with config.dialogTheme, so all three dialogs share one style.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, config.dialogTheme);
        builder.setTitle(config.feedbackTitle);
        builder.setMessage(config.feedbackMessage);
        builder.setPositiveButton(config.feedbackPositiveText,
                (dialog, which) -> onFeedbackPositive(context, dialog, which));
        builder.setNegativeButton(config.feedbackNegativeText,
                (dialog, which) -> onLaterClick(context, dialog, which));
        builder.setNeutralButton(config.feedbackNeutralText,
                (dialog, which) -> onNeverFeedbackClick(context, dialog, which));
        // With back press and outside touch disabled, the dialog closes only through one of the
        // three buttons, and each of them runs a handler.
        builder.setCancelable(false);
        builder.show();
    }

    public void showRatingPrompt(Context context) {
        // Without the feedback-first flag this method simply shows the rate dialog.
        if (!feedbackFirst) {
            showRateDialog(context);
            return;
        }
        // This intermediate dialog has a message but no title.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, config.dialogTheme);
        builder.setMessage(config.feedbackFirstMessage);
        builder.setPositiveButton(config.feedbackFirstPositiveText,
                (dialog, which) -> onFeedbackFirstClick(context, dialog, which));
        // The negative slot uses feedbackSecondPositiveText and leads to the feedback dialog
        // instead of dismissing.
        builder.setNegativeButton(config.feedbackSecondPositiveText,
                (dialog, which) -> onFeedbackSecondClick(context, dialog, which));
        builder.setNeutralButton(config.feedbackFirstNeutralText,
                (dialog, which) -> onFeedbackLaterClick(context, dialog, which));
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Public so callers can skip the feedbackFirst branch; onFeedbackFirstClick also reuses it.
     */
    public void showRateDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, config.dialogTheme);
        builder.setTitle(config.rateTitle);
        builder.setMessage(config.rateMessage);
        builder.setPositiveButton(config.ratePositiveText,
                (dialog, which) -> onRateClick(context, dialog, which));
        builder.setNegativeButton(config.rateNegativeText,
                (dialog, which) -> onRateLaterClick(context, dialog, which));
        builder.setNeutralButton(config.rateNeutralText,
                (dialog, which) -> onRateNeverClick(context, dialog, which));
        builder.setCancelable(false);
        builder.show();
    }
}
