/*
 * Hosts the main screen: a two-tab pager, a navigation drawer list, and a one-time push
 * registration flow that runs when no registration is stored. A drawer tap is only recorded as a
 * pending action, and that action runs once the drawer has finished closing. Registration goes
 * through several steps: check Play services, get the accounts permission on API 23 and later,
 * pick an email account, register with GCM on a background thread, store the id and email in the
 * "GCM" preferences, then post both to the server. Pages can register a Reloadable and a Syncable,
 * which the sync action calls, and each resume sends an analytics screen view.
 */
package pk.norlavex.playit;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Home extends ActionBarActivity {

    /**
     * Implemented by a page that can refetch its content; the sync action calls reload on
     * whichever instance was set most recently, if any.
     */
    public interface Reloadable {
        public void reload();
    }

    /**
     * Called by the sync action after reload, on whichever instance was set most recently, if any.
     */
    public interface Syncable {
        public void sync();
    }

    ViewPager pager;
    HomePagerAdapter pagerAdapter;
    SlidingTabLayout tabs;
    /**
     * Passed to HomePagerAdapter together with tabCount, which matches its length of two.
     */
    CharSequence tabTitles[] = {"HOME", "FEATURED"};
    int tabCount = 2;

    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Parallel to menuIcons; the tap switch in onCreate treats drawer rows 1 to 5 as these entries
     * in order and gives row 0 no action.
     */
    String menuTitles[] = {"Downloads", "Subscriptions", "Staff Picks", "Updates", "Settings"};
    int menuIcons[] = {R.drawable.downloads, R.drawable.favorites, R.drawable.clips ,R.drawable.updates, R.drawable.settings};
    String appName = "VideoApp", email, tagline = "Fill your video appetite";
    int logoRes = R.drawable.logo_v2;

    private Reloadable reloadable;
    private Syncable syncable;
    private Toolbar toolbar;
    private ActionBar actionBar;
    /**
     * Set when a drawer row is tapped, run by onDrawerClosed, and cleared by onDrawerOpened so an
     * earlier tap is not replayed on a later close.
     */
    private Runnable pendingAction;
    private ShareActionProvider shareProvider;

    GoogleCloudMessaging gcm;
    RequestParams requestParams = new RequestParams();
    /**
     * Written on the GCM background thread and read by onRegistered and registerWithServer;
     * onCreate declares a local with the same name that shadows it.
     */
    String registrationId = "";

    /**
     * Writes the id and email under the "GCM" preferences with a synchronous commit, then reports
     * them to the server. Any stored id, even an empty one, is non-null, so onCreate skips the
     * whole registration flow on later launches.
     */
    private void saveRegistration(Context applicationContext, String registrationId, String emailId){
        SharedPreferences sharedPreferences = getSharedPreferences("GCM", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("registrationId", registrationId);
        editor.putString("emailId", emailId);
        editor.commit();
        registerWithServer();
    }

    /**
     * Runs registration on a background thread and hands a log message to the main thread. The GCM
     * instance is created lazily and kept in gcm. On IOException registrationId keeps its earlier
     * value (initially empty), so nothing is saved and the flow repeats on the next launch.
     */
    private void registerGcm(final String email){
        new AsyncTask(){
            @Override
            protected String doInBackground(Object[] params) {
                String msg;
                try{
                    if(gcm==null){
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Registration ID :" + registrationId;
                }catch(IOException e1){
                    msg = "Error :" + e1.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object result) {
                onRegistered((String) result);
            }

            // Runs on the main thread and checks the registrationId field, not the message, so an
            // error message is never stored; Home.this.email holds the account that pickAccount
            // assigned before starting registration.
            protected void onRegistered(String result){
                if(!TextUtils.isEmpty(registrationId)){
                    saveRegistration(getApplicationContext(), registrationId, Home.this.email);
                    Log.d("GCM", result);
                }
            }
        }.execute(null,null,null);
    }

    /**
     * Puts both values into the shared requestParams, where put replaces earlier values under the
     * same key, and posts them asynchronously. A failure is ignored and a success only logs the
     * response body.
     */
    private void registerWithServer(){
        requestParams.put("regId", registrationId);
        requestParams.put("email", email);
        new AsyncHttpClient().post("https://cdn1.videoapp.example/android/push/gcm.php?shareRegId=true", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Throwable error, String response) {

            }
            @Override
            public void onSuccess(String response) {
                Log.d("GCM", response);
            }
        });
    }

    /**
     * Needs shareProvider to be set, so it is called only from onCreateOptionsMenu, right after
     * the provider is taken from the share item.
     */
    private void setShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download Videos with this Android app: https://goo.gl/G4F67t");
        shareProvider.setShareIntent(shareIntent);
    }

    /**
     * A status other than 0, or any exception, counts as unavailable; onCreate then skips account
     * selection and stores nothing, so the check runs again on the next launch.
     */
    private boolean checkPlayServices(){
        try{
            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0){
                return true;
            }else{
                return false;
            }
        }catch (Exception e){
            return false;
        }
    }

    private boolean hasAccountsPermission(){
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When a rationale should be shown, only a toast appears and no request is made, so
     * onRequestPermissionsResult is not called. Otherwise the request uses code 1, which
     * onRequestPermissionsResult handles.
     */
    private void requestAccountsPermission(){
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)){
            Toast.makeText(this, "Get accounts permission will help us send you updates. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        }else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
        }
    }

    /**
     * Offers only the device account names that match the email pattern.
     */
    private void pickAccount(){
        final List<String> accounts = new ArrayList<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        android.accounts.Account[] deviceAccounts = AccountManager.get(getApplicationContext()).getAccounts();
        for(android.accounts.Account account : deviceAccounts){
            if(account.name != null && emailPattern.matcher(account.name).matches())
                accounts.add(account.name);
        }
        if(!accounts.isEmpty()){
            final CharSequence[] choices = accounts.toArray(new CharSequence[accounts.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The title is HTML so that Html.fromHtml renders it in the given font colour.
            String title = "<font color='#000'>Select account to enable notifications</font>";
            builder.setTitle(Html.fromHtml(title));
            // The first entry is preselected. Tapping any entry starts registration with its
            // account.
            builder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    email = accounts.get(which);
                    Log.d("GCM", email);
                    registerGcm(email);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }else{
            // With no email account, empty values are stored so later launches do not prompt
            // again; registerWithServer still posts the empty pair.
            saveRegistration(getApplicationContext(), "", "");
        }
    }

    public Reloadable getReloadable() {
        return reloadable;
    }

    public void setReloadable(Reloadable reloadable) {
        this.reloadable = reloadable;
    }

    public Syncable getSyncable() {
        return syncable;
    }

    public void setSyncable(Syncable syncable) {
        this.syncable = syncable;
    }

    /**
     * Set at the end of onCreate and used in onResume, which always runs after onCreate.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call precedes
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setHasFixedSize(true);
        adapter = new DrawerAdapter(menuTitles, menuIcons, appName, tagline, logoRes);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Implementing Menu items
        final GestureDetector gestureDetector = new GestureDetector(Home.this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Consumes the tap only when it lands on a row. The drawer is closed and the
                // chosen screen is started later from onDrawerClosed, so the close animation runs
                // first.
                final View child = rv.findChildViewUnder(e.getX(), e.getY());
                if(child!=null && gestureDetector.onTouchEvent(e)){
                    drawerLayout.closeDrawers();
                    // child and this copy are final so the Runnable can use them; the row position
                    // is read when the action runs.
                    final RecyclerView view = rv;
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            // Example: a tap on row 3 opens Channel with uid "693". Position 0,
                            // the top row, matches no case and does nothing.
                            switch (view.getChildPosition(child)){
                                case 1:
                                    Intent downloads = new Intent(Home.this, Downloads.class);
                                    startActivity(downloads);
                                    break;
                                case 2:
                                    Intent favorites = new Intent(Home.this, Favorites.class);
                                    startActivity(favorites);
                                    break;
                                case 3:
                                    Intent staffPicks = new Intent(Home.this, Channel.class);
                                    staffPicks.putExtra("uid", "693");
                                    startActivity(staffPicks);
                                    break;
                                case 4:
                                    Intent updates = new Intent(Home.this, Discover.class);
                                    startActivity(updates);
                                    break;
                                case 5:
                                    Intent settings = new Intent(Home.this, Settings.class);
                                    startActivity(settings);
                                    break;
                            }
                        }
                    };
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        drawerLayout = (DrawerLayout)findViewById(R.id.DrawerLayout);
        // Closing runs the pending action and opening clears it. The action is not cleared after
        // it runs, but the next opening always clears it before another close can run it again.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer){
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if(pendingAction!=null)
                    pendingAction.run();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                pendingAction = null;
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        drawerToggle.syncState();

        // Initializing pager
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), tabTitles, tabCount);
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        tabs = (SlidingTabLayout)findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        // Returns the same indicator colour for every tab position.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabsScrollColor);
            }
        });
        tabs.setViewPager(pager);

        // A null id means nothing was ever saved. Both a successful registration and the
        // no-account case store a value and stop the prompt.
        SharedPreferences sharedPreferences = getSharedPreferences("GCM", Context.MODE_PRIVATE);
        String registrationId = sharedPreferences.getString("registrationId", null);
        if(registrationId==null){
            if(checkPlayServices()){
                // From API 23 GET_ACCOUNTS must be granted at runtime; on older versions it is
                // granted at install, so pickAccount runs directly.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    if(hasAccountsPermission()) pickAccount();
                    else requestAccountsPermission();
                }else{
                    pickAccount();
                }
            }
        }
        tracker = ((AnalyticsApplication) getApplication()).getTracker();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // The share provider exists only once the menu is inflated, which is why the share intent
        // is set here.
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        setShareIntent();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            startActivity(new Intent(this, Search.class));
        } else if(id == R.id.action_sync) {
            // Either listener may be unset; each is checked separately, so a page can supply only
            // one of them.
            if(getReloadable()!=null) getReloadable().reload();
            if(getSyncable()!=null) getSyncable().sync();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Code 1 is the accounts request from requestAccountsPermission. An empty grantResults, as
     * when the request is cancelled, is treated like a denial and shows the notice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    pickAccount();
                }else{
                    Notice.Style style = new Notice.Style(3000, R.color.alert);
                    Notice notice = Notice.makeText(this,"Get Accounts Permission denied!", style);
                    notice.setGravity(Gravity.BOTTOM);
                    notice.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends a "Home" screen view on each resume, including the first one after onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        tracker.setScreenName("Home");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
