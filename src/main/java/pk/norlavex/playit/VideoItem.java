/*
 * Holds the display fields of one video as strings: an id, title, description, view count text and
 * a thumbnail location, all read through getters.
 */
package pk.norlavex.playit;

public class VideoItem {

    private String id;

    private String title;

    private String description;

    private String views;

    private String thumbnail;

    /**
     * Leaves id null, so getId returns null for items built this way.
     */
    public VideoItem (String title, String description, String views, String thumbnail) {
        super();
        this.title = title;
        this.description = description;
        this.views = views;
        this.thumbnail = thumbnail;
    }

    public VideoItem (String id, String title, String description, String views, String thumbnail) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.views = views;
        this.thumbnail = thumbnail;

    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The view count is kept as text and set straight into a TextView by the adapters.
     */
    public String getViews() {
        return views;
    }

    public String getThumbnail() {
        return thumbnail;
    }


}
