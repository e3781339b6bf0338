/*
 * Exercises ForumManager directly against the stub server: paging, the mode argument, subscribing,
 * and how refusals carry the server's message. JUnit runs ScreenTest's @Before first, which points
 * module 1 at the server. Only then does this class sign in as alice.
 */
package app.core.manager;

import com.wellaren.ScreenTest;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import app.core.api.ForumApi;
import app.core.data.forum.ForumTopic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The forum data path against the stub server: the rules the lists rest on.
 */
public class ForumManagerTest extends ScreenTest {
    public ForumManager forums;

    @Before
    public void signIn() throws Exception {
        forums = app.forumManager;
        assertTrue(forums.login("alice", "secret").success);
    }

    /**
     * Reduces topics to their titles so that lists compare with assertEquals.
     */
    public static List<String> titles(List<ForumTopic> topics) {
        List<String> titles = new ArrayList<String>();
        for (ForumTopic topic : topics)
            titles.add(topic.title);
        return titles;
    }

    @Test
    public void pageNOfSizeSIsItemsNTimesSOnward() throws Exception {
        // Page 0 of size 10 holds items 0 to 9, so page 1 of size 5 must equal its items 5 to 9.
        List<String> first = titles(forums.getTopics(1, "2", 0, 10, ""));
        assertEquals(first.subList(5, 10), titles(forums.getTopics(1, "2", 1, 5, "")));
        // Page 1 of size 20 holding 3 items shows that forum "2" has 23 regular topics. Page 5
        // lies past the end and comes back empty rather than failing.
        assertEquals(3, forums.getTopics(1, "2", 1, 20, "").size());
        assertEquals(0, forums.getTopics(1, "2", 5, 20, "").size());
    }

    @Test
    public void theModeChoosesStickyAnnouncementOrRegularTopics() throws Exception {
        // In TOP mode the manager returns all three stickies, including one that the list screen
        // leaves out.
        assertEquals(List.of("Removed sticky", "Posting rules", "Read this first"), titles(forums.getTopics(1, "2", 0, 20, "TOP")));
        assertEquals(List.of("Site maintenance on Sunday"), titles(forums.getTopics(1, "2", 0, 20, "ANN")));
        List<String> regular = titles(forums.getTopics(1, "2", 0, 20, ""));
        assertFalse(regular.contains("Read this first") || regular.contains("Site maintenance on Sunday"));
    }

    @Test
    public void subscribingThenUnsubscribingShowsInTheSubscribedList() throws Exception {
        assertTrue(forums.subscribeTopic(1, "40").success);
        assertTrue(titles(forums.getSubscribedTopics(1, 0, 20)).contains("How do I change my avatar"));
        assertTrue(forums.unsubscribeTopic(1, "40").success);
        assertFalse(titles(forums.getSubscribedTopics(1, 0, 20)).contains("How do I change my avatar"));
    }

    @Test
    public void refusalsReachTheMessage() throws Exception {
        ForumApi.ActionResult wrong = forums.login("alice", "guess");
        assertFalse(wrong.success);
        assertEquals("Wrong user name or password", wrong.message);

        ForumApi.Result<List<ForumTopic>> unknown = forums.getTopicsStartedBy(1, "nobody", null);
        assertFalse(unknown.success);
        assertEquals("No such user", unknown.message);

        // Clearing the user name makes the module a guest. The subscribed list is then refused
        // with an exception rather than a failed result.
        module.userName = null;
        try {
            forums.getSubscribedTopics(1, 0, 20);
            // AssertionError is an Error, so the catch below does not swallow it, and the test
            // fails if no exception comes.
            throw new AssertionError("a guest's subscribed list is refused");
        } catch (Exception refused) {
            assertEquals("Please sign in", refused.getMessage());
        }
    }
}
