/*
 * Callers chain from(), setContentView(), setListener() and the setters, then call show(), or
 * on(view) with addCircle() or addRoundRect() and then show(). Each Target.show() adds its
 * highlight at index 0 and calls show(), which attaches the container only once. dismiss()
 * detaches the container and calls the listener.
 */
package com.github.florent37.tutoshowcase;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A small stand-in for the TutoShowcase overlay library, which no registry here serves, written
 * from its only caller (app.tutorial.TutorialSequence).
 * The overlay is a FrameLayout laid over android.R.id.content: it is filled with the background
 * colour, holds the inflated tutorial layout as its last child and can outline one target view
 * with a circle or a rounded rectangle.
 */
public class TutoShowcase {

	/**
	 * Called once the overlay has been removed by dismiss().
	 */
	public interface Listener {
		void onDismissed();
	}

	/**
	 * Outlines one target view; show() shows the overlay.
	 */
	public class Target {
		private final View target;
		private boolean circle;

		Target(View target) {
			this.target = target;
		}

		/** Outlines the target with a circle. */
		public Target addCircle() {
			circle = true;
			return this;
		}

		/** Outlines the target with a rounded rectangle. */
		public Target addRoundRect() {
			circle = false;
			return this;
		}

		public TutoShowcase show() {
			final View highlight = new View(activity);
			final GradientDrawable shape = new GradientDrawable();
			shape.setShape(circle ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
			if (!circle) {
				shape.setCornerRadius(8 * density());
			}
			shape.setColor(0x33FFFFFF);
			shape.setStroke(Math.round(2 * density()), 0xFFFFFFFF);
			highlight.setBackground(shape);
			// Behind the tutorial layout, which must stay the last child.
			container.addView(highlight, 0, new FrameLayout.LayoutParams(0, 0));
			TutoShowcase.this.show();
			// Placed once the overlay is laid out, relative to the container.
			container.post(new Runnable() {
				@Override
				public void run() {
					placeHighlight(highlight, target, circle);
				}
			});
			return TutoShowcase.this;
		}
	}

	private final Activity activity;
	/**
	 * Read by reflection in TutorialSequence; its last child is the tutorial layout.
	 */
	private final FrameLayout container;
	private Listener listener;

	private TutoShowcase(Activity activity) {
		this.activity = activity;
		this.container = new FrameLayout(activity);
		// Swallows touches so the screen below is not used while the overlay shows.
		container.setClickable(true);
	}

	public static TutoShowcase from(Activity activity) {
		return new TutoShowcase(activity);
	}

	/** Inflates the tutorial layout into the overlay. */
	public TutoShowcase setContentView(int layoutRes) {
		LayoutInflater.from(activity).inflate(layoutRes, container, true);
		return this;
	}

	public TutoShowcase setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	public TutoShowcase setFitsSystemWindows(boolean fitsSystemWindows) {
		container.setFitsSystemWindows(fitsSystemWindows);
		return this;
	}

	public TutoShowcase setBackgroundColor(int color) {
		container.setBackgroundColor(color);
		return this;
	}

	/** Shows the overlay over the activity's content. */
	public TutoShowcase show() {
		if (container.getParent() == null) {
			final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			content.addView(container, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return this;
	}

	public Target on(View target) {
		return new Target(target);
	}

	/** Sets the click listener of a view of the tutorial layout; null only makes it swallow clicks. */
	public TutoShowcase onClickContentView(int viewId, View.OnClickListener listener) {
		final View view = container.findViewById(viewId);
		if (view != null) {
			view.setOnClickListener(listener);
		}
		return this;
	}

	/** Removes the overlay and tells the listener. */
	public void dismiss() {
		final ViewGroup parent = (ViewGroup) container.getParent();
		if (parent != null) {
			parent.removeView(container);
		}
		if (listener != null) {
			listener.onDismissed();
		}
	}

	private float density() {
		return activity.getResources().getDisplayMetrics().density;
	}

	private void placeHighlight(View highlight, View target, boolean circle) {
		final int[] targetAt = new int[2];
		final int[] containerAt = new int[2];
		target.getLocationOnScreen(targetAt);
		container.getLocationOnScreen(containerAt);
		final int margin = Math.round(4 * density());
		int width = target.getWidth() + 2 * margin;
		int height = target.getHeight() + 2 * margin;
		int left = targetAt[0] - containerAt[0] - margin;
		int top = targetAt[1] - containerAt[1] - margin;
		if (circle) {
			final int size = Math.max(width, height);
			left -= (size - width) / 2;
			top -= (size - height) / 2;
			width = size;
			height = size;
		}
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		// Margins count from the container's padding edge, which fitsSystemWindows may move.
		params.leftMargin = left - container.getPaddingLeft();
		params.topMargin = top - container.getPaddingTop();
		highlight.setLayoutParams(params);
	}
}
