/*
 * Posts a new topic from the subject and body fields. The module and forum ids come from the
 * launch intent in onCreate, and post hands all four values to the forum manager inside a
 * ForumActionTask.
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
 * Posts a new topic into the forum of ARG_FORUM_ID. Result code 1 tells the list to reload.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // This is null when the intent carries no forum id, and the module id falls back to 0.
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
    }

    public void post(View button) {
        // The fields are read on the main thread when the button is pressed, so call() works on
        // these final copies instead of touching views.
        final String subject = ((EditText) findViewById(R.id.subject)).getText().toString();
        final String body = ((EditText) findViewById(R.id.body)).getText().toString();

        new ForumActionTask(this) {
            @Override
            public ForumApi.ActionResult call() throws Exception {
                return appContext.forumManager.newTopic(moduleId, forumId, subject, body);
            }
        }.execute();
    }
}
