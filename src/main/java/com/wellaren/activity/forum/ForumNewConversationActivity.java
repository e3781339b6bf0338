/*
 * Sends a new private conversation from the form. The recipients field is split into names, and
 * the names, subject and body go with the module id to the forum manager inside a
 * ForumActionTask's call().
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.HashTagApps.VideoPlayer.R;
import com.wellaren.context.ApplicationContext;

import app.core.api.ForumApi;

/**
 * Sends a new conversation to the recipients, user names separated by commas. Result code 1 tells
 * the conversation box to reload.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        appContext = (ApplicationContext) getApplicationContext();
        // Without the extra, the module id is 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    public void send(View button) {
        // Trimming first and then splitting on commas with any spaces around them turns " alice ,
        // bob " into ["alice", "bob"]. A trailing comma adds nothing, but an empty field gives one
        // empty name.
        final String[] recipients = ((EditText) findViewById(R.id.recipients)).getText().toString().trim().split("\\s*,\\s*");
        final String subject = ((EditText) findViewById(R.id.subject)).getText().toString();
        final String body = ((EditText) findViewById(R.id.body)).getText().toString();

        new ForumActionTask(this) {
            @Override
            public ForumApi.ActionResult call() throws Exception {
                return appContext.forumManager.newConversation(moduleId, recipients, subject, body);
            }
        }.execute();
    }
}
