package resources;

import com.zenrorel.R;

/**
 * Ids of the strings that DeviceUtils formats.
 */
public abstract class StringRes {
    public static final int date_format;
    public static final int app_name;
    public static final int elapsed_weeks;
    public static final int elapsed_days;
    public static final int elapsed_hours;
    public static final int elapsed_minutes;
    public static final int elapsed_one_minute;
    public static final int elapsed_seconds;
    public static final int elapsed_one_second;

    static {
        date_format = R.string.date_format;
        app_name = R.string.app_name;
        elapsed_weeks = R.string.elapsed_weeks;
        elapsed_days = R.string.elapsed_days;
        elapsed_hours = R.string.elapsed_hours;
        elapsed_minutes = R.string.elapsed_minutes;
        elapsed_one_minute = R.string.elapsed_one_minute;
        elapsed_seconds = R.string.elapsed_seconds;
        elapsed_one_second = R.string.elapsed_one_second;
    }
}
