/*
 * Configures Fresco's image pipeline, then creates the one set of managers for the process. Every
 * screen reaches these by casting getApplicationContext() to this class and reading its public
 * fields.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.manager.AccountStore;
import app.core.manager.AnalyticsTracker;
import app.core.manager.BottomBarController;
import app.core.manager.ForumManager;
import app.core.manager.ForumState;
import app.core.manager.ModuleManager;
import app.core.manager.SettingsManager;
import app.core.manager.ThemeManager;

/**
 * The app's Application: it holds the managers the screens share.
 */
public class ApplicationContext extends Application {
    /**
     * These fields stay null until onCreate has run, so screens can rely on them only once the
     * application is created.
     */
    public ThemeManager themeManager;
    public SettingsManager settingsManager;
    public ModuleManager moduleManager;
    public ForumManager forumManager;
    public AccountStore accountStore;
    public AnalyticsTracker analyticsTracker;
    public BottomBarController bottomBarController;
    public ForumState forumState;

    @Override
    public void onCreate() {
        super.onCreate();

        // Fresco's Java memory and transcoder, so no native library is needed.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Initializing in Application.onCreate puts the image pipeline in place before any
        // activity is created.
        Fresco.initialize(this, config, null, false);

        themeManager = new ThemeManager(this);
        settingsManager = new SettingsManager(this);
        moduleManager = new ModuleManager(this);
        // The forum manager is given the module manager, so the module manager must be built
        // first.
        forumManager = new ForumManager(moduleManager);
        accountStore = new AccountStore(this);
        analyticsTracker = new AnalyticsTracker();
        bottomBarController = new BottomBarController();
        forumState = new ForumState();
    }
}
