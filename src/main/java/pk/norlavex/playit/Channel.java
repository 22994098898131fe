/*
 * Shows one channel's videos in a grid and lets the user subscribe to it. onCreate requires a
 * "uid" extra; InitListTask then builds the list on the UI thread, starts LoadChannelTask for the
 * header data and first page, and installs a scroll listener that starts LoadMoreTask with the
 * server's paging token near the list's end. Both loaders parse in the background and change the
 * shared videos list only on the UI thread, while offset, totalResults, token and three flags keep
 * one page request in flight at a time. The star menu item toggles the channel in
 * FavoritesDatabase and posts a subscribe or unsubscribe request for the stored GCM registration
 * id.
 */
package pk.norlavex.playit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel extends ActionBarActivity {
    private Context activity;
    private Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    ActionBar actionBar;
    private Menu menu;
    private AutofitRecyclerView recyclerView;
    private VideoListAdapter adapter;
    private String uid;
    private String channelName;
    private String channelId;
    private String views;
    private String imageUrl;
    private ImageView headerImage;
    private ProgressBar progressBar;
    private String token;
    /**
     * Backing list for the adapter; it is changed only inside Runnables posted to the UI thread,
     * and item clicks index into it by adapter position.
     */
    private List<VideoItem> videos = new ArrayList<VideoItem>();
    private boolean favorite = false;
    /**
     * Number of items requested so far, advanced by 20 per page, and compared with totalResults to
     * decide whether another page exists.
     */
    private int offset = 0;
    private int totalResults = 0;
    LinearLayoutManager layoutManager;
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    /**
     * True while the list is waiting for a new page; it starts true so the first page's arrival is
     * what arms paging.
     */
    private boolean awaitingItems = true;
    /**
     * Item count seen when items last arrived; growth past it clears awaitingItems.
     */
    private int lastSeenCount = 0;
    /**
     * Paging starts once the first visible position plus this value reaches the number of items
     * not on screen.
     */
    private int visibleThreshold = 1;
    /**
     * One object reused for both subscribe and unsubscribe posts; each put overwrites the same two
     * keys.
     */
    RequestParams requestParams = new RequestParams();
    /**
     * Cleared when a page request starts and set again in showResults only if that page parsed
     * with results.
     */
    private boolean canLoadMore = true;
    /**
     * Set false when a page request starts and true only when fetchPage parses a nonzero result
     * count, so a page that fails to parse or reports zero results leaves canLoadMore false and
     * paging stops.
     */
    private boolean appendMode = true;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drama);

        activity = this;
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle("");

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        headerImage = (ImageView) findViewById(R.id.header);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        FloatingActionButton search = (FloatingActionButton) findViewById(R.id.fab);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newIntent = new Intent(getApplicationContext(), Search.class);
                startActivity(newIntent);
            }
        });

        // Without a "uid" extra the activity closes before any task or tracker is set up.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            uid = b.getString("uid");
        }

        if (uid == null) {
            finish();
            return;
        }

        // This task does nothing in the background; its onPostExecute builds the list on the UI
        // thread after onCreate has returned.
        InitListTask listWorker = new InitListTask();
        listWorker.execute(new String[]{""});

        // Assigned after the task starts but before any of its UI-thread callbacks can run, since
        // those wait until onCreate returns; updateHeader relies on it being set.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        tracker = application.getTracker();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.menu_drama, m);
        menu = m;
        // The star stays hidden until either the database reports a subscription here or
        // updateHeader reveals it after the channel data loads.
        menu.getItem(0).setVisible(false);

        //checking if channel is subscribed
        FavoritesDatabase database = new FavoritesDatabase(this);
        try {
            Boolean isFavorite = Boolean.valueOf(database.isFavorite(uid));
            if (isFavorite) {
                menu.getItem(0).setVisible(true);
                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
                favorite = true;
            }
        }
        catch (android.database.sqlite.SQLiteException e) {
            e.printStackTrace();
            database.createTable();
        }

        database.close();

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final FavoritesDatabase database;
        Notice notice;
        switch (item.getItemId()) {
            case R.id.action_favorite:

                // Unsubscribing deletes the row, swaps the icon and, only when a registration id
                // is stored under "registrationId" in the "GCM" preferences, posts it with uid to
                // the unsubscribe endpoint; the response is ignored either way.
                if (favorite) {
                    database = new FavoritesDatabase(this);
                    database.removeFavorite(uid);
                    database.close();
                    favorite = false;

                    //Replace star icon
                    menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_star_border_white_24dp));

                    SharedPreferences gcmPrefs = getSharedPreferences("GCM", MODE_PRIVATE);
                    final String registrationId = gcmPrefs.getString("registrationId", null);

                    if (registrationId != null) {
                        requestParams.put("regId", registrationId);
                        requestParams.put("uid", uid);

                        new AsyncHttpClient().post("https://cdn1.streaming-service.example/android/push/gcm.php?unsubscribe=true", requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable error, String response) {
                            }
                        });
                    }

                    notice = Notice.makeText(Channel.this, "Removed from Subscriptions", new Notice.Style(3000, R.color.ColorPrimary));
                    notice.setGravity(Gravity.BOTTOM);
                    notice.show();


                } else {
                    database = new FavoritesDatabase(this);
                    // The saved entry reuses the header fields that LoadChannelTask parsed for
                    // this channel.
                    database.addFavorite(new VideoItem(uid, channelName, channelId, views, imageUrl));
                    database.close();

                    favorite = true;

                    //Replace star icon
                    menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));

                    SharedPreferences gcmPrefs = getSharedPreferences("GCM", MODE_PRIVATE);
                    final String registrationId = gcmPrefs.getString("registrationId", null);

                    // Same condition as the unsubscribe path: no stored registration id means the
                    // subscription is kept only locally.
                    if (registrationId != null) {
                        requestParams.put("regId", registrationId);
                        requestParams.put("uid", uid);

                        new AsyncHttpClient().post("https://cdn1.streaming-service.example/android/push/gcm.php?subscribe=true", requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable error, String response) {
                            }
                        });
                    }

                    notice = Notice.makeText(Channel.this, "Added to Subscriptions", Notice.INFO);
                    notice.setGravity(Gravity.BOTTOM);
                    notice.show();

                }

                // Breaking rather than returning lets the favorite case fall through to the
                // superclass result.
                break;

            case android.R.id.home:
                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Loads the channel header fields, the paging token, the total result count and the first page
     * of videos.
     */
    class LoadChannelTask extends AsyncTask {
        /**
         * Stays null when the response fails to parse, which tells updateHeader to leave videos
         * unchanged.
         */
        private List<VideoItem> page;

        /**
         * Runs off the UI thread. A network error leaves the response empty, the JSON parse then
         * fails, and the fields keep their previous values. Only the first array element is read.
         * The entries are parsed into page, and updateHeader puts them into videos on the UI
         * thread, so a layout pass never sees videos change under it.
         */
        protected Void fetchChannelInfo(String... urls) {
            String url = urls[0];

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);


            String responseResult = "";

            try {
                HttpResponse response = httpclient.execute(httppost);
                responseResult = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                JSONArray jArray = new JSONArray(responseResult);

                JSONObject json_object = jArray.getJSONObject(0);
                channelName = json_object.getString("name");
                channelId = json_object.getString("channel");
                views = json_object.getString("views");
                imageUrl = json_object.getString("image");
                token = json_object.getString("token");
                totalResults = json_object.getInt("results");

                // offset moves to 20 only when the server reports results; with 0 it stays 0 and
                // the page is empty.
                if (totalResults != 0) {
                    offset = offset + 20;
                    JSONArray entries = json_object.getJSONArray("entry");

                    page = new ArrayList<VideoItem>();

                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        page.add(new VideoItem(entry.getString("uid"), entry.getString("name"), entry.getString("publish_time"), entry.getString("views"), entry.getString("image")));
                    }
                } else {
                    page = new ArrayList<VideoItem>();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * onPostExecute already runs on the UI thread; posting through a Handler created here
         * defers the work to a later main-looper message. The catch covers only creating and
         * posting that message, not the Runnable body.
         */
        protected void updateHeader(Void res) {
            try {
                // runs on UI thread
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        collapsingToolbar.setTitle(channelName);
                        toolbar.setTitle(channelName);

                        Ion.with(Channel.this.headerImage).placeholder(R.drawable.placeholder).load(imageUrl);
                        progressBar.setVisibility(View.GONE);

                        // The first page replaces the list, then the adapter is told the whole
                        // data set changed.
                        if (page != null) {
                            videos.clear();
                            videos.addAll(page);
                            adapter.notifyDataSetChanged();
                        }
                        // The list becomes visible only once at least one video exists.
                        if (videos.size() != 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                        }

                        // The star is revealed now that channelName and the other fields it saves
                        // are filled.
                        menu.getItem(0).setVisible(true);

                        tracker.setScreenName("Channel: " + channelName);
                        tracker.send(new HitBuilders.ScreenViewBuilder().build());
                    }

                });
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask receives the String[] given to execute as its Object[] varargs
            // array, so this cast succeeds at run time.
            return fetchChannelInfo((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            updateHeader((Void) result);
        }
    }

    /**
     * Fetches the next page using the current token and appends it below the existing videos.
     */
    class LoadMoreTask extends AsyncTask {
        /**
         * Starts empty, so a failed request appends nothing and inserts an empty range.
         */
        private List<VideoItem> page = new ArrayList<VideoItem>();

        /**
         * Same request as the first page plus the paging token. Entries are parsed into page, which
         * showResults appends to videos on the UI thread, and token is replaced for the following
         * page.
         */
        protected Void fetchPage(String... urls) {
            String url = urls[0];

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);


            String responseResult = "";

            try {
                HttpResponse response = httpclient.execute(httppost);
                responseResult = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                JSONArray jArray = new JSONArray(responseResult);

                JSONObject json_object = jArray.getJSONObject(0);
                // Both fields are overwritten before the entries are read; offset is not touched
                // here because the scroll listener advanced it when requesting.
                totalResults = json_object.getInt("results");
                token = json_object.getString("token");

                if (totalResults != 0) {
                    JSONArray entries = json_object.getJSONArray("entry");

                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        page.add(new VideoItem(entry.getString("uid"), entry.getString("name"), entry.getString("publish_time"), entry.getString("views"), entry.getString("image")));
                    }

                    // Signals showResults to re-enable paging; it is reached only when the page
                    // reported results and parsed without error.
                    appendMode = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showResults(Void res) {
            try {
                // runs on UI thread
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        videos.addAll(page);
                        // The range starts at the old size. Example: 20 videos plus a 20-item page
                        // gives 40 - 20 = 20 as the start, with 20 items inserted.
                        adapter.notifyItemRangeInserted(videos.size() - page.size(), page.size());
                        if (appendMode) {
                            canLoadMore = true;
                        }
                    }

                });
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((Void) result);
        }
    }


    /**
     * Defers list construction to the UI thread; its background step does nothing.
     */
    class InitListTask extends AsyncTask {

        protected Void prepareInBackground(String... urls) {
            return null;
        }

        protected void setupList(Void res) {
            try {
                // runs on UI thread
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        recyclerView = (AutofitRecyclerView) findViewById(R.id.recyclerView);
                        recyclerView.setHasFixedSize(true);

                        adapter = new VideoListAdapter(activity.getApplicationContext(), videos);
                        recyclerView.setAdapter(adapter);

                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.setHasFixedSize(true);

                        // Opens Player for the tapped video, looking it up in videos by the
                        // adapter position.
                        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                String uid = videos.get(position).getId();
                                Intent newIntent = new Intent(getApplicationContext(), Player.class);
                                newIntent.putExtra("uid", uid);
                                startActivity(newIntent);
                            }
                        }));

                        LoadChannelTask channelWorker = new LoadChannelTask();
                        // Started only after the adapter is attached, so updateHeader always has
                        // an adapter to notify.
                        channelWorker.execute(new String[]{"https://api.streaming-service.example/android/api.php?ep=list-videos&uid=" + uid});

                        // The AutofitRecyclerView's GridLayoutManager, held through its
                        // LinearLayoutManager supertype for the position queries below.
                        layoutManager = recyclerView.getLayoutManager();

                        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                            }

                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                visibleItemCount = recyclerView.getChildCount();
                                totalItemCount = layoutManager.getItemCount();
                                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();


                                // When the item count grows past lastSeenCount, the awaited page
                                // has arrived: waiting ends and the new count is remembered.
                                if (canLoadMore && awaitingItems && totalItemCount > lastSeenCount) {
                                    awaitingItems = false;
                                    lastSeenCount = totalItemCount;
                                }

                                // Example: 20 items, 6 on screen, first visible at 13 gives 14 <=
                                // 13 + 1, so the next page is requested.
                                if (canLoadMore && !awaitingItems && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                                    // Example: 45 results. The first page leaves offset at 20, and
                                    // scrolling requests at offsets 20 and 40; after the second
                                    // request offset is 60, which is not below 45, so exactly
                                    // three pages load. An empty token also stops paging.
                                    if (offset < totalResults && !token.isEmpty()) {
                                        progressBar.setVisibility(View.VISIBLE);

                                        awaitingItems = true;
                                        canLoadMore = false;
                                        // Reset so that showResults re-enables canLoadMore only
                                        // for a page that parsed with results.
                                        appendMode = false;

                                        LoadMoreTask pageWorker = new LoadMoreTask();
                                        pageWorker.execute(new String[]{"https://api.streaming-service.example/android/api.php?ep=list-videos&uid=" + uid + "&token=" + token});

                                        // Advanced when the request is sent, not when it returns,
                                        // so the bound check counts pages already in flight.
                                        offset = offset + 20;
                                    }

                                }
                            }

                        });


                    }

                });
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return prepareInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            setupList((Void) result);
        }
    }


}
