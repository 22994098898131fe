/*
 * Lists the user's subscriptions from FavoritesDatabase as cards in a vertical RecyclerView and
 * opens Channel with the tapped item's id as "uid". An empty result, or a SQLiteException while
 * reading, shows a bottom Notice saying nothing has been added. onRestart re-reads the database
 * into the same subscriptions list the adapter holds and then shows or hides the notice to match.
 */
package pk.norlavex.playit;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class Favorites extends ActionBarActivity
{
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private CardAdapter adapter;
    private List<VideoItem> subscriptions = new ArrayList<>();
    LinearLayoutManager layoutManager;
    Notice notice;
    ActionBar actionBar;
    private Tracker analyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Subscriptions");
        recyclerView = (RecyclerView) findViewById(R.id.pick_item);
        recyclerView.setHasFixedSize(true);

        FavoritesDatabase database = new FavoritesDatabase(this);
        try
        {
            // The list returned here replaces the initial one before the adapter is built, so the
            // adapter and onRestart both work on this instance.
            subscriptions = database.getFavorites();
            if (subscriptions.size() == 0)
            {
                notice = Notice.makeText(Favorites.this, "You have not added any subscriptions yet!", new Notice.Style(-1, R.color.info));
                notice.setGravity(Gravity.BOTTOM);
                notice.show();
            }
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            database.createTable();

            notice = Notice.makeText(Favorites.this, "You have not added any subscriptions yet!", new Notice.Style(-1, R.color.info));
            notice.setGravity(Gravity.BOTTOM);
            notice.show();
        }

        // Closed before the adapter is built, since the list has already been read into memory.
        database.close();
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CardAdapter(subscriptions);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // The position indexes subscriptions directly, so it must match the adapter's
                // order, which holds because both share one list.
                String id = subscriptions.get(position).getId();
                final Intent intent = new Intent(getApplicationContext(), Channel.class);
                intent.putExtra("uid", id);
                startActivity(intent);
            }
        }));
        analyticsTracker = ((AnalyticsApplication) getApplication()).getTracker();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onRestart()
    {
        // Clearing and refilling in place keeps the adapter's reference valid, unlike the
        // assignment made in onCreate.
        subscriptions.clear();
        FavoritesDatabase database = new FavoritesDatabase(this);
        List<VideoItem> newItems = database.getFavorites();
        subscriptions.addAll(newItems);
        if (subscriptions.size() > 0)
        {

            adapter.notifyDataSetChanged();
            // Hides the notice from an earlier empty state once subscriptions exist, for example
            // after one was added on the Channel screen.
            if (notice != null)
            {
                notice.hide();
            }
        }
        else
        {
            adapter.notifyDataSetChanged();
            // An empty result shows a new notice each time the activity restarts.
            notice = Notice.makeText(Favorites.this, "You have not added any subscriptions yet!", new Notice.Style(-1, R.color.info));
            notice.setGravity(Gravity.BOTTOM);
            notice.show();
        }
        database.close();
        super.onRestart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sent on every resume, so returning from Channel counts as another screen view.
        analyticsTracker.setScreenName("Updates");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
