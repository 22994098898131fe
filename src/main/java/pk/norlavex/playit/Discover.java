/*
 * Shows four horizontally scrolling rows of video cards and fills each one from its own JSON feed
 * fetched over HTTP. onCreate gives every row five shared placeholder items and binds a
 * RecyclerView, an adapter and a tap listener to the row's list. It then starts one FeedLoader per
 * feed with a URL and a two-letter row code. Each loader parses its response on a worker thread
 * into a private list, then on the main thread copies that list into the row's list and tells the
 * row's adapter to redraw. Taps open Player with the item's uid, except in the popular-shows row,
 * which opens Channel.
 */
package pk.norlavex.playit;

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
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Discover extends ActionBarActivity {

    private Toolbar toolbar;
    ActionBar actionBar;
    /**
     * Each row pairs a view, a list and an adapter built over that list. Rows refresh by changing
     * the list in place and notifying the adapter, so these list fields must keep pointing at the
     * same objects the adapters and tap listeners hold.
     */
    private RecyclerView latestUploadsView, popularShowsView, latestOstsView, popularOstsView;
    /**
     * Reassigned once per row because each RecyclerView needs its own layout manager; after
     * onCreate it refers to the popular-OSTs row's manager.
     */
    LinearLayoutManager layoutManager;

    private List<VideoItem> latestUploads = new ArrayList<VideoItem>();
    private List<VideoItem> popularShows = new ArrayList<VideoItem>();
    private List<VideoItem> latestOsts = new ArrayList<VideoItem>();
    private List<VideoItem> popularOsts = new ArrayList<VideoItem>();

    private HorizontalCardAdapter latestUploadsAdapter, popularShowsAdapter, latestOstsAdapter, popularOstsAdapter;
    private Tracker analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call has to stay
        // ahead of super.onCreate and setContentView, or Android throws an exception.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The up arrow's press arrives in onOptionsItemSelected as android.R.id.home and finishes
        // the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Populate lists with placeholders until the feeds have loaded
        latestUploads.add(new VideoItem("1", "Loading..", "", "", ""));
        // The uid "1" is the marker each tap listener checks to ignore a card that feed data has
        // not replaced yet.
        latestUploads.add(new VideoItem("1", "Loading..", "", "", ""));
        latestUploads.add(new VideoItem("1", "Loading..", "", "", ""));
        latestUploads.add(new VideoItem("1", "Loading..", "", "", ""));
        latestUploads.add(new VideoItem("1", "Loading..", "", "", ""));
        // addAll copies references, so all four lists share the same five placeholder objects.
        // Tapping a placeholder opens nothing.
        popularShows.addAll(latestUploads);
        latestOsts.addAll(latestUploads);
        popularOsts.addAll(latestUploads);

        latestUploadsView = (RecyclerView) findViewById(R.id.latest_uploads);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        latestUploadsView.setLayoutManager(layoutManager);
        latestUploadsAdapter = new HorizontalCardAdapter(latestUploads);
        latestUploadsView.setAdapter(latestUploadsAdapter);
        latestUploadsView.setItemAnimator(new DefaultItemAnimator());
        // Tells the RecyclerView that its own size does not depend on adapter content, so
        // notifyDataSetChanged need not re-measure the row's bounds.
        latestUploadsView.setHasFixedSize(true);

        popularShowsView = (RecyclerView) findViewById(R.id.popular_shows);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        popularShowsView.setLayoutManager(layoutManager);
        popularShowsAdapter = new HorizontalCardAdapter(popularShows);
        popularShowsView.setAdapter(popularShowsAdapter);
        popularShowsView.setItemAnimator(new DefaultItemAnimator());
        popularShowsView.setHasFixedSize(true);

        latestOstsView = (RecyclerView) findViewById(R.id.latest_osts);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        latestOstsView.setLayoutManager(layoutManager);
        latestOstsAdapter = new HorizontalCardAdapter(latestOsts);
        latestOstsView.setAdapter(latestOstsAdapter);
        latestOstsView.setItemAnimator(new DefaultItemAnimator());
        latestOstsView.setHasFixedSize(true);

        popularOstsView = (RecyclerView) findViewById(R.id.popular_osts);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        popularOstsView.setLayoutManager(layoutManager);
        popularOstsAdapter = new HorizontalCardAdapter(popularOsts);
        popularOstsView.setAdapter(popularOstsAdapter);
        popularOstsView.setItemAnimator(new DefaultItemAnimator());
        popularOstsView.setHasFixedSize(true);

        // Set on click listeners for the lists
        latestUploadsView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // position indexes the list the adapter draws, so the uid belongs to the tapped
                // card even after the feed has replaced the placeholders.
                String uid = latestUploads.get(position).getId();
                if (uid.equals("1")) return; // a placeholder

                Intent player = new Intent(getApplicationContext(), Player.class);
                player.putExtra("uid", uid);
                startActivity(player);
            }
        }));



        popularShowsView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                String uid = popularShows.get(position).getId();
                if (uid.equals("1")) return; // a placeholder

                // Unlike the other three rows, this one starts Channel rather than Player, with
                // the same uid extra.
                Intent channel = new Intent(getApplicationContext(), Channel.class);
                channel.putExtra("uid", uid);
                startActivity(channel);
            }
        }));
        latestOstsView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                String uid = latestOsts.get(position).getId();
                if (uid.equals("1")) return; // a placeholder

                Intent player = new Intent(getApplicationContext(), Player.class);
                player.putExtra("uid", uid);
                startActivity(player);
            }
        }));
        popularOstsView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                String uid = popularOsts.get(position).getId();
                if (uid.equals("1")) return; // a placeholder

                Intent player = new Intent(getApplicationContext(), Player.class);
                player.putExtra("uid", uid);
                startActivity(player);
            }
        }));

        // Fetch each feed in the background
        new FeedLoader().execute("http://media.example/dramas/dramas2.php?ep=list-latest-episodes", "LU");
        // Each loader takes the feed URL and a row code. In notifyAdapters, LU, PS and LO are
        // matched and any other code fills the popular-OSTs row. On current Android versions
        // execute runs tasks one after another on a single background thread, so the feeds load in
        // this order.
        new FeedLoader().execute("http://media.example/dramas/dramas2.php?ep=list-popular-shows", "PS");
        new FeedLoader().execute("http://media.example/dramas/dramas2.php?ep=list-latest-osts", "LO");
        new FeedLoader().execute("http://media.example/dramas/dramas2.php?ep=list-popular-osts", "PO");

        // obtain the shared Tracker instance
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // The tracker is stored here and first used in onResume, which always runs after onCreate.
        analytics = application.getTracker();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
            handled = true;
        }

        // Any item other than the up arrow goes to the superclass so its default handling still
        // applies.
        if(!handled)
            handled = super.onOptionsItemSelected(menuItem);

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name stays set on the tracker, so this hit and later ones are tagged with it
        // until it is changed.
        analytics.setScreenName("Discover");
        analytics.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * One instance per feed: an AsyncTask can be executed only once, so onCreate creates a new
     * loader for each request.
     */
    class FeedLoader extends AsyncTask<String, Integer, Void> {
        /**
         * Written on the worker thread in fetchFeed and read in the main-thread runnable;
         * AsyncTask makes the worker's writes visible to onPostExecute.
         */
        String feedType = "";
        // Stays null until the feed's entry array has parsed, so a failed load leaves the row as it is.
        List<VideoItem> items;
        /**
         * urls[0] is the feed URL, posted with no body, and urls[1] is the row code. A failed
         * request leaves responseString empty, so the JSON parse below throws, the exception is
         * only logged and items stays null.
         */
        protected Void fetchFeed(String... urls) {
            // Send request
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urls[0]);
            feedType = urls[1];

            HttpResponse response;
            String responseString = "";
            try {
                response = httpclient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                responseString = EntityUtils.toString(entity, HTTP.UTF_8);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Handle response
            try {
                // Expects an array whose first object holds results and an entry array. For
                // example, [{"results":2,"entry":[{...},{...}]}] yields two items; further
                // top-level objects are ignored.
                JSONArray responseJSON = new JSONArray(responseString);
                JSONObject responseObject = responseJSON.getJSONObject(0); // Only the first object is used
                // getInt throws if results is missing, so the response needs that field even
                // though the loop counts entries from the entry array itself.
                int numResults = responseObject.getInt("results");
                JSONArray itemsArray = responseObject.getJSONArray("entry");

                // The entries are parsed into this loader's own list, and notifyAdapters puts it
                // into the row's list on the main thread, so a layout pass never sees a row that
                // is being refilled. If an entry is missing a field partway through, the row
                // keeps only the items before it.
                items = new ArrayList<VideoItem>();

                for(int i = 0; i < itemsArray.length(); i++) {
                    JSONObject item = itemsArray.getJSONObject(i);
                    // Arguments follow the order uid, name, channel, views, image, the same shape
                    // as the placeholders in onCreate. getString throws if any key is absent.
                    items.add(new VideoItem(
                                    item.getString("uid"),
                                    item.getString("name"),
                                    item.getString("channel"),
                                    item.getString("views"),
                                    item.getString("image")
                    ));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        // Replaces the row's list with this loader's entries, on the main thread.
        private void fill(List<VideoItem> row) {
            // A null items leaves the placeholders or earlier data in place, while an empty entry
            // array empties the row. Clearing and refilling keeps the same list object that the
            // adapter and tap listener read.
            if(items != null) {
                row.clear();
                row.addAll(items);
            }
        }

        // Notify the adapter of the loaded feed about the changed data
        protected void notifyAdapters(Void param) {
            try {
                // new Handler() binds to the calling thread's looper. onPostExecute calls this on
                // the main thread, so the runnable runs there in a later message, with the list
                // change and notifyDataSetChanged together.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(feedType.equals("LU")) {
                            fill(latestUploads);
                            latestUploadsAdapter.notifyDataSetChanged();
                        } else if(feedType.equals("PS")) {
                            fill(popularShows);
                            popularShowsAdapter.notifyDataSetChanged();
                        } else if(feedType.equals("LO")) {
                            fill(latestOsts);
                            latestOstsAdapter.notifyDataSetChanged();
                        } else {
                            // Reached for PO and for any code not matched above.
                            fill(popularOsts);
                            popularOstsAdapter.notifyDataSetChanged();
                        }
                    }
                });

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Runs on the worker thread and always returns null, so the result travels through the
            // items field rather than this return value.
            return fetchFeed(strings);
        }

        @Override
        protected void onPostExecute(Void param) {
            // Called on the main thread once doInBackground has returned.
            notifyAdapters(param);

        }

    }
}
