package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.HashTagApps.VideoPlayer.R;
import com.wellaren.activity.forum.ForumConversationBoxActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.api.ForumApi;
import app.core.constants.AppConstants;
import app.core.data.forum.ForumItem;
import app.core.util.ErrorLogger;

/**
 * The launcher: a toolbar, the list chosen by the launch extras (the first module's forum tree
 * without them), and a bottom bar with one button per top-level list.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    public ApplicationContext appContext;
    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appContext = (ApplicationContext) getApplicationContext();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext.bottomBarController.bottomBar = findViewById(R.id.bottom_bar);

        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            if (!args.containsKey("ARG_MODULE_ID"))
                args.putLong("ARG_MODULE_ID", appContext.moduleManager.modules.get(0).id);
            showList(args);
        }
    }

    /**
     * Shows the list the arguments name: ForumTopicFragment's keys, or no display mode for the
     * forum tree. The back button steps back through the forums opened from it.
     */
    public void showList(Bundle args) {
        ForumRootFragment root = new ForumRootFragment();
        root.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, root)
                .setPrimaryNavigationFragment(root).commit();
    }

    /**
     * The bottom bar's list buttons. A button's tag names its display mode; the forum tree's is
     * empty.
     */
    public void openList(View button) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", appContext.moduleManager.activeModuleId);
        String mode = (String) button.getTag();
        if (!mode.isEmpty())
            args.putSerializable("ARG_DISPLAY_MODE", AppConstants.DisplayMode.valueOf(mode));
        showList(args);
    }

    public void openMessages(View button) {
        Intent intent = new Intent(this, ForumConversationBoxActivity.class);
        intent.putExtra("ARG_MODULE_ID", appContext.moduleManager.activeModuleId);
        startActivity(intent);
    }

    public boolean isToolbarVisible() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    public void hideToolbar(Runnable onHidden) {
        toolbar.setVisibility(View.GONE);
    }

    public void showToolbar(Runnable onShown) {
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        viewSelectedTopic(this, moduleId);
    }

    /**
     * Opens the web address of forumState.selectedItem, the topic the user tapped.
     */
    public static void viewSelectedTopic(Activity activity, long moduleId) {
        try {
            ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
            ForumItem topic = appContext.forumState.selectedItem;
            String url = ForumApi.buildTopicUrl(appContext.forumManager.getModule(moduleId), topic.topicId,
                    topic.title, topic.forumId, topic.isAnnouncement);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
