/*
 * Feeds a navigation drawer list in which position 0 is a header with an image, a name and a
 * tagline, and every later position is a row with a title and an icon. getItemViewType returns 0
 * for the header and 1 for rows. createHolder inflates the matching layout, and the holder records
 * its type, which bindViewHolder reads to decide which views to fill.
 */
package pk.norlavex.playit;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class DrawerAdapter extends RecyclerView.Adapter {


    /**
     * Row n of the list (n ≥ 1) uses titles[n - 1] and icons[n - 1], so icons needs at least as
     * many entries as titles.
     */
    private String[] titles;
    private int[] icons;

    private String headerName;
    private String headerTagline;
    private int headerImage;

    DrawerAdapter(String[] titles, int[] icons, String name, String tagline, int resId) {
        this.titles = titles;
        this.icons = icons;

        this.headerName = name;
        this.headerTagline = tagline;
        this.headerImage = resId;
    }


    public static class DrawerViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set from the viewType passed in; only that type's views are looked up, so the other
         * type's fields stay null and must not be used.
         */
        int type;

        TextView title;
        ImageView icon;

        TextView name;
        TextView email;
        ImageView avatar;

        public DrawerViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == 1){
                title = (TextView) itemView.findViewById(R.id.rowText);
                icon = (ImageView) itemView.findViewById(R.id.rowIcon);
                type = 1;
            }
            else {
                name = (TextView) itemView.findViewById(R.id.name);
                email = (TextView) itemView.findViewById(R.id.email);
                avatar = (ImageView) itemView.findViewById(R.id.circleView);
                type = 0;
            }
        }
    }

    private boolean isHeader(int position) {
        return position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? 0 : 1;
    }



    public DrawerViewHolder createHolder(ViewGroup parent, final int viewType) {

        // Stays null for any viewType other than 0 or 1; getItemViewType only produces those two.
        DrawerViewHolder viewHolder = null;

        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_row, parent, false);
            viewHolder = new DrawerViewHolder(v, viewType);
        }
        else if (viewType == 0){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
            viewHolder = new DrawerViewHolder(v, viewType);
        }

        return viewHolder;

    }

    public void bindViewHolder(DrawerViewHolder holder, int position) {
        if (holder.type == 1) {
            // Shifts by one to skip the header: with three titles, position 2 shows titles[1].
            holder.title.setText(titles[position - 1]);
            holder.icon.setImageResource(icons[position - 1]);
        }

        else {
            holder.avatar.setImageResource(headerImage);
            holder.name.setText(headerName);
            holder.email.setText(headerTagline);
        }
    }


    @Override
    public int getItemCount() {
        // Adds one slot for the header, so an empty titles array still gives one item, the header
        // alone.
        return titles.length + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DrawerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
