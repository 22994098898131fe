package pk.norlavex.playit;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows the notices of one activity, one at a time, over its content: a new notice replaces the one
 * on screen. A notice is taken away after its duration; one with a negative duration stays until it
 * is removed.
 */
public class NoticeManager {

    private static final Map<Activity, NoticeManager> managers = new WeakHashMap<Activity, NoticeManager>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Notice current;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (current != null) {
                remove(current);
            }
        }
    };

    public static synchronized NoticeManager getInstance(Activity activity) {
        NoticeManager manager = managers.get(activity);
        if (manager == null) {
            manager = new NoticeManager();
            managers.put(activity, manager);
        }
        return manager;
    }

    public void add(Notice notice) {
        if (current != null) {
            remove(current);
        }
        current = notice;
        ViewGroup content = (ViewGroup) notice.getActivity().findViewById(android.R.id.content);
        content.addView(notice.getView(), notice.getLayoutParams());
        if (notice.getDuration() >= 0) {
            handler.postDelayed(timeout, notice.getDuration());
        }
    }

    public void remove(Notice notice) {
        View view = notice.getView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (notice == current) {
            handler.removeCallbacks(timeout);
            current = null;
        }
    }
}
