package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.HashTagApps.VideoPlayer.R;

import java.util.ArrayList;

import app.core.common.AsyncTaskCompat;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumTopic;

/**
 * The child forums of one forum ("-1" for the top level), drawn as ForumTopicAdapter's forum rows,
 * below the forum itself when it is not a category. Tapping a row opens it through navigateToForum;
 * the forum's own row opens its topics. Arguments: "ForumId" and "ModuleId".
 */
public class ForumBrowseFragment extends ForumTopicFragment {

    /**
     * Sets up the configuration and session as the topic task does (with no display mode it loads
     * no topics), then lists the forum's children from the forum tree.
     */
    public class LoadForumsTask extends LoadTopicsTask {
        @Override
        public Boolean doInBackground(Void... params) {
            Boolean result = super.doInBackground(params);
            forums = new ArrayList<ForumInfo>();
            ForumInfo self = appContext.forumManager.getForum(moduleId, forumId);
            if (self != null && !self.isCategory)
                forums.add(self);
            for (ForumInfo forum : forumModule.forums) {
                if (forum.parentId.equals(forumId))
                    forums.add(forum);
            }
            list = new ArrayList<ForumTopic>();
            return result;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        args.putLong("ARG_MODULE_ID", args.getLong("ModuleId"));
        args.putString("ARG_FORUM_ID", args.getString("ForumId"));
    }

    /**
     * A forum tree has the search item of a topic list, but no refresh or new-topic item (the
     * latter is hidden as it is in every list without a display mode).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.menu_refresh).setVisible(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh.setEnabled(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A task that has not run keeps ForumTopicFragment from starting a topic load.
        if (loadTask == null)
            loadTask = new LoadForumsTask();

        super.onActivityCreated(savedInstanceState);

        if (loadTask.getStatus() == AsyncTaskCompat.Status.PENDING)
            loadTask.execute();
    }
}
