package app.resources.ids;

/**
 * Fixed attribute resource ids; they must match the generated resource table.
 */
public abstract class AttrIds {

    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;

    static {
        firstId = 2130903085;
        secondId = 2130903647;
        thirdId = 2130903881;
    }
}
