/*
 * Tests the long-press menu on forum topics. A signed-in user gets share and subscribe-toggle
 * entries, a guest gets only share, and sharing yields the topic's title and address. Subscription
 * changes are checked twice: once on the row's icon right away, and once against app.forumManager
 * after the progress view hides.
 */
package com.wellaren.fragment.forum;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.HashTagApps.VideoPlayer.R;
import com.wellaren.ScreenTest;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.constants.AppConstants;
import app.core.data.forum.ForumTopic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopicContextMenuTest extends ScreenTest {

    /**
     * Reads the first 20 subscribed topics straight from app.forumManager, so the check does not
     * depend on what the screen shows.
     */
    public List<String> subscribedTitles() throws Exception {
        List<String> titles = new ArrayList<String>();
        for (ForumTopic topic : app.forumManager.getSubscribedTopics(1, 0, 20))
            titles.add(topic.title);
        return titles;
    }

    @Test
    public void subscribeAndUnsubscribeTheLongPressedTopic() throws Exception {
        signIn("alice", "secret");
        MainActivity activity = start("ARG_MODULE_ID", 1L, "ARG_DISPLAY_MODE", AppConstants.DisplayMode.Browse, "ARG_FORUM_ID", "2");
        ForumTopicFragment list = list(activity);
        // The child index is offset by headerCount because the list view counts its header views
        // among its children.
        View icon = list.listView.getChildAt(list.headerCount + 1).findViewById(R.id.subscribe_icon);

        AlertDialog menu = longPress(list, 1);
        assertEquals("Read this first", shadowOf(menu).getTitle());
        // A signed-in user gets two entries, share and the subscribe toggle.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        assertTrue(menuPosition(menu, R.id.menu_share) >= 0);
        choose(menu, R.id.menu_toggle_subscribe);
        // The icon changes as soon as the entry is chosen, before the server call ends. The wait
        // on the progress view makes the subscribed list current before it is read.
        assertEquals(View.VISIBLE, icon.getVisibility());
        await(() -> list.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
        assertTrue(subscribedTitles().contains("Read this first"));

        choose(longPress(list, 1), R.id.menu_toggle_subscribe);
        assertEquals(View.GONE, icon.getVisibility());
        await(() -> list.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
        assertTrue(!subscribedTitles().contains("Read this first"));

        // With the stored password changed, the next call's credentials no longer match, so the
        // toggle ends in the sign-in refusal.
        module.password = "changed elsewhere";
        choose(longPress(list, 1), R.id.menu_toggle_subscribe);
        await(() -> "Please sign in".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aGuestIsOfferedOnlyShare() {
        MainActivity activity = start("ARG_MODULE_ID", 1L, "ARG_DISPLAY_MODE", AppConstants.DisplayMode.Browse, "ARG_FORUM_ID", "2");
        AlertDialog menu = longPress(list(activity), 0);
        assertEquals(1, menu.getListView().getAdapter().getCount());
        assertEquals(0, menuPosition(menu, R.id.menu_share));
    }

    @Test
    public void shareCarriesTheTopicsTitleAndAddressFromAForumOpenedInTheTree() {
        // With no extras the main screen starts on the forum tree, and two taps on the first entry
        // reach the forum whose list is pressed.
        MainActivity activity = start();
        tap(activity, 0);
        choose(longPress(tap(activity, 0), 1), R.id.menu_share);
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser intent does.
        // The text is the title, a blank line, then the topic address with its forum.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read this first\n\n" + module.url + "/topics/1-read-this-first?forum=2", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
