package com.wellaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.HashTagApps.VideoPlayer.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationBoxActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.api.ForumApi;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import stubs.ForumServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's screens under Robolectric against a stub forum server of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    public ForumServer server;
    public ApplicationContext app;
    public ForumModule module;

    @Before
    public void startServer() throws Exception {
        server = new ForumServer(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        module = app.forumManager.getModule(1);
        module.url = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app signs in with the stored account before its first load. */
    public void signIn(String userName, String password) {
        app.accountStore.store(module, userName, password);
    }

    /** Another user's call to the server, as if from another phone. */
    public void postAs(String userName, String password, String method, Object... params) throws Exception {
        ForumModule other = new ForumModule();
        other.url = module.url;
        other.userName = userName;
        other.password = password;
        assertTrue(new ForumApi(other).action(method, params).success);
    }

    /** The button that shows the label. */
    public static View button(Activity activity, String label) {
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label))
                return view;
        }
        throw new AssertionError("no button " + label);
    }

    /** MainActivity's Messages button, once the app's start has signed in with the stored account. */
    public ForumConversationBoxActivity openBox() {
        MainActivity main = start();
        button(main, "Messages").performClick();
        return start(shadowOf(main).getNextStartedActivity(), ForumConversationBoxActivity.class);
    }

    /** Runs the main looper until the condition holds; the loading tasks run on worker threads. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the activity with the extras (key, value, ...) and waits for its first list. */
    public <T extends Activity> T start(Class<T> type, Object... extras) {
        Intent intent = new Intent(app, type);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        return start(intent, type);
    }

    public <T extends Activity> T start(Intent intent, Class<T> type) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        if (activity instanceof FragmentActivity)
            await(() -> loaded(list((FragmentActivity) activity)));
        return activity;
    }

    public MainActivity start(Object... extras) {
        return start(MainActivity.class, extras);
    }

    /** The list in front: MainActivity's topic frame, else its forum tree; else the host's one. */
    public static <T extends Fragment> T list(FragmentActivity activity) {
        Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        FragmentManager manager = root == null ? activity.getSupportFragmentManager() : root.getChildFragmentManager();
        manager.executePendingTransactions();
        Fragment list = manager.findFragmentById(R.id.forum_topic_root_frame);
        if (list == null)
            list = manager.findFragmentById(R.id.forum_browse_root_frame);
        if (list == null)
            list = manager.findFragmentById(android.R.id.content);
        return (T) list;
    }

    public static boolean loaded(Fragment list) {
        AsyncTask<?, ?, ?> task = list instanceof ForumTopicFragment ? ((ForumTopicFragment) list).loadTask
                : ((com.wellaren.fragment.forum.ForumConversationBoxFragment) list).loadTask;
        return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** Each row's forum name or topic title. */
    public static List<String> rows(ForumTopicFragment list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.adapter != null && i < list.adapter.getCount(); i++) {
            ForumItem item = list.adapter.getItem(i);
            rows.add(item.type == ForumItem.ItemType.Forum ? item.forumName : item.title);
        }
        return rows;
    }

    /** Taps the row at the adapter position and waits for the list it opens. */
    public static ForumTopicFragment tap(FragmentActivity activity, int index) {
        ForumTopicFragment list = list(activity);
        list.listView.performItemClick(null, index + list.headerCount, 0);
        await(() -> list(activity) != list && loaded(list(activity)));
        return list(activity);
    }

    /** Scrolls to the loading footer and taps it while the server holds back the page it asks for. */
    public void tapFooter(ListView list) {
        synchronized (server) {
            list.setSelection(list.getCount() - 1);
            shadowOf(getMainLooper()).idle();
            View footer = list.getChildAt(list.getChildCount() - 1);
            float y = footer.getTop() + footer.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Long-presses the row at the adapter position; the context menu opens as a dialog. */
    public static AlertDialog longPress(ForumTopicFragment list, int index) {
        list.listView.getChildAt(index + list.headerCount - list.listView.getFirstVisiblePosition()).performLongClick();
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The position of the menu item in the dialog, -1 when it is not shown. */
    public static int menuPosition(AlertDialog menu, int itemId) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId)
                return i;
        }
        return -1;
    }

    public static void choose(AlertDialog menu, int itemId) {
        shadowOf(menu).clickOnItem(menuPosition(menu, itemId));
        shadowOf(getMainLooper()).idle();
    }
}
