/*
 * Runs a video search from a text field placed in the action bar and lists the results with
 * paging. The IME search action resets all paging state, cancels any task still running and starts
 * SearchTask, which replaces the list with the first page. After that, the scroll listener starts
 * LoadMoreTask when the list is scrolled near its end. It keeps doing so while offset is below the
 * server's result count and a token is held, and each page is appended. Tapping a result opens
 * Player with that item's uid.
 */
package pk.norlavex.playit;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends ActionBarActivity {
    Context context;
    ActionBar actionBar;
    private EditText searchInput;
    private ProgressBar progressBar;
    private RelativeLayout featuredHolder;
    private TextView featuredTitle;
    private String query, searchToken;
    private Toolbar toolbar;
    private CustomRecyclerView resultsList;
    private VideoListAdapter resultsAdapter;
    private List<VideoItem> items;
    /**
     * Refreshed by onScrolled on each scroll event and compared to decide when the next page is
     * due.
     */
    int firstVisible, totalItems, visibleCount;
    /**
     * offset advances by 20 for each page requested, totalResults is the server's count, lastCount
     * is the item count when the last page was seen to arrive, and prefetchThreshold is how many
     * rows before the end a load starts.
     */
    private int offset=0, totalResults=0, lastCount=0, prefetchThreshold=1;
    /**
     * loadPending is true while a page is expected but not yet seen in the list. canLoadMore is
     * false while LoadMoreTask runs. hasResults tells LoadMoreTask's completion step whether
     * paging may continue.
     */
    private boolean loadPending = true, canLoadMore = true, hasResults = true;
    LinearLayoutManager layoutManager;
    /**
     * Holds the latest task of either kind so a new search can cancel it.
     */
    AsyncTask searchTask = null;
    private Tracker tracker;

    /**
     * Fetches the first page and replaces items. The response is a JSON array whose first object
     * holds results, token and entry. The entries are parsed into found, and showResults puts
     * them into items on the main thread, so a layout pass never sees items change under it.
     */
    class SearchTask extends AsyncTask{
        /**
         * Stays null when the response cannot be parsed before it is assigned; showResults then
         * leaves items unchanged.
         */
        private List<VideoItem> found;

        @Override
        protected Void doInBackground(Object[] params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost get = new HttpPost(params[0].toString());
            String result;
            JSONArray json = null;
            try {
                // A network failure becomes an empty string, and parsing that string throws
                // JSONException, which leaves found null.
                result = EntityUtils.toString(client.execute(get).getEntity(), "UTF-8");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = "";
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
            }
            try {
                json = new JSONArray(result);
                JSONObject object = json.getJSONObject(0);
                int results = object.getInt("results");
                // totalResults and searchToken are written on the background thread and read later
                // by the scroll listener on the main thread.
                totalResults = results;
                searchToken = object.getString("token");
                if(results!=0) {
                    // Counts the first page. Example: with 45 results, offset becomes 20 here,
                    // then 40 and 60 after two loads in onScrolled, and 60 is not below 45, so
                    // paging stops.
                    offset += 20;
                    JSONArray entries = object.getJSONArray("entry");
                    found = new ArrayList<VideoItem>();
                    JSONObject entry;
                    for (int i = 0; i < entries.length(); i++) {
                        entry = entries.getJSONObject(i);
                        found.add(new VideoItem(entry.getString("uid"),
                                entry.getString("name"),
                                entry.getString("channel"),
                                entry.getString("views"),
                                entry.getString("image")));
                    }
                }else{
                    // Zero results give an empty list rather than null, so items are emptied and
                    // "No results found" is shown.
                    found = new ArrayList<VideoItem>();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread; showResults posts its work to a Handler
            // created there, so the update runs on a later pass of the main loop.
            showResults((Void) result);
        }

        protected void showResults(Void result){
            try{
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // When found is null, items keep what they held; after a new search they
                        // were already cleared, so the no-results text appears.
                        if(found != null) {
                            items.clear();
                            items.addAll(found);
                            resultsAdapter.notifyDataSetChanged();
                        }
                        if(items.size()!=0) {
                            progressBar.setVisibility(View.GONE);
                            featuredTitle.setText(totalResults + " result(s) found");
                            featuredHolder.setVisibility(View.VISIBLE);
                        }
                        else{
                            featuredTitle.setText("No results found");
                            featuredHolder.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                        // Hides the keyboard from the search field once results or the no-results
                        // text are shown.
                        EditText ed = (EditText)actionBar.getCustomView().findViewById(R.id.txt_search);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                    }
                };
                handler.post(runnable);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends a page to items instead of replacing them. The URL carries only the query and the
     * previous token, and offset is tracked locally. The entries are parsed into page, and
     * onPageLoaded adds them to items on the main thread.
     */
    class LoadMoreTask extends AsyncTask{
        /**
         * Created up front, so a failed request or parse leaves an empty page and onPageLoaded
         * inserts nothing.
         */
        private List<VideoItem> page = new ArrayList<VideoItem>();

        @Override
        protected Void doInBackground(Object[] params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost get = new HttpPost(params[0].toString());
            String result;
            JSONArray json = null;
            try {
                result = EntityUtils.toString(client.execute(get).getEntity(), "UTF-8");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = "";
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
            }
            try {
                json = new JSONArray(result);
                JSONObject object = json.getJSONObject(0);
                int results = object.getInt("results");
                totalResults = results;
                searchToken = object.getString("token");
                if(results!=0) {
                    JSONArray entries = object.getJSONArray("entry");
                    JSONObject entry;
                    for (int i = 0; i < entries.length(); i++) {
                        entry = entries.getJSONObject(i);
                        page.add(new VideoItem(entry.getString("uid"),
                                entry.getString("name"),
                                entry.getString("channel"),
                                entry.getString("views"),
                                entry.getString("image")));
                    }
                    // Set only when a non-zero count was parsed. The scroll listener clears it
                    // before the task starts, so after a failed or empty page canLoadMore stays
                    // false and no more pages load until a new search.
                    hasResults = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            onPageLoaded((Void) result);
        }

        protected void onPageLoaded(Void result){
            try{
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        items.addAll(page);
                        // The range starts at the old size. Example: 20 items plus a 20-item page
                        // gives 40, so 20 items are inserted starting at position 20.
                        resultsAdapter.notifyItemRangeInserted(items.size() - page.size(), page.size());
                        if(hasResults) {
                            canLoadMore = true;
                        }
                    }
                };
                handler.post(runnable);
            }catch (Exception e){
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // The application context is used for the adapter, the click listener and the Player
        // intent.
        context = getApplicationContext();

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The custom view search_layout supplies both the back button and the txt_search field
        // used below.
        actionBar.setCustomView(R.layout.search_layout);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

        // Hides the keyboard before finishing, in case the search field still has focus.
        ImageView backButton = (ImageView) actionBar.getCustomView().findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText ed = (EditText)actionBar.getCustomView().findViewById(R.id.txt_search);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                finish();
            }
        });

        // An empty token blocks loading more pages until a search response supplies one.
        searchToken = "";
        featuredHolder = (RelativeLayout) findViewById(R.id.featured_holder);
        featuredHolder.setVisibility(View.GONE);
        featuredTitle = (TextView) findViewById(R.id.featured_title);

        items = new ArrayList<VideoItem>();
        resultsList = (CustomRecyclerView) findViewById(R.id.pick_item);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        resultsAdapter = new VideoListAdapter(context, items);
        resultsList.setAdapter(resultsAdapter);
        resultsList.setItemAnimator(new DefaultItemAnimator());
        resultsList.setHasFixedSize(true);

        // Supplies the item count and the first visible position read by onScrolled.
        layoutManager = resultsList.getLayoutManager();
        // Loads the next page of results when the list is scrolled near its end
        resultsList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The first block detects that a requested page has arrived: the item count has
                // grown past lastCount, so loadPending is cleared and the new count recorded.
                // Example: after a first page of 20, totalItems is 20 and lastCount is 0.
                visibleCount = recyclerView.getChildCount();
                totalItems = layoutManager.getItemCount();
                firstVisible = layoutManager.findFirstVisibleItemPosition();
                if(canLoadMore) {
                    if (loadPending) {
                        if (totalItems > lastCount) {
                            loadPending = false;
                            lastCount = totalItems;
                        }
                    }
                }
                if (canLoadMore) {
                    if (!loadPending) {
                        // Near the end when the rows not on screen are at most the first visible
                        // position plus the threshold. Example: 20 items, 8 visible and first
                        // visible 11 give 12 <= 12, so a load starts.
                        if ((totalItems - visibleCount) <= (firstVisible + prefetchThreshold)) {
                            // Setting loadPending and clearing canLoadMore blocks further loads
                            // until the new rows appear and LoadMoreTask sets canLoadMore again.
                            if (offset < totalResults && !searchToken.isEmpty()) {
                                progressBar.setVisibility(View.VISIBLE);
                                loadPending = true;
                                canLoadMore = false;
                                hasResults = false;
                                String encodedQuery = "";
                                try{
                                    encodedQuery = URLEncoder.encode(query, "UTF-8");
                                }catch (UnsupportedEncodingException ue){
                                    ue.printStackTrace();
                                }
                                Log.d("START", "" + offset);
                                Log.d("TOTAL", "" + totalResults);
                                // The URL carries only the query and the last token; offset
                                // advances locally right after the request is made.
                                searchTask = new LoadMoreTask().execute("https://api.videoapp.example/android/api.php?ep=search-videos&q=" + encodedQuery + "&token=" + searchToken);
                                offset += 20;
                            }
                        }
                    }
                }
            }
        });

        resultsList.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // position indexes items directly, matching the adapter's list.
                String uid = items.get(position).getId();
                Intent nextActivity = new Intent(context, Player.class);
                nextActivity.putExtra("uid", uid);
                startActivity(nextActivity);
            }
        }));

        // Empty until the first search; load-more needs a token, so it cannot run before that.
        query = "";
        progressBar.setVisibility(View.GONE);
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The editor listener is attached here, after the custom view exists; no menu is inflated,
        // and returning true keeps the empty menu.
        searchInput = (EditText)actionBar.getCustomView().findViewById(R.id.txt_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Resets all paging state for the new query, except loadPending, and clears
                    // the list before the first page is requested.
                    offset = 0;
                    totalResults = 0;
                    canLoadMore = true;
                    hasResults = true;
                    prefetchThreshold = 1;
                    lastCount = 0;
                    items.clear();
                    resultsAdapter.notifyDataSetChanged();
                    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a result
                    // from an older query is not shown.
                    if(searchTask!=null) searchTask.cancel(true);
                    progressBar.setVisibility(View.VISIBLE);
                    query = searchInput.getText().toString().trim();
                    String encodedQuery = "";
                    try{
                        encodedQuery = URLEncoder.encode(query, "UTF-8");
                    }catch (UnsupportedEncodingException ue){
                        ue.printStackTrace();
                    }
                    searchTask = new SearchTask().execute("https://api.videoapp.example/android/api.php?ep=search-videos&q=" + encodedQuery);
                    handled = true;
                }
                return handled;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item finishes the activity, like the back button in the custom view.
        if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends a "Search" screen view on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("Search");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
