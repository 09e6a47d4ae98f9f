/*
 * Static helpers for an Android app. They cover version checks, assertions and error reporting,
 * HTML and date or elapsed-time formatting, colour blending, view enabling, and screen, locale,
 * network and lock-state queries. The window, power and keyguard managers and the density dpi are
 * cached in static fields on first use, so later calls reuse the value from the first context.
 * Version branches go through isApiAtLeast, which compares against the mutable sdkInt field. The
 * assertion helpers log and throw Error, while the report helpers always forward to
 * DiagnosticsConfig and throw only in debug mode.
 */
package app.diagnostics;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.os.ConfigurationCompat;

import java.util.Date;
import java.util.Locale;

import resources.StringRes;

public abstract class DeviceUtils {

  public static final Throttle slowThrottle = new Throttle(3000L);
  /**
   * Read by isApiAtLeast for every version branch. Because it is public and not final, it can be
   * reassigned, and all those branches then follow the new value.
   */
  public static int sdkInt = Build.VERSION.SDK_INT;
  public static WindowManager windowManager = null;
  public static float density = 0f;

  /**
   * Zero means not yet read; getDensityDpi fills it on its first call.
   */
  private static int cachedDensityDpi = 0;
  private static PowerManager powerManager = null;
  private static KeyguardManager keyguardManager = null;
  /**
   * Last computed interactive state. It stays false until isDeviceInteractive first refreshes it.
   */
  private static boolean screenInteractive;
  private static final Throttle fastThrottle = new Throttle(1000L);
  private static Point screenSize = null;


  public static Spanned toSpanned(String s) {
    // Below API 24 the overload that takes flags does not exist, so the one-argument form is used
    // there.
    if (isApiAtLeast(Build.VERSION_CODES.N)) {
      return Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT);
    } else {
      return Html.fromHtml(s);
    }
  }

  /**
   * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts them.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public static void runOnMainThread(Runnable r) {
    // Always posts, even when called from the main thread, so r runs after the current message
    // rather than inline.
    mainHandler.post(r);
  }

  public static void disableView(View view) {
    view.setAlpha(0.3f);
    view.setEnabled(false);
  }

  public static void enableView(View view) {
    view.setAlpha(1.0f);
    view.setEnabled(true);
  }

  public static void sleepQuietly(long millis) {
    // An interrupt ends the sleep early and is swallowed. Thread.sleep has already cleared the
    // thread's interrupt flag when it throws.
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // ignored
    }
  }

  public static void requireApiLevel(int minimumLevel) {
    // Example: requireApiLevel(23) on an API 21 device throws Error with "API must be at least
    // version 23. Current version is 21".
    checkCondition(
      isApiAtLeast(minimumLevel),
      "API must be at least version " + Integer.toString(minimumLevel)
        + ". Current version is " + Build.VERSION.SDK_INT);
  }



  public static void assertTrue(boolean condition) {
    checkCondition(condition, "Assertion failed");
  }

  public static void checkCondition(boolean condition, String failureInfo) {
    if(!condition) {
      Logger.logError("ASSERTS_ERROR", failureInfo);
      // Throws an Error rather than an Exception, so catch (Exception) blocks, such as the one in
      // getDeviceLockState, do not swallow it.
      throw new Error(failureInfo);
    }
  }

  /**
   * weight1 is color1's share: 0 gives color0 and 1 gives color1. Example: red (255,0,0) and blue
   * (0,0,255) at 0.25 give r = 191.25 and b = 63.75, truncated to 191 and 63. The alpha of both
   * inputs is dropped and the result is opaque.
   */
  public static int blendColors(int color0, int color1, float weight1) {
    float weight0 = 1.0f - weight1;
    int r = (int) (Color.red(color0) * weight0 + Color.red(color1) * weight1);
    int g = (int) (Color.green(color0) * weight0 + Color.green(color1) * weight1);
    int b = (int) (Color.blue(color0) * weight0 + Color.blue(color1) * weight1);
    return Color.rgb(r, g, b);
  }


  public static void debugAssert(boolean condition) {
    // Outside debug mode the condition is not checked at all.
    if(DiagnosticsConfig.isDebugMode()) {
      assertTrue(condition);
    }
  }

  public static void debugCheck(boolean condition, String failureInfo) {
    if(DiagnosticsConfig.isDebugMode()) {
      checkCondition(condition, failureInfo);
    }
  }

  public static void reportError(String failureInfo) {
    // The Error is reported in every build. Only debug builds also log and throw, so in other
    // builds the caller continues after this returns.
    DiagnosticsConfig.reportError(new Error(failureInfo));
    if(DiagnosticsConfig.isDebugMode()) {
      Logger.logError("ASSERTS_ERROR", failureInfo);
      throw new Error(failureInfo);
    }
  }

  public static void reportErrorWithCause(String failureInfo, Throwable cause) {
    // Same as reportError, except that the cause is kept on both the reported Error and the thrown
    // Error.
    DiagnosticsConfig.reportError(new Error(failureInfo, cause));
    if(DiagnosticsConfig.isDebugMode()) {
      Logger.logError("ASSERTS_ERROR", failureInfo);
      throw new Error(failureInfo, cause);
    }
  }

  public static String formatDateMillis(Context context, long date) {
    return formatDate(context, new Date(date));
  }

  public static String formatDate(Context context, Date date) {
    // The pattern is read from a string resource on each call and applied with Android's
    // DateFormat.
    String fmt = context.getString(StringRes.date_format);
    return (String) DateFormat.format(fmt, date);
  }

  private static KeyguardManager getKeyguardManager(Context context) {
    if(keyguardManager == null) {
      // Uses the context as given, while the power and window managers go through the application
      // context. The service from the first caller is kept.
      keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }
    return keyguardManager;
  }

  public static Locale getLocale(Context context) {
    Locale locale;
    // Takes the first entry of the application configuration's locale list.
    locale = ConfigurationCompat.getLocales(context.getApplicationContext().getResources().getConfiguration()).get(0);
    return locale;
  }

  public static PowerManager getPowerManager(Context context) {
    if(powerManager == null) {
      powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    }
    return powerManager;
  }

  public static int getDensityDpi(Context context) {
    // A reading of 0 is not cached, so it is read again on the next call.
    if (cachedDensityDpi == 0) {
      cachedDensityDpi = context.getResources().getDisplayMetrics().densityDpi;
    }
    return cachedDensityDpi;
  }

  public static Point getScreenSize(Context context) {
    if (context != null) {
      Display display = getWindowManager(context).getDefaultDisplay();
      Point outMetrics = new Point();
      display.getSize(outMetrics);
      return outMetrics;
    }
    // A null context yields null, so callers such as isPortrait need a non-null context.
    return null;
  }

  public static Point getRealScreenSize(Context context) {
    // Estimated from DisplayMetrics first, then replaced by Display.getRealSize() if it can be called
    Display display = getWindowManager(context).getDefaultDisplay();

    int height = 0;
    int width = 0;



    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    // The fallback height adds the fixed NAVIGATION_BAR_HEIGHT_IN_FULLSCREEN_MODE pixels to the
    // metrics height.
    height = metrics.heightPixels + NAVIGATION_BAR_HEIGHT_IN_FULLSCREEN_MODE;
    width = metrics.widthPixels;

    try {
      Point size = new Point();
      // Looked up by reflection. If the method is absent or the call fails, the exception is
      // swallowed and the estimate based on DisplayMetrics is returned.
      Display.class.getMethod("getRealSize", Point.class).invoke(display, size);
      width = size.x;
      height = size.y;
    } catch (Exception e) {
      // unsupported
    }

    return new Point(width, height);
  }

  /**
   * isDeviceSecure needs API 23. The lint check is suppressed because the call is guarded by
   * isApiAtLeast(M).
   */
  @SuppressLint("NewApi")
  public static String getDeviceLockState(Context context){
    try {
      KeyguardManager km = (KeyguardManager) context.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
      if(isApiAtLeast(Build.VERSION_CODES.M)) {
        return km.isDeviceSecure() ? "secure" : "insecure";
      } else if(isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
        // getInt without a default throws when the setting is absent. That lands in the catch
        // below and yields "unknown".
        int autoLockTimeout = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), "lock_pattern_autolock");
        // On API 16 to 22 the device counts as secure if the keyguard is secure or the setting
        // reads 1.
        return (km.isKeyguardSecure() || autoLockTimeout == 1) ? "secure" : "insecure";
      } else {
        return "unknown";
      }
    } catch(Exception e) {
      Log.w("ealibrary.Util", "Unhandled exception in isDeviceSecure", e);
      return "unknown";
    }
  }

  public static String getAppName(Context context){
    return context.getString(StringRes.app_name);
  }

  public static WindowManager getWindowManager(Context context) {
    if(windowManager == null) {
      windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
    return windowManager;
  }

  static public String formatElapsed(Context context, long millis) {
    // The integer division happens before widening, so the sub-second part is dropped: 1999 ms
    // becomes 1 s.
    double seconds = millis / 1000L;
    long sec = Math.round(seconds % 60d);
    // Example: 5,400,000 ms is 5400 s. week and day round to 0, hr = round(1.5) = 2, so the hours
    // string with 2 is returned. For 45 s, min = round(0.75) = 1, which gives the one-minute
    // string.
    long min = Math.round(seconds / 60d);
    long hr = Math.round(seconds / (60d * 60d));
    long day = Math.round(seconds / (24d * 60d * 60d));
    long week = Math.round(seconds / (7d * 24d * 60d * 60d));
    // Each unit counts the whole time. Checks go from the largest unit down; a unit is used only
    // when its count is above 1 (minutes also at exactly 1), so 1 hour prints as 60 minutes.
    if(week > 1) {
      return context.getString(StringRes.elapsed_weeks, week);
    } else if(day > 1) {
      return context.getString(StringRes.elapsed_days, day);
    } else if(hr > 1) {
      return context.getString(StringRes.elapsed_hours, hr);
    } else if(min > 1) {
      return context.getString(StringRes.elapsed_minutes, min);
    } else if(min == 1){
      return context.getString(StringRes.elapsed_one_minute);
    } else if(sec != 1L){
      return context.getString(StringRes.elapsed_seconds, sec);
    } else {
      return context.getString(StringRes.elapsed_one_second);
    }
  }

  public static boolean isApiAtLeast(int minimumApiLevel) {
    return sdkInt >= minimumApiLevel;
  }

  public static boolean isArcDevice(Context context) {
    if(context.getApplicationContext().getPackageManager().hasSystemFeature(
      "org.chromium.arc.device_management")) {
      return true;
    }
    // Fall back to the device name pattern
    return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
  }

  public static boolean isMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  public static boolean isNetworkConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager)
      context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // No active network yields false.
    return networkInfo != null && networkInfo.isConnected();
  }

  /**
   * Returns true if the screen is taller than it is wide, false otherwise
   *
   * @param context Android context
   * @return is device in portrait mode
   */
  public static boolean isPortrait(Context context) {
    Point screenSize = DeviceUtils.getScreenSize(context);
    // A square screen returns false.
    return screenSize.y > screenSize.x;
  }

  private final static int NAVIGATION_BAR_HEIGHT_IN_FULLSCREEN_MODE = 144;

  public static boolean isDeviceInteractive(Context context) {
    // The state is refreshed only when slowThrottle grants it; otherwise the cached
    // screenInteractive value is returned unchanged.
    if(slowThrottle.tryAcquire()) {
      PowerManager pm = getPowerManager(context);
      // Locking on the shared PowerManager serialises concurrent refreshes of screenInteractive.
      synchronized (pm) {
        // A locked keyguard counts as not interactive even if the screen is on.
        if(getKeyguardManager(context).isKeyguardLocked()) {
          screenInteractive = false;
        } else if(isApiAtLeast(Build.VERSION_CODES.KITKAT_WATCH)) {
          screenInteractive = getPowerManager(context).isInteractive();
        } else {
          //noinspection deprecation
          screenInteractive = getPowerManager(context).isScreenOn();
        }
      }
    }
    return screenInteractive;
  }
}
