/*
 * Lists DownloadItem entries in a RecyclerView, choosing a row layout from the screen width in dp
 * and showing each item's title, status and a thumbnail read from local storage. The constructor
 * reads the thumbnail folder from the "Downloads" preferences once, and bindViewHolder builds each
 * thumbnail path from it. RecyclerView's create and bind callbacks forward to createHolder and
 * bindViewHolder.
 */
package pk.norlavex.playit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter {

    private List<DownloadItem> items;
    private final LayoutInflater inflater;
    Context context;
    View currentView;
    /**
     * Read once in the constructor from the "download_location" key, or null when that key is
     * absent; later changes to the preference are not seen by this adapter.
     */
    private String downloadLocation;

    public DownloadAdapter(Context context,List<DownloadItem> items) {

        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
        this.downloadLocation = downloadLocation ;
        SharedPreferences prefs = context.getSharedPreferences("Downloads", Context.MODE_PRIVATE);
        downloadLocation = prefs.getString("download_location", null);
    }

    /**
     * Besides the text and thumbnail views, keeps the progress bar and offline icon that
     * bindViewHolder sets according to each item's status.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView description;
        public TextView views;
        public ImageView thumbnail;
        public ProgressBar progress;
        public ImageView offlineIcon;

        public DownloadViewHolder (View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            views = (TextView) itemView.findViewById(R.id.views);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            offlineIcon = (ImageView) itemView.findViewById(R.id.offline);

        }
    }

    public DownloadViewHolder createHolder(ViewGroup parent, int viewType) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Converts pixels to density-independent pixels so the choice does not depend on screen
        // density: 1080 px at density 3.0 gives 360 dp and the list_view_horizontal layout, while
        // 1200 px at density 2.0 gives 600 dp and list_view.
        int dpWidth = (int) (metrics.widthPixels / metrics.density);
        if (dpWidth > 400) {
            currentView = inflater.inflate(R.layout.list_view, parent, false);
        } else {
            currentView = inflater.inflate(R.layout.list_view_horizontal, parent, false);
        }
        return new DownloadViewHolder(currentView);
    }

    public void bindViewHolder(DownloadViewHolder holder, int position) {
        holder.title.setText(items.get(position).getTitle());
        holder.description.setText(items.get(position).getStatus());
        holder.offlineIcon.setVisibility(View.VISIBLE);
        // Queued items show the in_progress image with the progress bar visible; any other status
        // loads the saved file at downloadLocation + "/thumbnails/" + thumbnail name and hides the
        // bar. Both branches set the thumbnail and the progress bar, so a recycled row never keeps
        // the previous item's state.
        if (!items.get(position).getStatus().equals("Queued")) {
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // and setImageBitmap then leaves the thumbnail empty.
            Bitmap bitmap = BitmapFactory.decodeFile(downloadLocation + "/thumbnails/" + items.get(position).getThumbnailName());
            holder.thumbnail.setImageBitmap(bitmap);
            holder.progress.setVisibility(View.GONE);
        }
        else {
            holder.thumbnail.setImageResource(R.drawable.in_progress);
            holder.progress.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DownloadViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
