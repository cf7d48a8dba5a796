package velverix.context.ui;

public class UIEeventsHandler {
    /**
     * True while the campaign screen is showing.
     */
    public static boolean isCmpgVisible = false;
}
