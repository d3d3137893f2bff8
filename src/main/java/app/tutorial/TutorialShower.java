/*
 * Decides, per screen, whether its one-time tutorial should run, and builds that screen's
 * TutorialStep array for TutorialSequence.showTutorial. A tutorial runs only while tutorial mode
 * is on and its preference key is still unset. The key is set as soon as that check passes, so a
 * screen whose needed views can't be found removes the key again, letting the tutorial run next
 * time. Toolbar buttons without ids are reached through private Toolbar fields by reflection.
 * Steps for absent features are left null for the sequence to skip.
 */
package app.tutorial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.core.MedicineApp;
import app.analytics.BiReporter;
import app.instruction.ui.MedicineFragment;
import app.tutorial.TutorialSequence.TutorialStep;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.activities.KitActivity;
import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.PrescriptionActivity;
import com.drabefen.medicinechest.activities.ReminderActivity;
import com.drabefen.medicinechest.activities.ReminderListActivity;
import com.drabefen.medicinechest.activities.ShoppingListActivity;

public class TutorialShower {

	public static void showMainTutorial(MainActivity activity, View searchView) {
		if (!shouldShowTutorial(activity, R.string.key_cache_tutorials_shown_main)) {
			return;
		}
		final View settingsView = findOverflowButton(activity, R.id.activity_main_toolbar);

		// Without the overflow button the whole tutorial is dropped and its key cleared, so it is
		// tried again on the next call.
		if (settingsView == null) {
			clearShownFlag(activity, R.string.key_cache_tutorials_shown_main);
			return;
		}
		View drawerButton;
		try {
			// The navigation button is read from a private Toolbar field. On failure the error is
			// reported and the key cleared, as for the overflow button.
			drawerButton = getToolbarButton((Toolbar)activity.findViewById(R.id.activity_main_toolbar), "mNavButtonView");
		} catch (TutorialException e) {
			BiReporter.sendErrorWithThrowable("tutorials", "main", e);
			clearShownFlag(activity, R.string.key_cache_tutorials_shown_main);
			return;
		}
		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawerLayout.closeDrawer(Gravity.LEFT);

		// Ids of -1 paired with a view make findTarget use that view. The scan step is null when
		// billing reports that scanning isn't available, and the sequence skips it.
		TutorialStep[] tutorialSteps = {
			new TutorialStep(-1, drawerButton, R.string.tutorials_main_tutorial_mode_title, R.string.tutorials_main_tutorial_mode_text, true),
			new TutorialStep(R.id.main_fab_add_medicine, null, R.string.tutorials_main_new_medicine_title, R.string.tutorials_main_new_medicine_text, true),
            MedicineApp.getBilling().isScanAvailable() ?
				new TutorialStep(R.id.main_fab_scan_medicine, null, R.string.tutorials_main_scan_new_medicine_title, R.string.tutorials_main_scan_new_medicine_text, true):
				null,
			new TutorialStep(-1, searchView, R.string.tutorials_main_search_title, R.string.tutorials_main_search_text, true),
			new TutorialStep(-1, settingsView, R.string.tutorials_main_all_kits_title, R.string.tutorials_main_all_kits_text, true),
			new TutorialStep(R.string.tutorials_main_long_touch_title, R.string.tutorials_main_long_touch_text),
			new TutorialStep(R.string.tutorials_main_instructions_title, R.string.tutorials_main_instructions_text)
		};

		TutorialSequence.showTutorial(activity, tutorialSteps);
	}

	public static void showKitTutorial(final KitActivity activity) {
		if (!shouldShowTutorial(activity, R.string.key_cache_tutorials_shown_kit)) {
			return;
		}
		final View settingsView = findOverflowButton(activity, R.id.toolbar);

		if (settingsView == null) {
			clearShownFlag(activity, R.string.key_cache_tutorials_shown_kit);
			return;
		}
        // Starts untargeted, then highlights the current-kit content with a rounded rectangle,
        // then the overflow button with a circle.
        TutorialStep[] tutorialSteps = {
                new TutorialStep(R.string.tutorials_kit_general_title, R.string.tutorials_kit_general_text),
                new TutorialStep(R.id.content_kit_current, null, R.string.tutorials_kit_current_title, R.string.tutorials_kit_current_text, false),
                new TutorialStep(-1, settingsView, R.string.tutorials_kit_share_title, R.string.tutorials_kit_share_text, true)
        };

        TutorialSequence.showTutorial(activity, tutorialSteps);
	}

	public static void showMedicineTutorial(MedicineFragment fragment) {
		if (!shouldShowTutorial(fragment.getActivity(), R.string.key_cache_tutorials_shown_medicine)) {
			return;
		}
		// Called before the steps are built. Each id below is looked up with findViewById when its
		// step is shown, and findTarget throws RuntimeException for any id it can't find.
		fragment.showOptionalFields();

		TutorialStep[] tutorialSteps = {
			new TutorialStep(R.id.content_medicine_scan_barcode, null, R.string.tutorials_main_scan_new_medicine_title, R.string.tutorials_main_scan_new_medicine_text, true),
			new TutorialStep(R.id.content_medicine_expiration_opened_boxing_container, null, R.string.tutorials_medicine_expiration_open_title, R.string.tutorials_medicine_expiration_open_text, false),
			new TutorialStep(R.id.content_medicine_storage_container, null, R.string.tutorials_medicine_storage_title, R.string.tutorials_medicine_storage_text, false),
			new TutorialStep(R.id.content_medicine_dosage_container, null, R.string.tutorials_medicine_dose_title, R.string.tutorials_medicine_dose_text, false),
			new TutorialStep(R.id.content_medicine_prescription_container, null, R.string.tutorials_medicine_prescription_title, R.string.tutorials_medicine_prescription_text, false)
		};
		TutorialSequence.showTutorial(fragment.getActivity(), tutorialSteps);
	}

	public static void showPrescriptionTutorial(PrescriptionActivity activity) {
		if (!shouldShowTutorial(activity, R.string.key_cache_tutorials_shown_prescription)) {
			return;
		}
		LinearLayout imagesLayout = (LinearLayout)activity.findViewById(R.id.content_prescription_images);
        // The photo-actions step targets the first image. With no images that slot is null, so a
        // prescription without photos shows steps 0, 1 and 3.
        TutorialStep[] tutorialSteps = {
                new TutorialStep(R.string.tutorials_prescription_general_title, R.string.tutorials_prescription_general_text),
                new TutorialStep(R.id.content_prescription_button_take_image, null, R.string.tutorials_prescription_take_photo_title, R.string.tutorials_prescription_take_photo_text, true),
                imagesLayout.getChildCount() > 0 ? new TutorialStep(-1, imagesLayout.getChildAt(0), R.string.tutorials_prescription_photo_actions_title, R.string.tutorials_prescription_photo_actions_text, true):
						null,
                new TutorialStep(R.id.content_prescription_content_medicines_list, null, R.string.tutorials_prescription_list_medicines_title, R.string.tutorials_prescription_list_medicines_text, true)
        };
        TutorialSequence.showTutorial(activity, tutorialSteps);
	}

	public static void showReminderListTutorial(ReminderListActivity activity) {
		if (!shouldShowTutorial(activity, R.string.key_cache_tutorials_shown_reminder_list)) {
			return;
		}
		// A single step: skipNullSteps(steps, 1) returns 1, equal to the length, so it is shown
		// straight away with OK and no skip button.
		TutorialStep[] tutorialSteps = {
            new TutorialStep(R.id.content_reminder_list_medicine, null, R.string.tutorials_reminder_list_title, R.string.tutorials_reminder_list_text, false),
		};
		TutorialSequence.showTutorial(activity, tutorialSteps);
	}

	public static void showReminderTutorial(ReminderActivity activity) {
		if (!shouldShowTutorial(activity, R.string.key_cache_tutorials_shown_reminder)) {
			return;
		}
		TutorialStep[] tutorialSteps = {
			new TutorialStep(R.id.content_reminder_importunate, null, R.string.tutorials_reminder_importunate_title, R.string.tutorials_reminder_importunate_text, false),
			new TutorialStep(R.id.item_reminder_intake_dose, null, R.string.tutorials_reminder_dose_title, R.string.tutorials_reminder_dose_text, false)
		};
		TutorialSequence.showTutorial(activity, tutorialSteps);
	}

	public static void showShoppingListTutorial(ShoppingListActivity activity) {
		if (!shouldShowTutorial(activity, R.string.key_cache_tutorials_shown_shopping_list)) {
			return;
		}
		// A single untargeted step: bottom layout, no highlight, OK button only.
		TutorialStep[] tutorialSteps = {
			new TutorialStep(R.string.tutorials_shopping_list_title, R.string.tutorials_shopping_list_text)
		};
		TutorialSequence.showTutorial(activity, tutorialSteps);
	}

	/**
	 * Returns true at most once per key. The first passing call stores true with apply, and later
	 * calls return false until clearShownFlag removes the key. When tutorial mode is off the key
	 * is left untouched.
	 */
	private static boolean shouldShowTutorial(Activity activity, final int tutorialName) {
		if (!MedicineApp.getSettings().isTutorialModeEnabled()) {
			return false;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		if (!sp.getBoolean(activity.getString(tutorialName), false)) {
			sp.edit().putBoolean(activity.getString(tutorialName), true).apply();
		} else {
			return false;
		}
		return true;
	}

	private static View findOverflowButton(Activity activity, int topBarId) {
		//find overflow menu button
		try {
			final Toolbar toolbar = (Toolbar) activity.findViewById(topBarId);
			final ActionMenuView menuView = (ActionMenuView) TutorialSequence.readField(toolbar, "mMenuView");
			// Takes the last child of the toolbar's private menu view. getChildAt returns null for
			// index -1, so an empty menu yields null, just like a failed field read.
			return menuView.getChildAt(menuView.getChildCount() - 1);
		} catch (NoSuchFieldException e) {
			Log.e("example.medicine_chest", "Can't get overflow menu", e);
		} catch (IllegalAccessException e) {
			Log.e("example.medicine_chest", "Can't get overflow menu", e);
		}
		return null;
	}

	private static void clearShownFlag(Activity activity, int tutorialName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// Once the key is removed, getBoolean falls back to false and shouldShowTutorial passes
		// again.
		sp.edit().remove(activity.getString(tutorialName)).apply();
	}

	/**
	 * Wraps both reflection failures in TutorialException, so showMainTutorial handles a single
	 * checked type.
	 */
	private static View getToolbarButton(Toolbar toolbar, String name) throws TutorialException {
		try {
			return (View) TutorialSequence.readField(toolbar, name);
		} catch (NoSuchFieldException e) {
			throw new TutorialException(e);
		} catch (IllegalAccessException e) {
			throw new TutorialException(e);
		}
	}

	/**
	 * Checked wrapper for reflection failures while reading toolbar buttons.
	 */
	public static class TutorialException extends Exception {

		public TutorialException(Throwable cause) {
			super(cause);
		}
	}
}
