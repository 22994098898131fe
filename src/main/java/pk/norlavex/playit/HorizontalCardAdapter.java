/*
 * Works like the vertical card adapter but inflates card_view_horizontal. RecyclerView's create
 * and bind calls forward to createHolder and bindViewHolder, which fill the title, description,
 * view count and an Ion-loaded thumbnail from each VideoItem.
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

public class HorizontalCardAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference; getItemCount and binding read it live, so each change to the list needs a
     * matching RecyclerView notify call.
     */
    private List<VideoItem> items;

    public HorizontalCardAdapter(List<VideoItem> items) {
        this.items = items;
    }

    public static class HorizontalCardViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView description;
        public TextView views;
        public ImageView thumbnail;

        public HorizontalCardViewHolder (View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            views = (TextView) itemView.findViewById(R.id.views);
            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        }
    }

    /**
     * Inflates without a parent, then wraps the view so its four child views are looked up once
     * for all later binds.
     */
    public HorizontalCardViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_horizontal, null);
        HorizontalCardViewHolder holder = new HorizontalCardViewHolder(v);
        return holder;
    }

    /**
     * Sets every view on each bind so a recycled card carries nothing from its earlier position;
     * Ion shows the placeholder drawable until the thumbnail string has loaded.
     */
    public void bindViewHolder(HorizontalCardViewHolder holder, int position) {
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
        bindViewHolder((HorizontalCardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
