package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.HashTagApps.VideoPlayer.R;

/**
 * Holds MainActivity's lists as children in two frames: forum trees in forum_browse_root_frame,
 * topic lists above them in forum_topic_root_frame. navigateToForum opens forums into these.
 */
public class ForumRootFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each step forward and each Back brings to the front the frame that its list stands in.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showFrontFrame();
            }
        });
    }

    /**
     * The frame of the newest back stack entry, which navigateToForum names after the fragment it
     * opens; with none, the frame of the first list.
     */
    public int getFrontFrameId() {
        FragmentManager manager = getChildFragmentManager();
        int count = manager.getBackStackEntryCount();
        String name = count > 0 ? manager.getBackStackEntryAt(count - 1).getName()
                : getArguments().containsKey("ARG_DISPLAY_MODE") ? "ForumTopicFragment" : "ForumBrowseFragment";
        return "ForumTopicFragment".equals(name) ? R.id.forum_topic_root_frame : R.id.forum_browse_root_frame;
    }

    /**
     * Brings the front frame forward. Only its list is resumed, which wires the app bar search field
     * to it, only its list adds items to the toolbar, so no item shows twice, and only its list is
     * visible to the user, so only it takes a long-press choice.
     */
    public void showFrontFrame() {
        int frameId = getFrontFrameId();
        getView().findViewById(frameId).bringToFront();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment child : getChildFragmentManager().getFragments()) {
            boolean front = child.getId() == frameId;
            child.setMenuVisibility(front);
            child.setUserVisibleHint(front);
            transaction.setMaxLifecycle(child, front ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showFrontFrame();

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
