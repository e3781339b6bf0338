package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One forum site the app reads: its id, name and address, the server's configuration, and the
 * session of the user signed in to it.
 */
public class ForumModule {
    public long id;
    public String name;
    public String url;
    public Map<String, Object> configuration;
    /** Set up by ForumManager.initSession; null until then. */
    public Map<String, Object> session;
    /** The credentials the server accepted, sent with every call; null for a guest. */
    public String userName;
    public String password;
    public List<ForumInfo> forums = new ArrayList<ForumInfo>();
    public List<ForumInfo> subscribedForums;

    public boolean isSignedIn() {
        return session != null && userName != null;
    }

    public boolean hasUnreadTracking() {
        return configuration != null && Boolean.TRUE.equals(configuration.get("unread"));
    }

    public boolean allowsGuestSearch() {
        return configuration != null && Boolean.TRUE.equals(configuration.get("guest_search"));
    }
}
