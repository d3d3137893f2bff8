/*
 * Taps rows of the main screen's navigation drawer and checks the intent each row starts, using
 * Robolectric's package manager shadow to control which apps appear installed or able to open a
 * link. tap finds a row by its visible text, clicks it, idles, and takes the next started
 * activity, which is null when the row started nothing.
 */
package com.drabefen.medicinechest;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.drabefen.medicinechest.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerLinksTest extends AppTestCase {
    /**
     * The maps package whose presence the pharmacy row checks and which its search intent targets.
     */
    private static final String MAPS = "com.google.android.apps.maps";
    private MainActivity main;

    @Before
    public void openApp() {
        main = start(MainActivity.class, new Intent());
    }

    @Test
    public void aboutOpensTheAuthorsPageInANewTask() {
        Intent intent = tap("About");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNotNull(intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void faqOpensTheFaqPage() {
        Intent intent = tap("FAQ");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.pharmacy-kit.example/projects/app/#faq", intent.getDataString());
    }

    @Test
    public void rateOpensTheStoreOrElseTheStoreWebPage() {
        String store = "market://details?id=com.example.medicinechest";
        String web = "https://play.google.com/store/apps/details?id=com.example.medicinechest";
        // With activity checking on, an intent that nothing handles cannot start. At first only
        // the web link resolves, so the row must fall back to it; once a store handler is
        // registered, the store link wins.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handles(web, "com.android.browser");
        assertEquals(web, tap("Rate the app").getDataString());

        handles(store, "com.android.vending");
        assertEquals(store, tap("Rate the app").getDataString());
    }

    @Test
    public void shareOffersTheAppLinkThroughAChooser() {
        Intent chooser = tap("Share the app");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.action_share_app_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=YOUR_APPLICATION_ID",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pharmacyMapSearchesInMapsOrOffersToInstallThem() {
        // Without the maps package nothing starts; an install prompt shows instead, and its
        // positive button opens the store page for that package.
        assertNull(tap("Pharmacies nearby"));
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_install_google_maps), shadowOf(install).getMessage().toString());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + MAPS, shadowOf(main).getNextStartedActivity().getDataString());

        PackageInfo maps = new PackageInfo();
        maps.packageName = MAPS;
        // Once the package is installed, the row sends a geo search for pharmacies restricted to
        // it.
        packages().installPackage(maps);
        Intent search = tap("Pharmacies nearby");
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("geo:0,0?q=pharmacy", search.getDataString());
        assertEquals(MAPS, search.getPackage());
    }

    /** Taps a drawer row and returns the activity it started, if any. */
    private Intent tap(String row) {
        findClickableText(main.findViewById(R.id.navigation_main_container), row).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static ShadowPackageManager packages() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private static void handles(String uri, String app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app;
        info.activityInfo.name = app + ".Main";
        // Registers a handler for ACTION_VIEW of exactly this URI, with an activity name made up
        // of the package name followed by ".Main".
        packages().addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }
}
