/*
 * Shows a paged, pull-to-refresh list of forum topics, with optional forum rows, for one module
 * inside a hosting activity. LoadTopicsTask fetches the next page off the main thread through
 * appContext.forumManager, picking the call by displayMode. It then turns the results into
 * ForumItem rows appended to ForumTopicAdapter. The fields page, hasMore, loading and loadTask are
 * shared by the task, the scroll listener and the refresh paths: a refresh resets page to -1 and
 * starts a new task, and reaching the list end loads the next page only after the previous task
 * finished.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.HashTagApps.VideoPlayer.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.core.api.ForumApi;
import app.core.common.AsyncTaskCompat;
import app.core.common.ColorShade;
import app.core.common.MenuIconTinter;
import app.core.constants.AppConstants;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumTopic;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Implemented by the host activity; onAttach casts the activity to it and openTopicAt calls it
     * with a topic row's module, forum and topic ids.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * An animation does not change a view's visibility, so without this listener the progress bar
     * would show again once the fade-out ends; setting GONE at the end keeps it hidden.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    }

    /**
     * Holds forum rows and topic rows in one list; the row kind comes from each ForumItem's type,
     * and getView binds each kind through the ViewHolder stored in the row's tag.
     */
    public class ForumTopicAdapter extends ArrayAdapter<ForumItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int itemLayoutId;

        /**
         * resource is handed to ArrayAdapter, but getView inflates its own layouts:
         * theme-dependent card layouts for forum rows and rowLayoutId for topic rows, so
         * rowLayoutId decides how topic cards look. The inflater comes from the application
         * context.
         */
        public ForumTopicAdapter(Context context, int resource, List<ForumItem> items, int rowLayoutId) {
            super(context, resource, items);
            appContext = (ApplicationContext) context.getApplicationContext();
            itemLayoutId = rowLayoutId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The ItemType ordinal serves as the view type, so the list only offers a recycled row
         * built for the same kind of item and a forum row's holder is never bound as a topic.
         */
        @Override
        public int getItemViewType(int position) {
            return adapter.getItem(position).type.ordinal();
        }

        /**
         * Two view types, one per ItemType used here (Forum and Topic); each ordinal returned by
         * getItemViewType must stay below this count.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is null when the list has no recycled row of this type; then a new row
            // is inflated and its ViewHolder is created and stored as the tag, otherwise the
            // stored holder is reused.
            View v = convertView;

            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {

                try {

                    ViewHolder holder;

                    if (v == null) {

                        // The forum card is picked by the current theme at inflate time; a
                        // recycled row keeps the layout it was first inflated with.
                        if (appContext.themeManager.isDarkTheme()) {
                            v = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            v = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();

                        holder.browseIcon = (ImageView) v.findViewById(androidx.media.R.id.icon);
                        holder.browseTitleView = (TextView) v.findViewById(androidx.media.R.id.title);

                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) v.getTag();
                    }

                    ForumItem forum = adapter.getItem(position);

                    holder.browseTitleView.setText(forum.forumName);

                    // Forum rows take the footer color only when the module tracks unread state,
                    // the user is signed in and the forum has no new posts; any other case,
                    // including a signed-out user, shows the full title color. Title and icon
                    // always get the same color.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.hasUnreadTracking() && forumModule.isSignedIn() && !forum.isNew)
                        {
                            holder.browseTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.browseTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.hasUnreadTracking() && forumModule.isSignedIn() && !forum.isNew)
                        {
                            holder.browseTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.browseTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    // Any exception during binding is logged and the row is still returned,
                    // possibly only partly bound.
                    ErrorLogger.logException(ex);
                }
            } else {

                try {
                    ViewHolder holder;

                    if (v == null) {

                        // Topic rows use the layout given to the constructor, so the dark or light
                        // card follows the theme at the time the adapter was made.
                        v = inflater.inflate(itemLayoutId, null, false);

                        holder = new ViewHolder();

                        holder.topicTitle = (TextView) v.findViewById(R.id.topictitle);
                        holder.replyCountView = (TextView) v.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) v.findViewById(R.id.reply_icon);
                        holder.breakerView = (ImageView) v.findViewById(R.id.breaker);
                        holder.likeCountView = (TextView) v.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) v.findViewById(R.id.like_icon);
                        holder.breakerView3 = (ImageView) v.findViewById(R.id.breaker3);
                        holder.viewCountView = (TextView) v.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) v.findViewById(R.id.view_icon);
                        holder.breakerView2 = (ImageView) v.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) v.findViewById(R.id.subscribe_icon);
                        holder.authorView = (TextView) v.findViewById(R.id.topicauthor);
                        holder.shortContentView = (TextView) v.findViewById(R.id.shortcontent);
                        holder.timeView = (TextView) v.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) v.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) v.findViewById(R.id.topic_sticky);
                        holder.annIcon = (ImageView) v.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) v.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) v.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView) v.findViewById(R.id.forumtitle);

                        v.setTag(holder);
                    } else {
                        holder = (ViewHolder) v.getTag();
                    }

                    final ForumItem topic = adapter.getItem(position);

                    // Same dimming rule as forum rows: with unread tracking on and a signed-in
                    // user, topics that are not new take the footer color.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.hasUnreadTracking() && forumModule.isSignedIn() && !topic.isNew)
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        else
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));

                    } else {
                        if (forumModule.hasUnreadTracking() && forumModule.isSignedIn() && !topic.isNew)
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        else
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }

                    // Both branches set the strike-through flag explicitly because a recycled row
                    // keeps the paint flags of the topic it showed before; OR adds the flag and
                    // AND with its complement removes it, leaving other flags as they are.
                    if (topic.isDeleted)
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                    holder.topicTitle.setText(topic.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from display name to login name to user id; if all
                    // three are null the field is cleared so a recycled row shows no earlier name.
                    String author = topic.authorName;
                    if (author == null)
                        author = topic.authorLoginName;
                    if (author == null)
                        author = topic.authorUserId;
                    if (author == null)
                        holder.authorView.setText("");
                    else
                        holder.authorView.setText(author);

                    // Each count and its icon show only when the count is above zero; a count of 0
                    // hides both. The like separator breakerView3 follows the like count.
                    if (topic.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(topic.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (topic.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(topic.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (topic.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(topic.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breakerView3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breakerView3.setVisibility(View.GONE);
                    }

                    // The time shown is the last reply time when present, otherwise the post time.
                    // A date on the current day is shown as a time of day, any other as a date,
                    // both in the device's default time zone.
                    Date date = (topic.lastReplyTime != null ? topic.lastReplyTime : topic.postTime);

                    if (date != null) {

                        holder.timeView.setVisibility(View.VISIBLE);

                        if (DateUtils.isSameDay(date, new Date())) {
                            holder.timeView.setText(DateUtils.formatTime(
                                    appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateUtils.formatDate(
                                    appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date the time view stays visible with empty text, so it still
                        // counts as visible in the separator logic below.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }


                    if (topic.shortContent != null && topic.shortContent.length() > 0) {
                        holder.shortContentView.setText(topic.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is loaded into the drawee view; otherwise the theme's
                    // default avatar drawable is set, which also replaces an image left by a
                    // recycled row.
                    if (topic.avatarUrl != null && topic.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(topic.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme())
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        else
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                    }

                    if (topic.isClosed)
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.closeIcon.setVisibility(View.GONE);

                    if (topic.isTop)
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    else
                        holder.stickyIcon.setVisibility(View.GONE);

                    if (topic.isAnnouncement)
                        holder.annIcon.setVisibility(View.VISIBLE);
                    else
                        holder.annIcon.setVisibility(View.GONE);

                    // Separators between reply count, view count and time are reset, then set from
                    // how many of the three are visible. The time view is made visible on both
                    // date branches above, so both counts visible gives rightCount 3 and both
                    // separators, one count gives 2 and only breakerView2, and no counts gives 1
                    // and neither.
                    holder.breakerView.setVisibility(View.GONE);
                    holder.breakerView2.setVisibility(View.GONE);
                    int rightCount = 0;
                    if (holder.replyCountView.getVisibility() == View.VISIBLE)
                        rightCount += 1;
                    if (holder.viewCountView.getVisibility() == View.VISIBLE)
                        rightCount += 1;
                    if (holder.timeView.getVisibility() == View.VISIBLE)
                        rightCount += 1;

                    if (rightCount == 3) {
                        holder.breakerView.setVisibility(View.VISIBLE);
                        holder.breakerView2.setVisibility(View.VISIBLE);
                    } else if (rightCount == 2) {
                        // Among the two-visible cases, only reply and view counts without the time
                        // shows breakerView alone; every other pair shows breakerView2 alone.
                        if (holder.replyCountView.getVisibility() == View.VISIBLE) {
                            if (holder.viewCountView.getVisibility() == View.VISIBLE) {
                                if (holder.timeView.getVisibility() == View.GONE) {
                                    holder.breakerView.setVisibility(View.VISIBLE);
                                    holder.breakerView2.setVisibility(View.GONE);
                                } else {
                                    holder.breakerView.setVisibility(View.GONE);
                                    holder.breakerView2.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.breakerView.setVisibility(View.GONE);
                                holder.breakerView2.setVisibility(View.VISIBLE);
                            }
                        } else {
                            holder.breakerView.setVisibility(View.GONE);
                            holder.breakerView2.setVisibility(View.VISIBLE);
                        }
                    }

                    if (topic.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }

            return v;
        }

    }

    /**
     * Caches the child views of one row so getView skips findViewById on reuse; a topic row fills
     * the topic fields, a forum row only browseTitleView and browseIcon, and the rest stay null.
     */
    public class ViewHolder {
        public TextView topicTitle;
        public TextView authorView;
        public TextView replyCountView;
        public ImageView replyIcon;
        public ImageView breakerView;
        public TextView likeCountView;
        public ImageView likeIcon;
        public ImageView breakerView3;
        public TextView viewCountView;
        public ImageView viewIcon;
        public ImageView breakerView2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContentView;
        public TextView timeView;
        public ImageView stickyIcon;
        public ImageView annIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
        public TextView browseTitleView;
        public ImageView browseIcon;
    }

    /**
     * Loads the next page for the current displayMode. Started from onActivityCreated, the scroll
     * listener, both refresh paths and onActivityResult, it reads and writes the fragment's page,
     * hasMore, loading and adapter fields.
     */
    public class LoadTopicsTask extends AsyncTaskCompat<Void, Void, Boolean> {
        /**
         * success stays true unless a StartedBy or RepliedBy result reports failure; errorMessage
         * carries that result's message. forums is filled only for the first page in Subscribed
         * mode.
         */
        public boolean success = true;
        public String errorMessage;
        public List<ForumInfo> forums;

        /**
         * topics and announcements hold the pinned and announcement topics, fetched only for the
         * first page in Browse mode; list holds the page's regular topics.
         */
        public List<ForumTopic> topics;
        public List<ForumTopic> announcements;
        public List<ForumTopic> list;

        @Override
        public void onPreExecute() {
            // Set before the background work starts so the scroll listener does not begin a second
            // load while this one runs.
            loading = true;

            // A load from page 0, as after a refresh, starts paging over: more pages may exist
            // again, and the footer that the last page removed comes back.
            if (page == -1) {
                hasMore = true;
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView);
            }

            // The full progress bar appears only when the list is empty; a later page loads under
            // the rows already shown, with the footer row visible.
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page counts the last page that loaded and is raised only in onPostExecute after
                // success, so a failed load asks for the same page again. Example: after a refresh
                // page is -1, so newPage is 0.
                int newPage = page + 1;

                // Configuration and session are loaded lazily by the first load that finds them
                // missing. Without a session, the stored credentials for the module are used to
                // log in first when not already logged in.
                if (forumModule.configuration == null)
                    appContext.forumManager.loadConfiguration(moduleId);

                if (forumModule.session == null) {
                    if (!appContext.forumManager.isLoggedIn()) {
                        String storedUserName = appContext.accountStore.getUserName(forumModule);
                        String storedPassword = appContext.accountStore.getPassword(forumModule);
                        appContext.forumManager.login(storedUserName, storedPassword);
                    }
                    appContext.forumManager.initSession(moduleId);
                }

                // Browse mode on page 0 also fetches pinned topics with filter "TOP" and
                // announcements with "ANN"; every page then fetches the unfiltered topics with an
                // empty filter.
                if (displayMode == AppConstants.DisplayMode.Browse) {
                    if (newPage == 0) {
                        this.topics = appContext.forumManager.getTopics(moduleId, forumId, newPage, pageSize, "TOP");

                        this.announcements = appContext.forumManager.getTopics(moduleId, forumId, newPage, pageSize, "ANN");
                    }

                    this.list = appContext.forumManager.getTopics(moduleId, forumId, newPage, pageSize, "");
                } else if (displayMode == AppConstants.DisplayMode.Subscribed) {
                    this.list = appContext.forumManager.getSubscribedTopics(moduleId, newPage, pageSize);

                    // Subscribed forums are reloaded only with the first page; they become forum
                    // rows above the topic rows.
                    if (newPage == 0) {
                        appContext.forumManager.loadSubscribedForums(moduleId);

                        this.forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == AppConstants.DisplayMode.Participated) {
                    this.list = appContext.forumManager.getParticipatedTopics(moduleId, newPage, pageSize, userName, userId);
                } else if (displayMode == AppConstants.DisplayMode.Unread) {
                    this.list = appContext.forumManager.getUnreadTopics(moduleId, newPage, pageSize);
                } else if (displayMode == AppConstants.DisplayMode.Timeline) {
                    this.list = appContext.forumManager.getLatestTopics(moduleId, newPage, pageSize);
                } else if (displayMode == AppConstants.DisplayMode.StartedBy) {
                    // StartedBy and RepliedBy come as one result without paging, so hasMore is
                    // cleared and no later page is requested. A null result leaves list null and
                    // success true.
                    ForumApi.Result<List<ForumTopic>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        list = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }

                    hasMore = false;

                } else if (displayMode == AppConstants.DisplayMode.RepliedBy) {
                    ForumApi.Result<List<ForumTopic>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        list = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }

                    hasMore = false;

                } else if (displayMode == AppConstants.DisplayMode.Search) {
                    list = appContext.forumManager.searchTopics(moduleId, newPage, pageSize, searchQuery);
                }


            } catch (Exception ex) {
                // Any exception returns false, which onPostExecute shows as the generic error
                // message with the empty view.
                ErrorLogger.logException(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {

                // Once the fragment is no longer attached, getString, getActivity and the views
                // may not be usable, so the result is dropped.
                if (!isAdded())
                    return;

                // On a failure reported by the server, rows already shown are kept; the empty view
                // appears only when there are none.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage))
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    loading = false;
                    fadeOutProgressBar();
                } else {


                    if (result != null && result) {

                        // Nothing came back at all: the list is hidden and the page counter is
                        // left unchanged, so the next load asks for the same page.
                        if (list == null && forums == null) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loading = false;
                            fadeOutProgressBar();

                            return;
                        }

                        // The counter is advanced here, so on the first load page goes from -1 to
                        // 0 and the pinned-row block below runs.
                        page++;

                        // Pinned topics and then announcements are each inserted at index 0, so
                        // each group appears in reverse order and announcements sit above pinned
                        // topics. Example: list [C], topics [A, B] and announcements [X] give [X,
                        // B, A, C]. Deleted ones are skipped.
                        if (page == 0) {
                            if (this.topics != null && this.topics.size() > 0) {
                                for (ForumTopic t : this.topics) {
                                    if (!t.isDeleted) {
                                        t.isTop = true;
                                        list.add(0, t);
                                    }
                                }
                            }
                            if (this.announcements != null && this.announcements.size() > 0) {
                                for (ForumTopic t : this.announcements) {
                                    if (!t.isDeleted) {
                                        t.isAnnouncement = true;
                                        list.add(0, t);
                                    }
                                }
                            }
                        }

                        // Forum rows come first, then one topic row per ForumTopic, copying the
                        // fields the row view and the context actions read.
                        List<ForumItem> items = new ArrayList<ForumItem>();

                        if (forums != null && forums.size() > 0) {
                            for (ForumInfo forum : forums) {

                                ForumItem item = new ForumItem();

                                item.type = ForumItem.ItemType.Forum;
                                item.forumId = forum.id;
                                item.forumName = forum.name;
                                item.isNew = forum.isNew;

                                items.add(item);
                            }
                        }

                        for (ForumTopic topic : list) {

                            ForumItem item = new ForumItem();

                            item.type = ForumItem.ItemType.Topic;
                            item.forumId = topic.forumId;
                            item.topicId = topic.topicId;
                            item.title = topic.title;
                            item.isTop = topic.isTop;
                            item.isAnnouncement = topic.isAnnouncement;
                            item.isClosed = topic.isClosed;
                            item.isDeleted = topic.isDeleted;
                            item.replyCount = topic.replyCount;
                            item.isNew = topic.isNew;
                            item.viewCount = topic.viewCount;
                            item.authorName = topic.authorName;
                            item.authorLoginName = topic.authorLoginName;
                            item.authorUserId = topic.authorUserId;
                            item.likeCount = topic.likeCount;
                            item.lastReplyTime = topic.lastReplyTime;
                            item.postTime = topic.postTime;
                            item.shortContent = topic.shortContent;
                            item.avatarUrl = topic.avatarUrl;
                            item.isSubscribed = topic.isSubscribed;
                            item.canClose = topic.canClose;
                            item.canDelete = topic.canDelete;
                            item.canStick = topic.canStick;
                            item.canMove = topic.canMove;
                            item.canApprove = topic.canApprove;
                            item.isApproved = topic.isApproved;
                            item.canRename = topic.canRename;

                            items.add(item);
                        }

                        // The adapter is created once, with the card layout for the current theme,
                        // and later pages are appended with addAll. The list gets the adapter
                        // again when it has none, as after its view was recreated.
                        if (adapter == null) {

                            if (appContext.themeManager.isDarkTheme())
                                adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                            else
                                adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);


                            listView.setAdapter(adapter);
                        } else {

                            adapter.addAll(items);

                            if (listView.getAdapter() == null)
                                listView.setAdapter(adapter);
                        }

                        // A page shorter than pageSize is taken as the last one. Example: with
                        // pageSize 20, a page of 13 topics clears hasMore, the footer is removed
                        // and onScroll starts no further load.
                        if (list.size() < pageSize)
                            hasMore = false;

                        if (!hasMore)
                            listView.removeFooterView(footerView);

                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        // After the first page the list is scrolled to the first row below the
                        // spacer header.
                        if (page == 0)
                            listView.setSelectionAfterHeaderView();

                        // loading is cleared once a load has ended, here and on the failure paths.
                        // Until then, onScroll will not start another load.
                        loading = false;

                        fadeOutProgressBar();

                    } else {
                        // error

                        Toast.makeText(getActivity(),
                                getString(R.string.standard_error_message), Toast.LENGTH_LONG)
                                .show();

                        // When doInBackground returned false, the generic error message is shown
                        // and the list is hidden even if earlier rows exist.
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);

                        loading = false;
                        fadeOutProgressBar();
                    }

                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Subscribes to or unsubscribes from the topic at an adapter position, the opposite of its
     * current flag, and restores the flag if the server call does not succeed.
     */
    public class ToggleSubscribeTask extends AsyncTaskCompat<Void, Void, ForumApi.ActionResult> {
        public int position;
        public ForumItem item;


        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();

            try {
                // Only topic rows can be subscribed; a missing item or any other row cancels the
                // task. An exception here is logged.
                item = adapter.getItem(position);
                if (item == null || item.type != ForumItem.ItemType.Topic)
                    cancel(false);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ForumApi.ActionResult doInBackground(Void... params) {
            try {

                // The item's flag is flipped before the server call. onPostExecute restores it if
                // the call fails or throws.
                if (item.isSubscribed) {
                    item.isSubscribed = false;

                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;

                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);


                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.ActionResult result) {
            // The progress bar shown in onPreExecute is faded on every outcome. On a null or
            // failed result the flag flipped in doInBackground is flipped back and the list
            // rebound, and the server message is shown when present, otherwise the generic error.
            fadeOutProgressBar();
            if (result == null || !result.success) {
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message))
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG)
                            .show();
                else
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message), Toast.LENGTH_LONG)
                            .show();
            }
        }
    }

    public ApplicationContext appContext;
    public ForumTopicAdapter adapter;
    public ForumModule forumModule;

    public String forumId;
    public long moduleId;
    public ObservableListView listView;

    public String userName;
    public String userId;
    public String searchQuery;
    public AppConstants.DisplayMode displayMode;
    public OnTopicSelectedListener listener;
    public TextView emptyView;
    public View footerView;

    /**
     * headerCount is 1 when a spacer header sits above the rows and 0 otherwise; every click and
     * menu handler subtracts it from a list position to get the adapter position.
     */
    public int headerCount;
    /**
     * The most recent load; refresh and scroll start a new one only when it is null or finished.
     */
    public LoadTopicsTask loadTask;

    public View headerView;
    public MainActivity mainActivity;

    public FloatingActionButton floatingButton;

    /**
     * Used only by onRefresh to stop the swipe spinner after a fixed delay.
     */
    public final Handler handler = new Handler();

    public MultiSwipeRefreshLayout swipeRefresh;

    public SearchView searchView;
    public MenuItem searchMenuItem =  null;
    /**
     * hasMore and loading gate the scroll listener: another page is fetched only while hasMore is
     * true and no load is running.
     */
    public boolean hasMore = true;
    public boolean loading = false;

    /**
     * page is -1 before any page has loaded; each successful load raises it by one, and the
     * refresh paths reset it to -1 so the next load asks for page 0. pageSize is the number of
     * topics requested per page.
     */
    public int page = -1;
    public int pageSize = 20;
    /**
     * Set in onCreateOptionsMenu to whether displayMode is Browse; it decides whether the floating
     * button is shown and whether scrolling hides and shows it.
     */
    public boolean newTopicEnabled = false;

    /**
     * Reads the theme's actionBarSize attribute in pixels, or -1 when the theme does not define
     * it; the TypedArray is recycled after the single read.
     */
    public int getActionBarHeight() {
        final TypedValue typedValue = new TypedValue();
        final int[] actionBarSizeAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
        final TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        final int actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarSize;
    }

    public final View getChildViewAt(int index) {
        View childView = null;
        try {
            // Converts an adapter position to a list position (past the spacer header), then to a
            // child index among the visible rows. It returns null when that row is not laid out.
            index += headerCount;
            // Example: with headerCount 1 and adapter index 5 the list position is 6; if the first
            // visible position is 4, child 2 is returned.
            if (index >= listView.getFirstVisiblePosition() && index <= listView.getLastVisiblePosition())
                childView = listView.getChildAt(index - listView.getFirstVisiblePosition());
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return childView;
    }

    /**
     * Needs the fragment's view; before it exists or after it is gone nothing happens. The bar is
     * set to GONE by HideProgressListener when the fade ends.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens either a topic list or a forum browser for forumId in the parent fragment's child
     * fragment manager, on the back stack. hasParent becomes true when some forum of the module
     * has forumId as its parentId. A non-category forum with no such entry, or a forum equal to
     * currentForumId, opens a ForumTopicFragment in Browse mode; any other opens a
     * ForumBrowseFragment.
     */
    public void navigateToForum(Long moduleId, String forumId, String currentForumId) {
        try {
            ForumModule forumModule = appContext.forumManager.getModule(moduleId);

            ForumInfo currentForum = appContext.forumManager.getForum(moduleId, forumId);
            if (currentForum == null)
                return;

            boolean hasParent = false;
            if (!currentForum.isCategory) {
                for (ForumInfo item : forumModule.forums) {
                    if (item.parentId.equals(forumId)) {
                        hasParent = true;
                        break;
                    }
                }
            }

            // Example: a category forum that is not currentForumId goes to ForumBrowseFragment,
            // while the same forum passed as currentForumId goes to a topic list.
            if ((!currentForum.isCategory && !hasParent) || forumId.equals(currentForumId)) {
                Fragment newFragment = new ForumTopicFragment();

                Bundle args = new Bundle();
                // The two fragments read different argument keys: this one uses the ARG_ keys read
                // in onActivityCreated, the browse fragment gets ForumId and ModuleId.
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", AppConstants.DisplayMode.Browse);

                newFragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

                transaction.replace(R.id.forum_topic_root_frame, newFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // commitAllowingStateLoss lets the transaction run even after the activity saved
                // its state, at the risk that the change is not kept if that state is restored.
                transaction.commitAllowingStateLoss();
            } else {
                Fragment newFragment = new ForumBrowseFragment();

                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);

                newFragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

                transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void openForumAt(int position) {
        try {
            ForumItem forum = adapter.getItem(position);
            // This list's own forum id is passed as currentForumId, so a forum tree's row for its
            // own forum opens that forum's topics.
            navigateToForum(moduleId, forum.forumId, forumId);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Only topic rows go on. The chosen item goes into the shared forumState before the listener
     * is called, so it is already set when the callback runs.
     */
    public final void openTopicAt(int position) {
        try {
            ForumItem topic = adapter.getItem(position);

            if (topic == null || topic.type != ForumItem.ItemType.Topic)
                return;

            this.appContext.forumState.selectedItem = topic;

            listener.onTopicSelected(moduleId, topic.forumId, topic.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Wires this fragment as the SearchView's query and close listener and attaches the host
     * activity's searchable configuration when the search service is available. Called from
     * onCreateOptionsMenu after searchView is taken from the menu item.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);

            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Shares a topic row as plain text through the system chooser: the title as subject, and the
     * title, a blank line and the topic's web URL as body. Forum rows and missing items are
     * ignored; errors as well as exceptions are logged.
     */
    public final void shareTopic(int position) {
        try {
            ForumItem topic = adapter.getItem(position);

            if (topic == null)
                return;
            else if (topic.type != ForumItem.ItemType.Topic)
                return;

            String webUrl = ForumApi.buildTopicUrl(forumModule, topic.topicId, topic.title, topic.forumId, topic.isAnnouncement);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, topic.title);
            intent.putExtra(Intent.EXTRA_TEXT,
                    topic.title + "\n\n" + webUrl);
            intent.setType("text/plain");

            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    public final void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The row's subscribe icon is switched at once, before the background call flips the item's
     * flag; getChildViewAt finds the on-screen row for the adapter position. ToggleSubscribeTask
     * then makes the server call and rebinds the list on failure.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem topic = adapter.getItem(position);

            if (topic.isSubscribed)
            {
                ImageView imageView = (ImageView)getChildViewAt(position).findViewById(R.id.subscribe_icon);
                imageView.setVisibility(View.GONE);
            }
            else
            {
                ImageView imageView = (ImageView)getChildViewAt(position).findViewById(R.id.subscribe_icon);
                imageView.setVisibility(View.VISIBLE);
            }

            new ToggleSubscribeTask(position).execute();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Runs after onCreate and onViewCreated: reads the arguments, sets the active module, builds
     * the spacer header, floating button, listeners and footer, then either starts the first load
     * or, when a finished load already exists, shows its adapter again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");

            appContext.moduleManager.setActiveModule(moduleId);
            forumModule = appContext.forumManager.getModule(moduleId);

            // displayMode selects which forumManager call LoadTopicsTask makes; forumId is read
            // only when present, since modes such as Subscribed or Search do not carry one forum.
            displayMode = (AppConstants.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            if (args.containsKey("ARG_FORUM_ID"))
                forumId = args.getString("ARG_FORUM_ID");

            View v = getView();

            emptyView = (TextView) v.findViewById(R.id.empty);
            listView = (ObservableListView) v.findViewById(R.id.list);

            // Inside ForumSearchActivity or MainActivity a plain spacer row is added above the
            // items, pushing the first row down. Its height is the action bar height plus 54 dp in
            // MainActivity and plus 4 dp in ForumSearchActivity; being clickable, it takes taps
            // without selecting a row.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity ||
                getActivity() instanceof MainActivity) {
                headerCount = 1;

                int headerMargin = 0;

                if (getActivity() instanceof MainActivity) {
                    headerMargin += 50;
                }

                headerMargin += 4;

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, headerMargin)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            listView.setScrollViewCallbacks(this);

            floatingButton = (FloatingActionButton) v.findViewById(R.id.float_action_button);

            try {
                // The button takes the theme's color string, and the pressed color is that color
                // darkened by 0.2. A color that fails to parse is logged and the button keeps its
                // own colors.
                floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorShade.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }


            // newTopicEnabled can still be false here if the options menu is not yet created;
            // onCreateOptionsMenu sets it and shows or hides the button again.
            if (newTopicEnabled) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            } else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }

            floatingButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Signed-out users go to sign-in; signed-in users open the new-topic screen
                    // with request code 4, which onActivityResult handles to reload the list.
                    if (!forumModule.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // List and empty view both stay hidden until the first load ends and decides which to
            // show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick (AdapterView<?> adapterView, View view,
                                         int position, long id) {

                    // position counts the spacer header, so headerCount is subtracted before the
                    // adapter is indexed; with the header, the first row is at list position 1 and
                    // adapter position 0.
                    if (((ForumItem)adapterView.getItemAtPosition(position)).type == ForumItem.ItemType.Forum)
                        openForumAt(position - headerCount);
                    else
                        openTopicAt(position - headerCount);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    // The last row, which is the footer while more pages remain, coming on screen
                    // triggers the next page. Example: header, 20 topics and footer make 22 rows;
                    // with first visible 15 and 7 visible, 15 + 7 = 22 starts a load.
                    boolean loadMore = hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount;

                    // A load starts only once the first load exists and has finished and while
                    // loading is false, so scrolling never runs two tasks at once.
                    if (loadMore && !loading && loadTask != null && loadTask.getStatus() == AsyncTaskCompat.Status.FINISHED) {
                        loadTask = new LoadTopicsTask();
                        loadTask.execute();
                    }
                }
            });

            // The footer is added only while more pages may exist; on a view recreated after the
            // last page, none is added.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                // Clickable, as the spacer header is, so a tap on the footer opens no row.
                footerView.setClickable(true);
                listView.addFooterView(footerView);
            }



            // A view recreated while this fragment instance lives, as on return from the back
            // stack, reuses the loaded adapter instead of reloading. If the earlier task is still
            // running, its onPostExecute sets the adapter later. Only a fragment with no task yet
            // starts the first load.
            if (loadTask != null) {
                if (loadTask.getStatus() == AsyncTaskCompat.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 is the one used to open the new-topic screen; only result code 1 clears
        // the rows and reloads from the first page.
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter !=null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                page = -1;

                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnTopicSelectedListener; otherwise attaching fails
            // with a ClassCastException naming the activity.
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu selections are offered to each fragment until one handles them, so only the
        // fragment visible to the user acts; the others return false and let the selection pass
        // on.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            try {

                if (item.getItemId() == R.id.menu_toggle_subscribe) {

                    // The menu info position includes the spacer header, so headerCount is
                    // subtracted to get the adapter position.
                    toggleSubscribe(info.position - headerCount);

                    return true;

                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);

                    return true;

                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {


                    return true;

                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {

                    return true;

                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {

                    return true;

                } else {
                    return super.onContextItemSelected(item);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
                return super.onContextItemSelected(item);
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's options menu callbacks would not run, and the search,
        // refresh and new-thread items would not appear.
        setHasOptionsMenu(true);

        // mainActivity stays null in other hosts, and onUpOrCancelMotionEvent then skips the
        // toolbar and bottom bar handling.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        // appContext is set here, before onActivityCreated and the menu callbacks that use it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // The menu info position counts the spacer header, so headerCount is subtracted before
            // indexing the adapter.
            ForumItem topic = adapter.getItem(info.position - headerCount);

            // The menu header shows the topic title when it has one. Subscribe toggling is hidden
            // for signed-out users; the other entries remain.
            if (topic.title != null)
                menu.setHeaderTitle(topic.title);

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);

            if (!forumModule.isSignedIn()) {
                toggleSubscribeItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {

            // Tracing the branches, the search item ends visible only when the user is signed in
            // or the module allows guest search and the host is MainActivity, and only then is the
            // SearchView set up.
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.settingsManager.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (forumModule.isSignedIn() || forumModule.allowsGuestSearch()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }


            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

            MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);

            // The new-thread item and the floating button are offered only in Browse mode, the one
            // mode tied to a single forum.
            newThreadItem.setVisible(displayMode == AppConstants.DisplayMode.Browse);

            newTopicEnabled = displayMode == AppConstants.DisplayMode.Browse;

            if (newTopicEnabled) {
                floatingButton.show(false);
            } else {
                floatingButton.hide(false);
            }

            // Icons are tinted white when ColorUtils gives white as the foreground color for the
            // theme's action bar background, and grey600 otherwise.
            if (ColorUtils.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);

                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThreadItem, com.just.agentweb.R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);

                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThreadItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscribe toggling is offered through the row context menu, not here.
            MenuItem toggleSubscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            toggleSubscribeItem.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Same as the floating button: sign-in when signed out, otherwise the new-topic screen
            // under request code 4.
            case R.id.menu_new_thread: {
                if (!forumModule.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }

                break;
            }
            case R.id.menu_refresh: {
                // A refresh is ignored while a load runs. In Subscribed mode the module's
                // subscriptions are reset in forumManager first; then rows are cleared and page
                // goes back to -1, so the next load asks for page 0 with its pinned rows or
                // forums.
                if (loadTask == null || loadTask.getStatus() == AsyncTaskCompat.Status.FINISHED) {
                    if (displayMode == AppConstants.DisplayMode.Subscribed)
                        appContext.forumManager.resetSubscriptions(moduleId);

                    if (adapter !=null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;

                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            }
        }

        // Both handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh item is re-enabled each time the menu is prepared.
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Submitting opens ForumSearchActivity with the module and query and collapses the
        // expanded search view. Returning true marks the query as handled, so the SearchView does
        // not launch its own search.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();

        return true;
    }

    @Override
    public void onRefresh() {

        // The swipe spinner is stopped after 1000 ms whatever the load state; load progress shows
        // through the progress bar and footer instead. The reload rules match the refresh menu
        // item.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == AsyncTaskCompat.Status.FINISHED) {
            if (displayMode == AppConstants.DisplayMode.Subscribed)
                appContext.forumManager.resetSubscriptions(moduleId);

            if (adapter !=null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;

            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        appContext.analyticsTracker.trackScreen(AppConstants.Screen.FeedArticleView);

        // The host activity may have an app bar search field; a tap on it expands the search menu
        // item from onCreateOptionsMenu, and the field is shown only in search bar mode 2.
        TextView appBarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);

        if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.settingsManager.getSearchBarMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }


        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView carry out its default close behavior.
        return false;
    }

    @Override
    public void onDownMotionEvent() {


    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Called when a touch gesture ends: a scroll state of UP hides the floating button and, in
     * MainActivity, the toolbar and bottom bar; DOWN shows them again. The visibility checks keep
     * a hide or show from running when already in that state.
     */
    @Override
    public void onUpOrCancelMotionEvent (ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (newTopicEnabled && !floatingButton.isHidden()) {
                floatingButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (newTopicEnabled && floatingButton.isHidden()) {
                floatingButton.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomBarController.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomBarController.show();
                }
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling; searching
        // happens only on submit.
        return false;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        // Sets up pull-to-refresh with this fragment as listener. The spinner's start and end
        // positions both move down by the action bar height plus 50 dp; for example, with a 168 px
        // action bar and 50 dp at 150 px, both move by 318 px. List and empty view are registered
        // as the swipeable children, and the background follows the theme.
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int offset = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50);

        swipeRefresh.setProgressViewOffset(false, start + offset, end + offset);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

}
