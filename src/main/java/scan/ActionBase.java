package scan;

import android.content.Context;

/**
 * What watchers do in response to what they see.
 */
public abstract class ActionBase {
    /** How often blocks have been repeated; nothing in this build raises it. */
    private static int repeatSeverity = 0;

    public static int getRepeatSeverity() {
        return repeatSeverity;
    }

    public abstract void blockAction(Context context, String messageToAp);

    public abstract void blockVpnAction(Context context);

    public abstract void onServiceEvent(Context context);

    public abstract void postVideoProblemsNotification(Context context, String packageName);

    public abstract void postAirplaneModeNotification(Context context);

    public abstract void postSwitchUserNotification(Context context, String newProfileName);
}
