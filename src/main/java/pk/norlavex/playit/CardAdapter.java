/*
 * Shows a list of VideoItem entries in a RecyclerView as cards, each with a title, description,
 * view count and thumbnail. RecyclerView calls onCreateViewHolder and onBindViewHolder, which hand
 * off to createHolder and bindViewHolder; the casts there hold because createHolder is the only
 * source of holders.
 */
package pk.norlavex.playit;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference, not copied, so the caller's later edits to the list show up here once
     * RecyclerView is notified of them.
     */
    private List<VideoItem> items;

    public CardAdapter(List<VideoItem> items) {
        this.items = items;
    }

    /**
     * Looks up the four child views once per inflated card so each bind can set them without
     * searching the layout again.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView description;
        public TextView views;
        public ImageView thumbnail;

        public CardViewHolder (View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            views = (TextView) itemView.findViewById(R.id.views);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        }
    }

    public CardViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view, null);
        CardViewHolder holder = new CardViewHolder(v);
        return holder;
    }

    /**
     * Every view of a reused holder is overwritten, so nothing from an earlier position stays
     * visible; the thumbnail shows the placeholder drawable until Ion has loaded the image from
     * the item's thumbnail string.
     */
    public void bindViewHolder(CardViewHolder holder, int position) {
        holder.title.setText(items.get(position).getTitle());
        holder.description.setText(items.get(position).getDescription());
        holder.views.setText(items.get(position).getViews());
        Ion.with(holder.thumbnail)
                .placeholder(R.drawable.placeholder)
                .load(items.get(position).getThumbnail());
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
