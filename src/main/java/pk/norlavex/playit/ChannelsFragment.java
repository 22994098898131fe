/*
 * Shows a list of channel cards loaded from the server and opens the Channel screen for a tapped
 * card. onCreateView builds the list, hooks up the tap handler, hands Home a sync callback and
 * starts the first load. LoadChannelsTask fetches and parses on a background thread, then, back on
 * the main thread, swaps the loaded items into the channels field. The adapter is given that one
 * list, and the tap handler reads it too; the list is refilled in place rather than replaced.
 */
package pk.norlavex.playit;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FEATURED tab: the featured channels as cards; tapping one opens Channel with its uid. It is
 * Home's Syncable, so the sync action loads the list again.
 */
public class ChannelsFragment extends Fragment {

    private static final String CHANNELS_URL = "https://api.videoapp.example/android/api.php?ep=list-channels";

    /**
     * Never reassigned: each load clears and refills it, so it stays the same object handed to
     * CardAdapter in onCreateView.
     */
    private List<VideoItem> channels = new ArrayList<>();
    private CardAdapter adapter;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_channels, container, false);
        RecyclerView channelsView = (RecyclerView) rootView.findViewById(R.id.channels);
        channelsView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        adapter = new CardAdapter(channels);
        channelsView.setAdapter(adapter);
        channelsView.setItemAnimator(new DefaultItemAnimator());
        channelsView.addOnItemTouchListener(new RecyclerItemClickListener(rootView.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent i = new Intent(rootView.getContext(), Channel.class);
                // The tapped row's position indexes channels directly, so the list order must
                // match the adapter's rows.
                i.putExtra("uid", channels.get(position).getId());
                startActivity(i);
            }
        }));
        ((Home) getActivity()).setSyncable(new Home.Syncable() {
            @Override
            public void sync() {
                // Each sync starts a fresh task, since an AsyncTask can be executed only once. Its
                // result replaces the whole list rather than adding to it.
                new LoadChannelsTask().execute(CHANNELS_URL);
            }
        });
        // The first load starts as the view is created. Until it finishes, the list shows whatever
        // channels already holds, which is empty on first creation.
        new LoadChannelsTask().execute(CHANNELS_URL);
        return rootView;
    }

    /**
     * Reads the list in the shape DiscoverFragment reads: an array whose first object holds an
     * "entry" array of uid, name, channel, views and image. A failed request or a bad answer leaves
     * the list as it was.
     */
    class LoadChannelsTask extends AsyncTask<String, Void, List<VideoItem>> {

        @Override
        protected List<VideoItem> doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                // Sends a POST with no body and reads the whole reply as UTF-8 text. A network
                // failure throws IOException and ends up as a null result.
                String response = EntityUtils.toString(httpclient.execute(new HttpPost(params[0])).getEntity(), "UTF-8");
                // Only the first object of the top-level array is read. An empty array or a
                // missing "entry" key throws JSONException.
                JSONArray entries = new JSONArray(response).getJSONObject(0).getJSONArray("entry");
                List<VideoItem> loaded = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    // getString throws when any of the five keys is missing, so one bad entry
                    // fails the whole load rather than giving a partial list.
                    loaded.add(new VideoItem(entry.getString("uid"), entry.getString("name"), entry.getString("channel"), entry.getString("views"), entry.getString("image")));
                }
                return loaded;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<VideoItem> loaded) {
            // A null result means the load failed, so the cards on screen stay as they were. An
            // empty list, by contrast, clears them.
            if (loaded != null) {
                channels.clear();
                channels.addAll(loaded);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
