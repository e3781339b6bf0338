/*
 * Shows search results by hosting one ForumTopicFragment in the content view. The fragment is
 * launched with the intent's extras plus the Search display mode, and a chosen topic is handed on
 * to MainActivity.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.constants.AppConstants;

/**
 * The hits for ARG_SEARCH_QUERY in the module of ARG_MODULE_ID, page by page.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the list itself, so adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            // The extras are copied so that the display mode goes into the fragment's arguments,
            // not into the intent.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", AppConstants.DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.viewSelectedTopic(this, moduleId);
    }
}
