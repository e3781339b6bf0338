/*
 * Display modes that select a forum list, and screen names for analytics.
 */
package app.core.constants;

public class AppConstants {

    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    public enum Screen {
        FeedArticleView
    }
}
