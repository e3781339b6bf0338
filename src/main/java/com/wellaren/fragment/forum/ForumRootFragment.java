package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.HashTagApps.VideoPlayer.R;

/**
 * Holds MainActivity's lists as children in two frames: forum trees in forum_browse_root_frame,
 * topic lists above them in forum_topic_root_frame. navigateToForum opens forums into these.
 */
public class ForumRootFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The frame that has just been given a list comes to the front, so a forum that a topic
        // list opens into forum_browse_root_frame shows above that list.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                getView().findViewById(fragment.getId()).bringToFront();
            }
        }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null)
            return;

        Bundle args = getArguments();
        if (args.containsKey("ARG_DISPLAY_MODE")) {
            Fragment list = new ForumTopicFragment();
            list.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, list).commit();
        } else {
            Fragment tree = new ForumBrowseFragment();
            Bundle treeArgs = new Bundle();
            treeArgs.putString("ForumId", "-1");
            treeArgs.putLong("ModuleId", args.getLong("ARG_MODULE_ID"));
            tree.setArguments(treeArgs);
            getChildFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, tree).commit();
        }
    }
}
