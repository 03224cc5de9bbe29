/*
 * Runs a search screen. Text typed into the search box fetches keyword suggestions in the
 * background, an empty box shows saved search history, and the search key runs a search whose kind
 * (a video sort order, playlists or channels) comes from the checked segment of the radio group.
 * Each background job is a SearchTask: runInBackground fetches data and onComplete updates the
 * views, and starting a job cancels the one of its kind held in suggestTask, searchTask or
 * loadMoreTask. All result kinds share one ListView whose adapter is swapped, and stopping a
 * scroll at its end appends the next page. The flags showingSuggestions and searching decide what
 * a tap or the back key does.
 */
package com.valberia.bak.c.search;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valberia.bak.MainActivityNoStream;
import com.valberia.bak.R;
import com.valberia.bak.adapter.ChannelAdapter;
import com.valberia.bak.adapter.KeywordAdapter;
import com.valberia.bak.adapter.PlaylistAdapter3;
import com.valberia.bak.adapter.playlist.SearchVideoAdapter;
import com.valberia.bak.entity.Channel;
import com.valberia.bak.entity.Playlist2;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.fragment.AddToPlaylistFragment;
import com.valberia.bak.fragment.BaseFragment;
import com.valberia.bak.fragment.FragmentTransactionHelper;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.SearchTask;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.YoutubeApi;
import com.valberia.bak.util.YoutubeApi.SearchOrder;
import com.valberia.bak.widget.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the listener for the clear button, result scrolling, taps and long
 * presses on both lists, and changes of the search-order segments.
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        RadioGroup.OnCheckedChangeListener {

    private EditText searchEditText;
    private ImageView clearButton;
    private SegmentedRadioGroup radioGroup;
    /**
     * Shows videos, playlists or channels by swapping its adapter, and carries a footer row that
     * taps and paging must account for.
     */
    private ListView videoListView;
    /**
     * Shows either fetched suggestions or saved history, depending on which list was last handed
     * to keywordAdapter.
     */
    private ListView suggestionListView;
    private View noResultView;
    private View noSuggestionView;
    private ProgressBar progressBar;

    private SearchVideoAdapter videoAdapter;
    private PlaylistAdapter3 playlistAdapter;
    private ChannelAdapter channelAdapter;
    private KeywordAdapter keywordAdapter;

    private FragmentTransactionHelper fragmentHost;
    private PlaylistDetailFragment3 playlistFragment;
    private PlaylistDetailFragment channelFragment;
    private AddToPlaylistFragment addToPlaylistFragment;
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private InputMethodManager inputMethodManager;

    /**
     * Replaced whenever a suggestion fetch completes; onSuggestionsLoaded treats null the same as
     * an empty list.
     */
    private List<String> suggestions;
    /**
     * Saved keywords, newest first, as saveHistoryKeyword inserts at index 0; null until
     * loadHistory completes or a keyword is saved.
     */
    private List<String> history;
    private List<VideoYoutube> videos;
    private List<Playlist2> playlists;
    private List<Channel> channels;

    /**
     * Shared by suggestion fetches and history loads, so starting either one cancels whichever of
     * them is still running.
     */
    private SearchTask suggestTask = null;
    private SearchTask searchTask = null;
    private SearchTask loadMoreTask = null;

    /**
     * Follows the search box text, but taps on suggestions set it before the box so no second
     * fetch is started.
     */
    private String query = "";
    private SearchOrder searchOrder = SearchOrder.Relevance;
    private boolean showingSuggestions = true;
    /**
     * Segment id last read by updateSearchOrder; onCheckedChanged compares against it so tapping
     * the already active segment does nothing.
     */
    private int checkedButtonId = R.id.button_relevance;
    /**
     * Becomes true once a first search completes, so scrolling an empty list never asks for a
     * second page.
     */
    private boolean canLoadMore = false;
    /**
     * Set by onScroll and read when scrolling stops, since the idle event itself carries no
     * position.
     */
    private boolean atScrollEnd = false;
    private boolean searching = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    @Override
    protected void initViews(View view) {
        // The screen is only set up when running under the expected package name
        if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ=="))) {
            inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            fragmentHost = new FragmentTransactionHelper(getActivity(), R.id.fragment_root_search);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
            clearButton = (ImageView)view.findViewById(R.id.btnClear);
            clearButton.setOnClickListener(this);
            noResultView = view.findViewById(R.id.layoutNoResult);
            noSuggestionView = view.findViewById(R.id.layoutNoSuggestionLocal);
            radioGroup = (SegmentedRadioGroup)view.findViewById(R.id.radioGroup);
            radioGroup.setOnCheckedChangeListener(this);
            suggestionListView = (ListView)view.findViewById(R.id.listViewSuggestion);
            keywordAdapter = new KeywordAdapter(activity);
            // suggestions may still be null here on the first run; the adapter gets a real list
            // once suggestions or history load.
            keywordAdapter.setKeywords(suggestions);
            suggestionListView.setAdapter(keywordAdapter);
            suggestionListView.setOnItemClickListener(this);
            suggestionListView.setOnItemLongClickListener(this);
            videoListView = (ListView)view.findViewById(R.id.listViewVideo);
            videoAdapter = new SearchVideoAdapter(activity);
            videoAdapter.setVideos(videos);
            videoListView.setOnItemClickListener(this);
            View footerView = LayoutInflater.from(activity).inflate(R.layout.layout_footer, null);
            // The footer counts as an item of the list, so onItemClick and onScroll both see one
            // more item than the adapter holds.
            videoListView.addFooterView(footerView);
            videoListView.setOnScrollListener(this);
            playlistAdapter = new PlaylistAdapter3(activity);
            playlistAdapter.setPlaylists(playlists);
            channelAdapter = new ChannelAdapter(activity);
            channelAdapter.setChannels(channels);
            // Reads the checked segment so the adapter below matches it, for example after the
            // view is rebuilt with Channels checked.
            updateSearchOrder();
            if (searchOrder == SearchOrder.Playlists) {
                videoListView.setAdapter(playlistAdapter);
            } else if (searchOrder == SearchOrder.Channels) {
                videoListView.setAdapter(channelAdapter);
            } else
                videoListView.setAdapter(videoAdapter);
            // Restores the last visibility, since fields such as showingSuggestions outlive a
            // rebuilt view.
            showSuggestions(showingSuggestions);
            initSearchInput(view);
            // Fills history in the background; showHistory runs when it completes.
            loadHistory();
            // Paired with the unregister call in onDestroy.
            registerSearchReceiver();
        }
    }

    /**
     * Listens for requests to open or close the add-to-playlist screen and for a refresh of the
     * video rows.
     */
    private void registerSearchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valberia.bak.action.ADD_TO_PLAYLIST_SEARCH");
        filter.addAction("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
        filter.addAction("com.valberia.bak.action.NOTIFY_ALL_VIDEO");
        activity.registerReceiver(searchReceiver, filter);
    }

    private void showSuggestions(boolean show) {
        // Refreshes rows for whichever list the adapter now holds and scrolls back to the top
        // before changing visibility.
        keywordAdapter.notifyDataSetChanged();
        suggestionListView.setSelection(0);
        suggestionListView.setVisibility(show ? View.VISIBLE : View.GONE);
        // onItemClick and handleBackPressed branch on this flag.
        showingSuggestions = show;
    }

    private void initSearchInput(View view) {
        searchEditText = (EditText)view.findViewById(R.id.editText);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // Only a real change starts a fetch: onItemClick assigns query before calling
                // setText, so the equal text here starts none.
                if (!query.equals(text)) {
                    query = s.toString();
                    if (!TextUtils.isEmpty(query)) {
                        loadSuggestions(query);
                    } else {
                        showHistory();
                    }
                }

                // Text of only spaces, for example "  ", still starts a suggestion fetch above,
                // but history is shown now and onSuggestionsLoaded keeps it when the fetch ends.
                if (TextUtils.isEmpty(text.trim())) {
                    showHistory();
                } else {
                    noSuggestionView.setVisibility(View.GONE);
                }

                if (TextUtils.isEmpty(text)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search; returning false lets the
                // default handling go on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    query = searchEditText.getText().toString();
                    if (!TextUtils.isEmpty(query)) {
                        performSearch();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Cancels the suggestion fetch first, so late suggestions cannot reappear over the new
     * results.
     */
    private void performSearch() {
        if (suggestTask != null)
            suggestTask.cancel();
        // Stays true until onComplete, and onItemClick ignores taps on results while it is set.
        searching = true;
        hideKeyboard();

        noResultView.setVisibility(View.GONE);
        if (searchTask != null) {
            searchTask.cancel();
        }
        // A next page of the last results must not reach the new ones.
        if (loadMoreTask != null)
            loadMoreTask.cancel();

        // A query of only spaces starts no task, so the spinner stays hidden.
        if (!TextUtils.isEmpty(query.trim())) {
            progressBar.setVisibility(View.VISIBLE);

            // The segment is read as the search starts, so the branches below follow the segment
            // checked at that moment.
            updateSearchOrder();
            searchTask = new SearchTask(activity) {
                // Results are kept in the task until onComplete, so a cancelled search that ends
                // late never replaces the shared lists of a newer one.
                List<Playlist2> playlistResults = null;
                List<VideoYoutube> videoResults = null;
                List<Channel> channelResults = null;

                @Override
                protected void runInBackground() {
                    if (searchOrder == SearchOrder.Playlists) {
                        // Page argument 1 asks for the first page; loadMoreResults passes the
                        // loaded count plus one.
                        playlistResults = YoutubeApi.getPlaylists(query, 1);
                    } else if (searchOrder == SearchOrder.Channels) {
                        channelResults = YoutubeApi.getChannels(query, 1);
                    } else {
                        videoResults = YoutubeApi.searchVideos(searchOrder, query, 1);
                    }
                }

                @Override
                protected void onComplete() {

                    // The adapter is swapped as well as filled because the one ListView serves all
                    // three result kinds.
                    if (searchOrder == SearchOrder.Playlists) {
                        playlists = playlistResults;
                        videoListView.setAdapter(playlistAdapter);
                        playlistAdapter.setPlaylists(playlists);
                    } else if (searchOrder == SearchOrder.Channels) {
                        channels = channelResults;
                        videoListView.setAdapter(channelAdapter);
                        channelAdapter.setChannels(channels);
                    } else {
                        videos = videoResults;
                        videoListView.setAdapter(videoAdapter);
                        videoAdapter.setVideos(videos);
                    }

                    // The query is saved only after a search completes, so cancelled searches
                    // leave history unchanged.
                    saveHistoryKeyword();
                    // Hiding the suggestion list reveals the results and switches taps to the
                    // result branch of onItemClick.
                    showSuggestions(false);

                    canLoadMore = true;
                    searching = false;
                    progressBar.setVisibility(View.GONE);

                }
            };
            searchTask.start();
        }
    }

    /**
     * An id matching no case, such as -1 when no segment is checked, leaves searchOrder as it was.
     */
    private void updateSearchOrder() {
        checkedButtonId = radioGroup.getCheckedRadioButtonId();
        switch (checkedButtonId) {
            case R.id.button_relevance:
                searchOrder = SearchOrder.Relevance;
                break;
            case R.id.button_published:
                searchOrder = SearchOrder.Published;
                break;
            case R.id.button_viewcount:
                searchOrder = SearchOrder.ViewCount;
                break;
            case R.id.button_playlists:
                searchOrder = SearchOrder.Playlists;
                break;
            case R.id.button_channels:
                searchOrder = SearchOrder.Channels;
                break;
        }
    }

    private void hideKeyboard() {
        try {
            // Any exception is swallowed, for example when no view has focus and getCurrentFocus
            // returns null.
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), 0);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void loadSuggestions(final String text) {

        // A new keystroke abandons any running search, so its results cannot replace the
        // suggestions being typed for. Its finish step will not run, so its spinner goes here.
        if (searchTask != null) {
            searchTask.cancel();
            searching = false;
            progressBar.setVisibility(View.GONE);
        }
        if (suggestTask != null) {
            suggestTask.cancel();
        }

        suggestTask = new SearchTask(activity) {
            // Kept in the task until onComplete, so a cancelled fetch that ends late never
            // replaces the suggestions of a newer one.
            List<String> results = null;

            @Override
            protected void runInBackground() {
                // Uses the text captured when the task was made, not the field query, which may
                // change while it runs.
                results = YoutubeApi.getSearchSuggestions(text);
            }

            @Override
            protected void onComplete() {
                suggestions = results;
                onSuggestionsLoaded();
            }
        };

        suggestTask.start();
    }

    private void onSuggestionsLoaded() {
        // If the box was cleared, or holds only spaces, while suggestions were loading, history is
        // shown instead of stale suggestions.
        if(!TextUtils.isEmpty(searchEditText.getText().toString().trim())){
            keywordAdapter.setKeywords(suggestions);
            showSuggestions(true);
            // A null or empty result shows the no-result view above the suggestion list.
            if (suggestions != null && suggestions.size() > 0) {
                noResultView.setVisibility(View.GONE);
            } else {
                noResultView.setVisibility(View.VISIBLE);
            }
        } else {
            loadHistory();
        }
    }

    private void showHistory() {
        // Hides the spinner that loadHistory shows, and one that a cancelled search may have left
        // on.
        progressBar.setVisibility(View.GONE);
        keywordAdapter.setKeywords(history);
        showSuggestions(true);
        // An empty history shows the no-suggestion view and hides the no-result view, so one
        // message is shown at a time.
        if (history != null && history.size() > 0) {
            noSuggestionView.setVisibility(View.GONE);
        } else {
            noSuggestionView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
        }
    }

    private void loadHistory() {
        if (suggestTask != null)
            suggestTask.cancel();

        // Shown until onComplete calls showHistory.
        progressBar.setVisibility(View.VISIBLE);
        suggestTask = new SearchTask(activity) {

            @Override
            protected void runInBackground() {
                // Reads saved keywords from Settings off the main thread and assigns the field
                // directly.
                history = Settings.loadKeywords(activity);
            }

            @Override
            protected void onComplete() {
                showHistory();
            }
        };
        suggestTask.start();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // With "cats" in the box and Relevance active, tapping Published saves "cats" and searches
        // again; performSearch then records the new segment id.
        if (checkedButtonId != checkedId && !TextUtils.isEmpty(query)) {
            saveHistoryKeyword();
            performSearch();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (showingSuggestions) {
            // The tapped row is a keyword string from either suggestions or history.
            query = (String)parent.getItemAtPosition(position);
            searchEditText.setText(query);
            performSearch();
        } else if (!searching) {

            int footerCount = videoListView.getFooterViewsCount();
            // With 20 videos and one footer, getCount is 21 and a tap at position 20 lands on the
            // footer and is ignored.
            if (position >= parent.getCount() - footerCount)
                return;

            // The segment is read again so the tapped row is cast to the type the list shows.
            updateSearchOrder();
            if (searchOrder == SearchOrder.Playlists) {
                Playlist2 playlist = (Playlist2)parent.getItemAtPosition(position);
                if (playlist != null) {
                    playlistFragment = new PlaylistDetailFragment3(playlist);
                    fragmentHost.addFragment(playlistFragment, true);
                }
            } else if (searchOrder == SearchOrder.Channels) {
                Channel channel = (Channel)parent.getItemAtPosition(position);
                if (channel != null) {
                    channelFragment = new PlaylistDetailFragment(channel);
                    fragmentHost.addFragment(channelFragment, true);
                }
            } else {
                // Collects every loaded video, not just the tapped one, so the receiver gets the
                // whole list plus the tapped position.
                ArrayList<VideoYoutube> list = new ArrayList<VideoYoutube>();
                for (int i = 0; i < parent.getCount() - footerCount; i++) {
                    list.add((VideoYoutube)parent.getItemAtPosition(i));
                }
                Intent intent = new Intent("com.valberia.bak.action.SET_LIST");
                intent.putParcelableArrayListExtra("list", list);
                intent.putExtra("pos", position);
                activity.sendBroadcast(intent);
                ((MainActivityNoStream)activity).selectTab(4);
            }
        }
    }

    /**
     * Adds the query at the front unless it equals the newest entry, then always persists the
     * list.
     */
    private void saveHistoryKeyword() {
        if (history == null) {
            history = new ArrayList<String>();
        }
        if (history.size() > 0) {
            // Only the first entry is compared: with ["dogs", "cats"] and query "cats", the list
            // becomes ["cats", "dogs", "cats"].
            if (!query.equals(history.get(0)) && !query.isEmpty()) {
                history.add(0, query);
                keywordAdapter.notifyDataSetChanged();
            }
        } else {
            if (!query.isEmpty()) {
                history.add(0, query);
                keywordAdapter.notifyDataSetChanged();
            }
        }
        Settings.saveKeywords(activity, history);
    }

    /**
     * Returns true only while the keyword list is shown and no child screen is visible; popping a
     * child screen or clearing the box returns false.
     */
    public boolean handleBackPressed() {
        boolean handled = false;
        if ((playlistFragment != null && playlistFragment.isVisible())
                || (channelFragment != null && channelFragment.isVisible())
                || (addToPlaylistFragment != null && addToPlaylistFragment.isVisible())) {
            fragmentHost.popBackStack();
        } else if (showingSuggestions) {
            handled = true;
        } else {
            // Clearing the box makes onTextChanged show history, so a second back press returns
            // true.
            searchEditText.setText("");
        }
        return handled;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // With firstVisibleItem 15, visibleItemCount 6 and totalItemCount 21, the footer is on
        // screen and the list counts as at its end.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atScrollEnd = true;
        } else {
            atScrollEnd = false;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Paging starts only when scrolling stops at the end, not on each scroll event.
        if (canLoadMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && atScrollEnd) {
            loadMoreResults();
        }
    }

    private void loadMoreResults() {
        Log.e("loadMoreResults()", "PlayTube------------>loadMoreResults");
        hideKeyboard();
        if (loadMoreTask != null)
            loadMoreTask.cancel();
        // An empty query starts no task, but a query of only spaces still does.
        if (!TextUtils.isEmpty(query)) {
            updateSearchOrder();
            loadMoreTask = new SearchTask(activity) {
                List<Playlist2> playlistResults = null;
                List<VideoYoutube> videoResults = null;
                List<Channel> channelResults = null;

                @Override
                protected void runInBackground() {
                    if (searchOrder == SearchOrder.Playlists) {
                        // The next page starts after the loaded rows, for example at 21 when 20
                        // playlists are loaded.
                        playlistResults = YoutubeApi.getPlaylists(query,
                                playlistAdapter.getCount() + 1);
                    } else if (searchOrder == SearchOrder.Channels) {
                        channelResults = YoutubeApi.getChannels(query, channelAdapter.getCount() + 1);
                    } else {
                        videoResults = YoutubeApi.searchVideos(searchOrder, query,
                                videoAdapter.getCount() + 1);
                    }
                }

                @Override
                protected void onComplete() {
                    // Appends to the adapter instead of replacing it, so earlier pages stay in the
                    // list.
                    if (searchOrder == SearchOrder.Playlists) {
                        playlistAdapter.appendPlaylists(playlistResults);
                    } else if (searchOrder == SearchOrder.Channels) {
                        channelAdapter.appendChannels(channelResults);
                    } else {
                        videoAdapter.addVideos(videoResults);
                    }
                }
            };
            loadMoreTask.start();

        }
    }

    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.valberia.bak.action.ADD_TO_PLAYLIST_SEARCH")) {
                // An intent without a video extra opens nothing.
                VideoYoutube video = intent.getParcelableExtra("video");
                if (video != null) {
                    addToPlaylistFragment = new AddToPlaylistFragment(video);
                    fragmentHost.addFragment(addToPlaylistFragment, true);
                }
            } else if (action.equals("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")) {
                // Pops the back stack only while the add-to-playlist screen is visible, so no
                // other screen is closed by this action.
                if (addToPlaylistFragment != null && addToPlaylistFragment.isVisible() && fragmentHost != null)
                    fragmentHost.popBackStack();
            } else if (action.equalsIgnoreCase("com.valberia.bak.action.NOTIFY_ALL_VIDEO")) {
                // Redraws video rows without fetching anything.
                videoAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the broadcasts registered in initViews.
        activity.unregisterReceiver(searchReceiver);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean consumed = false;
        // Long presses act only while the box is empty, that is while history is shown, because
        // position is used as an index into history.
        if (TextUtils.isEmpty(searchEditText.getText().toString().trim())) {
            showKeywordDialog(position);
            consumed = true;
        }

        // Returning true consumes the press so no click follows it.
        return consumed;
    }

    private void showKeywordDialog(final int position) {
        final String[] items = {
                "Delete keyword", "Delete all keywords"
        };
        dialogBuilder = new AlertDialog.Builder(activity);
        // The keyword at the pressed position becomes the dialog title.
        dialogBuilder.setTitle(history.get(position));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 deletes the pressed keyword and item 1 deletes all of them.
                switch (which) {
                    case 0:
                        removeHistoryItem(position);
                        break;
                    case 1:
                        clearHistory();
                        break;
                }
            }
        });
        // Dismisses a dialog still open from an earlier long press, so at most one is shown.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void removeHistoryItem(int position) {
        // Persists the shortened list and redraws it, showing the no-suggestion view once it is
        // empty.
        if (history.size() > 0) {
            history.remove(position);
            Settings.saveKeywords(activity, history);
            showHistory();
        }
    }

    private void clearHistory() {
        if (history.size() > 0) {
            // Clears the list in place, so the adapter holding it is emptied too.
            history.clear();
            Settings.saveKeywords(activity, history);
            showHistory();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClear:
                // Clearing the text triggers onTextChanged, which shows history and hides this
                // button.
                searchEditText.setText("");
                break;
        }

    }
}
