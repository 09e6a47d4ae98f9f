package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.zenrorel.main.ZenroRelActivity;

import com.sun.net.httpserver.HttpServer;

import common.AppPrefs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import playstore.PlayBillingService;
import server.AppServer;

/** Starts servers for a test and forgets the app's singletons from earlier tests. */
public final class Servers {
    /** The app's server stand-in, with the app pointed at it. */
    public static AppServer start(String... singletons) throws Exception {
        for (String singleton : singletons) {
            for (java.lang.reflect.Field field : Class.forName(singleton).getDeclaredFields()) {
                if (field.getName().equals("instance")) {
                    field.setAccessible(true);
                    field.set(null, null);
                } else if (field.getName().equals("INSTANCE")) {
                    java.lang.reflect.Constructor<?> constructor = field.getType().getDeclaredConstructor();
                    constructor.setAccessible(true);
                    field.setAccessible(true);
                    field.set(null, constructor.newInstance());
                }
            }
        }
        AppServer server = AppServer.start(0);
        pointAt(server.url());
        return server;
    }

    /** Google Play's billing stand-in, registered where the billing library looks for it. */
    public static PlayBillingService registerBilling() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingService service = new PlayBillingService(app);
        ComponentName component = new ComponentName(PlayBillingService.PACKAGE, PlayBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(PlayBillingService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PlayBillingService.ACTION).setPackage(PlayBillingService.PACKAGE).setComponent(component), component, service);
        return service;
    }

    /** The bridge that the screen hands its web view, which the page's JavaScript calls. */
    public static ZenroRelActivity.WebAppBridge bridge(Activity screen) {
        WebView webView = screen.findViewById(com.zenrorel.R.id.web_view);
        return (ZenroRelActivity.WebAppBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    public static void pointAt(String url) {
        AppPrefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("server_url", url).commit();
    }

    /** A server that answers every request with this code and body. */
    public static String answering(int code, String body) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Waits up to five seconds for the condition, running the main looper meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }
}
