package app.core.manager;

import app.core.data.forum.ForumItem;
import core.shared.data.forum.Conversation;

/**
 * What the user last opened in the forum lists.
 */
public class ForumState {
    public ForumItem selectedItem;
    public Conversation selectedConversation;
}
