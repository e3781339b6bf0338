/*
 * Wraps a list of conversations that starts empty rather than null.
 */
package core.shared.data.forum;

import java.util.ArrayList;
import java.util.List;

public class ConversationList {
    public List<Conversation> conversations = new ArrayList<Conversation>();
}
