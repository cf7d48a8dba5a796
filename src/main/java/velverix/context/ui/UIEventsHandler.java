package velverix.context.ui;

public class UIEventsHandler {
    /**
     * True while the campaign screen is showing.
     */
    public static boolean isCampaignVisible = false;
}
