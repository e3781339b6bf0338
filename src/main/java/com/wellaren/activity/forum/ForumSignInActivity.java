/*
 * Signs in from the user name and password fields inside a ForumActionTask. On success it keeps
 * the account and starts the module's session, and the task receives the login result either way.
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
 * Signs in to the module of ARG_MODULE_ID. The account store keeps the credentials that the server
 * accepts, and the module's session is set up for that user.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    public void signIn(View button) {
        final String userName = ((EditText) findViewById(R.id.user_name)).getText().toString();
        final String password = ((EditText) findViewById(R.id.password)).getText().toString();

        new ForumActionTask(this) {
            @Override
            public ForumApi.ActionResult call() throws Exception {
                // login takes no module id, so the module must be made active first, or the
                // credentials go to whichever module was active before.
                appContext.moduleManager.setActiveModule(moduleId);
                ForumApi.ActionResult result = appContext.forumManager.login(userName, password);
                if (result.success) {
                    // Only credentials the server accepted are stored, and they are stored before
                    // initSession sets up the session for this module.
                    appContext.accountStore.store(appContext.forumManager.getModule(moduleId), userName, password);
                    appContext.forumManager.initSession(moduleId);
                }
                return result;
            }
        }.execute();
    }
}
