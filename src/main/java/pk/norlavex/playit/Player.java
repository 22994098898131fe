/*
 * Plays one episode, either by streaming links that a server returns or by playing a file saved
 * earlier, and lets the user download, delete, share, go fullscreen and switch quality. onCreate
 * picks the mode from the launching intent. For a stream it runs RemoteDetailsTask, whose result
 * step starts PlayLinksTask with the videoUid it read; that task sets the video source, shows menu
 * items and arms auto-advance to the first related video. Local mode reads the file name from
 * DownloadsDatabase and only fetches details through LocalDetailsTask. The fields are state shared
 * by the tasks, the options menu, the download path and the lifecycle callbacks, so a download
 * needs both tasks to have filled title, videoUid and a link first.
 */
package pk.norlavex.playit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Player extends ActionBarActivity {
	
	private VideoView videoView = null;
	private TextView episodeTitleView,episodeInfoView, dramaNameView;
	/**
	 * Built lazily, in local mode or in applyPlayLinks. Its override hides and shows the action
	 * bar along with the controls, but only while screenMode is fullscreen.
	 */
	MediaController mediaController;
	/**
	 * The source handed to the VideoView. In local mode it is download_location plus /videos/ plus
	 * the file name; otherwise it is the sd value of the play-links response, which may be the
	 * text null.
	 */
	String localPath;
	/**
	 * The link chosen in the quality dialog. startDownload reads it as the video source, so it
	 * must be set before any call to startDownload, including the one made after the permission is
	 * granted.
	 */
	String selectedUrl;
	/**
	 * Kept from onCreateOptionsMenu so that the async tasks and startDownload can change the
	 * download and HD items. It stays null until the menu is created.
	 */
	Menu optionsMenu;
	private AutofitRecyclerView recyclerView;
	private VideoListAdapter adapter;
	Context context;
	private String 	episodeUid, 
	title, 
	publishTime, 
	views, 
	dramaName,
	dramaUid,
	channelName,
	videoUid;
	/**
	 * Stream links from the play-links response; in local mode sdUrl is also set to the file path.
	 * hdUrl stays null when the response has no usable hd value.
	 */
	String sdUrl,
	hdUrl;
	private Tracker tracker;
	/**
	 * Playback position in milliseconds. It is taken in onPause, before a quality switch and from
	 * saved state under Position, and applied by seekTo in each onPrepared. fullHeight keeps the
	 * video container height from before landscape so that portrait and back can restore it.
	 */
	private int resumePosition = 0,
				fullHeight;
	/**
	 * Holds either fullscreen or notfullscreen, compared by string in the back handler, the menu
	 * and the MediaController overrides.
	 */
	private String screenMode = "notfullscreen";
	
	/**
	 * isHd tells which of the two streams is playing. downloading, playingLocal and downloaded
	 * choose the icon of the download item and which branch a tap on it takes in
	 * onOptionsItemSelected.
	 */
	private boolean 	isHd = false,
						downloading = false,
						playingLocal = false,
						downloaded = false;
	/**
	 * Row read for local playback; when it is null there is no finished download and onCreate ends
	 * the activity.
	 */
	private DownloadItem videoRecord;
	private DownloadManager downloadManager;
	/**
	 * DownloadManager id of the video request, kept as text. It is set from enqueue in
	 * startDownload or from the database for an unfinished download, and parsed back to a long on
	 * cancel.
	 */
	String downloadId;
	
	/**
	 * Builds len characters drawn uniformly from the 36 digits and lowercase letters, so two
	 * downloads of the same title get different file names; for len 5 there are 36^5, or
	 * 60,466,176, possible suffixes.
	 */
	private static String randomString( int len ) 
	{
	   String alphabet = "0123456789qwertyuiopasdfghjklzxcvbnm";
	   Random rnd = new Random();

	   StringBuilder sb = new StringBuilder( len );
	   for( int i = 0; i < len; i++ )
	        sb.append( alphabet.charAt( rnd.nextInt(alphabet.length()) ) );
	   return sb.toString();
	}
	
	int pendingMode = 1;
	RequestParams requestParams = new RequestParams();
	
	/**
	 * Backs the adapter and the item clicks. The tasks replace its content on the UI thread, and
	 * auto-advance opens its first entry.
	 */
	private List<VideoItem> relatedItems = new ArrayList<VideoItem>();
	/**
	 * Filled by fetchPlayLinks. Its size decides whether a download tap shows the quality dialog
	 * or hides the item.
	 */
	final List<String> qualityLabels = new ArrayList<String>();
	/**
	 * When true, the auto-advance loop stops at its next tick. It starts true when the autoPlay
	 * preference is off or when a local file is playing.
	 */
	private boolean autoplayCancelled = false;
	
	/**
	 * Sends a plain-text share holding a watch link built from episodeUid, through the system
	 * chooser so that the user picks the app.
	 */
	private void shareVideo() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, "https://video-site.example/watch?v="+this.episodeUid);
		
		startActivity(Intent.createChooser(share, "Share this Video"));
	}
	
	private boolean isStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * Returns a folder on external storage when it is mounted, else a folder under the app cache,
	 * creating it when missing. In the mounted case the result is overwritten with the path plus
	 * MediaCache and a trailing slash, whatever mkdirs did, unless an exception comes first; an
	 * exception leaves the empty string.
	 */
	@SuppressWarnings("deprecation")
	private String getDownloadDirectory() {
		
		String directory = "";
		
		if (isStorageMounted()) {
			
			try {
				
				File playitCache = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/MediaCache");
				
				if (!playitCache.exists()) {
					playitCache.mkdirs();
					directory = playitCache.getAbsolutePath();
				}
				else
					{if (playitCache.exists()) directory = playitCache.getAbsolutePath();}
				
				
				directory = Environment.getExternalStorageDirectory().getPath()+"/MediaCache/";
				
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else {
			try {
				
				// Fallback when external storage is not mounted: a MediaCache folder under the
				// app's private cache directory.
				File playitCache = new File(getApplication().getCacheDir(), "MediaCache/");
				
				if (!playitCache.exists()) {
					playitCache.mkdirs();
					directory = playitCache.getAbsolutePath();
				}
				else
					{if (playitCache.exists()) directory = playitCache.getAbsolutePath();}
				
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return directory;
	}
	
	/**
	 * True only when there is an active network that reports itself connected; a null NetworkInfo,
	 * as when there is no network, gives false.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * On API 23 and later the write permission is checked at run time. If it is missing the
	 * request goes out, and onRequestPermissionsResult calls startDownload once it is granted;
	 * older versions download at once.
	 */
	private void checkPermissionAndDownload(){
		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				
				 if (hasStoragePermission()) {
					 startDownload();
				 }
		         else {
		        	 requestStoragePermission();
		         }
			}
	        else {
	        	startDownload();		
			}
	}
	
	private boolean hasStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
		return true;
		else return false;
		
	}
	
	/**
	 * When the system says a rationale should be shown, the user gets a toast pointing to settings
	 * and no request is made. Otherwise the dialog is requested with code 1, the code that
	 * onRequestPermissionsResult handles.
	 */
	private void requestStoragePermission(){
		
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Toast.makeText(this, "Write External Storage permission allows us to do store videos. Please allow this permission in App Settings.",
					Toast.LENGTH_LONG).show();
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}
	
	/**
	 * Queues two DownloadManager requests, the thumbnail and the video, into the thumbnails and
	 * videos folders of download_location under one shared base name. It then records the video in
	 * DownloadsDatabase by episodeUid with the video request id. It relies on title, videoUid,
	 * selectedUrl and dramaName being set and on optionsMenu existing.
	 */
	private void startDownload() {
		
		PackageManager pm = getPackageManager();
		// Any of the three disabled states of the system download provider sends the call to the
		// alert branch instead of enqueueing.
		int downloadManagerState = pm.getApplicationEnabledSetting("com.android.providers.downloads");
		
		if(downloadManagerState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				&& downloadManagerState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
				&& downloadManagerState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
		
		// Set before enqueueing so that the menu shows the yellow icon and a second tap offers
		// cancel instead of another download.
		downloading = true;
		optionsMenu.findItem(R.id.action_download).setIcon(getResources().getDrawable(R.drawable.ic_file_download_yellow));
		
		// Preference defaulting to true; when it is false, both requests below are limited to
		// Wi-Fi.
		Boolean downloadOverBoth = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("downloadOverBoth", true);
		if(downloadOverBoth){
			
			Notice notice = Notice.makeText(this, "Download has been queued", Notice.INFO);
			notice.setGravity(Gravity.BOTTOM);
    		notice.show();
		}
		else{
			Notice notice = Notice.makeText(this, "Download has been queued", Notice.INFO);
			notice.setGravity(Gravity.BOTTOM);
    		notice.show();
		}
			
			downloadManager = (DownloadManager)getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
		
			SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				    "Downloads", Context.MODE_PRIVATE);
		
			// The base folder is chosen once and stored in the Downloads preferences. Local
			// playback builds its path from the same stored value, so files written under an
			// earlier value would not be found by that path.
			String download_location = prefs.getString("download_location", null);
		
			if (download_location == null){
				download_location = getDownloadDirectory();
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.putString("download_location", download_location);
	    		editor.apply();
			}
		
			String videoFilePath = download_location+"/videos/";
			String imageFilePath = download_location+"/thumbnails/";
			
			File imageStoragePath = new File(imageFilePath);

		        // Create directory if it does not exist.
		if(!imageStoragePath.exists()) {
		    imageStoragePath.mkdirs();
		}
			
			File videoStoragePath = new File(videoFilePath);

		        // Create directory if it does not exist.
		if(!videoStoragePath.exists()) {
		    videoStoragePath.mkdirs();
		}
	 
			// Every character outside letters, digits, dot and dash becomes an underscore, then a
			// random suffix is added. The title Ep 3: Finale gives Ep_3__Finale_ plus five
			// characters, for example Ep_3__Finale_a1b2c, and the .jpg and .mp4 share this base
			// name.
			String filename = title.replaceAll("[^a-zA-Z0-9.-]", "_") + "_" + randomString( 5 );
	
			Uri thumbnail = Uri.parse("https://img.video-site.example/vi/"+videoUid+"/mqdefault.jpg");
			Uri thumbnailDest = Uri.fromFile(new File(imageFilePath, filename+".jpg"));
	
			DownloadManager.Request thumbReq = new DownloadManager.Request(thumbnail);
			thumbReq.setTitle(title);
			thumbReq.setDescription("Downloading");
			thumbReq.setDestinationUri(thumbnailDest);
			
			if(!downloadOverBoth) {
				thumbReq.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
				Log.d("downloadOverWifi", "Downloading restricted to Wifi only");
			}
	         
			// The thumbnail request id is not kept; only the video id below is stored and can be
			// cancelled.
			downloadManager.enqueue(thumbReq);
			
			Uri video = Uri.parse(this.selectedUrl);
			Uri videoDest = Uri.fromFile(new File(videoFilePath, filename+".mp4"));
			
			DownloadManager.Request videoReq = new DownloadManager.Request(video);
			videoReq.setTitle(title);
			videoReq.setDescription("Downloading..");
			videoReq.setDestinationUri(videoDest);
			
			if(!downloadOverBoth) {
				videoReq.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
				Log.d("downloadOverWifi", "Downloading restricted to Wifi only");
			}
	         
			// Store it in a variable so we can track the progress of this download
			long videoDownloadId = downloadManager.enqueue(videoReq);
			
			downloadId = String.valueOf(videoDownloadId);
			Log.d("D_ID1", downloadId );
			
			// The row links episodeUid to the file names and the download id, which
			// hasReadyDownload, hasUnfinishedDownload and getReadyDownload read in later onCreate
			// calls.
			DownloadsDatabase db = new DownloadsDatabase(this);
			db.insertDownload( new DownloadItem(episodeUid, 
						title,
						filename+".mp4",
						dramaName,
						filename+".jpg" ),
						downloadId);
		    db.close();
			
			tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Downloading").build());
	        
		} else {
			Notice notice = Notice.makeText(this, "Download Manager is disabled. Please enable it to download.", new Notice.Style(3000,R.color.alert));
			notice.setGravity(Gravity.BOTTOM);
    		notice.show();
		}
	}
	
	/**
	 * In fullscreen, back leaves fullscreen instead of the activity. It requests portrait, shows
	 * the rest of the layout, restores the saved height, shows the action bar and clears the
	 * fullscreen and keep-screen-on flags, the same steps as the portrait branch of
	 * onConfigurationChanged.
	 */
	@Override
	public void onBackPressed() {
		if(screenMode.equals("fullscreen")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			findViewById(R.id.nonfullActivity).setVisibility(View.VISIBLE);
			findViewById(R.id.fullActivity).getLayoutParams().height = fullHeight;
			findViewById(R.id.fullActivity).getLayoutParams().width = LayoutParams.MATCH_PARENT;
			getSupportActionBar().show();
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			getWindow().setAttributes(attrs);
			screenMode="notfullscreen";
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Landscape turns the video container into the whole screen and portrait reverses it.
	 * screenMode follows the orientation each time this callback runs, whether the change came
	 * from the fullscreen menu item or not.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
	    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	findViewById(R.id.nonfullActivity).setVisibility(View.GONE);
	    	// Saved before it is replaced with MATCH_PARENT so that the portrait branch and
	    	// onBackPressed can put the original height back.
	    	fullHeight = findViewById(R.id.fullActivity).getLayoutParams().height;
	    	findViewById(R.id.fullActivity).getLayoutParams().height = LayoutParams.MATCH_PARENT;
	    	findViewById(R.id.fullActivity).getLayoutParams().width = LayoutParams.MATCH_PARENT;
	    	getSupportActionBar().hide();
	    	WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    	attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    	attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	    	getWindow().setAttributes(attrs);
	    	screenMode="fullscreen";
	    } else {
	    	findViewById(R.id.nonfullActivity).setVisibility(View.VISIBLE);
	    	findViewById(R.id.fullActivity).getLayoutParams().height = fullHeight;
	    	findViewById(R.id.fullActivity).getLayoutParams().width = LayoutParams.MATCH_PARENT;
	    	getSupportActionBar().show();
	    	WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			getWindow().setAttributes(attrs);
			screenMode="notfullscreen";
	    }
	}
	
	/**
	 * Sets up the views and listeners, then reads which episode to show and branches into local or
	 * streamed playback. resumePosition comes from saved state under Position, and getInt gives 0
	 * if the key is absent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		
		
		context = this;
		
		if (savedInstanceState != null) {
			resumePosition = savedInstanceState.getInt("Position");
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Drawable d = getResources().getDrawable(R.drawable.gradient);
        getSupportActionBar().setBackgroundDrawable(d);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setTitle("");
		
		Boolean autoPlay = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoPlay", true);
		if(!autoPlay){
			
			autoplayCancelled = true;
			
		}
		
		episodeTitleView = (TextView) findViewById(R.id.episode_title);
		episodeInfoView = (TextView) findViewById(R.id.episode_info);
		dramaNameView = (TextView) findViewById(R.id.drama_name);
		
		// Any touch event on the channel name, whatever its action, opens Channel for dramaUid and
		// ends this screen. Before the details task fills dramaUid the touch does nothing, and
		// returning false leaves the event to other handlers.
		dramaNameView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				if(dramaUid!=null){
					Intent intent = new Intent(v.getContext(), Channel.class);
		    		intent.putExtra("uid", dramaUid);

		    		finish();
		    		startActivity(intent);
				}
				return false;
			}
		});
		
		// Setting the flag stops the auto-advance runnable at its next tick; the views are hidden
		// here so that the bar disappears at once.
		Button cancelAutoplay = (Button) findViewById(R.id.cancel_autoplay);
		cancelAutoplay.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				
				autoplayCancelled = true;
				findViewById(R.id.cancel_autoplay).setVisibility(View.GONE);
				findViewById(R.id.autoplay_progress).setVisibility(View.GONE);
				
				return false;
			}
		});
		
		recyclerView = (AutofitRecyclerView) findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		
        // The adapter holds the same list object as relatedItems, so the tasks fill that list in
        // place and call notifyDataSetChanged instead of building a new adapter.
        adapter = new VideoListAdapter(context, relatedItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        recyclerView.setHasFixedSize(true);

        // A tapped related video opens in a new Player on top of this one, which is not finished,
        // so back returns here.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                    	
                    	String uid = relatedItems.get(position).getId();
            			Intent intent = new Intent(context, Player.class);
            			intent.putExtra("uid", uid);
            			startActivity(intent);
                       
                    }
                })
        );
		
		// There are three launch forms. Extras uid plus local play a saved file, the extra uid
		// alone streams, and an intent without uid uses the query parameter v of its data Uri.
		// Only the presence of local is checked, not its value.
		if(this.getIntent().hasExtra("uid")){
			
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
			    
				
				if(extras.containsKey("local") && extras.containsKey("uid")){
					playingLocal = true;
					episodeUid = extras.getString("uid");
					autoplayCancelled = true;    
					
				} else if(extras.containsKey("uid")){
					episodeUid = extras.getString("uid");
				}
			}
		} else {
		
			Uri data = getIntent().getData();
	        if (data != null) {
	            episodeUid = data.getQueryParameter("v");
	            
	        }
		}
        
		
		videoView = (VideoView) findViewById(R.id.VideoView);	
		
		if(playingLocal) {
			
			DownloadsDatabase db = new DownloadsDatabase(this);
			
			try{
				videoRecord = db.getReadyDownload(episodeUid);
			}
			catch(SQLiteException ex){
		    	ex.printStackTrace();
		    	db.createTable();
		    }
			catch(CursorIndexOutOfBoundsException ex){
				// No finished download for this uid: videoRecord stays null.
			}
			
			db.close();
			
			// Without a finished download, for one deleted since, there is nothing to play.
			if(videoRecord == null) {
				finish();
				return;
			}
			
			String localFileName = videoRecord.getVideoName();
			title = videoRecord.getTitle();
			dramaName = videoRecord.getDramaName();
			
			episodeTitleView.setText(title);
			episodeInfoView.setText("CHANNEL: " + dramaName);
			dramaNameView.setText("");
			
			SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				    "Downloads", Context.MODE_PRIVATE);
		
			String download_location = prefs.getString("download_location", null);
			
			// Matches the layout startDownload writes: download_location plus /videos/ plus the
			// stored file name.
			localPath = download_location+"/videos/"+localFileName;
			sdUrl = localPath;
			try {
				if (mediaController == null) {
	            // create an object of media controller 
					mediaController = new MediaController(this){
						@Override
						public void hide() {
							if(screenMode.equals("fullscreen")){
								getSupportActionBar().hide();
							}
			            	super.hide();
			            }
			            
			            @Override
			            public void show() {
			            	if(screenMode.equals("fullscreen")){
			            		getSupportActionBar().show();
			            	}
			            	super.show();
			            }
					};
					
				}
			// set the media controller for video view
			    videoView.setMediaController(mediaController);
			// set the uri for the video view
			    Uri media = Uri.parse(localPath);
			    videoView.setVideoURI(media);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			videoView.requestFocus();
			// Playback starts only once the media is prepared. The listener keeps the screen on,
			// seeks to resumePosition so that a recreated activity resumes where it paused, hides
			// the spinner and starts.
			videoView.setOnPreparedListener(new OnPreparedListener() {
				// Close the progress bar and play the video 
				public void onPrepared(MediaPlayer mp) {
				  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				  videoView.seekTo(resumePosition);
				  findViewById(R.id.progressBar).setVisibility(View.GONE);
			      videoView.start();
			   }
		    });
			
			// Local playback only drops the keep-screen-on flag at the end. It has no
			// auto-advance, and autoplayCancelled is already true here.
			videoView.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					
	            }
			});
			
			// Details are optional here because the file plays without them; offline, the screen
			// keeps the title and channel read from the database.
			if(isNetworkAvailable()){
				
					new LocalDetailsTask().execute(new String[]{"https://api.video-site.example/android/api.php?ep=list-related&uid="+episodeUid});
					
				} 
			} else {
				
				// In streaming mode the database decides the download icon. A ready row sets
				// downloaded; an unfinished one sets downloading and restores the DownloadManager
				// id, so cancel works after the activity was reopened.
				DownloadsDatabase db = new DownloadsDatabase(this);
				
				try{
					if(db.hasReadyDownload(episodeUid))
						downloaded = true;
				}
				catch(SQLiteException ex){
			    	ex.printStackTrace();
			    	db.createTable();
			    }
				
				try{
					if(db.hasUnfinishedDownload(episodeUid))
						{
						downloading = true;
						downloadId = db.getReadyStatus(episodeUid);
						
						Log.d("D_ID", downloadId);
						
						}
				}
				catch(Exception ex){
					// Any failure here leaves downloading false, so the menu offers a new
					// download.
					downloading = false;
					ex.printStackTrace();
				}
				
				db.close();
					
					// The details request runs first, and its result step starts the play-links
					// request, so playback waits for both.
					new RemoteDetailsTask().execute(new String[]{"https://api.video-site.example/android/api.php?ep=list-related&uid="+episodeUid});
				}
			
		
		// Assigned last, yet before any task result or menu tap can use it, since both of those
		// run after onCreate returns.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
        tracker = application.getTracker();
		
	}
	
	/**
	 * The HD and download items start hidden, and applyPlayLinks shows them once links exist. The
	 * checks run in order, so a later true flag sets the icon: playingLocal shows the delete icon,
	 * while downloaded or downloading show the yellow one, and each makes the item visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_player, menu);
		
		optionsMenu = menu;
		
		optionsMenu.findItem(R.id.action_hd).setVisible(false);
		optionsMenu.findItem(R.id.action_download).setVisible(false);
		
		if(this.downloaded){
			optionsMenu.findItem(R.id.action_download).setIcon(getResources().getDrawable(R.drawable.ic_file_download_yellow));
			optionsMenu.findItem(R.id.action_download).setVisible(true);
		}
		
		if(this.playingLocal){
			optionsMenu.findItem(R.id.action_download).setIcon(getResources().getDrawable(R.drawable.ic_file_delete));
			optionsMenu.findItem(R.id.action_download).setVisible(true);
		}
		
		if(this.downloading){
			optionsMenu.findItem(R.id.action_download).setIcon(getResources().getDrawable(R.drawable.ic_file_download_yellow));
			optionsMenu.findItem(R.id.action_download).setVisible(true);
		}
		
		return true;
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a running autoplay countdown, so a screen that was left opens no next video.
		autoplayCancelled = true;
	}
	
	/**
	 * Home finishes the activity, and share, download and fullscreen handle their own items. Every
	 * other item id toggles between the SD and HD streams.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == android.R.id.home){
			finish();
			return true;
		}
		else if (id == R.id.menu_item_share) {
            shareVideo();
            return true;
        }else if (id == R.id.action_download) {
        	// In local mode the item deletes. After YES, DeleteIntentService gets the uid and the
        	// screen closes, since the file it plays is being removed.
        	if(playingLocal){
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                 builder.setTitle("Confirm Deletion?");
                 
                 builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                                         
			          Intent deleteIntentService = new Intent(Player.this, DeleteIntentService.class);
			          deleteIntentService.putExtra("uid", episodeUid);
			          Player.this.startService(deleteIntentService);
			          
			          finish();
                         }
                 });

                 builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {}
                 });
                 builder.show();

        	} else if(!this.downloaded && !this.downloading){
        		// An empty label list means no play links arrived, so the item is hidden instead
        		// of showing an empty dialog.
        		if(this.qualityLabels.size() > 0){
        		
					CharSequence[] qualityLabels = this.qualityLabels.toArray(new CharSequence[this.qualityLabels.size()]);
		            
		            AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            
		            builder.setTitle("Select Quality");
		            
		            // Choice 0 is preselected. Tapping any choice starts the download at once and
		            // closes the dialog; there is no OK button.
		            builder.setSingleChoiceItems(qualityLabels, 0,
		               new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialog, int item) {
		                        switch (item) {
		                              case 0:
		                            	  // Without an SD link the only choice is HD.
		                            	  selectedUrl = sdUrl != null ? sdUrl : hdUrl;
		                            	  checkPermissionAndDownload();
		                            	  
		                                 break;
		                              case 1:
		                            	  selectedUrl = hdUrl;
		                        		  checkPermissionAndDownload();
		                                 break;
	
		                        }
		                        dialog.dismiss();
		                  }
		               }
		            );
		        
		            AlertDialog alert = builder.create();
		            alert.show();
        			
        		}
        		else{
        			optionsMenu.findItem(R.id.action_download).setVisible(false);
        		}
        		
        	} else if (!this.downloaded && this.downloading){
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                
                 builder.setTitle("Cancel Download?");
                 
                 builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                                         
                		 
                			// downloadId holds the number of the video request, so only that
                			// request is removed. downloadManager is set only by startDownload, so
                			// after a reopen it is fetched here.
                			Long requestId = Long.parseLong(downloadId);

                         	if (downloadManager != null)
                         		downloadManager.remove(requestId);
    						else{
    							downloadManager = (DownloadManager)getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
    							downloadManager.remove(requestId);
    						}
                         	
                         	// After the request is removed, DeleteIntentService gets the uid and
                         	// the icon returns to white, so the next tap offers a new download.
                         	Intent deleteIntentService = new Intent(Player.this, DeleteIntentService.class);
                         	deleteIntentService.putExtra("uid", episodeUid);
                         	Player.this.startService(deleteIntentService);
							
							optionsMenu.findItem(R.id.action_download).setIcon(getResources().getDrawable(R.drawable.ic_file_download_white_24dp));
							
							downloading = false;
                         }
                 });

                 builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {}
                 });
                 builder.show();
        	} else{
        		
        		// Reached when downloaded is true. The saved copy opens in a new Player in local
        		// mode, with this screen left underneath.
        		Intent intent = new Intent(this, Player.class);
                intent.putExtra("uid", episodeUid);
                intent.putExtra("local", "true");
        		startActivity(intent);
        	}
        		
        }
        else if (id == R.id.action_fullscreen) {
        	// Only the orientation is requested here; the layout changes happen in
        	// onConfigurationChanged. screenMode is set at once so that the MediaController
        	// overrides see the new mode.
        	if(screenMode.equals("notfullscreen")){
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        		screenMode="fullscreen";
        	}
        	else {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        		screenMode="notfullscreen";
        	}
        }
		else {
			// Captures the position, swaps the source and seeks. The new media prepares again, and
			// onPrepared seeks to resumePosition once more, hides the spinner shown here and
			// restarts playback.
			if(this.isHd){
				
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				resumePosition = videoView.getCurrentPosition();
				Uri media = Uri.parse(sdUrl);
			    videoView.setVideoURI(media);
			    videoView.seekTo(resumePosition);
			    
	        	optionsMenu.findItem(R.id.action_hd).setIcon(getResources().getDrawable(R.drawable.quality_high));
	        	isHd = false;
	        	
			}
			else {
				
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				resumePosition = videoView.getCurrentPosition();
				Uri media = Uri.parse(hdUrl);
			    videoView.setVideoURI(media);
			    videoView.seekTo(resumePosition);
			    
	        	optionsMenu.findItem(R.id.action_hd).setIcon(getResources().getDrawable(R.drawable.quality_high_yellow));
	        	isHd = true;
			}
		}
		
		// Branches that do not return early fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The position stored here is what onResume and onPrepared use after a return or a quality
	 * switch.
	 */
	@Override
	public void onPause() {
		if(videoView != null) { 
			  resumePosition = videoView.getCurrentPosition();
			  videoView.pause(); 
			} 
		super.onPause();
	}
	
	/**
	 * Request code 1 is the one requestStoragePermission uses; any other code is ignored. A denied
	 * or cancelled request, which can arrive with an empty grantResults, shows the failure notice.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {

			case 1: {
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startDownload();

						//Permission Granted
					
				} else {
					//Permission Denied
					Notice notice = Notice.makeText(this, "Download Permission denied! Download has failed.", new Notice.Style(3000,R.color.alert));
					notice.setGravity(Gravity.BOTTOM);
		    		notice.show();
				}

				break;
			}

		}
	}
	
	@Override
	public void onRestart() 
	{ 
	  super.onRestart(); 
	
	}
	
	/**
	 * The key Position matches onSaveInstanceState, and getInt yields 0 when it is absent.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{ 
	  super.onRestoreInstanceState(savedInstanceState); //get resume position 
	  resumePosition = savedInstanceState.getInt("Position"); } 
	
	/**
	 * Restarts only when resumePosition is nonzero, as after onPause during playback. The autoplay
	 * views are hidden on every resume.
	 */
	@Override
	public void onResume() { 
		if((videoView != null) && (resumePosition != 0)) { 
			videoView.start(); 
		  } 
		
		findViewById(R.id.cancel_autoplay).setVisibility(View.GONE);
		findViewById(R.id.autoplay_progress).setVisibility(View.GONE);
		 
		super.onResume();
	}
	
	/**
	 * Saves the current position so that onCreate or onRestoreInstanceState can hand it to the
	 * next onPrepared after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) { 
	  super.onSaveInstanceState(savedInstanceState); 
	  savedInstanceState.putInt("Position", videoView.getCurrentPosition());
	}
	
	@Override
	public void onStop() 
	{
	  super.onStop();
	
	}

	/**
	 * Fetches the stream links for videoUid off the main thread. It then sets the VideoView
	 * source, shows the menu items and installs the completion handler that counts down to the
	 * next video.
	 */
	class PlayLinksTask extends AsyncTask {
    		
    		/**
    		 * When the network fails, response stays empty and the JSON parse throws and is
    		 * caught, so the links and labels stay as they were. A missing sd key throws, while hd
    		 * is checked with has; a JSON null value reads back as the text null and counts as
    		 * absent.
    		 */
    		protected Void fetchPlayLinks(String... urls) {
    			
    			HttpClient httpclient = new DefaultHttpClient();
    			String response = "";
    			
    			try{
					Log.d("URL: ",urls[0]);
					HttpGet httpget = new HttpGet(urls[0]);
					httpget.addHeader("accept", "application/json");
					HttpResponse httpresponse = httpclient.execute(httpget);
					HttpEntity httpentity = httpresponse.getEntity();
					response = EntityUtils.toString(httpentity, HTTP.UTF_8);
					
	    		}
				catch(Exception ex){
			    	ex.printStackTrace();
			    }
				
				try {
	
					JSONObject jsonResponse = new JSONObject(response);
					
					// localPath takes the sd value before the null check, so a JSON null leaves
					// the text null here, which applyPlayLinks tests for.
					localPath = jsonResponse.getString("sd");
	    			if(!jsonResponse.getString("sd").equals("null")){
	    				sdUrl = jsonResponse.getString("sd");
	    				// SD is added before HD because the quality dialog maps choice 0 to sdUrl
	    				// (to hdUrl when there is no SD link) and choice 1 to hdUrl.
	    				qualityLabels.add("360p SD");
	    			}
	    			if(jsonResponse.has("hd") && !jsonResponse.getString("hd").equals("null")){
	    				hdUrl = jsonResponse.getString("hd");
	    				qualityLabels.add("720p HD");
	    			}
	           		

				} catch (Exception e) {
					e.printStackTrace();
				}

    			return null;
    		}

    		/**
    		 * Runs on the UI thread. Playback starts only when localPath holds a real link;
    		 * otherwise the view, the menu and the listeners are left untouched.
    		 */
    		protected void applyPlayLinks(Void result) {
    			
				if(!(localPath == null || localPath.equals("null") || localPath.isEmpty())){
				
					try {
						if (mediaController == null) {
				            // create an object of media controller 
							mediaController = new MediaController(Player.this){
								@Override
								public void hide() {
									if(screenMode.equals("fullscreen")){
										getSupportActionBar().hide();
									}
					            	super.hide();
					            }
					            
					            @Override
					            public void show() {
					            	if(screenMode.equals("fullscreen")){
					            		getSupportActionBar().show();
					            	}
					            	super.show();
					            }
							};	
						}
					// set the media controller for video view
					    videoView.setMediaController(mediaController);
					// set the uri for the video view
					    Uri media = Uri.parse(localPath);
					    videoView.setVideoURI(media);
					
						// HD is offered only when hdUrl is a real link, while download is offered
						// whenever this block runs.
						if(!(hdUrl == null || hdUrl.equals("null")||hdUrl.isEmpty())){
							optionsMenu.findItem(R.id.action_hd).setVisible(true);
						}
					
						optionsMenu.findItem(R.id.action_download).setVisible(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					videoView.requestFocus();
					videoView.setOnPreparedListener(new OnPreparedListener() {
						// Close the progress bar and play the video 
						public void onPrepared(MediaPlayer mp) {
						  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						  videoView.seekTo(resumePosition);
						  findViewById(R.id.progressBar).setVisibility(View.GONE);
					      videoView.start();
					   }
				    });
					
					// Returning true marks the error as handled, so VideoView shows no error
					// dialog and does not call the completion listener, with its auto-advance, for
					// it.
					videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			    		@Override
			    		public boolean onError(MediaPlayer mp, int what, int extra) {
			    			return true;
			    		}
			    	});
					
					// At the end the countdown starts. The bar resets to 0, and the runnable ticks
					// once straight away and then every second on the UI thread until
					// autoplayCancelled is set.
					videoView.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							
							//Auto-Advance!
							final Button cancelAutoplay = (Button) findViewById(R.id.cancel_autoplay); 
							cancelAutoplay.setVisibility(View.VISIBLE);
							final ProgressBar autoplayProgress = ((ProgressBar) findViewById(R.id.autoplay_progress));
							autoplayProgress.setVisibility(View.VISIBLE);
							autoplayProgress.setProgress(0);
							
							final Handler handler = new Handler();
				            Runnable runnable = new Runnable(){               
				                @Override
				                public void run() {
				                	try{
				                		if(!autoplayCancelled){
				                			int progress = autoplayProgress.getProgress();
					                		// The ticks give 20, 40, 60, 80 and 100 at seconds 0
					                		// to 4; at second 5 the target would be 120, so the
					                		// else branch runs.
					                		int target = progress+20;	//20 percent in 1 second, 5 secs
					                		
					                		if(target <= 100){
					                			autoplayProgress.setProgress(target);
					                		}
					                		else {
					                			autoplayCancelled = true;
					                			// With no related entries the loop stops here and
					                			// nothing opens; otherwise the first entry opens and
					                			// this screen finishes. The flag set just above
					                			// keeps the finally block from posting another tick.
					                			if(relatedItems.size()>0){
					                				String uid = relatedItems.get(0).getId();
					                    			Intent intent = new Intent(context, Player.class);
					                    			intent.putExtra("uid", uid);
					                    			
					                    			finish();
					                    			startActivity(intent);
					                    			
					                    			return;
					                			}
					                		}
				                		}
				                		else {
				                			// The cancelled path resets and hides the bar and the
				                			// button, and the finally block then posts nothing
				                			// more.
				                			autoplayProgress.setProgress(0);
				                			autoplayProgress.setVisibility(View.GONE);
				                			cancelAutoplay.setVisibility(View.GONE);
				                		}
				                	} catch (Exception ex) {
				                		return; //Activity is dead, stop the thread!
				                	} finally{
				                		// The loop keeps reposting until autoplayCancelled is set,
				                		// either by the cancel button, by the autoPlay preference,
				                		// by local playback, by onDestroy or by reaching the end.
				                		if(!autoplayCancelled)
				                			handler.postDelayed(this, 1000);
				                	}
				                }
				                 
				            };
				             
				            runnable.run();
							
            			}
					});
				}
				
    		}

    		/**
    		 * execute received the String[] itself as its Object[] varargs, so the cast holds.
    		 */
    		@Override
    		protected Object doInBackground(Object[] params) {
    			return fetchPlayLinks((String[]) params);
    		}

    		@Override
    		protected void onPostExecute(Object object) {
    			applyPlayLinks((Void) object);
    		}
	} 
	
/**
 * Streaming details: posts the related-list request and reads the episode fields and related
 * entries from the first array element. Its result step then starts PlayLinksTask and fills the
 * views, the related list and the screen-view hit.
 */
class RemoteDetailsTask extends AsyncTask {
		
		// The related entries, put into relatedItems on the UI thread by showRemoteDetails.
		private List<VideoItem> related;
		
		/**
		 * Writes the shared fields directly from the worker thread, and showRemoteDetails reads
		 * them after this step ends. getString throws on any missing key, so fields read before
		 * the failing one keep their new values and the rest keep their old ones.
		 */
		protected Void fetchRemoteDetails(String... urls) {
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urls[0]);
			String response = "";
			
			try{
				
	    		HttpResponse httpresponse = httpclient.execute(httppost);
				HttpEntity httpentity = httpresponse.getEntity();
				response = EntityUtils.toString(httpentity, HTTP.UTF_8);
				
	    		}
			catch(Exception ex){
		    	ex.printStackTrace();
		    }
			
			JSONArray json;

		    try {
		    	json = new JSONArray(response);
		        JSONObject json_obj = json.getJSONObject(0);

		        title = json_obj.getString("title");
		        publishTime = json_obj.getString("publish_time");
		        views = json_obj.getString("views");
		        dramaName = json_obj.getString("drama_name");
		        dramaUid = json_obj.getString("drama_uid");
		        channelName = json_obj.getString("channel_name");
		        videoUid = json_obj.getString("video_uid");
		        
		        JSONArray entry = json_obj.getJSONArray("entry");
		        
		        // related is created only after every episode field has parsed. If parsing fails
		        // earlier it stays null and the old list is kept; a failure inside the loop leaves
		        // the entries read so far.
		        related = new ArrayList<VideoItem>();
		        
		        for (int i =0; i < entry.length(); i++) {
		        	json_obj = entry.getJSONObject(i);
		        	VideoItem item = new VideoItem(json_obj.getString("uid"),json_obj.getString("name"),
							json_obj.getString("channel"),json_obj.getString("views"),json_obj.getString("image"));
		        	
		        	related.add(item);
				}
		        
		    }
		    catch (Exception ex) {
		    	ex.printStackTrace();
		    }

			return null;
		}

		protected void showRemoteDetails(Void result) {

			
			// Built from the videoUid just read by fetchRemoteDetails, and started before the view
			// updates below.
			new PlayLinksTask().execute(new String[]{"https://api.video-site.example/android/api.php?ep=play-links&v_id="+videoUid});
			
			episodeTitleView.setText(title);
			episodeInfoView.setText("PUBLISHED: " + publishTime + "   /   VIEWS: " + views);
			dramaNameView.setText("CHANNEL: " + dramaName);
			
			if(related != null) {
				relatedItems.clear();
				relatedItems.addAll(related);
			}
			adapter.notifyDataSetChanged();
			
			tracker.setScreenName("Player: " + title);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
			
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchRemoteDetails((String[]) params);
		}

		@Override
		protected void onPostExecute(Object object) {
			showRemoteDetails((Void) object);
		}
	}

/**
 * Same request and parsing as RemoteDetailsTask, used while a saved file plays. Its result step
 * only updates the text, the related list and analytics, and starts no play-links request because
 * the source is already the local file.
 */
class LocalDetailsTask extends AsyncTask {
		
		// The related entries, put into relatedItems on the UI thread by showLocalDetails.
		private List<VideoItem> related;
		
		/**
		 * Replaces the title and dramaName read from the database with the server values; when the
		 * request fails they keep the database values.
		 */
		protected Void fetchLocalDetails(String... urls) {
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urls[0]);
			String response = "";
			
			try{
				
    		HttpResponse httpresponse = httpclient.execute(httppost);
			HttpEntity httpentity = httpresponse.getEntity();
			response = EntityUtils.toString(httpentity, HTTP.UTF_8);
			
    		}
			catch(Exception ex){
		    	ex.printStackTrace();
		    }
			
			JSONArray json;

		    try {
		    	json = new JSONArray(response);
		        JSONObject json_obj = json.getJSONObject(0);

		        title = json_obj.getString("title");
		        publishTime = json_obj.getString("publish_time");
		        views = json_obj.getString("views");
		        dramaName = json_obj.getString("drama_name");
		        dramaUid = json_obj.getString("drama_uid");
		        channelName = json_obj.getString("channel_name");
		        videoUid = json_obj.getString("video_uid");
		        
		        JSONArray entry = json_obj.getJSONArray("entry");
		        
		        related = new ArrayList<VideoItem>();
		        
		        for (int i =0; i < entry.length(); i++) {
		        	json_obj = entry.getJSONObject(i);
		        	VideoItem item = new VideoItem(json_obj.getString("uid"),json_obj.getString("name"),
							json_obj.getString("channel"),json_obj.getString("views"),json_obj.getString("image"));
		        	
		        	related.add(item);
				}
		        
		    }
		    catch (Exception ex) {
		    	ex.printStackTrace();
		    }

			return null;
		}

		protected void showLocalDetails(Void result) {
			
			// Replaces the CHANNEL line set in onCreate with the published time and views, and
			// moves the channel name into dramaNameView.
			episodeTitleView.setText(title);
			episodeInfoView.setText("PUBLISHED: " + publishTime + "   /   VIEWS: " + views);
			dramaNameView.setText("CHANNEL: " + dramaName);
			
			if(related != null) {
				relatedItems.clear();
				relatedItems.addAll(related);
			}
			adapter.notifyDataSetChanged();
			
			tracker.setScreenName("Player: " + title);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
			
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchLocalDetails((String[]) params);
		}

		@Override
		protected void onPostExecute(Object object) {
			showLocalDetails((Void) object);
		}
	}
	
}
