package app.resources.ids;

/**
 * Fixed resource ids; they must match the generated resource table.
 */
public abstract class ResourceIds {

    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131099739;
        secondId = 2131099740;
    }
}
