package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import app.core.common.AsyncTaskCompat;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumTopic;

/**
 * The child forums of one forum ("-1" for the top level), drawn as ForumTopicAdapter's forum rows.
 * Tapping a row opens it through navigateToForum. Arguments: "ForumId" and "ModuleId".
 */
public class ForumBrowseFragment extends ForumTopicFragment {

    /**
     * Sets up the configuration and session as the topic task does (with no display mode it loads
     * no topics), then lists the forum's children from the forum tree.
     */
    public class LoadForumsTask extends LoadTopicsTask {
        @Override
        public Boolean doInBackground(Void... arg0) {
            Boolean result = super.doInBackground(arg0);
            forums = new ArrayList<ForumInfo>();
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

        // A forum tree has no refresh, new-topic or search item of its own.
        setHasOptionsMenu(false);

        Bundle args = getArguments();
        args.putLong("ARG_MODULE_ID", args.getLong("ModuleId"));
        args.putString("ARG_FORUM_ID", args.getString("ForumId"));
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
