/*
 * Lists VideoItem entries in a RecyclerView, choosing the row layout from the screen width in dp
 * each time a holder is created and loading thumbnails through Ion with the default_holder
 * placeholder. onCreateViewHolder and onBindViewHolder forward to createHolder and bindViewHolder.
 */
package pk.norlavex.playit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {

    private List<VideoItem> items;
    private final LayoutInflater inflater;
    Context context;
    /**
     * Holds only the most recently inflated row; each createHolder call replaces it.
     */
    View currentView;

    public VideoListAdapter(Context context,List<VideoItem> items) {

        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;

    }

    public static class VideoListViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView description;
        public TextView views;
        public ImageView thumbnail;

        public VideoListViewHolder (View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            views = (TextView) itemView.findViewById(R.id.views);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

        }
    }

    /**
     * Reads the display size on every holder creation, so each row uses the width measured at the
     * time it is made.
     */
    public VideoListViewHolder createHolder(ViewGroup parent, int viewType) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Dividing widthPixels by density gives the width in dp: 720 px at density 2.0 is 360 dp,
        // not above 400, so rows use list_view_horizontal; 1600 px at density 2.0 is 800 dp and
        // uses list_view.
        int dpWidth = (int) (metrics.widthPixels / metrics.density);
        if (dpWidth > 400) {
            currentView = inflater.inflate(R.layout.list_view, parent, false);
        } else {
            currentView = inflater.inflate(R.layout.list_view_horizontal, parent, false);
        }
        return new VideoListViewHolder(currentView);
    }

    /**
     * Overwrites each view on every bind so a recycled row shows only the current item; the
     * placeholder stays until Ion finishes loading.
     */
    public void bindViewHolder(VideoListViewHolder holder, int position) {
        holder.title.setText(items.get(position).getTitle());
        holder.description.setText(items.get(position).getDescription());
        holder.views.setText(items.get(position).getViews());
        Ion.with(holder.thumbnail)
                .placeholder(R.drawable.default_holder)
                .load(items.get(position).getThumbnail());
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((VideoListViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
