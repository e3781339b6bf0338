/*
 * Drives MainActivity against the stub forum through ScreenTest's helpers. start launches it with
 * extras and waits for the front list; tap and press open the next list and wait for it to load;
 * rows reads what the adapter shows. The tests cover the forum tree, paging, the bottom bar lists,
 * subscribed forums stacking above a list, refresh, and refusals.
 */
package com.wellaren.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.HashTagApps.VideoPlayer.R;
import com.wellaren.ScreenTest;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.core.constants.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends ScreenTest {

    /**
     * Opens forum "2" in Browse mode straight away. Its first row matches the News forum that the
     * tree reaches in the first test.
     */
    public MainActivity browseNews() {
        return start("ARG_MODULE_ID", 1L, "ARG_DISPLAY_MODE", AppConstants.DisplayMode.Browse, "ARG_FORUM_ID", "2");
    }

    /** Presses the bottom bar's button with that label and waits for its list. */
    public ForumTopicFragment press(MainActivity activity, String label) {
        // The old list is kept because it has already finished loading; without the identity
        // check, await would return at once.
        ForumTopicFragment old = list(activity);
        button(activity, label).performClick();
        await(() -> list(activity) != old && loaded(list(activity)));
        return list(activity);
    }

    @Test
    public void theForumTreeOpensCategoriesAndLeaves() {
        MainActivity activity = start();
        assertTrue(list(activity) instanceof ForumBrowseFragment);
        assertEquals(Arrays.asList("General", "Off topic"), rows(list(activity)));

        // General is a category, so its own row is left out and only its children show.
        assertEquals(Arrays.asList("News", "Help"), rows(tap(activity, 0)));
        // Help is not a category, so its own row comes first, above its child forum.
        assertEquals(Arrays.asList("Help", "Help archive"), rows(tap(activity, 1)));
        // Row 0 of Help's tree is Help itself, which opens its topic list in Browse mode with new
        // topics allowed.
        ForumTopicFragment help = tap(activity, 0);
        assertEquals(AppConstants.DisplayMode.Browse, help.displayMode);
        assertEquals(Arrays.asList("How do I change my avatar"), rows(help));
        assertTrue(help.newTopicEnabled);
        // Two Backs leave Help's topics and then Help's tree, returning to General's children.
        activity.onBackPressed();
        activity.onBackPressed();
        ForumTopicFragment news = tap(activity, 0);
        assertEquals(AppConstants.DisplayMode.Browse, news.displayMode);
        assertEquals("Site maintenance on Sunday", rows(news).get(0));
        activity.onBackPressed();
        assertEquals(Arrays.asList("News", "Help"), rows(list(activity)));
    }

    /** Waits for the list in the frame to load and its frame to stand in front. */
    public static ForumTopicFragment front(Fragment root, int frameId) {
        FragmentManager frames = root.getChildFragmentManager();
        // Index 1 is the last of the root's two frames, where bringToFront moves the front frame.
        // The wait therefore covers showFrontFrame as well as the load.
        await(() -> frames.findFragmentById(frameId) != null && loaded(frames.findFragmentById(frameId))
                && ((ViewGroup) root.getView()).getChildAt(1).getId() == frameId);
        return (ForumTopicFragment) frames.findFragmentById(frameId);
    }

    /** How many items with the id the toolbar shows. */
    public static int shown(MainActivity activity, int itemId) {
        // The looper is run so that pending menu updates apply before the toolbar is read. Hidden
        // items stay in the menu and are not counted.
        shadowOf(getMainLooper()).idle();
        Menu menu = activity.toolbar.getMenu();
        int count = 0;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == itemId && menu.getItem(i).isVisible())
                count++;
        }
        return count;
    }

    @Test
    public void theAppBarSearchFieldOverTheTreeOpensTheSearch() {
        // The setting is committed before start, so it is in place when the activity is created.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("search_bar_mode", 2).commit();
        signIn("alice", "secret");
        MainActivity activity = start();
        ForumTopicFragment tree = list(activity);
        // The tree adds neither a refresh item nor a new-topic item to the toolbar.
        assertEquals(0, shown(activity, R.id.menu_refresh) + shown(activity, R.id.menu_new_thread));

        // Clicking the app bar field expands the tree's own search item.
        activity.findViewById(R.id.app_bar_search).performClick();
        assertTrue(tree.searchMenuItem.isActionViewExpanded());
        // Submitting the query starts ForumSearchActivity, which carries the query as
        // ARG_SEARCH_QUERY.
        tree.searchView.setQuery("avatar", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("avatar", intent.getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void aForumShowsStickyAndAnnouncementsFirstAndLoadsPageByPage() {
        // Forum "2" first shows the announcement, two stickies and 20 regular topics, making 23
        // rows, with a footer because more may follow.
        ForumTopicFragment list = list(browseNews());
        List<String> rows = rows(list);
        assertEquals(Arrays.asList("Site maintenance on Sunday", "Read this first", "Posting rules", "Release notes 23"), rows.subList(0, 4));
        assertFalse(rows.contains("Removed sticky"));
        assertEquals(23, rows.size());
        assertEquals(1, list.listView.getFooterViewsCount());

        // The footer is tapped while the server holds the page back, so the tap must not open a
        // topic.
        tapFooter(list.listView);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The second page adds the last 3 regular topics, giving 23 + 3 = 26 rows that end with
        // the oldest. The short page removes the footer.
        await(() -> list.adapter.getCount() == 26);
        assertEquals("Release notes 1", rows(list).get(25));
        assertEquals(0, list.listView.getFooterViewsCount());

        // Refresh resets to page 0 and brings the footer back. Scrolling to the end then loads
        // page 1 without a tap.
        list.onRefresh();
        await(() -> loaded(list) && list.page == 0);
        assertEquals(1, list.listView.getFooterViewsCount());
        list.listView.setSelection(list.listView.getCount() - 1);
        await(() -> list.adapter.getCount() == 26);
    }

    @Test
    public void latestUnreadAndParticipatedListsComeFromTheBottomBar() {
        signIn("alice", "secret");
        MainActivity activity = start();
        // Latest is checked only on its first two rows, while Unread must match exactly.
        assertEquals(Arrays.asList("Favourite books", "How do I change my avatar"), rows(press(activity, "Latest")).subList(0, 2));
        assertEquals(Arrays.asList("Favourite books", "How do I change my avatar", "Release notes 13"), rows(press(activity, "Unread")));
        List<String> participated = rows(press(activity, "Participated"));
        assertEquals(15, participated.size());
        assertTrue(participated.containsAll(Arrays.asList("Read this first", "Posting rules", "Release notes 22")));
    }

    @Test
    public void subscribedForumsStandAboveSubscribedTopics() {
        signIn("alice", "secret");
        ForumTopicFragment subscribed = press(start(), "Subscribed");
        assertEquals(Arrays.asList("Off topic", "Favourite books", "Release notes 2"), rows(subscribed));
        // Tapping the forum row opens its topic list, which holds one topic.
        assertEquals(Arrays.asList("Favourite books"), rows(tap((MainActivity) subscribed.getActivity(), 0)));
    }

    @Test
    public void aSubscribedForumWithSubforumsOpensAboveTheListAndBackStepsBack() {
        // Bob's subscribed Help forum has a child forum, so it opens as a tree in the browse
        // frame, in front of the subscribed list.
        signIn("bob", "hunter2");
        ForumTopicFragment subscribed = press(start(), "Subscribed");
        MainActivity activity = (MainActivity) subscribed.getActivity();
        Fragment root = subscribed.getParentFragment();
        subscribed.listView.performItemClick(null, 1, 0);
        ForumTopicFragment help = front(root, R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("Help", "Help archive"), rows(help));

        // Help's own row opens its topics in the topic frame, which comes to the front again.
        help.listView.performItemClick(null, help.headerCount, 0);
        assertEquals(Arrays.asList("How do I change my avatar"), rows(front(root, R.id.forum_topic_root_frame)));
        activity.onBackPressed();
        // Back returns the same tree instance, not a rebuilt one.
        assertSame(help, front(root, R.id.forum_browse_root_frame));

        help.listView.performItemClick(null, help.headerCount + 1, 0);
        assertEquals(Arrays.asList("Old login problem"), rows(front(root, R.id.forum_topic_root_frame)));
        // Both lists hold a search item, but only the front list's menu is visible, so the item
        // shows once.
        assertEquals(1, shown(activity, R.id.menu_search));
        activity.onBackPressed();
        assertSame(help, front(root, R.id.forum_browse_root_frame));
        assertEquals(1, shown(activity, R.id.menu_search));
        activity.onBackPressed();
        // The last Back empties the stack and brings the root's first list forward again.
        assertSame(subscribed, front(root, R.id.forum_topic_root_frame));
    }

    @Test
    public void startedByAndRepliedByListsComeFromLaunchExtras() {
        // The user travels as an extra: carol started two topics, and user "3" replied in eight.
        assertEquals(Arrays.asList("How do I change my avatar", "Site maintenance on Sunday"), rows(list(start(
                "ARG_MODULE_ID", 1L, "ARG_DISPLAY_MODE", AppConstants.DisplayMode.StartedBy, "ARG_USER_NAME", "carol"))));
        assertEquals(8, rows(list(start("ARG_MODULE_ID", 1L, "ARG_DISPLAY_MODE", AppConstants.DisplayMode.RepliedBy, "ARG_USER_ID", "3"))).size());

        ForumTopicFragment refused = list(start("ARG_MODULE_ID", 1L, "ARG_DISPLAY_MODE", AppConstants.DisplayMode.StartedBy, "ARG_USER_NAME", "nobody"));
        // An unknown user brings the server's message up as a toast and leaves the list showing
        // its empty view.
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, refused.emptyView.getVisibility());
    }

    @Test
    public void refreshReloadsFromTheFirstPage() throws Exception {
        // This uses Timeline mode with no forum id. The new topics go into forum "4" through
        // another user's session.
        MainActivity activity = start("ARG_MODULE_ID", 1L, "ARG_DISPLAY_MODE", AppConstants.DisplayMode.Timeline);
        ForumTopicFragment list = list(activity);
        postAs("bob", "hunter2", "new_topic", "4", "Snow day", "The office is closed");
        // The toolbar refresh, and the pull refresh below, both reload from page 0, so the newest
        // topic comes first.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        await(() -> loaded(list) && list.page == 0);
        assertEquals("Snow day", rows(list).get(0));

        postAs("bob", "hunter2", "new_topic", "4", "Sunny again", "The office is open");
        list.onRefresh();
        await(() -> loaded(list) && list.page == 0);
        assertEquals(Arrays.asList("Sunny again", "Snow day"), rows(list).subList(0, 2));
    }

    @Test
    public void openingATopicViewsItsWebAddress() {
        MainActivity activity = browseNews();
        ForumTopicFragment list = list(activity);
        // Tapping a topic stores it in forumState and starts a VIEW intent for its address on the
        // server, with the forum id as a query parameter.
        list.listView.performItemClick(null, 2, 0);
        assertEquals("Read this first", app.forumState.selectedItem.title);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(module.url + "/topics/1-read-this-first?forum=2", view.getDataString());
    }

    @Test
    public void scrollingUpHidesTheBarsAndScrollingDownShowsThem() {
        MainActivity activity = browseNews();
        ForumTopicFragment list = list(activity);
        // Scrolling up hides the toolbar, the bottom bar and the floating button; scrolling down
        // shows all three again.
        list.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertTrue(list.floatingButton.isHidden());

        list.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertFalse(list.floatingButton.isHidden());
    }

    @Test
    public void aGuestOpeningSubscribedSeesTheErrorAndTheEmptyView() {
        // No account is stored, so the app runs as a guest.
        MainActivity activity = start();
        ForumTopicFragment subscribed = press(activity, "Subscribed");
        // The guest gets the app's standard error text as a toast, and the activity stays open.
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, subscribed.emptyView.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
