package pk.norlavex.playit;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Wraps an inflated message view with a display duration and an inline flag. Showing and hiding
 * both go through the NoticeManager for the owning activity.
 */
public class Notice {

	/**
	 * Pairs a display duration in milliseconds with a background color resource id. Two styles are
	 * equal only when both values match.
	 */
	public static class Style {
		private final int duration;
		private final int background;

		public Style(int duration, int backgroundColor) {
			super();
			this.duration = duration;
			this.background = backgroundColor;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Style) {
				Style s = (Style) o;
				return (s.duration == this.duration && s.background == this.background);
			}
			return false;
		}
	}

	/**
	 * Predefined styles: display duration in milliseconds and background color.
	 */
	public static final Style ALERT = new Style(5000, R.color.alert);
	public static final Style CONFIRM = new Style(3000, R.color.confirm);
	public static final Style INFO = new Style(3000, R.color.info);

	// Members
	private final Activity activity;
	private View view;
	private ViewGroup parent;
	private ViewGroup.LayoutParams layoutParams;
	private int duration = 3000;
	private boolean inline;
	Animation inAnimation;
	Animation outAnimation;
	int offset = 0;

	/**
	 * Constructor for this object. Sets the {@link Activity} for this
	 * {@link Notice}.
	 * 
	 * @param activity
	 *            The {@link Activity} that this {@link Notice} should be attached
	 *            to.
	 */
	public Notice(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Creates a {@link Notice} to be shown in the specified {@link Activity}.
	 * 
	 * @param activity
	 *            The {@link Activity} that this {@link Notice} should be attached
	 *            to.
	 * @param text
	 *            The text you want to display.
	 * @return The created {@link Notice}.
	 */
	public static Notice makeText(Activity activity, CharSequence text, Style style) {
		return makeText(activity, text, style, R.layout.app_msg);
	}

	/**
	 * Creates a {@link Notice} to be shown in the specified {@link Activity}.
	 * 
	 * @param activity
	 *            The {@link Activity} that this {@link Notice} should be attached
	 *            to.
	 * @param text
	 *            The text you want to display.
	 * @return The created {@link Notice}.
	 */
	public static Notice makeText(Activity activity, CharSequence text, Style style, int layoutId) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the root's own layout attributes from the XML are not
		// applied; getLayoutParams supplies the size instead.
		View view = inflater.inflate(layoutId, null);
		// Notices built through makeText are always inline.
		return create(activity, text, style, view, true);
	}

	/**
	 * Shows this {@link Notice} on screen through the {@link NoticeManager}.
	 */
	public void show() {
		// Hands this notice to the activity's NoticeManager rather than attaching the view here.
		NoticeManager.getInstance(activity).add(this);
	}

	public boolean isShowing() {
		boolean rv;
		// An inline notice counts as showing only while its view is attached to a parent. Any
		// other notice is judged by its view's visibility.
		if (inline) {
			rv = view != null && view.getParent() != null;
		} else {
			rv = view.getVisibility() == View.VISIBLE;
		}
		return rv;
	}

	/**
	 * Removes this {@link Notice} from the display through the
	 * {@link NoticeManager}.
	 */
	public void hide() {
		NoticeManager.getInstance(activity).remove(this);
	}

	/**
	 * @return The {@link Activity} used to create this {@link Notice}.
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * @return The inflated {@link android.view.View} for this
	 *         {@link Notice}.
	 */
	public View getView() {
		return view;
	}

	/**
	 * @return The duration in milliseconds to display this {@link Notice}.
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @return LayoutParams used to display this {@link Notice}
	 */
	public ViewGroup.LayoutParams getLayoutParams() {
		// Created on first request as full width and content height. A later setGravity call
		// replaces it.
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return layoutParams;
	}

	private static Notice create(Activity activity, CharSequence text, Style style, View view, boolean inline) {
		// A text size of 0 keeps the size set in the layout.
		return create(activity, text, style, view, inline, 0);
	}

	private static Notice create(Activity activity, CharSequence text, Style style, View view, boolean inline, float textSize) {
		Notice notice = new Notice(activity);
		view.setBackgroundResource(style.background);
		// The layout must contain a TextView with the id android.R.id.message, or the cast and
		// setText calls fail.
		TextView tv = ((TextView) view.findViewById(android.R.id.message));
		// Only a positive size overrides the layout; zero or negative values are ignored.
		if (textSize > 0) {
			tv.setTextSize(textSize);
		}
		tv.setText(text);
		notice.view = view;
		// Replaces the default of 3000 ms with the style's duration, for example 5000 ms for
		// ALERT.
		notice.duration = style.duration;
		notice.inline = inline;
		return notice;
	}

	public boolean isInline() {
		return inline;
	}

	/**
	 * Uses FrameLayout params so that gravity takes effect when the parent is a FrameLayout.
	 * Returns this so calls can be chained after makeText.
	 */
	public Notice setGravity(int gravity) {
		this.layoutParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
		return this;
	}

	/**
	 * @return The parent {@link ViewGroup} of this {@link Notice}.
	 */
	public ViewGroup getParent() {
		return parent;
	}

}
