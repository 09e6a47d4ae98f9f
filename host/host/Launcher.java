package host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;
import com.zenrorel.main.ZenroRelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.AppServer;
import testing.Servers;

/**
 * Runs the app in its host, Robolectric, doing the host's part only: starts the server stand-in,
 * registers Google Play's billing stand-in, builds the accessibility service and the launcher
 * activity, and prints what the activity shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppServer server = Servers.start();
        Servers.registerBilling();
        Robolectric.setupService(MyAccessibilityServiceAdvanced.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(ZenroRelActivity.class, launch).setup().get();
        System.out.println("== " + activity.getTitle() + " (server stand-in at " + server.url() + ")");
        print(activity.getWindow().getDecorView(), "");
        System.out.println("Dialog:");
        print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
        server.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + ((WebView) view).getUrl());
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
