package com.zenrorel.apps.monitoredapps;

import common.AppPrefs;
import common.ServerUrls;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.diagnostics.Logger;
import app.diagnostics.Throttle;
import app.diagnostics.DeviceUtils;

import com.zenrorel.util.InternetUtil;

/**
 * Process-wide cache of per-package app details, with one in-memory entry backed by a
 * SharedPreferences file of raw server JSON keyed by package name. Lookups that miss start a
 * background fetch and throw AppDetailsNotReadyException, so callers must be ready to retry later.
 */
public class MonitoredAppsCache {
    private static MonitoredAppsCache instance;
    public class AppDetailsNotReadyException extends Exception {};
    public class CouldNotFetchPackagesException extends Exception {};

    final private Context context;
    final private SharedPreferences sharedPreferences;
    private AppDetails cachedDetails = null;
    /**
     * One minute between server fetches across all packages, so a burst of misses for different
     * apps still produces at most one request per minute; the others stay uncached until a later
     * miss.
     */
    private Throttle fetchRateLimiter = new Throttle(1 * 60 * 1000L);
    /**
     * Filled once by getPackageNames and never refreshed for the life of the instance.
     */
    private Set packageNames = null;

    private MonitoredAppsCache(Context context) {
        this.context = context.getApplicationContext();
        sharedPreferences = this.context.getSharedPreferences("app_details", Context.MODE_PRIVATE);
    }

    /**
     * Lazy singleton without synchronization; two threads calling this first at the same moment
     * could each build an instance. The application context is kept, so the caller's context is
     * not retained.
     */
    public static MonitoredAppsCache getInstance(Context c) {
        if (instance == null) {
            instance = new MonitoredAppsCache(c);
        }
        return instance;
    }

    /**
     * Fetch the default sharing state and the app name from the server if a request has not been made recently.
     */
    private void fetchIfAllowed(String packageName) throws CouldNotFetchPackagesException {
        // expire() runs only when fetchDetails returns normally. If fetchDetails throws, the
        // limiter stays acquired and the next fetch waits out the full minute.
        if (fetchRateLimiter.tryAcquire()) {
            fetchDetails(packageName);
            fetchRateLimiter.expire();
        }
    }

    /**
     * Used from the background thread started by getDetails, so a failed fetch is dropped rather
     * than surfacing on that thread.
     */
    private void fetchQuietly(final String packageName) {
        try {
            fetchIfAllowed(packageName);

        } catch (CouldNotFetchPackagesException couldNotFetchPackagesException) {
        }
    }

    /**
     * Only the most recently read package is held in memory. A request for a different package
     * re-reads and re-parses its JSON from preferences, so alternating between two packages parses
     * on every call. Synchronized with the store in fetchDetails, which runs on a background
     * thread and clears the entry.
     */
    private synchronized AppDetails getCachedDetails(String packageName) {
        try {
            if (cachedDetails == null
                    || cachedDetails.packageName == null
                    || !cachedDetails.packageName.equals(packageName)) {

                // A null package name and a package never fetched both give null, which callers
                // treat as "not ready".
                if (packageName == null
                        || !sharedPreferences.contains(packageName)) {
                    cachedDetails = null;

                } else {

                    String cachedJson = sharedPreferences.getString(packageName, "");
                    JSONObject json = new JSONObject(cachedJson);

                    // getString throws JSONException on a missing key instead of returning null,
                    // so a stored entry without these keys ends in the Error below, not in this
                    // branch.
                    if (json.getString("app_name") == null
                            || json.getString("icon_url") == null) {
                        cachedDetails = null;

                    } else {
                        cachedDetails = new AppDetails();
                        cachedDetails.packageName = packageName;
                        // A JSON null is read back by getString as the text "null", so that text
                        // is mapped back to a Java null here.
                        cachedDetails.appName = json.getString("app_name").equals("null") ? null : json.getString("app_name");
                        cachedDetails.monitoringState = json.getString("default_monitoring_state");
                        cachedDetails.filteringState = json.getString("default_filtering_state");
                        cachedDetails.iconUrl = json.getString("icon_url").equals("null") ? null : json.getString("icon_url");
                        // expires is parsed but never checked in this class, so a stored entry is
                        // used regardless of its value.
                        cachedDetails.expires = json.getLong("expires");
                        //noinspection ConstantConditions
                        AppPrefs.assertTrue(cachedDetails.monitoringState != null,"lastAccessedAppDetails.defaultSharingState should not be null because it causes a crash later in isRequiresScreenshotsForProperSharing() packageName: "+packageName);
                        if (cachedDetails.filteringState == null) {
                            AppPrefs.reportError("lastAccessedAppDetails.defaultFilteringState should not be null because it causes a crash later in isRequiresScreenshotsForProperSharing() packageName: "+packageName);
                        }
                    }
                }
            }
            return cachedDetails;

        } catch (JSONException jsonException) {
            // A stored entry that is not valid JSON, or lacks any of the read keys, is treated as
            // unrecoverable and crashes the caller.
            throw new Error("Could not parse json", jsonException);
        }
    }

    /**
     * Return true if an app has specifically been marked as completely_ignore
     * @param packageName Package name to check against the cache
     */
    public boolean isCompletelyIgnored(String packageName) throws AppDetailsNotReadyException {
        String monitoringSetting = getMonitoringState(packageName);
        return monitoringSetting.equals(AppDetails.COMPLETELY_IGNORE);
    }

    /**
     * Return true if this app has been marked as unmonitorable.
     * @param packageName Package name to check against the cache
     */
    public boolean isUnmonitorable(String packageName) throws AppDetailsNotReadyException {
        String monitoringSetting = getMonitoringState(packageName);
        return monitoringSetting.equals(AppDetails.UNMONITORABLE);
    }

    public boolean isNotMonitorable(String packageName) throws AppDetailsNotReadyException {
        return isUnmonitorable(packageName) ||
                isCompletelyIgnored(packageName);
    }

    /**
     * Fetches on the calling thread, so this does network I/O and must not run on the main thread.
     * It may silently do nothing when the one-minute limiter is held.
     */
    public void fetchIfMissing(String packageName) throws CouldNotFetchPackagesException {
        AppDetails details = getCachedDetails(packageName);
        if (details == null) {
            fetchIfAllowed(packageName);
        }
    }

    /**
     * Store a timestamp if it's been a week since it was last stored.
     */
    public void doWeeklyWork() {
        // -1 on first run makes the elapsed time about the current epoch, so the first call always
        // passes the one-week check.
        long weeklyWorkLastDone = AppPrefs.getPrefs(context).getLong("last_weekly_work_done", -1);
        long timePassed = System.currentTimeMillis() - weeklyWorkLastDone;
        long aWeekInMilliseconds = 7 * 24 * 60 * 60 * 1000l;
        // The timestamp is saved only once the app is configured, so an unconfigured device passes
        // this check on every call.
        if (timePassed > aWeekInMilliseconds) {
            if (AppPrefs.isConfigured(context)) {
                AppPrefs.getPrefs(context).edit().putLong("last_weekly_work_done", System.currentTimeMillis()).apply();
            }
        }
    }

    /**
     * Return true if an app has specifically been marked as force_monitored
     * @param packageName Package name to check against the cache
     */
    public boolean isForceMonitored(String packageName) throws AppDetailsNotReadyException {
        String monitoringSetting = getMonitoringState(packageName);
        return monitoringSetting.equals(AppDetails.FORCE_MONITORED);
    }

    public String getAppName(String packageName) throws AppDetailsNotReadyException {
        String appName = null;
        // Null or empty gives null without a lookup, because getDetails asserts a non-empty name.
        if (packageName != null && !packageName.equals("")) {
            appName = getDetails(packageName).appName;
        }
        return appName;
    }

    /**
     * Does network I/O on the calling thread the first time. A failed request leaves the set null,
     * so the next call retries.
     */
    public Set getPackageNames() throws AppDetailsNotReadyException {
        if (packageNames == null) {
            InternetUtil util = InternetUtil.getInstance();
            InternetUtil.Response response = util.get(ServerUrls.getPackageNamesUrl(context));
            if (!response.isSuccessful()) {
                throw new AppDetailsNotReadyException();
            }

            // The set is assigned before parsing. On malformed JSON it is dropped again and the
            // call fails, so the next call retries.
            packageNames = new HashSet();
            try {
                JSONArray jsonArray = new JSONArray(response.getRawResponse());
                for (int i = jsonArray.length()-1; i >= 0; i--) {
                    packageNames.add(jsonArray.getString(i));
                }

            } catch (JSONException e) {
                AppPrefs.reportError("Cannot decode jsonarray");
                packageNames = null;
                throw new AppDetailsNotReadyException();
            }
        }
        return packageNames;
    }

    public boolean isExcluded(String packageName) {
        return false;
    }

    /**
     * Return the default filtering state for a package name, e.g. 'filtered_by_default', 'force_filtered' or 'cannot_filter'
     */
    public String getFilteringState(String packageName) throws AppDetailsNotReadyException {
        return getDetails(packageName).filteringState;
    }

    /**
     * Return the AppDetails for a package name, or throw AppDetailsNotReadyException if they are not yet available.
     * It will automatically queue a request to the server for the details to be fetched.
     * @param packageName Package name to check against the cache
     */
    public AppDetails getDetails(String packageName) throws AppDetailsNotReadyException {
        // Preconditions: the package name must not be null or empty.
        DeviceUtils.assertTrue(packageName != null && !packageName.equals(""));

        AppDetails details = getCachedDetails(packageName);
        if (details == null) {
            // Get the app name and default sharing state from the server
            new Thread(() -> fetchQuietly(packageName),
                "fetch packageName " + packageName).start();

            throw new AppDetailsNotReadyException();
        }
        return details;
    }

    /**
     * Blocking network call that stores the raw response JSON as-is. A response lacking a key that
     * getCachedDetails reads is refused like invalid json, so no later read throws Error over it.
     */
    public void fetchDetails(String packageName) throws CouldNotFetchPackagesException {
        if (packageName == null || packageName.equals("")) {
            AppPrefs.reportError("packageName was '"+packageName+"'! This should not happen.");
            return;
        }

        InternetUtil util = InternetUtil.getInstance();
        InternetUtil.Response response = util.postSingleParam(ServerUrls.getAppDetailsUrl(context), "package_name", packageName);
        if (!response.isSuccessful()) {
            Logger.logError("DefaultSharingState", "CouldNotFetchPackagesException() "+packageName);
            throw new CouldNotFetchPackagesException();
        }

        JSONObject json = response.getJson();
        if (json == null || !json.has("app_name") || !json.has("icon_url") || !json.has("expires")
                || !json.has("default_monitoring_state") || !json.has("default_filtering_state")) {
            Logger.logWarn("DefaultSharingState", "The server did not return valid json. Temporary hiccup we hope!");
            throw new CouldNotFetchPackagesException();
        }

        try {
            // apply() writes asynchronously, but the in-memory preferences update immediately, so
            // the next getCachedDetails sees the new entry.
            synchronized (this) {
                sharedPreferences.edit().putString(packageName, json.toString()).apply();
                // Clearing the in-memory entry makes the next read re-parse this package from
                // preferences instead of returning stale details.
                cachedDetails = null;
            }

            // The result is ignored; this only produces a reported JSONException when the key is
            // missing, after the entry has already been stored.
            json.getBoolean("lacks_icon_or_name");
        } catch (JSONException e) {
            AppPrefs.reportException("json error", e);
            // Should not happen, but don't crash over this.
        }
    }

    /**
     * Return the default monitoring state for a package name, e.g. 'monitored_by_default', 'monitoring_requires_screenshots', 'force_monitored', 'unmonitorable' or 'completely_ignore'
     * @param packageName Package name to check against the cache
     */
    public String getMonitoringState(String packageName) throws AppDetailsNotReadyException {
        return getDetails(packageName).monitoringState;
    }

    /**
     * Return true if the app details have been cached
     * @param packageName Package name to check against the cache
     */
    public boolean isCached(String packageName) {
        return getCachedDetails(packageName) != null;
    }

    /**
     * Return true if an app has specifically been marked as cannot_filter
     * @param packageName Package name to check against the cache
     */
    public boolean isUnfilterable(String packageName) throws AppDetailsNotReadyException {
        String filteringSetting = getFilteringState(packageName);
        return filteringSetting.equals(AppDetails.CANNOT_FILTER);
    }

    /**
     * Return true if an app has specifically been marked as filtered.
     * @param packageName Package name to check against the cache
     */
    public boolean isFilteredByDefault(String packageName) throws AppDetailsNotReadyException {
        String filteringSetting = getFilteringState(packageName);
        return filteringSetting.equals(AppDetails.FILTERED_BY_DEFAULT) || filteringSetting.equals(AppDetails.FORCE_FILTERED);
    }

    /**
     * Return true if an app has specifically been marked as force_filtered.
     * @param packageName Package name to check against the cache
     */
    public boolean isForceFiltered(String packageName) throws AppDetailsNotReadyException {
        String filteringSetting = getFilteringState(packageName);
        return filteringSetting.equals(AppDetails.FORCE_FILTERED);
    }

    /**
     * Return true if an app has specifically been marked as monitoring_requires_screenshots
     * @param packageName Package name to check against the cache
     */
    public boolean isRequiresScreenshots(String packageName) throws AppDetailsNotReadyException {
        return getMonitoringState(packageName).equals(AppDetails.REQUIRES_SCREENSHOTS);
    }

    /**
     * Return true if an app has specifically been marked as monitored_by_default, or force_monitored
     * @param packageName Package name to check against the cache
     */
    public boolean isMonitored(String packageName) throws AppDetailsNotReadyException {
        String monitoringSetting = getMonitoringState(packageName);
        return monitoringSetting.equals(AppDetails.MONITORED_BY_DEFAULT) || monitoringSetting.equals(AppDetails.FORCE_MONITORED);
    }

    public boolean isOwnApp(String packageName) {
        // Each name is wrapped in pipes and matched against this list, so only whole entries
        // match. For example "com.zenrorel" alone does not match, because
        // "|com.zenrorel|" does not appear. A null packageName becomes "|null|" and gives
        // false.
        final String MONT_APPS = "|com.zenrorel.android|com.zenrorel.sideload|com.zenrorel.amazon2|com.zenrorel.android.debug|com.zenrorel.sideload.debug|com.zenrorel.bulldog|";
        return MONT_APPS.contains("|" + packageName + "|");
    }


    public static class AppDetails {
        public static final String MONITORED_BY_DEFAULT = "monitored_by_default";
        public static final String FORCE_MONITORED = "force_monitored";
        public static final String REQUIRES_SCREENSHOTS = "monitoring_requires_screenshots";
        public static final String UNMONITORABLE = "unmonitorable";

        public static final String FILTERED_BY_DEFAULT = "filtered_by_default";
        public static final String CANNOT_FILTER = "cannot_filter";
        public static final String FORCE_FILTERED = "force_filtered";

        public static final String COMPLETELY_IGNORE = "completely_ignore";

        String packageName = null;
        String monitoringState = null;
        String filteringState = null;
        String appName = null;
        String iconUrl = null;
        long expires = 0;
    }
}
