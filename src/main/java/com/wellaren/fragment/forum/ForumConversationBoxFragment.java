/*
 * Shows a paged list of forum conversations for one module, whose id comes from the
 * "ARG_MODULE_ID" argument. onActivityCreated builds the list with an action-bar-sized spacer
 * header and a loading footer. It then either starts the first ConversationLoadTask or reattaches
 * the adapter of a task that already finished. Each task fetches page + 1 in the background,
 * appends the rows to the shared adapter, advances page and drops the footer after a short page.
 * Scrolling to the end, the refresh item and a result from the new-conversation screen all start
 * further tasks through the shared page, hasMore and loadTask fields. A tap stores the
 * conversation in the app-wide forum state and reports it to the host activity.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.just.agentweb.R;

import app.core.api.ForumApi;
import core.shared.data.forum.Conversation;
import core.shared.data.forum.ConversationList;
import app.core.common.AsyncTaskCompat;
import app.core.common.MenuIconTinter;
import app.core.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * Set in onAttach from the host activity; openConversation reports every tap through it.
	 */
	public OnConversationSelectedListener listener;
	/**
	 * Current or most recent load; it is null only before the first load. Its FINISHED status
	 * gates scroll and refresh loads, and decides in onActivityCreated whether to restore the list
	 * or start loading.
	 */
	public ConversationLoadTask loadTask;
	public ApplicationContext context;
	public TextView emptyView;
	public ForumModule forumModule;
	public ListView listView;
	public ConversationAdapter adapter;
	public View footerView;
	/**
	 * Index of the last page loaded, or -1 when nothing is loaded. Tasks request page + 1 and
	 * increment it only on success: after two good loads page is 1, so the next request asks for
	 * page 2.
	 */
	public int page = -1;
	/**
	 * A page with fewer rows than this is taken as the last one.
	 */
	public int pageSize = 20;
	/**
	 * Cleared after a short page to stop scroll loading; onPreExecute sets it again when page is
	 * -1.
	 */
	public boolean hasMore = true;
	/**
	 * Checked by the scroll listener before it starts a load, and cleared after a successful load.
	 */
	public boolean loading = false;
	/**
	 * Read from the arguments in onActivityCreated and passed to every conversation request and to
	 * the sign-in and new-conversation intents.
	 */
	public long moduleId;

	// Container Activity must implement this interface
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	public ForumConversationBoxFragment() {
	}

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, falling back to -1 when it is
	 * absent, and recycles the TypedArray before returning.
	 */
	public int getActionBarHeight() {
		final TypedValue tv = new TypedValue();
		final int actionBarSize[] = new int[] { R.attr.actionBarSize };
		final TypedArray actionBarAttr = getActivity().obtainStyledAttributes(
				tv.data, actionBarSize);
		final int ret = actionBarAttr.getDimensionPixelSize(0, -1);
		actionBarAttr.recycle();
		return ret;
	}

	/**
	 * Fades the progress bar out and lets HideProgressListener set it GONE once the animation
	 * ends; does nothing without a view, and any exception is only logged.
	 */
	public final void hideProgress() {
		try {
			if (getView() != null) {
				final ProgressBar progress = (ProgressBar) getView().findViewById(
						com.HashTagApps.VideoPlayer.R.id.progress);
				Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(),
						com.HashTagApps.VideoPlayer.R.anim.fade_out_fast);
				animFadeOut.setAnimationListener(new HideProgressListener(progress));
				progress.startAnimation(animFadeOut);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Keeps the bar so it can be hidden at the end of the fade rather than at its start.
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
	 * The spacer header takes list position 0, so position 1 maps to adapter item 0. The
	 * conversation is stored in forumState before the listener runs, so the host can read it
	 * there.
	 */
	public final void openConversation(int position) {
		Conversation conversation = adapter.getItem(position - 1);
		context.forumState.selectedConversation = conversation;

		listener.onConversationSelected(moduleId, conversation.id);
	}

	/**
	 * Has no null check on getView, so a call without a view throws inside the try and is only
	 * logged.
	 */
	public final void showProgress() {
		try {
			final ProgressBar progress = (ProgressBar) getView().findViewById(
					com.HashTagApps.VideoPlayer.R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Expects context from onCreate and an ARG_MODULE_ID argument; a failure in any step is
		// logged and stops the rest of the setup.
		View rootView = getView();
		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			forumModule = context.forumManager.getModule(moduleId);

			// Hidden until a load finishes and shows whether the list is empty.
			emptyView = (TextView) rootView.findViewById(com.HashTagApps.VideoPlayer.R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (context.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						com.HashTagApps.VideoPlayer.R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(
						com.HashTagApps.VideoPlayer.R.color.main_text_light));
			}

			// Hidden until the first load, or the restore below, decides what to show.
			listView = (ListView) rootView.findViewById(com.HashTagApps.VideoPlayer.R.id.list);
			listView.setVisibility(View.GONE);

			// Spacer as tall as the action bar plus 2dp, so the first row starts below the bar. It
			// is clickable so a tap on it is consumed, and openConversation never sees position 0,
			// which would map to adapter index -1.
			final View actionBarAwareView = new View(getActivity());
			actionBarAwareView.setLayoutParams(new android.widget.AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (getActionBarHeight() + DisplayUtils.dpToPx(
							context, 2))));
			actionBarAwareView.setMinimumHeight(getActionBarHeight());
			actionBarAwareView.setClickable(true);
			listView.addHeaderView(actionBarAwareView);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					openConversation(position);
				}
			});

			// Loads the next page once the last item, footer included, is visible. For example,
			// with header, 20 rows and footer there are 22 items, so first 15 plus 7 visible
			// equals 22 and triggers a load. Requiring a FINISHED task keeps loads from
			// overlapping.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if (!hasMore) {
						return;
					}

					// Both counts are zero before the list has laid out its children.
					if (visibleItemCount <= 0 || totalItemCount <= 0) {
						return;
					}

					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						if (!loading
								&& loadTask != null
								&& loadTask.getStatus() == AsyncTaskCompat.Status.FINISHED) {
							loadTask = new ConversationLoadTask();
							loadTask.execute();
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {

				}
			});

			// Added here, before any setAdapter call, so the footer is part of the list from the
			// start.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(
						com.HashTagApps.VideoPlayer.R.layout.footer_loading, listView, false);
				// Clickable, as the spacer is, so a tap on the footer opens no conversation.
				footerView.setClickable(true);
				listView.addFooterView(footerView);
			}

			// A finished task means its results still sit in adapter, so they are shown again
			// without a request; an empty or missing adapter shows the empty view instead. A task
			// still running will set the adapter itself in onPostExecute.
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
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Request code 8 is the one used to open ForumNewConversationActivity. When that screen
	 * returns result code 1, the list is cleared and paging restarts from page 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 8
				&& resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	/**
	 * The host must implement OnConversationSelectedListener; otherwise the cast fails and is
	 * rethrown with the activity's name.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// App-wide context that supplies forumManager, themeManager and forumState to the fragment
		// and its inner classes.
		context = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(com.HashTagApps.VideoPlayer.R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem menuItemRefresh = menu.findItem(com.HashTagApps.VideoPlayer.R.id.menu_refresh);
			MenuItem menuItemNewConversation = menu.findItem(com.HashTagApps.VideoPlayer.R.id.menu_new_conversation);

			// Both icons are tinted white when the action bar colour needs a white foreground, and
			// grey600 otherwise.
			if (ColorUtils.getForegroundColor(context.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				menuItemRefresh.setIcon(com.HashTagApps.VideoPlayer.R.drawable.refresh);
				MenuIconTinter.tint(context, menuItemRefresh,
						R.color.white);
				menuItemNewConversation.setIcon(com.HashTagApps.VideoPlayer.R.drawable.pencil_outline);
				MenuIconTinter.tint(context, menuItemNewConversation,
						R.color.white);
			} else {
				menuItemRefresh.setIcon(com.HashTagApps.VideoPlayer.R.drawable.refresh);
				MenuIconTinter.tint(context, menuItemRefresh,
						com.HashTagApps.VideoPlayer.R.color.grey600);
				menuItemNewConversation.setIcon(com.HashTagApps.VideoPlayer.R.drawable.pencil_outline);
				MenuIconTinter.tint(context, menuItemNewConversation,
						com.HashTagApps.VideoPlayer.R.color.grey600);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root takes no layout params from the container.
		return inflater.inflate(com.HashTagApps.VideoPlayer.R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case com.HashTagApps.VideoPlayer.R.id.menu_refresh: {
			// Refresh is ignored while a load runs. Setting page to -1 makes the next onPreExecute
			// restore hasMore and the footer.
			if (loadTask == null || (loadTask.getStatus() == AsyncTaskCompat.Status.FINISHED)) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		}
		case com.HashTagApps.VideoPlayer.R.id.menu_new_conversation: {
			// A signed-out user is sent to sign in, with no result expected. A signed-in user
			// opens the new-conversation screen with request code 8, whose result onActivityResult
			// handles.
			if (!forumModule.isSignedIn()){ 
				Intent intent = new Intent(context, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(context, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				startActivityForResult(intent, 8);
			}
			break;
		}
		}

		// Returns the superclass answer even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Enables refresh every time the menu is prepared.
		MenuItem menuItem = menu.findItem(com.HashTagApps.VideoPlayer.R.id.menu_refresh);
		menuItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Caches a row's subviews; it is stored as the row's tag so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public SimpleDraweeView avatarView;
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
	}

	/**
	 * Rows are inflated from rowResourceId in getView. conversations is the list handed to
	 * ArrayAdapter, which keeps that list as its data, so rows added with addAll are also visible
	 * to conversations.get in getView.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {
		public ApplicationContext context;
		public List<Conversation> conversations;
		public LayoutInflater inflater;
		public int layoutResId;

		public ConversationAdapter(Context context, int resource,
				List<Conversation> objects, int rowResourceId) {
			super(context, resource, objects);
			this.context = (ApplicationContext) context.getApplicationContext();
			this.conversations = objects;
			this.layoutResId = rowResourceId;
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View rowView = convertView;

			try {
				// A new row gets its holder built and tagged, while a recycled row reuses the
				// holder from its tag.
				if (rowView == null) {
					rowView = inflater.inflate(layoutResId, null, false);
					holder = new ViewHolder();
					holder.authorView = (TextView) rowView
							.findViewById(com.HashTagApps.VideoPlayer.R.id.conversationauthor);
					holder.timeView = (TextView) rowView
							.findViewById(com.HashTagApps.VideoPlayer.R.id.conversationtime);
					holder.titleView = (TextView) rowView
							.findViewById(com.HashTagApps.VideoPlayer.R.id.conversationtitle);
					holder.contentView = (TextView) rowView
							.findViewById(com.HashTagApps.VideoPlayer.R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) rowView
							.findViewById(com.HashTagApps.VideoPlayer.R.id.usericon);
					rowView.setTag(holder);
				} else {
					holder = (ViewHolder) rowView.getTag();
				}

				Conversation conversation = conversations.get(position);
				String displayName = null;

				// participants maps author names to user maps, read for an "icon_url" string and a
				// "username" byte array. The bytes are decoded with the platform default charset.
				if (conversation.participants != null) {
					String iconUrl = null;
					if (conversation.participants.containsKey(conversation.authorName)) {
						HashMap<String, Object> user = (HashMap<String, Object>) conversation.participants
								.get(conversation.authorName);
						if (user.containsKey("icon_url")) {
							iconUrl = (String) user.get("icon_url");
						}
						if (user.containsKey("username")) {
							byte[] arr = (byte[]) user.get("username");
							displayName = new String(arr);
						}
					}
					
					// A non-empty icon URL loads through Fresco, reusing the view's old
					// controller; otherwise the themed default avatar is shown.
					if (iconUrl != null && iconUrl.length() > 0) {
						Uri uri = Uri.parse(iconUrl);

						DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
								.setAutoPlayAnimations(true)
								.setOldController(holder.avatarView.getController())
								.build();
						holder.avatarView.setController(controller);
					} else {
						if (context.themeManager.isDarkTheme()) {
							holder.avatarView
									.setImageResource(com.HashTagApps.VideoPlayer.R.drawable.default_avatar_dark);
						} else {
							holder.avatarView
									.setImageResource(com.HashTagApps.VideoPlayer.R.drawable.default_avatar_light);
						}
					}
				} else if (context.themeManager.isDarkTheme()) {
					holder.avatarView.setImageResource(com.HashTagApps.VideoPlayer.R.drawable.default_avatar_dark);
				} else {
					holder.avatarView.setImageResource(com.HashTagApps.VideoPlayer.R.drawable.default_avatar_light);
				}

				// Also covers rows whose author has no participant entry or no username.
				if (displayName == null) {
					// Fall back to the author key
					displayName = conversation.authorName;
				}

				// set the author
				holder.authorView.setText(displayName);

				// set time
				if (conversation.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// Check if the post is published today
					if (DateUtils.isSameDay(conversation.date, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(context, conversation.date,
								TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(context, conversation.date,
								TimeZone.getDefault()));
					}

				} else {
					// Blank text clears any time left on a recycled row.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				if (context.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(context.getResources()
							.getColor(com.HashTagApps.VideoPlayer.R.color.theme_dark_title));
					holder.timeView.setTextColor(context.getResources().getColor(
							com.HashTagApps.VideoPlayer.R.color.theme_dark_footer));
					holder.authorView.setTextColor(context.getResources().getColor(
							com.HashTagApps.VideoPlayer.R.color.theme_dark_footer));
					holder.contentView.setTextColor(context.getResources().getColor(
							com.HashTagApps.VideoPlayer.R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(context.getResources()
							.getColor(com.HashTagApps.VideoPlayer.R.color.theme_light_title));
					holder.timeView.setTextColor(context.getResources().getColor(
							com.HashTagApps.VideoPlayer.R.color.theme_light_footer));
					holder.authorView.setTextColor(context.getResources().getColor(
							com.HashTagApps.VideoPlayer.R.color.theme_light_footer));
					holder.contentView.setTextColor(context.getResources().getColor(
							com.HashTagApps.VideoPlayer.R.color.theme_light_footer));
				}

				// set title
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}

			return rowView;
		}
	}

	/**
	 * One request for the page after page, run off the main thread; results are applied in
	 * onPostExecute.
	 */
	public class ConversationLoadTask extends
			AsyncTaskCompat<Void, Void, ForumApi.Result<ConversationList>> {

		@Override
		public void onPreExecute() {
			// A load from page 0, as after a refresh, starts paging over: more pages may exist
			// again, and the footer that the last page removed comes back.
			if (page == -1) {
				hasMore = true;
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(footerView);
			}
			// The empty view stays hidden while a request is in flight.
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public ForumApi.Result<ConversationList> doInBackground(
				Void... params) {
			try {
				// Asks for page + 1, so page -1 requests page 0. An exception becomes null, which
				// onPostExecute shows as an error.
				return context.forumManager.getConversations(moduleId, page + 1, pageSize);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(
				ForumApi.Result<ConversationList> result) {
			// If fragment is unattached, ignore
			if (!isAdded()) {
				return;
			}

			// Only this branch increments page, so a failed request leaves page unchanged and the
			// next load asks for the same page again.
			if (result != null && result.success && result.data != null
					&& result.data.conversations != null && result.data.conversations.size() >= 0) {
				page++;

				// The first success wraps the returned list in a new adapter with the themed card
				// layout; later pages are appended to it.
				if (adapter == null) {
					if (context.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(
								context,
								com.HashTagApps.VideoPlayer.R.layout.forum_conversation_box,
								result.data.conversations,
								com.HashTagApps.VideoPlayer.R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(
								context,
								com.HashTagApps.VideoPlayer.R.layout.forum_conversation_box,
								result.data.conversations,
								com.HashTagApps.VideoPlayer.R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// Attaches the adapter again when the list has none, so appended rows get
					// shown.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// For example, with pageSize 20 and 7 rows returned, hasMore turns false, the
				// footer is removed and scrolling no longer loads.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// Page 0 means a first load or a refresh, so the list jumps to the first row below
				// the spacer.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				hideProgress();
			} else {
				// On failure the empty view shows, and a toast gives the server's message or the
				// standard error text.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				String message = getString(com.HashTagApps.VideoPlayer.R.string.standard_error_message);
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				}
				Toast.makeText(getActivity(), message,
						Toast.LENGTH_LONG).show();
			}
			// Runs on both paths, so the progress bar is hidden after success and after failure.
			hideProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

}
