/*
 * Holds the style resource id for the rating dialog theme, assigned from R in a static
 * initializer.
 */
package app.rating;

public abstract class ResIds {
    public static final int dialogTheme;

    static {
        dialogTheme = R.style.RatingDialogTheme;
    }
}
