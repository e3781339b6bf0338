package core.shared.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    /** The key of the author's entry in participants. */
    public String authorName;
    public Date date;
    /** Per participant: "username" (byte[]) and "icon_url" (String). */
    public HashMap<String, Object> participants;
}
