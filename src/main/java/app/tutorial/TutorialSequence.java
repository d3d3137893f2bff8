/*
 * Shows an ordered chain of showcase overlays on an activity, one per non-null step, each placed
 * over a target view or over nothing. showTutorial builds the first overlay. Each Next click
 * builds the next non-null step's overlay, binds its buttons and then dismisses the current one;
 * the last overlay gets a single OK button. A static set of activities stops a second chain from
 * starting on the same activity, and an overlay's dismissal listener removes the activity again.
 * The overlay's private container is read by reflection to set texts and relabel buttons.
 */
package app.tutorial;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.florent37.tutoshowcase.TutoShowcase;
import com.drabefen.medicinechest.R;

import java.lang.reflect.Field;
import java.util.HashSet;

public class TutorialSequence {

	private static HashSet<Activity> shownActivities = new HashSet<>();

	private static TutoShowcase buildTutorial(final Activity activity, TutorialStep step) {
        // Steps given a view and id -1 are not NO_VIEW, so they go through findTarget. findTarget
        // prefers targetView and throws if neither the view nor the id resolves.
        View target = step.targetId == TutorialStep.NO_VIEW ? null: findTarget(activity, step);

		final int tutorialLayoutId = chooseLayout(activity, target);
		final TutoShowcase showcase = TutoShowcase.from(activity);
		showcase.setContentView(tutorialLayoutId);

		showcase.setListener(new TutoShowcase.Listener() {
			@Override
			public void onDismissed() {
				shownActivities.remove(activity);
			}
		});
		showcase.setFitsSystemWindows(true);

		setTutorialText(showcase, R.id.tutorial_title, activity.getString(step.titleRes));
		setTutorialText(showcase, R.id.tutorial_detailed_text, activity.getString(step.textRes));
		showcase.setBackgroundColor(activity.getResources().getColor(R.color.colorTutorialBackground));

        // Untargeted steps are shown without a highlight. Targeted ones get a circle when
        // useDismiss is set and a rounded rectangle otherwise.
        if (step.targetId == TutorialStep.NO_VIEW) {
            showcase.show();
        } else {
			if (target.getParent() != null) {
				target.getParent().requestChildFocus(target, target);
			}
            TutoShowcase.Target highlight = showcase.on(target);

            if (step.useDismiss) {
                highlight = highlight.addCircle();
            } else {
                highlight = highlight.addRoundRect();
            }
            return highlight.show();
        }
        return showcase;
	}

	private static View findTarget(Activity activity, TutorialStep step) {
        View target = step.targetView;
        if (target == null) {
            target = activity.findViewById(step.targetId);
        }
        if (target == null) {
            throw new RuntimeException("Target view was not found. View id: " + step.targetId);
        }
        return target;
	}

	private static View findViewInTutorial(TutoShowcase showcase, int viewId) {
		try {
			// If reflection fails, this logs and returns null, and callers then leave the texts
			// and buttons as they are.
			final FrameLayout container = (FrameLayout) TutorialSequence.readField(showcase, "container");
			//text is stored in overlay container in the last child
			final View tutorialLayout = container.getChildAt(container.getChildCount() - 1);
			return tutorialLayout.findViewById(viewId);
        } catch (NoSuchFieldException e) {
			Log.e("example.medicine_chest", "Can't replace text", e);
		} catch (IllegalAccessException e) {
			Log.e("example.medicine_chest", "Can't replace text", e);
		}
		return null;
	}

	private static void setTutorialText(TutoShowcase showcase, int viewId, String text) {
		TextView view = (TextView) findViewInTutorial(showcase, viewId);
		if (view != null) {
			view.setText(text);
		}
	}

	public static class TutorialStep {
		public final static int NO_VIEW = -13;
        public final int targetId;
        public final View targetView;
        public final int titleRes;
        public final int textRes;
        public final boolean useDismiss;

		/**
		 * With NO_VIEW, chooseLayout picks the bottom layout and buildTutorial shows the step
		 * without a highlight.
		 */
		public TutorialStep(int titleRes, int textRes) {
			this.targetId = NO_VIEW;
			this.targetView = null;
			this.titleRes = titleRes;
			this.textRes = textRes;
			this.useDismiss = false;
		}

        public TutorialStep(int targetId, View targetView, int titleRes, int textRes, boolean useDismiss) {
            this.targetId = targetId;
            this.targetView = targetView;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.useDismiss = useDismiss;
        }
	}

	private static void bindNextButton(final Activity activity, final int nextIndex,
                                       final TutoShowcase dialog, final TutorialStep[] steps) {
		dialog.onClickContentView(R.id.tutorial_button_next, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Trace for steps [A, B, null, D]: showTutorial shows A and binds index 1. A click
                // shows B and binds 3, skipping the null. The next click shows D, finds 4 equal to
                // the length and finishes. The old overlay is dismissed only after the new one is
                // built.
                int index = skipNullSteps(steps, nextIndex);
                final TutoShowcase showcase = buildTutorial(activity, steps[index]);
                index = skipNullSteps(steps, index + 1);
                if (index < steps.length) {
                    bindSkipButton(showcase, R.id.tutorial_button_skip);
                    bindNextButton(activity, index, showcase, steps);
                } else {
                    finishTutorial(showcase);
                }
				dialog.dismiss();
			}
		});
	}

	/**
	 * Picks by the target's vertical screen position in thirds. With heightPixels 1920, y above
	 * 1280 gives top, above 640 gives center, and anything else gives bottom.
	 */
	private static int chooseLayout(Activity activity, View target) {
		if (target == null) {
			return R.layout.tutorial_sequential_bottom;
		}

		final int[] location = new int[2];
		target.getLocationOnScreen(location);

		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (location[1] > metrics.heightPixels *2 / 3) {
			return R.layout.tutorial_sequential_top;
		} else if (location[1] > metrics.heightPixels / 3) {
			return R.layout.tutorial_sequential_center;
		}
		return R.layout.tutorial_sequential_bottom;
	}

	private static void bindSkipButton(final TutoShowcase showcase, int viewId) {
		showcase.onClickContentView(viewId, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showcase.dismiss();
			}
		});
		showcase.onClickContentView(R.id.tutorial_container, null);
	}

	/**
	 * Returns the first index at or after index that holds a step, or steps.length if there is
	 * none: [A, null, null] from 1 gives 3.
	 */
	private static int skipNullSteps(TutorialStep[] steps, final int index) {
        int result = index;
        while(result < steps.length && steps[result] == null) {
            result++;
        }
        return result;
    }

	/**
	 * Next now only dismisses. If reflection can't find the buttons, their labels stay as they
	 * are, but the click still dismisses.
	 */
	private static void finishTutorial(final TutoShowcase showcase) {

		//replace 'next' with 'ok'
		bindSkipButton(showcase, R.id.tutorial_button_next);

		Button next = (Button) findViewInTutorial(showcase, R.id.tutorial_button_next);
		if (next != null) {
			next.setText(R.string.shared_ok);
		}
		Button skip = (Button) findViewInTutorial(showcase, R.id.tutorial_button_skip);
		if (skip != null) {
			skip.setVisibility(View.GONE);
		}
	}

	/**
	 * Reflection helper
	 * @param object from which to get field
	 * @param field field name
	 * @param <T> field object type
	 */
	static <T> T readField(Object object, String field)
		throws NoSuchFieldException, IllegalAccessException {
		// getDeclaredField looks only at the runtime class, not its superclasses, so a subclass
		// instance throws NoSuchFieldException. The cast to T is unchecked.
		final Field objectField = object.getClass().getDeclaredField(field);
		objectField.setAccessible(true);
		return (T) objectField.get(object);
	}

	/**
	 * Ignored while this activity is already registered. A sequence with no non-null step after
	 * the first goes straight to finishTutorial, so it shows OK and hides skip.
	 */
	public static void showTutorial(final Activity activity, final TutorialStep[] steps) {
		// steps[0] is used without skipping nulls, so it must be non-null. The activity is
		// registered before the first overlay is built.
		if (shownActivities.contains(activity)) {
			return;
		}
		shownActivities.add(activity);
		TutoShowcase showcase = buildTutorial(activity, steps[0]);
        if (skipNullSteps(steps, 1) < steps.length) {
            bindSkipButton(showcase, R.id.tutorial_button_skip);
            bindNextButton(activity, 1, showcase, steps);
        } else {
            finishTutorial(showcase);
        }
	}
}
