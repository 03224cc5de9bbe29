/*
 * Runs the search screen: text in the search box fetches remote suggestions, or the saved keyword
 * history when the box is empty, and the search action runs a background query whose results fill
 * one shared ListView through a video, playlist or channel adapter picked by the checked sort
 * segment. Each background job is a SearchTask whose result is published only in onComplete, and
 * the suggestionTask, searchTask and moreResultsTask fields each hold the latest job of one kind
 * so that starting a new one cancels the old. The fields query, sortOrder, showingSuggestions and
 * searching are shared by all listeners and decide what a tap, a scroll to the end or the back key
 * does. Searched keywords are put at the front of history and stored through Settings, and a
 * broadcast receiver registered in initViews and unregistered in onDestroy opens or closes the
 * add-to-playlist screen and redraws the video rows.
 */
package com.valberia.bak.fragment;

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

import com.valberia.bak.MainActivity;
import com.valberia.bak.PlayerService;
import com.valberia.bak.R;
import com.valberia.bak.adapter.ChannelAdapter;
import com.valberia.bak.adapter.KeywordAdapter;
import com.valberia.bak.adapter.PlaylistAdapter3;
import com.valberia.bak.adapter.SearchAdapter;
import com.valberia.bak.entity.Channel;
import com.valberia.bak.entity.Playlist2;
import com.valberia.bak.entity.VideoYoutube;
import com.valberia.bak.util.CryptoUtil;
import com.valberia.bak.util.SearchTask;
import com.valberia.bak.util.Settings;
import com.valberia.bak.util.YoutubeApi;
import com.valberia.bak.util.YoutubeApi.SearchOrder;
import com.valberia.bak.widget.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the clear button, list scrolling, item taps, long taps and sort
 * changes; initViews wires all of them, so none can fire before it has run.
 */
public class SearchFragment extends BaseFragment implements  View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Adds detail screens into the container with id fragment_root_search and pops them on back;
     * it is created in initViews, which the receiver and the tap handlers rely on.
     */
    private FragmentTransactionHelper fragmentNavigator;

    private InputMethodManager inputManager;
    /**
     * dialog keeps the keyword menu last shown, so showKeywordMenu can dismiss it before showing a
     * new one.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    /**
     * suggestionList shows either remote suggestions or saved history over the results; videoList
     * is shared by all three result adapters, with only one attached at a time.
     */
    private ListView suggestionList;
    private ListView videoList;

    private SearchAdapter videoAdapter;
    private ChannelAdapter channelAdapter;
    private PlaylistAdapter3 playlistAdapter;
    private KeywordAdapter suggestionAdapter;

    /**
     * suggestions holds the last finished remote fetch and history the saved keywords with the
     * newest at index 0; either may be null until it is first loaded.
     */
    private List<String> suggestions;
    private List<String> history;

    /**
     * A search refreshes only the list that matches the current sortOrder, so the other two keep
     * older results.
     */
    private List<VideoYoutube> videos;
    private List<Playlist2> playlists;
    private List<Channel> channels;

    // UI references.
    private EditText searchEdit;
    private SegmentedRadioGroup sortGroup;

    private ImageView clearButton;
    private View noResultView;

    private ProgressBar progressBar;

    private View noSuggestionView;

    /**
     * suggestionTask is also reused by loadHistory, so a history load and a suggestion fetch
     * cancel each other.
     */
    private SearchTask suggestionTask = null;
    private SearchTask searchTask = null;
    private SearchTask moreResultsTask = null;

    /**
     * onTextChanged compares the box text against this, so a callback with unchanged text starts
     * no new fetch.
     */
    private String query = "";
    /**
     * Set by updateSortOrder and read by both the background step and the finish step of each
     * search task.
     */
    private SearchOrder sortOrder = SearchOrder.Relevance;
    /**
     * onItemClick and onBackPressed branch on this to tell whether a tap or back key targets
     * suggestions or results.
     */
    private boolean showingSuggestions = true;
    /**
     * Holds the segment id read last, so onCheckedChanged can skip a new search when the same
     * order is picked again.
     */
    private int checkedSortId = R.id.button_relevance;
    private PlaylistDetailFragment channelFragment;
    private PlaylistDetailFragment3 playlistFragment;
    private AddToPlaylistFragment addToPlaylistFragment;

    /**
     * Set after the first finished search and never cleared here, so paging by scroll only begins
     * once results exist.
     */
    private boolean searchCompleted = false;

    /**
     * Written by onScroll and read when scrolling stops.
     */
    private boolean atListEnd = false;

    /**
     * While true, taps on result rows are ignored; onComplete of a search and loadSuggestions
     * clear it.
     */
    private boolean searching = false;

    /**
     * Handles three app broadcasts: one opens an AddToPlaylistFragment for the video extra, one
     * pops that screen if it is on screen, and one redraws the video rows.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.valberia.bak.action.ADD_TO_PLAYLIST_SEARCH")) {
                VideoYoutube video = intent
                        .getParcelableExtra(
                                "video");
                // An intent without a video extra is ignored.
                if (video != null) {
                    addToPlaylistFragment = new AddToPlaylistFragment(video);
                    fragmentNavigator.addFragment(addToPlaylistFragment,
                            true);
                }
            } else if (action.equals("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE")) {
                // The back stack is popped only while the add screen is visible and the navigator
                // exists.
                if ((addToPlaylistFragment != null && addToPlaylistFragment.isVisible())
                        && fragmentNavigator != null) {
                    fragmentNavigator.popBackStack();
                }
            } else if (action.equalsIgnoreCase("com.valberia.bak.action.NOTIFY_ALL_VIDEO")) {
                // Only redraws rows from the adapter's current data; no new search runs.
                videoAdapter.notifyDataSetChanged();
            }


        }
    };

    /**
     * Builds every view and adapter, registers the receiver and starts loading history, but only
     * when the app's package name equals the value CryptoUtil decrypts; otherwise all view fields
     * stay null.
     */
    @Override
    protected void initViews(View view) {
        if (activity.getPackageName().equals(CryptoUtil.decrypt("r8HA6YtR5kdUU/4ZlO4cMQ=="))) {
            inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            fragmentNavigator = new FragmentTransactionHelper(getActivity(), R.id.fragment_root_search);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            // Clear button
            clearButton = (ImageView) view.findViewById(R.id.btnClear);
            clearButton.setOnClickListener(this);
            // No result view
            noResultView = view.findViewById(R.id.layoutNoResult);
            // No saved keyword view
            noSuggestionView = view.findViewById(R.id.layoutNoSuggestionLocal);
            // Set up the radio group (segmented control)
            sortGroup = (SegmentedRadioGroup) view.findViewById(R.id.radioGroup);
            sortGroup.setOnCheckedChangeListener(this);
            // Set up the suggestion list
            suggestionList = (ListView) view.findViewById(R.id.listViewSuggestion);
            // Adapters are handed the current list fields, which are null until a fetch or search
            // has finished.
            suggestionAdapter = new KeywordAdapter(activity);
            suggestionAdapter.setKeywords(suggestions);
            suggestionList.setAdapter(suggestionAdapter);
            suggestionList.setOnItemClickListener(this);
            suggestionList.setOnItemLongClickListener(this);
            // Set up the ListView for videos
            videoList = (ListView) view.findViewById(R.id.listViewVideo);
            videoAdapter = new SearchAdapter(activity);
            videoAdapter.setVideos(videos);
            videoList.setOnItemClickListener(this);
            // The footer row counts in the ListView's item count, which is why onItemClick
            // subtracts getFooterViewsCount before reading rows.
            View footerView = LayoutInflater.from(activity).inflate(
                    R.layout.layout_footer, null);
            videoList.addFooterView(footerView);
            videoList.setOnScrollListener(this);
            // Set up ListView for playlists
            playlistAdapter = new PlaylistAdapter3(activity);
            playlistAdapter.setPlaylists(playlists);
            // Set up ListView for channels
            channelAdapter = new ChannelAdapter(activity);
            channelAdapter.setChannels(channels);
            // Initialize the sort order
            updateSortOrder();
            if (sortOrder == YoutubeApi.SearchOrder.Playlists) {
                videoList.setAdapter(playlistAdapter);
            } else if (sortOrder == YoutubeApi.SearchOrder.Channels) {
                videoList.setAdapter(channelAdapter);
            } else {
                videoList.setAdapter(videoAdapter);
            }
            // Initialize to the video suggestion list
            setListVisible(showingSuggestions);
            setupSearchInput(view);
            // History loads on suggestionTask, so typing early cancels it and shows suggestions
            // instead.
            loadHistory();
            registerReceiver();
        }
    }

    // region Register Receiver
    private void registerReceiver() {
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.valberia.bak.action.ADD_TO_PLAYLIST_SEARCH");
        receiverFilter.addAction("com.valberia.bak.action.HIDE_FRAGMENT_ADD_TO_FAVORITE");
        receiverFilter.addAction("com.valberia.bak.action.NOTIFY_ALL_VIDEO");
        // Registered on the activity rather than the fragment view, and paired with the unregister
        // in onDestroy.
        activity.registerReceiver(searchReceiver, receiverFilter);
    }
    // endregion

    private void setListVisible(boolean visible) {
        // The suggestion list covers the result list, so hiding it reveals results; the flag is
        // updated so tap and back handling follow what is shown.
        suggestionAdapter.notifyDataSetChanged();
        suggestionList.setSelection(0);
        suggestionList.setVisibility(visible ? View.VISIBLE : View.GONE);
        showingSuggestions = visible;
    }

    /**
     * Wires the box: each text change drives suggestions or history and the clear button, and the
     * keyboard search action calls performSearch.
     */
    private void setupSearchInput(View view) {
        searchEdit = (EditText) view.findViewById(R.id.editText);
        searchEdit.addTextChangedListener(new TextWatcher() {
            // This fetches remote suggestions
            @Override
            public void onTextChanged(CharSequence seq, int start, int before, int count) {
                String text = seq.toString();

                // Only a real change starts work: typing "ab" after "a" fetches suggestions for
                // "ab", while clearing to "" shows history.
                if (!query.equals(text)) {
                    query = seq.toString();
                    if (!TextUtils.isEmpty(query)) {
                        loadSuggestions(query);
                    } else {
                        showKeywordHistory();
                    }
                }

                // Text made only of spaces is non-empty, so it may already have started a
                // suggestion fetch above. The history is still shown here, and the fetch shows
                // the history again when it finishes.
                if (TextUtils.isEmpty(text.trim())) {
                    showKeywordHistory();
                } else {
                    noSuggestionView.setVisibility(View.GONE);
                }

                // The clear button shows for any non-empty text, spaces included.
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

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; returning false lets the default editor
                // handling run as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    query = searchEdit.getText().toString();
                    // An empty box does nothing here; text made only of spaces reaches
                    // performSearch, which starts no task for it.
                    if (!TextUtils.isEmpty(query)) {
                        performSearch();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Cancels any suggestion fetch, search and page load, then starts a first-page search for
     * query in the current sort order; its finish step swaps in the results and saves the keyword.
     */
    private void performSearch() {
        if (suggestionTask != null) {
            suggestionTask.cancel();
        }
        // Blocks result-row taps until onComplete or loadSuggestions clears it.
        searching = true;
        hideKeyboard();
        noResultView.setVisibility(View.GONE);
        if (searchTask != null) {
            searchTask.cancel();
        }
        // A next page of the last results must not reach the new ones.
        if (moreResultsTask != null) {
            moreResultsTask.cancel();
        }
        if (!TextUtils.isEmpty(query.trim())) {
            progressBar.setVisibility(View.VISIBLE);
            // Read again here so the search uses the segment checked now, such as the one just
            // picked in onCheckedChanged.
            updateSortOrder();
            // Execute a new task to search for the video keyword on the
            // selected sort order.
            searchTask = new SearchTask(activity) {
                List<Playlist2> playlistResults = null;
                List<VideoYoutube> videoResults = null;
                List<Channel> channelResults = null;

                @Override
                protected void runInBackground() {
                    // Results are kept in the task and copied to the shared fields in onComplete,
                    // so a cancelled search that ends late never replaces a newer one's. Both
                    // steps branch on sortOrder, so the adapter chosen there matches the list
                    // filled here.
                    if (sortOrder == YoutubeApi.SearchOrder.Playlists) {
                        // The last argument is 1 here, while loadMoreResults passes the adapter
                        // count plus one, e.g. 21 after 20 rows.
                        playlistResults = YoutubeApi.getPlaylists(query, 1);
                    } else if (sortOrder == YoutubeApi.SearchOrder.Channels) {
                        channelResults = YoutubeApi.getChannels(query, 1);
                    } else {
                        videoResults = YoutubeApi.searchVideos(sortOrder, query, 1);
                    }
                }

                @Override
                protected void onComplete() {
                    // Setting the adapter before handing it data replaces whichever kind of rows
                    // the list showed before.
                    if (sortOrder == YoutubeApi.SearchOrder.Playlists) {
                        playlists = playlistResults;
                        videoList.setAdapter(playlistAdapter);
                        playlistAdapter.setPlaylists(playlists);
                    } else if (sortOrder == YoutubeApi.SearchOrder.Channels) {
                        channels = channelResults;
                        videoList.setAdapter(channelAdapter);
                        channelAdapter.setChannels(channels);
                    } else {
                        videos = videoResults;
                        videoList.setAdapter(videoAdapter);
                        videoAdapter.setVideos(videos);
                    }
                    // The keyword is stored only after a search finishes, so a cancelled search
                    // adds nothing here.
                    saveKeyword();
                    setListVisible(false);
                    // From here on, scrolling to the end can load further pages.
                    searchCompleted = true;
                    searching = false;
                    progressBar.setVisibility(View.GONE);
                }
            };
            searchTask.start();
        }
    }

    /**
     * Maps the checked segment id to a SearchOrder and records the id; an unmatched id, such as -1
     * when nothing is checked, leaves sortOrder as it was while checkedSortId still takes the new
     * id.
     */
    private void updateSortOrder() {
        checkedSortId = sortGroup.getCheckedRadioButtonId();
        switch (checkedSortId) {
            case R.id.button_relevance:
                sortOrder = SearchOrder.Relevance;
                break;
            case R.id.button_published:
                sortOrder = SearchOrder.Published;
                break;
            case R.id.button_viewcount:
                sortOrder = SearchOrder.ViewCount;
                break;
            case R.id.button_playlists:
                sortOrder = SearchOrder.Playlists;
                break;
            case R.id.button_channels:
                sortOrder = SearchOrder.Channels;
                break;
            default:
                break;

        }
    }

    private void hideKeyboard() {
        try {
            // getCurrentFocus can return null when no view has focus; the exception is swallowed
            // and the keyboard is left as it is.
            if (inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches remote suggestions for text in the background and shows them through
     * updateSuggestionView; each call replaces the previous fetch.
     */
    private void loadSuggestions(final String text) {
        // Typing cancels a running search, so its results never replace the list after the user
        // has moved on. Its finish step will not run, so its spinner goes here.
        if (searchTask != null) {
            searchTask.cancel();
            searching = false;
            progressBar.setVisibility(View.GONE);
        }
        if (suggestionTask != null) {
            suggestionTask.cancel();
        }
        suggestionTask = new SearchTask(activity) {
            // Kept in the task until onComplete, so a cancelled fetch that ends late never
            // replaces the suggestions of a newer one.
            List<String> results = null;

            @Override
            protected void runInBackground() {
                // Uses the text captured at call time, not whatever the box holds when the fetch
                // runs.
                results = YoutubeApi.getSearchSuggestions(text);
            }

            @Override
            protected void onComplete() {
                suggestions = results;
                updateSuggestionView();
            }
        };
        suggestionTask.start();
    }

    private void updateSuggestionView() {
        // Suggestions may arrive after the box was cleared, or left with only spaces. In that case
        // the history is reloaded instead of showing stale suggestions.
        if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
            suggestionAdapter.setKeywords(suggestions);
            setListVisible(true);
            // An empty or null result shows the no-result view, e.g. for text with no known
            // suggestions.
            if (suggestions != null && suggestions.size() > 0) {
                noResultView.setVisibility(View.GONE);
            } else {
                noResultView.setVisibility(View.VISIBLE);
            }
        } else {
            // loadHistory starts a new task on suggestionTask, which ends in showKeywordHistory.
            loadHistory();
        }
    }

    /**
     * Shows saved keywords in the suggestion list, or the empty-history view when there are none;
     * it also hides the spinner that loadHistory turned on.
     */
    private void showKeywordHistory() {
        progressBar.setVisibility(View.GONE);
        suggestionAdapter.setKeywords(history);
        setListVisible(true);
        if (history != null && history.size() > 0) {
            noSuggestionView.setVisibility(View.GONE);
        } else {
            noSuggestionView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads saved keywords on a background task, replacing any pending suggestion fetch, then
     * shows them.
     */
    private void loadHistory() {
        if (suggestionTask != null) {
            suggestionTask.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        suggestionTask = new SearchTask(activity) {
            @Override
            protected void runInBackground() {
                // Unlike the search tasks, history is assigned in the background step itself
                // rather than in onComplete.
                history = Settings.loadKeywords(activity);
            }

            @Override
            protected void onComplete() {
                showKeywordHistory();
            }
        };
        suggestionTask.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    // Listener for the segmented control
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The search results should be re-updated only if checkedId is changed
        if (checkedSortId != checkedId && !TextUtils.isEmpty(query)) {
            // The query is saved here and again when the new search finishes; saveKeyword skips a
            // repeat of the newest entry, so it is stored once. With an empty query nothing runs,
            // and the new order first applies to the next search.
            saveKeyword();
            // Perform a new search whose result will be sorted by the newly
            // selected sort order.
            performSearch();
        }
    }

    // This method can be used for two purposes:
    // 1. suggestion list has been touched
    // 2. the search video list has been touched
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // A tap on a suggestion or history row searches for its text. query is set first, so the
        // change that setText fires matches it and starts no suggestion fetch.
        if (showingSuggestions) {
            query = (String) parent.getItemAtPosition(position);
            searchEdit.setText(query);
            performSearch();
        } else if (!searching) {
            // Rows at or past the count minus footers are the footer: with 20 results and one
            // footer the count is 21, so position 20 is ignored.
            int footerCount = videoList.getFooterViewsCount();
            if (position < parent.getCount() - footerCount) {
                // Re-reads the checked segment to decide which type to read the row as.
                updateSortOrder();
                if (sortOrder == YoutubeApi.SearchOrder.Playlists) {
                    Playlist2 playlist = (Playlist2) parent
                            .getItemAtPosition(position);
                    if (playlist != null) {
                        playlistFragment = new PlaylistDetailFragment3(playlist);
                        fragmentNavigator.addFragment(
                                playlistFragment, true);
                    }
                } else if (sortOrder == YoutubeApi.SearchOrder.Channels) {
                    Channel channel = (Channel) parent
                            .getItemAtPosition(position);
                    if (channel != null) {
                        channelFragment = new PlaylistDetailFragment(channel);
                        fragmentNavigator.addFragment(
                                channelFragment, true);
                    }
                } else {
                    // Play the listed videos starting at the touched one
                    if (getPlayerService() != null) {
                        // Every row except the footer is copied in order, so position stays the
                        // index of the touched video in this list.
                        ArrayList<VideoYoutube> playlistVideo = new ArrayList<>();
                        for (int i = 0; i < parent.getCount() - footerCount; i++) {
                            playlistVideo.add((VideoYoutube) parent
                                    .getItemAtPosition(i));
                        }
                        // The player service receives the whole list and the touched index.
                        getPlayerService().setPlaylist(playlistVideo, position);
                        ((MainActivity) activity).selectTab(4);
                    } else {
                        Log.e("onItemClick()", "PlayTube------------> getService() == null");
                    }
                }
            }
        }
    }


    /**
     * Puts query at the front of history unless it is empty or equals the newest entry, then
     * stores the whole list. Only the first entry is compared, so searching "a", "b", "a" stores
     * "a", "b", "a", newest first.
     */
    private void saveKeyword() {
        if (history == null) {
            history = new ArrayList<>();
        }

        if (history.size() > 0) {
            if (!query.equals(history.get(0)) && !query.isEmpty()) {
                history.add(0, query);
                suggestionAdapter.notifyDataSetChanged();
            }
        } else {
            if (!query.isEmpty()) {
                history.add(0, query);
                suggestionAdapter.notifyDataSetChanged();
            }
        }

        // Runs even when nothing was added.
        Settings.saveKeywords(activity, history);
    }

    /**
     * Returns true only when the suggestion list is showing and no detail screen is visible;
     * popping a detail screen or clearing the box returns false. Clearing the box brings back
     * history through onTextChanged.
     */
    public boolean onBackPressed() {
        if ((playlistFragment != null && playlistFragment.isVisible())
                || (channelFragment != null && channelFragment.isVisible())
                || (addToPlaylistFragment != null && addToPlaylistFragment.isVisible())) {
            fragmentNavigator.popBackStack();
        } else if (showingSuggestions) {
            return true;
        } else {
            searchEdit.setText("");
        }
        return false;
    }

    // Track whether the list is scrolled to its end
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // e.g. first row 10, 8 visible and 18 total: the last row, the footer, is on screen.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            atListEnd = true;
        } else {
            atListEnd = false;
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads a further page only after a first search, once scrolling has stopped with the last
        // row visible.
        if (searchCompleted && scrollState == SCROLL_STATE_IDLE && atListEnd) {
            loadMoreResults();
        }
    }

    /**
     * Fetches the next batch for query in the current order, starting after the rows the attached
     * adapter already holds, and appends them; a running page load is cancelled first.
     */
    private void loadMoreResults() {
        Log.e("loadMoreResults()", "PlayTube------------>loadMoreResults");
        hideKeyboard();
        if (moreResultsTask != null) {
            moreResultsTask.cancel();
        }
        if (!TextUtils.isEmpty(query)) {
            updateSortOrder();
            // Execute a new task to search for the video keyword but
            // to load the next page, since num results has been changed.
            moreResultsTask = new SearchTask(activity) {
                List<Playlist2> playlistResults = null;
                List<VideoYoutube> videoResults = null;
                List<Channel> channelResults = null;

                @Override
                protected void runInBackground() {
                    // Each start is the adapter count plus one, e.g. 25 playlists listed gives 26.
                    if (sortOrder == YoutubeApi.SearchOrder.Playlists) {
                        playlistResults = YoutubeApi.getPlaylists(query,
                                playlistAdapter.getCount() + 1);
                    } else if (sortOrder == YoutubeApi.SearchOrder.Channels) {
                        channelResults = YoutubeApi.getChannels(query,
                                channelAdapter.getCount() + 1);
                    } else {
                        videoResults = YoutubeApi.searchVideos(sortOrder,
                                query, videoAdapter.getCount() + 1);
                    }
                }

                @Override
                protected void onComplete() {
                    // Results go into the adapter only; the playlists, channels and videos fields
                    // are not updated here.
                    if (sortOrder == YoutubeApi.SearchOrder.Playlists) {
                        playlistAdapter.appendPlaylists(playlistResults);
                    } else if (sortOrder == YoutubeApi.SearchOrder.Channels) {
                        channelAdapter.appendChannels(channelResults);
                    } else {
                        videoAdapter.appendVideos(videoResults);
                    }
                }
            };
            moreResultsTask.start();
        }
    }

    /**
     * Pairs with registerReceiver, which initViews calls.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(searchReceiver);
    }

    // Get service
    private PlayerService getPlayerService() {
        // onItemClick checks this for null before using it.
        return ((MainActivity) activity).playerService;
    }

    /**
     * A long tap opens the delete menu only while the box is blank, when the list shows history;
     * returning true consumes it so no click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
            showKeywordMenu(position);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a two-item menu titled with the keyword at position: item 0 deletes that keyword,
     * item 1 clears all history.
     */
    private void showKeywordMenu(final int position) {
        final CharSequence[] items = {"Delete keyword", "Delete all keywords"};
        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(history.get(position));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setIcon(R.drawable.ic_launcher);
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        deleteKeyword(position);
                        break;
                    case 1:
                        clearKeywords();
                        break;
                    default:
                        break;
                }
            }
        });
        // Any menu still open is dismissed first, so only one shows at a time.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Removes one saved keyword, stores the rest and redraws the history view; an empty history is
     * left as it is.
     */
    private void deleteKeyword(int position) {
        if (history.size() > 0) {
            history.remove(position);
            Settings.saveKeywords(activity, history);
            showKeywordHistory();
        }
    }

    /**
     * Empties and stores the history, then shows the empty-history view; nothing happens when it
     * is already empty.
     */
    private void clearKeywords() {
        if (history.size() > 0) {
            history.clear();
            Settings.saveKeywords(activity, history);
            showKeywordHistory();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClear:
                // Clearing the text runs onTextChanged with an empty string, which shows history
                // and hides this button.
                searchEdit.setText("");
                break;
        }
    }

}
