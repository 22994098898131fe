/*
 * Shows the user's downloads from DownloadsDatabase in an AutofitRecyclerView and keeps that list
 * current while the screen is visible. Queued entries are listed first and only while online,
 * followed by ready ones; a non-empty search query lists searchDownloads results instead. Tapping
 * a ready item opens Player for its uid, and tapping a queued one offers to cancel it through
 * DownloadManager and DeleteIntentService. The single items list is shared with the adapter, so
 * every refresh clears and refills it in place and then notifies the adapter. onResume starts a
 * self-reposting refresh every 7 seconds that onPause halts through the paused flag.
 */
package pk.norlavex.playit;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class Downloads extends ActionBarActivity
{
    FloatingActionButton fab;
    private Toolbar toolbar;
    private AutofitRecyclerView recyclerView;
    private DownloadAdapter adapter;
    /**
     * DownloadAdapter is given this exact instance in onCreate, so each reload mutates it instead
     * of assigning a new list.
     */
    private List<DownloadItem> items = new ArrayList<>();
    private DownloadsDatabase database;
    Notice notice;
    Context context;
    ActionBar actionBar;
    private Context appContext;
    /**
     * Empty means the full listing; it is set to "" in onCreate before any reload, because
     * reloadItems calls isEmpty on it.
     */
    private String query;
    /**
     * Decided once in onCreate; when false, queued downloads are left out of every listing and the
     * offline banner is shown.
     */
    private boolean onlineMode = true;
    private EditText searchField;
    private Tracker analyticsTracker;
    /**
     * Read by the refresh runnable from onResume; true stops it both from reloading and from
     * posting itself again.
     */
    private boolean paused;

    /**
     * No active network (null) counts as offline, as does a network that exists but is not
     * connected.
     */
    private boolean isOnline()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Called from onRestart, from the search box when it is cleared and from the 7-second refresh.
     * A fresh database object is opened each time and closed at the end, and the query decides
     * between the full listing and search results.
     */
    private void reloadItems()
    {
        items.clear();
        database = new DownloadsDatabase(this);

        if (query.isEmpty())
        {
            List<DownloadItem> readyList = database.getReadyDownloads();
            List<DownloadItem> queuedList = database.getQueuedDownloads();
            // Queued downloads are only listed while online
            if (onlineMode)
            {
                items.addAll(queuedList);
            }
            items.addAll(readyList);
        }
        else
        {
            List<DownloadItem> readyList = database.searchDownloads(query);
            items.addAll(readyList);
        }

        // Both branches notify the adapter; only a non-empty result also hides the notice, if one
        // was ever set.
        if (items.size() > 0)
        {
            adapter.notifyDataSetChanged();
            if (notice != null)
            {
                notice.hide();
            }
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
        database.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        context = this;
        appContext = this;

        query = "";

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The custom view holds the search field and the back button, and DISPLAY_SHOW_CUSTOM
        // makes it replace the normal title.
        actionBar.setCustomView(R.layout.downloads_search_layout);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        ImageView backButton = (ImageView) actionBar.getCustomView().findViewById(R.id.backbutton);

        // Hides the keyboard tied to the search field before finishing, so it does not stay open
        // over the next screen.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText edittextView = (EditText) actionBar.getCustomView().findViewById(R.id.txt_search);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edittextView.getWindowToken(), 0);
                finish();
            }
        });

        if (getCurrentFocus() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), Search.class);
                startActivity(intent);
            }
        });

        // Connectivity is checked only here, so going on or offline later does not change what is
        // listed until the activity is recreated.
        if (!isOnline()) onlineMode = false;

        if (!onlineMode)
        {
            TextView offlineView = (TextView) findViewById(R.id.offline_mode);
            offlineView.setVisibility(View.VISIBLE);
        }

        recyclerView = (AutofitRecyclerView) findViewById(R.id.pick_item);
        recyclerView.setHasFixedSize(true);

        // Same listing as reloadItems with an empty query, done inline because the adapter does
        // not exist yet.
        database = new DownloadsDatabase(appContext);

        List<DownloadItem> readyList = database.getReadyDownloads();
        List<DownloadItem> queuedList = database.getQueuedDownloads();
        if (onlineMode)
        {
            items.addAll(queuedList);
        }
        items.addAll(readyList);
        database.close();

        adapter = new DownloadAdapter(appContext, items);
        recyclerView.setAdapter(adapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(appContext, new RecyclerItemClickListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, final int position)
            {
                // Negative positions are skipped before indexing into items.
                if (position >= 0)
                {
                    // Any status other than "Queued" counts as ready and opens Player with the uid
                    // and the "local" flag set to "true".
                    if (!items.get(position).getStatus().equals("Queued"))
                    {
                        String id = items.get(position).getUid();
                        final Intent intent = new Intent(getApplicationContext(), Player.class);
                        intent.putExtra("uid", id);

                        if (!items.get(position).getStatus().equals("Queued"))
                        {
                            intent.putExtra("local", "true");
                        }

                        startActivity(intent);
                    }
                    else
                    {
                        // Queued items instead get a YES/NO dialog asking whether to cancel the
                        // download.
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle(Html.fromHtml("<font color='#000'>Cancel Download?</font>"));
                        alert.setPositiveButton("YES", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                try
                                {
                                    String uid = items.get(position).getUid();
                                    // The value stored for this uid is parsed as the
                                    // DownloadManager id; a value that is not a number throws, and
                                    // the catch below ends the handler before anything is removed
                                    // or restarted.
                                    String s = database.getReadyStatus(uid);
                                    long downloadId = Long.parseLong(s);
                                    DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                                    downloadManager.remove(downloadId);
                                    // DeleteIntentService receives the uid so the entry is handled
                                    // apart from the DownloadManager removal.
                                    Intent intent = new Intent(Downloads.this, DeleteIntentService.class);
                                    intent.putExtra("uid", uid);
                                    startService(intent);
                                    // Rebuilds the list like reloadItems, but with the field
                                    // database and without applying the current query.
                                    items.clear();
                                    List<DownloadItem> readyList = database.getReadyDownloads();
                                    List<DownloadItem> queuedList = database.getQueuedDownloads();
                                    if (onlineMode)
                                    {
                                        items.addAll(queuedList);
                                    }
                                    items.addAll(readyList);
                                    if (items.size() > 0)
                                    {
                                        adapter.notifyDataSetChanged();
                                        if (notice != null)
                                        {
                                            notice.hide();
                                        }
                                    }
                                    else
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        });

                        // A no-op listener; the dialog dismisses itself when NO is pressed.
                        alert.setNegativeButton("NO", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {

                            }
                        });

                        alert.show();
                    }
                }
            }
        }));
        // Used in onResume to report a screen view on every return to this screen.
        analyticsTracker = ((AnalyticsApplication) getApplication()).getTracker();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The search watcher is attached here because the custom action bar view is already in
        // place by the time the menu is created; returning true lets the menu be displayed even
        // though nothing is inflated.
        searchField = (EditText) actionBar.getCustomView().findViewById(R.id.txt_search);
        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Runs on every keystroke: non-empty text lists only the matching downloads, while
                // empty text falls back to reloadItems, which clears and refills the list again
                // and already notifies.
                query = s.toString();
                items.clear();

                if (!query.isEmpty())
                {
                    List<DownloadItem> results = database.searchDownloads(String.valueOf(s));
                    items.addAll(results);
                }
                else
                {
                    reloadItems();
                }
                adapter.notifyDataSetChanged();
            }

        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        // The home item closes the screen; every other item goes to the default handling.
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
    public void onPause()
    {
        // Set before super so the next scheduled refresh sees it and stops.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        // Refreshes the list, which may have changed while another screen was on top, before the
        // activity becomes visible again.
        reloadItems();
        super.onRestart();
    }

    @Override
    public void onResume()
    {
        paused = false;
        // Created on the thread running onResume, so the reposted refreshes run there too,
        // alongside the adapter updates.
        final Handler handler = new Handler();
        // Refreshes the list every 7 seconds until the activity is paused
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(!paused)
                    {
                        reloadItems();
                        Log.d("THREAD", "RUNNING");
                    }
                    else
                    {
                        Log.d("THREAD", "PAUSED");
                    }
                }
                catch (Exception e)
                {

                }
                finally
                {
                    if(!paused)
                    {
                        // Reposting only while not paused ends the chain once the activity is
                        // paused; for example, a pause at 3 s leaves the run at 7 s to log
                        // "PAUSED" and stop.
                        handler.postDelayed(this, 7000);
                    }
                }
            }
        };
        // The first run happens immediately, so the list is fresh on resume, and the next run is
        // 7000 ms later.
        runnable.run();
        super.onResume();
        analyticsTracker.setScreenName("Downloads");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
