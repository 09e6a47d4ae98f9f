package resources;

import com.zenrorel.R;

/**
 * Ids of the views that EAWebView looks up.
 */
public abstract class Ids {
    public static final int error_layout;
    public static final int retry_button;
    public static final int progress_bar;
    public static final int details_toggle;
    public static final int error_details;
    public static final int web_view;

    static {
        error_layout = R.id.error_layout;
        retry_button = R.id.retry_button;
        progress_bar = R.id.progress_bar;
        details_toggle = R.id.details_toggle;
        error_details = R.id.error_details;
        web_view = R.id.web_view;
    }
}
