package resources;

import com.zenrorel.R;

/**
 * Ids of the strings that EAWebView shows.
 */
public abstract class Strings {
    public static final int network_not_available;

    static {
        network_not_available = R.string.network_not_available;
    }
}
