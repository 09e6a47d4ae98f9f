package app.rating;

public abstract class RatingStrings {
    /**
     * Resolved once when the class loads, like ResIds.
     */
    public static final int chooserTitle;

    static {
        chooserTitle = R.string.rating_chooser_title;
    }
}
