package pk.norlavex.playit;

/**
 * One downloaded or downloading video: the video's uid and title, the file names of the video and
 * its thumbnail (without the folder), the channel name, and the status, "Queued" while its
 * download runs.
 */
public class DownloadItem {

    private String uid;

    private String title;

    private String videoName;

    private String dramaName;

    private String thumbnailName;

    private String status;

    public DownloadItem(String uid, String title, String videoName, String dramaName, String thumbnailName) {
        this(uid, title, videoName, dramaName, thumbnailName, "Queued");
    }

    public DownloadItem(String uid, String title, String videoName, String dramaName, String thumbnailName, String status) {
        this.uid = uid;
        this.title = title;
        this.videoName = videoName;
        this.dramaName = dramaName;
        this.thumbnailName = thumbnailName;
        this.status = status;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getDramaName() {
        return dramaName;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }

    public String getStatus() {
        return status;
    }
}
