/*
 * Builds a tab with four horizontal rows of video cards and fills each row from its own list
 * endpoint. onCreateView inflates the layout and starts SetupTask, whose background step does
 * nothing. Its main-thread step seeds every row with placeholder cards, attaches adapters and
 * click handlers, and then starts one LoadListTask per row. Each LoadListTask downloads and parses
 * a JSON list off the main thread. Back on the main thread it copies its entries into the row list
 * picked by its category code and refreshes that row's adapter. The activity's reload hook reruns
 * the same four loads and relies on the adapters that setup created.
 */
package pk.norlavex.playit;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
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

public class DiscoverFragment extends Fragment {

    /**
     * Shared scratch field: setup assigns a new horizontal manager before each row, because one
     * LayoutManager instance can be attached to only one RecyclerView. After setup it refers to
     * the last row's manager.
     */
    LinearLayoutManager layoutManager;

    private RecyclerView latestUploadsView;
    private RecyclerView popularShowsView;
    private RecyclerView latestOstsView;
    private RecyclerView popularOstsView;

    private HorizontalCardAdapter latestUploadsAdapter;
    private HorizontalCardAdapter popularShowsAdapter;
    private HorizontalCardAdapter latestOstsAdapter;
    private HorizontalCardAdapter popularOstsAdapter;

    /**
     * The four row lists, one per adapter. Their contents change only on the main thread, first
     * through the placeholders added in setup and then through fill.
     */
    private List<VideoItem> latestUploadsItems = new ArrayList<>();
    private List<VideoItem> popularShowsItems = new ArrayList<>();
    private List<VideoItem> latestOstsItems = new ArrayList<>();
    private List<VideoItem> popularOstsItems = new ArrayList<>();

    private String pageTitle;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to
        // container. rootView is kept because both tasks later look up rows and titles in it.
        rootView = inflater.inflate(R.layout.tab_discover, container, false);
        // The argument is ignored. The task only serves to run setupViews on the main thread, and
        // onPostExecute cannot run before this onCreateView call has returned.
        new SetupTask().execute("");
        ((Home)getActivity()).setReloadable(new Home.Reloadable() {
            @Override
            public void reload() {
                // Runs when the host activity invokes the hook registered here. getActivity must
                // return a Home, or the cast above throws ClassCastException. Each call builds
                // fresh tasks, since an AsyncTask instance can execute only once, and uses the
                // same four URL and category pairs as setup.
                Log.d("REFRESH", "NOW");
                new LoadListTask().execute("https://api.videoapp.example/android/api.php?ep=list-trending", "LU");
                new LoadListTask().execute("https://api.videoapp.example/android/api.php?ep=list-bollywood", "PS");
                new LoadListTask().execute("https://api.videoapp.example/android/api.php?ep=list-trailers", "LO");
                new LoadListTask().execute("https://api.videoapp.example/android/api.php?ep=list-most-viewed", "PO");
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    // View setup
    class SetupTask extends AsyncTask<String, Void, Void> {
        String category = "";

        @Override
        protected Void doInBackground(String... params) {
            return loadNothing(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            setupViews(result);
        }

        protected Void loadNothing(String... params){
            return null;
        }

        protected void setupViews(Void x){
            try {
                // The Handler binds to the main looper because onPostExecute runs there. post
                // defers the setup to a later turn of that loop instead of running it inline.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Four placeholder cards with id "1". The click handlers below ignore that
                        // id, so taps made before loading finishes open nothing.
                        latestUploadsItems.add(new VideoItem("1", "Loading..", "", "", ""));
                        latestUploadsItems.add(new VideoItem("1", "Loading..", "", "", ""));
                        latestUploadsItems.add(new VideoItem("1", "Loading..", "", "", ""));
                        latestUploadsItems.add(new VideoItem("1", "Loading..", "", "", ""));
                        // addAll puts the same four placeholder references into each other row, so
                        // every row gets its own list that starts with four cards.
                        popularShowsItems.addAll(latestUploadsItems);
                        latestOstsItems.addAll(latestUploadsItems);
                        popularOstsItems.addAll(latestUploadsItems);
                        // Populate the recyclerviews with views
                        latestUploadsView = (RecyclerView) rootView.findViewById(R.id.latest_uploads);
                        // Horizontal orientation with reverseLayout false, so the cards scroll
                        // sideways starting from the start edge.
                        layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
                        latestUploadsView.setLayoutManager(layoutManager);
                        // The adapter holds this list instance. LoadListTask clears and refills
                        // the same list on the main thread instead of replacing it, so the adapter
                        // sees the new items after notifyDataSetChanged.
                        latestUploadsAdapter = new HorizontalCardAdapter(latestUploadsItems);
                        latestUploadsView.setAdapter(latestUploadsAdapter);
                        latestUploadsView.setItemAnimator(new DefaultItemAnimator());
                        // Declares that adapter changes never alter the RecyclerView's own size,
                        // so it need not remeasure itself on each notifyDataSetChanged.
                        latestUploadsView.setHasFixedSize(true);

                        popularShowsView = (RecyclerView) rootView.findViewById(R.id.popular_shows);
                        layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
                        popularShowsView.setLayoutManager(layoutManager);
                        popularShowsAdapter = new HorizontalCardAdapter(popularShowsItems);
                        popularShowsView.setAdapter(popularShowsAdapter);
                        popularShowsView.setItemAnimator(new DefaultItemAnimator());
                        popularShowsView.setHasFixedSize(true);

                        latestOstsView = (RecyclerView) rootView.findViewById(R.id.latest_osts);
                        layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
                        latestOstsView.setLayoutManager(layoutManager);
                        latestOstsAdapter = new HorizontalCardAdapter(latestOstsItems);
                        latestOstsView.setAdapter(latestOstsAdapter);
                        latestOstsView.setItemAnimator(new DefaultItemAnimator());
                        latestOstsView.setHasFixedSize(true);

                        popularOstsView = (RecyclerView) rootView.findViewById(R.id.popular_osts);
                        layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
                        popularOstsView.setLayoutManager(layoutManager);
                        popularOstsAdapter = new HorizontalCardAdapter(popularOstsItems);
                        popularOstsView.setAdapter(popularOstsAdapter);
                        popularOstsView.setItemAnimator(new DefaultItemAnimator());
                        popularOstsView.setHasFixedSize(true);

                        // Click listeners on the views
                        latestUploadsView.addOnItemTouchListener(new RecyclerItemClickListener(rootView.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                // position indexes the same list object the adapter shows, read at
                                // tap time. After a load or reload it therefore maps to the
                                // refreshed entries, while a placeholder id of "1" is skipped.
                                String uid = latestUploadsItems.get(position).getId();
                                if (!uid.equals("1")) {
                                    // Player receives the tapped card's uid under the "uid" extra.
                                    Intent i = new Intent(rootView.getContext(), Player.class);
                                    i.putExtra("uid", uid);
                                    startActivity(i);
                                }
                            }
                        }));

                        // The other three rows repeat the same rule, each against its own list.
                        popularShowsView.addOnItemTouchListener(new RecyclerItemClickListener(rootView.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                String uid = popularShowsItems.get(position).getId();
                                if (!uid.equals("1")) {
                                    Intent i = new Intent(rootView.getContext(), Player.class);
                                    i.putExtra("uid", uid);
                                    startActivity(i);
                                }
                            }
                        }));

                        latestOstsView.addOnItemTouchListener(new RecyclerItemClickListener(rootView.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                String uid = latestOstsItems.get(position).getId();
                                if (!uid.equals("1")) {
                                    Intent i = new Intent(rootView.getContext(), Player.class);
                                    i.putExtra("uid", uid);
                                    startActivity(i);
                                }
                            }
                        }));

                        popularOstsView.addOnItemTouchListener(new RecyclerItemClickListener(rootView.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                String uid = popularOstsItems.get(position).getId();
                                if (!uid.equals("1")) {
                                    Intent i = new Intent(rootView.getContext(), Player.class);
                                    i.putExtra("uid", uid);
                                    startActivity(i);
                                }
                            }
                        }));

                        // Load items in the view asynchronously
                        new LoadListTask().execute("https://api.videoapp.example/android/api.php?ep=list-trending", "LU");
                        // The four loads start only after every adapter exists, since showTitle
                        // notifies the adapter for its category. Each call passes the URL first
                        // and then the category code.
                        new LoadListTask().execute("https://api.videoapp.example/android/api.php?ep=list-bollywood", "PS");
                        new LoadListTask().execute("https://api.videoapp.example/android/api.php?ep=list-trailers", "LO");
                        new LoadListTask().execute("https://api.videoapp.example/android/api.php?ep=list-most-viewed", "PO");
                    }
                });
            } catch (Exception e){
                // Only exceptions raised while creating the Handler or posting land here. Failures
                // inside run happen later on the main thread, outside this try.
                e.printStackTrace();
            }
        }
    }

    // Data loading into view
    class LoadListTask extends AsyncTask<String, Void, Void> {

        /**
         * Each task instance keeps its own category and title. They are set in the background step
         * and read later in showTitle.
         */
        String category = "";
        String pageTitle = "";
        // Stays null until name and entry have parsed, so a failed load leaves the row unchanged.
        List<VideoItem> items;

        @Override
        protected Void doInBackground(String... params) {
            return loadList(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showTitle(result);
        }

        /**
         * Runs on a worker thread: params[0] is the URL, sent as a POST with no body, and
         * params[1] is the category code. If the network fails, response stays "", parsing then
         * throws, pageTitle stays "" and items stays null, so showTitle changes nothing.
         */
        protected Void loadList(String... params){
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            String response = "";
            category = params[1];
            try {
                // The HTTP status is not inspected. Whatever body comes back is decoded as UTF-8
                // and handed to the parser.
                response = EntityUtils.toString(httpclient.execute(httppost).getEntity(), "UTF-8");
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Parse the response JSON and add into the lists
            try {
                // Expects an array whose first object carries results, name and entry, for example
                // [{"results":2,"name":"Trending","entry":[{...},{...}]}]. Only index 0 is read.
                JSONArray jsonArray = new JSONArray(response);
                JSONObject thisList = jsonArray.getJSONObject(0);
                // The value is discarded. Still, a missing or non-integer results key throws here,
                // before the title is set, so such a response leaves the row untouched.
                thisList.getInt("results");
                // If name parses but entry is missing, the title is set while items stays null.
                // showTitle then updates the title text and keeps the current cards.
                pageTitle = thisList.getString("name");
                JSONArray entries = thisList.getJSONArray("entry");
                // Each entry is parsed into this task's own list. showTitle puts it into the
                // row's list on the main thread, so a layout pass never sees a list that is being
                // refilled. A bad entry partway through the loop still leaves the row partly filled.
                items = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    // Each entry must have uid, name, channel, views and image keys, or the loop
                    // stops at that entry. getString also turns numeric values, such as a views
                    // count of 1200, into text.
                    items.add(new VideoItem(entry.getString("uid"), entry.getString("name"), entry.getString("channel"), entry.getString("views"), entry.getString("image")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        // Replaces the row's list with this task's entries, on the main thread.
        private void fill(List<VideoItem> row) {
            // A null items means parsing failed before entry was read, and the row keeps its
            // current cards. An empty entry array still clears the row to zero cards.
            if (items != null) {
                row.clear();
                row.addAll(items);
            }
        }

        /**
         * Runs on the main thread after loadList. It writes this task's pageTitle into the row
         * title chosen by this task's category and refreshes that row's adapter.
         */
        protected void showTitle(Void x){
            try {
                // Same main-looper Handler pattern as setupViews. The posted run reads the
                // category and pageTitle that loadList wrote on the worker thread.
                Handler handler = new Handler();
                // A name of "" is treated the same as a failed load, so the row is skipped even
                // when entries parsed. Codes LU, PS and LO select the first three rows. Any other
                // code, PO included, falls through to the last branch, which fills the popular
                // OSTs row.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load leaves the row as it was, its title included.
                        if (pageTitle.isEmpty()) return;
                        // Set the title of the list and notify the adapter
                        if (category.equals("LU")) {
                            ((TextView) rootView.findViewById(R.id.latest_uploads_title)).setText(pageTitle);
                            fill(latestUploadsItems);
                            latestUploadsAdapter.notifyDataSetChanged();
                        } else if (category.equals("PS")) {
                            ((TextView) rootView.findViewById(R.id.popular_shows_title)).setText(pageTitle);
                            fill(popularShowsItems);
                            popularShowsAdapter.notifyDataSetChanged();
                        } else if(category.equals("LO")) {
                            ((TextView) rootView.findViewById(R.id.latest_osts_title)).setText(pageTitle);
                            fill(latestOstsItems);
                            latestOstsAdapter.notifyDataSetChanged();
                        } else {
                            ((TextView) rootView.findViewById(R.id.popular_osts_title)).setText(pageTitle);
                            fill(popularOstsItems);
                            popularOstsAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
