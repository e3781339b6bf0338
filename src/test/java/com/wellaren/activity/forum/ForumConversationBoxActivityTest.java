/*
 * Tests the conversation box screen for a signed-in user and for a guest. The signed-in tests
 * cover paging through the list with a footer row, opening a conversation as a view intent, and
 * refreshing after a conversation is posted on the server side. The guest test covers the refusal
 * toast and the empty view. Each test signs in or not through ScreenTest helpers, opens the box,
 * and inspects the fragment's adapter and list view.
 */
package com.wellaren.activity.forum;

import android.content.Intent;
import android.view.View;

import com.HashTagApps.VideoPlayer.R;
import com.wellaren.ScreenTest;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForumConversationBoxActivityTest extends ScreenTest {

    @Test
    public void theBoxListsTheUsersConversationsPageByPage() {
        signIn("alice", "secret");
        ForumConversationBoxActivity activity = openBox();
        ForumConversationBoxFragment box = list(activity);
        // The first page holds 20 conversations, and the single footer view is the row that the
        // later steps tap to load more.
        assertEquals(20, box.adapter.getCount());
        assertEquals(1, box.listView.getFooterViewsCount());

        View alices = box.adapter.getView(0, null, box.listView);
        assertEquals("About meeting 23", ((android.widget.TextView) alices.findViewById(R.id.conversationtitle)).getText());
        assertEquals("Alice Archer", ((android.widget.TextView) alices.findViewById(R.id.conversationauthor)).getText());
        assertTrue(((android.widget.TextView) alices.findViewById(R.id.conversationtime)).getText().length() > 0);
        assertNotNull(((com.facebook.drawee.view.SimpleDraweeView) alices.findViewById(R.id.usericon)).getController());
        // Rows 0 and 17 are checked together so that both an author whose row gets an image
        // controller and one whose row gets none are covered.
        View bobs = box.adapter.getView(17, null, box.listView);
        assertEquals("Bob Baker", ((android.widget.TextView) bobs.findViewById(R.id.conversationauthor)).getText());
        assertNull(((com.facebook.drawee.view.SimpleDraweeView) bobs.findViewById(R.id.usericon)).getController());

        // Tapping the footer must load the next page rather than select a conversation. Once all
        // 23 rows are in, the footer is removed because nothing is left to load.
        tapFooter(box.listView);
        assertNull(app.forumState.selectedConversation);
        await(() -> box.adapter.getCount() == 23);
        assertEquals(0, box.listView.getFooterViewsCount());

        // Refreshing resets the fragment to page 0 and puts the footer back. Scrolling to the last
        // row then loads the rest again, so the count returns to 23.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        await(() -> loaded(box) && box.page == 0);
        assertEquals(1, box.listView.getFooterViewsCount());
        box.listView.setSelection(box.listView.getCount() - 1);
        await(() -> box.adapter.getCount() == 23);
    }

    @Test
    public void openingAConversationViewsItsWebAddress() {
        signIn("alice", "secret");
        ForumConversationBoxActivity activity = openBox();
        ForumConversationBoxFragment box = list(activity);
        // The click records the conversation at position 2 in app.forumState and starts an
        // ACTION_VIEW intent whose data is the module url plus /conversations/ and that id.
        box.listView.performItemClick(null, 2, 0);
        assertEquals("22", app.forumState.selectedConversation.id);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(module.url + "/conversations/22", view.getDataString());
    }

    @Test
    public void refreshShowsAConversationTheServerGotMeanwhile() throws Exception {
        signIn("alice", "secret");
        ForumConversationBoxActivity activity = openBox();
        ForumConversationBoxFragment box = list(activity);
        // The conversation is posted as carol after the box has loaded, so only the refresh can
        // bring it in. It is expected first, while the page still holds 20 rows.
        postAs("carol", "open sesame", "new_conversation", new Object[] {"alice"}, "Tea?", "At four");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        await(() -> loaded(box) && box.page == 0);
        assertEquals("Tea?", box.adapter.getItem(0).title);
        assertEquals(20, box.adapter.getCount());
    }

    @Test
    public void aGuestSeesTheRefusalAndTheEmptyView() {
        // No signIn here, so the box is opened as a guest.
        ForumConversationBoxFragment box = list(openBox());
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box.emptyView.getVisibility());
    }
}
