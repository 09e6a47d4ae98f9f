package resources;

import com.zenrorel.R;

/**
 * Ids of the layouts that EAWebView inflates.
 */
public abstract class Layouts {
    public static final int ea_web_view;

    static {
        ea_web_view = R.layout.ea_web_view;
    }
}
