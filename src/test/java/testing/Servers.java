package testing;

import com.sun.net.httpserver.HttpServer;

import common.AppPrefs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
