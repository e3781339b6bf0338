/*
 * Shows the conversation box fragment and hands it the launch extras, including ARG_MODULE_ID.
 * When a conversation is chosen, it opens that conversation's web address in a viewer.
 */
package com.wellaren.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import app.core.api.ForumApi;
import app.core.util.ErrorLogger;

/**
 * Hosts the conversation box of the module of ARG_MODULE_ID. Opening a conversation views its web
 * address; Up goes back.
 */
public class ForumConversationBoxActivity extends AppCompatActivity
        implements ForumConversationBoxFragment.OnConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment, so adding it again would
        // put a second copy on top.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumConversationBoxFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like the back button, so it returns to the screen that started this one.
        onBackPressed();
        return true;
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        try {
            ApplicationContext appContext = (ApplicationContext) getApplicationContext();
            // The address uses forumState.selectedConversation, not the conversationId passed in.
            // When nothing is selected, the NullPointerException is caught and logged.
            String url = ForumApi.buildConversationUrl(appContext.forumManager.getModule(moduleId),
                    appContext.forumState.selectedConversation.id);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
