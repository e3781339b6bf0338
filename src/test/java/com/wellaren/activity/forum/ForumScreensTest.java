/*
 * Drives the forum screens through full user flows. These are signing in from a guest's new-topic
 * request, posting a topic, searching with paged hits, and sending a new conversation. Each flow
 * starts a screen, fills and presses a form with the helpers below, and feeds the form's result
 * back by hand. It then waits for the list to reload at page 0 before checking its rows. fill,
 * press and titleColour are public static so other screen tests can share them.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.HashTagApps.VideoPlayer.R;
import com.wellaren.ScreenTest;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.core.constants.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForumScreensTest extends ScreenTest {

    /**
     * Opens the main screen in Browse mode on forum "2" of module 1, with the extras passed as
     * name/value pairs.
     */
    public MainActivity browseNews() {
        return start("ARG_MODULE_ID", 1L, "ARG_DISPLAY_MODE", AppConstants.DisplayMode.Browse, "ARG_FORUM_ID", "2");
    }

    @Test
    public void signingInShowsTheRefusalThenSignsIn() {
        MainActivity activity = browseNews();
        ForumTopicFragment list = list(activity);
        // Row 3 is not drawn in the footer colour for a guest. After sign-in and a refresh it is,
        // while "Release notes 13" keeps the title colour.
        int readColour = app.getResources().getColor(R.color.theme_light_footer);
        assertNotEquals(readColour, titleColour(list, 3));

        // Both the menu item and the floating button send a guest to the sign-in screen instead of
        // the new-topic form. Each getNextStartedActivity call takes the next intent, so the
        // second call sees the button's.
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        list.floatingButton.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the sign-in screen is built from the
        // captured intent.
        Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();

        // A wrong password gives the refusal toast and leaves the form open.
        fill(signIn, R.id.user_name, "alice", R.id.password, "guess");
        press(signIn, R.string.sign_in);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());

        fill(signIn, R.id.password, "secret");
        press(signIn, R.string.sign_in);
        assertTrue(signIn.isFinishing());
        assertTrue(module.isSignedIn());
        assertEquals("alice", app.accountStore.getUserName(module));

        // The list is refreshed so its rows reflect the signed-in user's state.
        list.onRefresh();
        await(() -> loaded(list) && list.page == 0);
        assertEquals(readColour, titleColour(list, 3));
        assertEquals(app.getResources().getColor(R.color.theme_light_title), titleColour(list, rows(list).indexOf("Release notes 13")));
        // Once signed in, a long press offers the subscribe toggle.
        assertTrue(menuPosition(longPress(list, 0), R.id.menu_toggle_subscribe) >= 0);
    }

    /**
     * Builds a fresh row view for the index instead of reading a visible child, so rows that are
     * off screen can be checked too.
     */
    public static int titleColour(ForumTopicFragment list, int index) {
        return ((TextView) list.adapter.getView(index, null, list.listView).findViewById(R.id.topictitle)).getCurrentTextColor();
    }

    /**
     * Fields alternate a view id and its text, for example (R.id.subject, "Lunch"). An odd count
     * throws on fields[i + 1].
     */
    public static void fill(Activity form, Object... fields) {
        for (int i = 0; i < fields.length; i += 2)
            ((EditText) form.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
    }

    /** Presses the form's button and lets its call to the server finish. */
    public static void press(Activity form, int labelRes) {
        // Clearing the toast first keeps a toast from an earlier press from ending the wait at
        // once. The wait ends when the form closes or a new toast appears.
        ShadowToast.reset();
        button(form, form.getString(labelRes)).performClick();
        await(() -> form.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void aNewTopicReloadsTheForumWithItOnTopOfTheRegularTopics() {
        signIn("alice", "secret");
        MainActivity activity = browseNews();
        ForumTopicFragment list = list(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity form = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();

        // Pressing with an empty subject gets the refusal and no result.
        press(form, R.string.post);
        assertEquals("The subject is empty", ShadowToast.getTextOfLatestToast());

        fill(form, R.id.subject, "Release party", R.id.body, "Friday at five");
        press(form, R.string.post);
        // The test delivers the form's result code 1 to the main screen by hand, and that result
        // triggers the reload awaited next.
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(activity).receiveResult(started.intent, 1, null);
        await(() -> loaded(list) && list.page == 0);
        // The three rows above the new topic stay first. "Release party" leads the regular topics
        // below them.
        assertEquals(Arrays.asList("Site maintenance on Sunday", "Read this first", "Posting rules", "Release party"), rows(list).subList(0, 4));
    }

    @Test
    public void searchListsTheHitsPageByPageAndOpensOne() {
        signIn("alice", "secret");
        // Submitting the query in Timeline mode starts a search screen that carries the query as
        // ARG_SEARCH_QUERY.
        MainActivity activity = start("ARG_MODULE_ID", 1L, "ARG_DISPLAY_MODE", AppConstants.DisplayMode.Timeline);
        ((ForumTopicFragment) list(activity)).searchView.setQuery("release", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("release", intent.getStringExtra("ARG_SEARCH_QUERY"));

        ForumSearchActivity search = start(intent, ForumSearchActivity.class);
        ForumTopicFragment hits = list(search);
        // The first page holds 20 hits, and scrolling to the last row loads the remaining 2.
        assertEquals(20, hits.adapter.getCount());
        hits.listView.setSelection(hits.listView.getCount() - 1);
        await(() -> hits.adapter.getCount() == 22);

        hits.listView.performItemClick(null, 1, 0);
        assertEquals(module.url + "/topics/33-release-notes-23?forum=2", shadowOf(search).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNewConversationReloadsTheBox() {
        signIn("alice", "secret");
        ForumConversationBoxActivity box = openBox();
        ForumConversationBoxFragment fragment = list(box);
        shadowOf(box).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(box).getNextStartedActivityForResult();
        Activity form = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();

        // A single unknown recipient refuses the whole send and keeps the form open for a
        // corrected list.
        fill(form, R.id.recipients, "bob, zed", R.id.subject, "Lunch", R.id.body, "Noon?");
        press(form, R.string.send);
        assertEquals("Unknown recipient: zed", ShadowToast.getTextOfLatestToast());

        fill(form, R.id.recipients, "bob, carol");
        press(form, R.string.send);
        // Whatever result code the form set is passed on, so the box reloads and shows "Lunch"
        // first.
        shadowOf(box).receiveResult(started.intent, shadowOf(form).getResultCode(), null);
        await(() -> loaded(fragment) && fragment.page == 0);
        assertEquals("Lunch", fragment.adapter.getItem(0).title);
    }
}
