/*
 * Runs the kit-sharing and sync flows end to end against a local SyncServer, with the static
 * SyncClient.baseUrl pointed at it for the length of each test. The app is driven through its real
 * screens: toolbar menu items, alert-dialog buttons and typed text. A second account, BOB, reads
 * and writes the same groups with raw HTTP requests. Uploads, imports and syncs finish on other
 * threads, so steps wait with await, which pumps the main looper until a condition holds. Results
 * are checked in the app's repositories, in the sync client's stored copy and on the server.
 */
package com.drabefen.medicinechest;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drabefen.medicinechest.activities.ConflictsActivity;
import com.drabefen.medicinechest.activities.KitActivity;
import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.notifications.MedicineNotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.core.MedicineApp;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineBuilder;
import app.medicine.dao.MedicineDao;
import c.e.a.sync.SyncClient;
import standin.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTestCase {
    /**
     * The account this app syncs as. pickAccountIfAsked answers the account chooser with it, and
     * syncClient looks up its manager.
     */
    private static final String ME = "me@example.com";
    /**
     * The second user, whose requests go straight to the server through bob() and never through
     * the app's code.
     */
    private static final String BOB = "bob@example.com";
    /**
     * Reachable only through the Contacts provider below, so seeing it in the share state shows
     * the picked contact was read.
     */
    private static final String CAROL = "carol@example.com";

    private SyncServer server;
    /**
     * SyncClient.baseUrl is static and shared by every test, so the value found before the test is
     * kept here and restored after it.
     */
    private String defaultBaseUrl;
    /**
     * Set by openKits and reused by backToMain, which restarts this same controller after the kit
     * screen finishes.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startSyncServer() {
        server = SyncServer.start();
        defaultBaseUrl = SyncClient.baseUrl;
        // Must run before any screen starts, so every request the app sends during the test
        // reaches this server.
        SyncClient.baseUrl = server.baseUrl();
    }

    @After
    public void stopSyncServer() {
        // Restores the URL before stopping the server, so later tests don't inherit this server's
        // address.
        SyncClient.baseUrl = defaultBaseUrl;
        server.stop();
    }

    /**
     * Shares a kit holding three medicines and one shopping item, invites one user by typed
     * address and one from contacts, then removes the first.
     */
    @Test
    public void sharingUploadsTheKitThenInvitesAndRemovesUsers() throws Exception {
        KitActivity kits = openKits();
        for (String name : new String[]{"Aspirin", "Ibuprofen", "Paracetamol"}) {
            // Each medicine gets a balance of 10. The three names let the upload be checked at
            // list index 2.
            addMedicine(MedicineApp.getIntakeTable().medicines, name, 10d);
        }
        addMedicine(MedicineApp.getIntakeTable().shoppingList, "Bandage", null);
        // Before sharing, the kit has no sync root, and the state text says so.
        assertEquals(kits.getString(R.string.content_kit_share_state_not_shared), shareState(kits));

        // share returns the key the server stores this kit's group under.
        String root = share(kits);
        assertEquals(ME, server.group(root).getString("owner"));
        assertEquals("Default", server.field(root, "/kit/name").get("value"));
        assertEquals("Paracetamol", server.field(root, "/kit/medicines/2/name").get("value"));
        assertEquals("Bandage", server.field(root, "/kit/shopping_list/0/name").get("value"));
        // The list key itself holds the item count, here 3, rather than any item.
        assertEquals(3, server.field(root, "/kit/medicines").get("value"));
        // stored reads the client's own synced copy, so the upload was recorded on this side as
        // well as on the server.
        assertEquals("Bandage", stored(root, "/kit/shopping_list/0/name"));

        inviteTyped(kits, BOB);
        // The state text lists the members, then the owner in parentheses.
        assertEquals("Shared with " + BOB + " (owner: " + ME + ")", shareState(kits));

        // A second invite, this time with the contacts permission granted, so the activity starts
        // a pick intent instead of asking for text.
        menu(kits, R.id.action_kit_add_user);
        button(DialogInterface.BUTTON_POSITIVE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission result is delivered by hand with the granted code. That sends the
        // activity on to the contact picker, whose intent is read next.
        kits.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(kits).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Registers Contacts under the contacts authority, so the activity's query on the returned
        // URI is answered with CAROL's row.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // The returned URI names e-mail row 1. Contacts ignores the id and always answers with
        // CAROL.
        shadowOf(kits).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "1")));
        // The invite is sent in the background, so the state text is polled until it lists both
        // members.
        await("carol invited", () -> shareState(kits).equals("Shared with " + BOB + ", " + CAROL + " (owner: " + ME + ")"));
        assertTrue(server.group(root).toString().contains(CAROL));

        menu(kits, R.id.action_kit_remove_user);
        // The removal dialog lists members in invite order, so item 0 is BOB.
        shadowOf(lastDialog()).clickOnItem(0);
        await("bob removed", () -> shareState(kits).equals("Shared with " + CAROL + " (owner: " + ME + ")"));
        // Comparing the exact JSON text shows CAROL is the only user left on the server.
        assertEquals("[\"" + CAROL + "\"]", server.group(root).getJSONArray("users").toString());
    }

    /**
     * Checks that a typed invite without an e-mail form is refused locally, and that the server
     * refuses a sixth owned group.
     */
    @Test
    public void anInviteNeedsAnEmailAddressAndAnAccountSharesAtMostFiveKits() throws Exception {
        KitActivity kits = openKits();
        // share leaves the share question open. Its positive answer leads to the permission
        // request, which is denied here so that text is asked for.
        String root = share(kits);
        button(DialogInterface.BUTTON_POSITIVE);
        kits.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Text that is not an address is refused with a snackbar before any request. The server's
        // user list stays empty.
        typeAndConfirm("bob");
        assertEquals(kits.getString(R.string.message_sync_share_kit_invalid_user_account), snackbarText(kits));
        assertEquals(0, server.group(root).getJSONArray("users").length());

        // Four more groups owned by ME. With the one shared above, the account now owns five on
        // the server.
        for (int i = 0; i < 4; i++) {
            call(ME, "POST", null, "", new JSONObject().put("owner", ME));
        }
        // A new kit that should not upload because the account already owns five groups. The app
        // then shows the limit message.
        menu(kits, R.id.action_kit_add);
        typeAndConfirm("Travel");
        menu(kits, R.id.action_kit_add_user);
        await("limit", () -> kits.getString(R.string.message_sync_shared_kit_limit_reached).equals(snackbarText(kits)));
        // The refused kit never got a form, that is, no sync root.
        assertFalse(MedicineApp.getCurrentKit().hasForm());
    }

    @Test
    public void importBringsOtherUsersKitsByKeyAndAllWithMedicinesAndShoppingList() throws Exception {
        // Both kits are created on the server by BOB with ME invited. Each holds one medicine with
        // balance 20 and one shopping item.
        String office = bobSharesKit("Office", "Paracetamol", "Tissues");
        String cottage = bobSharesKit("Cottage", "Ibuprofen", "Syrup");
        KitActivity kits = openKits();

        menu(kits, R.id.action_kit_import);
        // Only the first sync action may ask which account to use. Later actions reuse it.
        pickAccountIfAsked(kits);
        // The negative answer to the import question means import by key, which then asks for the
        // key text.
        button(DialogInterface.BUTTON_NEGATIVE);
        typeAndConfirm(office);
        // Waits for the kit to exist locally and for the progress dialog to close, so its items
        // are written before assertKit reads them.
        await("office imported", () -> kitOf(office) != null && !progressShowing());
        assertKit(office, "Office", "Paracetamol", "Tissues");

        menu(kits, R.id.action_kit_import);
        button(DialogInterface.BUTTON_NEGATIVE);
        typeAndConfirm(office);
        // A second import of the same key is refused at once with the kit's name, without any
        // progress dialog.
        assertEquals(kits.getString(R.string.message_sync_import_kit_already_imported, "Office"), snackbarText(kits));

        menu(kits, R.id.action_kit_import);
        // The positive answer imports every kit shared with ME. The office kit already present is
        // not duplicated, so the total is the default plus two.
        button(DialogInterface.BUTTON_POSITIVE);
        await("all imported", () -> kitOf(cottage) != null && !progressShowing());
        assertKit(cottage, "Cottage", "Ibuprofen", "Syrup");
        assertKit(office, "Office", "Paracetamol", "Tissues");
        assertEquals(3, MedicineApp.getKitRepository().getAll().length);
    }

    /**
     * Covers the two ways an import by key can fail.
     */
    @Test
    public void importRefusesAnEmptyKeyAndReportsAnUnknownOne() throws Exception {
        KitActivity kits = openKits();
        menu(kits, R.id.action_kit_import);
        pickAccountIfAsked(kits);
        button(DialogInterface.BUTTON_NEGATIVE);
        // An empty key is rejected before any request, so the snackbar can be read without
        // waiting.
        typeAndConfirm("");
        assertEquals(kits.getString(R.string.message_sync_root_incorrect), snackbarText(kits));

        menu(kits, R.id.action_kit_import);
        button(DialogInterface.BUTTON_NEGATIVE);
        // An unknown key does reach the server. The refusal is formatted with an empty name, since
        // no kit by that key is known.
        typeAndConfirm("nosuchkit");
        await("refusal", () -> !progressShowing());
        assertEquals(kits.getString(R.string.message_sync_kit_not_found, ""), snackbarText(kits));
        // A failed import adds no kit, so only the default remains.
        assertEquals(1, MedicineApp.getKitRepository().getAll().length);
    }

    /**
     * Mixes remote field writes, a remote balance operation, a remote list append and local
     * changes, then syncs from both the kit screen and the main menu.
     */
    @Test
    public void syncFromKitScreenAndMainMenuBringsOtherUsersChangesAndMergesBalances() throws Exception {
        KitActivity kits = openKits();
        addMedicine(MedicineApp.getIntakeTable().medicines, "Aspirin", 10d);
        String root = share(kits);
        inviteTyped(kits, BOB);

        // Each bobSets writes at the version last stored on the server, so none of these writes
        // conflict.
        bobSets(root, "/kit/name", "Family");
        bobSets(root, "/kit/medicines/0/name", "Aspirin Forte");
        // An Operation with action dec and value 3 takes 3 off the balance instead of setting it,
        // so it can merge with a local change to the same balance.
        bobPush(root, new JSONObject().put("_type_", "Operation").put("key", "/kit/medicines/0/balance")
                .put("version", 0).put("value", 3).put("action", "dec").put("etag", "bob-1"));
        // A ListItem at version -1 appends a second entry to the medicine list. Its name is set on
        // the next line.
        bobPush(root, new JSONObject().put("_type_", "ListItem").put("key", "/kit/medicines").put("version", -1).put("value", "m2"));
        bobSets(root, "/kit/medicines/1/name", "Vitamin C");
        Medicine aspirin = medicines(MedicineApp.getCurrentKit())[0];
        // Locally the balance goes from 10 to 8 while BOB's operation takes 3. The merge must
        // therefore give 10 - 2 - 3 = 5, both here and on the server.
        MedicineApp.getIntakeTable().medicines.update(MedicineApp.getCurrentKit(),
                new MedicineBuilder(aspirin).setVolume(8d).build());
        // A local-only addition that the sync must upload as index 2.
        addMedicine(MedicineApp.getIntakeTable().medicines, "Plaster", 1d);

        menu(kits, R.id.action_kit_sync);
        // The kit screen shows a progress dialog while syncing. The waits below poll until it
        // closes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await("kit screen sync", () -> !progressShowing());
        assertEquals("Family", MedicineApp.getCurrentKit().getName());
        // Remote renames win because nothing changed those names locally, and both sides' new
        // medicines survive.
        assertEquals(Set.of("Aspirin Forte", "Vitamin C", "Plaster"), names(medicines(MedicineApp.getCurrentKit())));
        aspirin = medicines(MedicineApp.getCurrentKit())[0];
        assertEquals(5d, aspirin.getVolume(), 0.001);
        assertEquals(5, ((Number) server.field(root, "/kit/medicines/0/balance").get("value")).intValue());
        assertEquals("Plaster", server.field(root, "/kit/medicines/2/name").get("value"));

        bobSets(root, "/kit/medicines/0/name", "Aspirin Max");
        // Setting a list entry to null deletes it, so "Vitamin C" must be gone after the next
        // sync.
        bobSets(root, "/kit/medicines/1", null);
        // The main screen is resumed and its own sync action used, so the check reads the list the
        // user sees rather than the repository.
        MainActivity list = backToMain(kits);
        menu(list, R.id.action_main_sync);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await("main menu sync", () -> !progressShowing());
        assertEquals(Set.of("Aspirin Max", "Plaster"), new HashSet<>(mainList(list)));
    }

    /**
     * Checks that remote changes to one part of a dose, or to the dates, leave the other parts
     * alone.
     */
    @Test
    public void aDoseAmountOrUnitAloneAndClearedExpiryDatesFromAnotherUserKeepTheRest() throws Exception {
        KitActivity kits = openKits();
        addMedicine(MedicineApp.getIntakeTable().medicines, "Aspirin", 10d);
        // The local dose is 1 tablet with one expiry date. Each remote change below touches only
        // one of these.
        MedicineApp.getIntakeTable().medicines.update(MedicineApp.getCurrentKit(), new MedicineBuilder(medicines(MedicineApp.getCurrentKit())[0])
                .setDosageUnit("tablet").setDosageAmount(1d).setDates(new ArrayList<>(List.of(new Date(1798761600000L)))).build());
        String root = share(kits);
        inviteTyped(kits, BOB);

        // Only the dose amount key changes, so after the sync the form must still be "tablet".
        bobSets(root, "/kit/medicines/0/dosage", 2);
        menu(kits, R.id.action_kit_sync);
        await("amount synced", () -> !progressShowing());
        Medicine aspirin = medicines(MedicineApp.getCurrentKit())[0];
        assertEquals(2d, aspirin.getDosage().getAmount(), 0.001);
        assertEquals("tablet", aspirin.getDosage().getForm());

        bobSets(root, "/kit/medicines/0/dose_form", "capsule");
        // Setting the dates key to null must empty the list. The amount of 2 taken earlier must
        // stay.
        bobSets(root, "/kit/medicines/0/expiration_dates", null);
        menu(kits, R.id.action_kit_sync);
        await("unit and dates synced", () -> !progressShowing());
        aspirin = medicines(MedicineApp.getCurrentKit())[0];
        assertEquals(2d, aspirin.getDosage().getAmount(), 0.001);
        assertEquals("capsule", aspirin.getDosage().getForm());
        assertTrue(aspirin.getDates().isEmpty());
    }

    /**
     * Builds two conflicts, on a medicine name and on the kit name, and resolves them by picking
     * cells on the conflicts screen.
     */
    @Test
    public void aFieldChangedOnBothSidesIsListedAndResolvedByThePickedCell() throws Exception {
        KitActivity kits = openKits();
        addMedicine(MedicineApp.getIntakeTable().medicines, "Aspirin", 10d);
        String root = share(kits);
        inviteTyped(kits, BOB);
        // BOB renames the kit here, and the local rename below makes the kit name a conflict too.
        bobSets(root, "/kit/name", "Family");
        menu(kits, R.id.action_kit_rename);
        typeAndConfirm("Home");
        // Adds a conflict on the first medicine's name, passing the local value first and the
        // remote one second.
        ConflictsActivity conflicts = conflictOnName(kits, root, "Aspirin C", "Aspirin Forte");
        // With conflicts pending, a manual sync is refused with a snackbar instead of running.
        conflicts.finish();
        menu(kits, R.id.action_kit_sync);
        assertEquals(kits.getString(R.string.message_sync_no_sync_with_conflict), snackbarText(kits));
        // Started again from a plain intent, the screen still lists both conflicts.
        conflicts = start(ConflictsActivity.class, new Intent());

        // The medicine row comes first and the kit row second. Column 0 holds the local value and
        // column 1 the remote one.
        List<TableRow> rows = conflictRows(conflicts);
        assertEquals(List.of("Aspirin C", "Aspirin Forte"), cells(rows.get(0)));
        assertEquals(List.of("Home", "Family"), cells(rows.get(1)));
        // Picking a cell chooses its value. With only one of two rows chosen, saving is forbidden
        // and the screen stays open.
        rows.get(0).getChildAt(1).performClick();
        conflicts.findViewById(R.id.activity_conflicts_fab).performClick();
        assertEquals(conflicts.getString(R.string.content_resolve_save_forbidden), snackbarText(conflicts));
        assertFalse(conflicts.isFinishing());

        rows.get(1).getChildAt(1).performClick();
        // Read before saving, so the wait below can tell from the stored time that a new sync ran.
        long lastSync = lastSync();
        conflicts.findViewById(R.id.activity_conflicts_fab).performClick();
        // Once every row has a pick, saving finishes the screen and starts a sync that sends the
        // picked values to the server.
        assertTrue(conflicts.isFinishing());
        await("sync after save", () -> lastSync() != lastSync);
        assertFalse(syncClient().hasConflicts());
        assertEquals("Aspirin Forte", medicines(MedicineApp.getCurrentKit())[0].getName());
        assertEquals("Family", MedicineApp.getCurrentKit().getName());
        assertEquals("Aspirin Forte", server.field(root, "/kit/medicines/0/name").get("value"));
        assertEquals("Family", server.field(root, "/kit/name").get("value"));
    }

    /**
     * Resolves a whole set of conflicts at once, first keeping the local values and then taking
     * the remote ones.
     */
    @Test
    public void useLocalAndUseRemoteResolveEveryConflictAndSync() throws Exception {
        KitActivity kits = openKits();
        addMedicine(MedicineApp.getIntakeTable().medicines, "Aspirin", 10d);
        String root = share(kits);
        inviteTyped(kits, BOB);

        ConflictsActivity conflicts = conflictOnName(kits, root, "Aspirin C", "Aspirin Forte");
        // "Use local" keeps this device's values for every conflict. After the confirmation, the
        // server and the client's stored copy both hold them.
        menu(conflicts, R.id.action_conflicts_use_local);
        button(DialogInterface.BUTTON_POSITIVE);
        await("local kept", () -> "Aspirin C".equals(serverValue(root, "/kit/medicines/0/name")) && "Aspirin C".equals(stored(root, "/kit/medicines/0/name")));
        assertFalse(syncClient().hasConflicts());

        conflicts = conflictOnName(kits, root, "Aspirin D", "Aspirin Max");
        // "Use remote" takes the server's values. lastSync is read before confirming, so the wait
        // sees the sync that the confirmation starts.
        menu(conflicts, R.id.action_conflicts_use_remote);
        long lastSync = lastSync();
        button(DialogInterface.BUTTON_POSITIVE);
        await("remote taken", () -> lastSync() != lastSync);
        assertFalse(syncClient().hasConflicts());
        assertEquals("Aspirin Max", medicines(MedicineApp.getCurrentKit())[0].getName());
        assertEquals("Aspirin Max", server.field(root, "/kit/medicines/0/name").get("value"));
    }

    /**
     * A member leaving a kit only affects the local side, while the owner deleting a kit removes
     * its group on the server.
     */
    @Test
    public void aMemberStopsSyncAndTheOwnerDeletesTheSharedKitOnTheServer() throws Exception {
        String cottage = bobSharesKit("Cottage", "Ibuprofen", "Syrup");
        KitActivity kits = openKits();
        String root = share(kits);
        // The default kit is owned and shared by ME, while BOB's kit is joined by import, so both
        // cases are present.
        importByKey(kits, cottage);
        selectKit(kits, "Cottage");
        assertEquals("Shared with " + ME + " (owner: " + BOB + ")", shareState(kits));
        // Stopping sync on a kit ME only joined removes its link: no local kit has that root any
        // more and the state reads not shared. The server's user list still names ME.
        menu(kits, R.id.action_kit_stop_sync);
        button(DialogInterface.BUTTON_POSITIVE);
        assertNull(kitOf(cottage));
        assertEquals(kits.getString(R.string.content_kit_share_state_not_shared), shareState(kits));
        assertEquals(ME, server.group(cottage).getJSONArray("users").get(0));

        selectKit(kits, "Default");
        // Deleting the owned kit also deletes its group on the server, so the wait checks both
        // sides.
        menu(kits, R.id.action_kit_delete);
        button(DialogInterface.BUTTON_POSITIVE);
        await("root deleted", () -> group(root) == null && kitOf(root) == null);
        assertEquals(1, MedicineApp.getKitRepository().getAll().length);
    }

    /**
     * A kit whose group was deleted by its owner must make the next sync report it by name.
     */
    @Test
    public void syncReportsAKitItsOwnerDeleted() throws Exception {
        String cottage = bobSharesKit("Cottage", "Ibuprofen", "Syrup");
        KitActivity kits = openKits();
        importByKey(kits, cottage);
        // A POST with a DELETE override removes the group as its owner. The next sync then fails
        // to find it and names the kit.
        bob("POST", "DELETE", "/" + cottage, new JSONObject().put("owner", BOB));

        menu(kits, R.id.action_kit_sync);
        await("sync", () -> !progressShowing());
        assertEquals(kits.getString(R.string.message_sync_kit_not_found, "Cottage"), snackbarText(kits));
    }

    /**
     * The daily check must sync only when the sync preference is on, and over mobile data only
     * once the Wi-Fi-only preference is off.
     */
    @Test
    public void theDailyCheckSyncsOnlyWhenSyncIsOnAndOverWifiUnlessAllowed() throws Exception {
        String cottage = bobSharesKit("Cottage", "Ibuprofen", "Syrup");
        KitActivity kits = openKits();
        importByKey(kits, cottage);
        // A remote rename that shows up locally only if a sync really runs.
        bobSets(cottage, "/kit/name", "Summer house");
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // With sync disabled, the check must not sync even on Wi-Fi.
        onWifi();
        preferences.edit().putBoolean(context.getString(R.string.id_preference_sync_enabled), false).commit();
        dailyCheck();
        // Sync is enabled but the network is mobile data, and the Wi-Fi-only preference is not yet
        // changed. idleFor gives a background sync a second to show, and the name stays the same.
        onMobileData();
        preferences.edit().putBoolean(context.getString(R.string.id_preference_sync_enabled), true).commit();
        dailyCheck();
        idleFor(1000);
        assertEquals("Cottage", kitOf(cottage).getName());

        // Allowing mobile data lets the same check sync.
        preferences.edit().putBoolean(context.getString(R.string.id_preference_sync_over_wifi), false).commit();
        dailyCheck();
        await("auto sync", () -> kitOf(cottage).getName().equals("Summer house"));
    }

    /**
     * The daily check must bring in a non-conflicting remote rename, and must post a notification
     * instead of merging when both sides renamed.
     */
    @Test
    public void theDailyCheckSyncsSharedKitsAndNotifiesConflicts() throws Exception {
        KitActivity kits = openKits();
        addMedicine(MedicineApp.getIntakeTable().medicines, "Aspirin", 10d);
        String root = share(kits);
        inviteTyped(kits, BOB);
        onWifi();

        bobSets(root, "/kit/medicines/0/name", "Aspirin Forte");
        // dailyCheck runs the receiver directly. A remote-only rename comes through without any
        // user action.
        dailyCheck();
        await("auto sync", () -> medicines(MedicineApp.getCurrentKit())[0].getName().equals("Aspirin Forte"));

        bobSets(root, "/kit/medicines/0/name", "Aspirin Max");
        // Both sides now rename the same medicine, so the check posts notification 6 titled with
        // the kit's name. The server keeps BOB's value.
        rename(medicines(MedicineApp.getCurrentKit())[0], "Aspirin C");
        dailyCheck();
        await("conflict notice", () -> notification(6) != null);
        assertEquals(kits.getString(R.string.message_sync_conflict_found, "Default"), notification(6));
        assertEquals("Aspirin Max", server.field(root, "/kit/medicines/0/name").get("value"));
    }

    /**
     * A sync refused because the owner's subscription ended must show up as a notification naming
     * the kit.
     */
    @Test
    public void theDailyCheckNotifiesAnErrorWhenTheOwnersSubscriptionEnded() throws Exception {
        String cottage = bobSharesKit("Cottage", "Ibuprofen", "Syrup");
        KitActivity kits = openKits();
        importByKey(kits, cottage);
        onWifi();
        // Sends BOB's own "expired" purchase token, so later syncs of BOB's kit are refused and
        // the check posts notification 7 naming the kit.
        bob("POST", "GET", "", new JSONObject().put("user", BOB).put("purchase_token", "expired"));

        dailyCheck();
        await("error notice", () -> notification(7) != null);
        assertEquals(kits.getString(R.string.message_sync_kit_owner_invalid_subscription_user, "Cottage"), notification(7));
    }

    // ---- the app as the user drives it

    /** Starts the app and opens the kit screen from the drawer. */
    private KitActivity openKits() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        findText(main.get().getWindow().getDecorView(), "Kits").performClick();
        // Pausing and stopping main matches it going to the background while the kit screen runs.
        main.pause().stop();
        return startNext(main.get(), KitActivity.class);
    }

    /**
     * Finishes the kit screen and brings the stopped main screen back through restart and resume,
     * as returning from the kit screen would.
     */
    private MainActivity backToMain(KitActivity kits) {
        kits.finish();
        main.restart().resume();
        idle();
        return main.get();
    }

    /** Shares the current kit: refused while unpaid, uploaded once paid; returns its root key. */
    private String share(KitActivity kits) {
        menu(kits, R.id.action_kit_add_user);
        pickAccountIfAsked(kits);
        // The first attempt, made without the billing flag, is answered with the not-owned message
        // and uploads nothing.
        assertEquals(kits.getString(R.string.message_in_app_product_is_not_owned), shadowOf(lastDialog()).getMessage());
        lastDialog().dismiss();
        MedicineApp.getBilling().setPaid(true);

        menu(kits, R.id.action_kit_add_user);
        // The upload ends with a question asking whether to share now. Callers answer that dialog
        // next.
        await("upload", () -> lastDialog().isShowing()
                && kits.getString(R.string.message_sync_share_kit_question).equals(shadowOf(lastDialog()).getMessage()));
        // Once uploaded, the kit's form holds its sync root.
        return MedicineApp.getCurrentKit().getForm();
    }

    /** Invites by a typed address from the share question, the contacts permission being denied. */
    private void inviteTyped(KitActivity kits, String email) {
        button(DialogInterface.BUTTON_POSITIVE);
        kits.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        typeAndConfirm(email);
        // Waits until the server group lists the address and the progress dialog is closed before
        // the next step.
        await("invite", () -> group(MedicineApp.getCurrentKit().getForm()).toString().contains(email) && !progressShowing());
    }

    private void importByKey(KitActivity kits, String root) {
        // The same steps as the import test: the negative answer chooses import by key.
        menu(kits, R.id.action_kit_import);
        pickAccountIfAsked(kits);
        button(DialogInterface.BUTTON_NEGATIVE);
        typeAndConfirm(root);
        await("import", () -> kitOf(root) != null && !progressShowing());
    }

    /** Makes the name of the first medicine conflict, syncs and opens the conflicts screen. */
    private ConflictsActivity conflictOnName(KitActivity kits, String root, String local, String remote) throws Exception {
        bobSets(root, "/kit/medicines/0/name", remote);
        rename(medicines(MedicineApp.getCurrentKit())[0], local);
        menu(kits, R.id.action_kit_sync);
        // Waits until the client has recorded the conflict, the progress dialog is closed and a
        // snackbar exists to read.
        await("sync", () -> syncClient().hasConflicts() && !progressShowing() && snackbarText(kits) != null);
        assertEquals(kits.getString(R.string.message_sync_conflict_found, MedicineApp.getCurrentKit().getName()), snackbarText(kits));
        menu(kits, R.id.action_kit_resolve_conflicts);
        return startNext(kits, ConflictsActivity.class);
    }

    /**
     * Answers the account chooser with ME only when the activity started one. peek does not
     * consume the intent, so other started activities stay queued.
     */
    private void pickAccountIfAsked(Activity activity) {
        Intent picker = shadowOf(activity).peekNextStartedActivity();
        if (picker != null && "com.google.android.gms.common.account.CHOOSE_ACCOUNT".equals(picker.getAction())) {
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ME)
                            .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
            idle();
        }
    }

    /**
     * Selects a kit by name. If two kits share a name the last match is chosen, since the loop
     * does not stop.
     */
    private static void selectKit(KitActivity kits, String name) {
        Spinner spinner = kits.findViewById(R.id.content_kit_current);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (((Medication) spinner.getAdapter().getItem(i)).getName().equals(name)) {
                spinner.setSelection(i);
            }
        }
        // Lets the spinner's selection take effect before the caller reads the share state.
        idle();
    }

    /**
     * Turns off the update check and clears the stored last-run time before each call, so repeated
     * calls in one test each act as a new run.
     */
    private void dailyCheck() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_preferences_medicine_instructions_check_for_updates), false)
                .remove(context.getString(R.string.key_last_notification_manager_run)).commit();
        new MedicineNotificationManager().onReceive(context, new Intent());
    }

    /**
     * Makes Robolectric report a connected mobile network, the case the Wi-Fi-only preference is
     * tested against.
     */
    private static void onMobileData() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Makes Robolectric report a connected Wi-Fi network, so only the sync preferences decide.
     */
    private static void onWifi() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // ---- the other user's app, talking to the stand-in over HTTP

    private String bobSharesKit(String name, String medicine, String shopping) throws Exception {
        // BOB creates a group with POST, appends one medicine and one shopping item, fills their
        // fields and invites ME. The server's sync_root answer is the key returned.
        String root = bob("POST", null, "", new JSONObject().put("owner", BOB)).getString("sync_root");
        bobPush(root, new JSONObject().put("_type_", "ListItem").put("key", "/kit/medicines").put("version", -1).put("value", "m1"));
        bobPush(root, new JSONObject().put("_type_", "ListItem").put("key", "/kit/shopping_list").put("version", -1).put("value", "s1"));
        bobSets(root, "/kit/name", name);
        bobSets(root, "/kit/medicines/0/name", medicine);
        // A balance of 20, which assertKit expects as the imported volume.
        bobSets(root, "/kit/medicines/0/balance", 20);
        bobSets(root, "/kit/shopping_list/0/name", shopping);
        bob("PUT", null, "/" + root + "/users", new JSONObject().put("user", BOB)
                .put("invited_users", new JSONArray().put(ME)).put("removed_users", new JSONArray()));
        return root;
    }

    /** Sets a field at the version the other app last saw, as its sync would. */
    private void bobSets(String root, String key, Object value) throws Exception {
        JSONObject stored = server.field(root, key);
        JSONObject answer = bobPush(root, new JSONObject().put("_type_", "Field").put("key", key)
                .put("version", stored == null ? -1 : stored.getInt("version")).put("value", value));
        // A non-empty conflicted_keys would mean the server refused the write as stale.
        assertEquals(0, answer.getJSONArray("conflicted_keys").length());
    }

    /**
     * Wraps one entry in a data array and PUTs it to the group as BOB.
     */
    private JSONObject bobPush(String root, JSONObject field) throws Exception {
        return bob("PUT", null, "/" + root, new JSONObject().put("user", BOB).put("data", new JSONArray().put(field)));
    }

    private JSONObject bob(String method, String override, String path, JSONObject body) throws Exception {
        return call(BOB, method, override, path, body);
    }

    /** A request of the app of the given (subscribed) account. */
    private JSONObject call(String account, String method, String override, String path, JSONObject body) throws Exception {
        // A purchase token derived from the account name is added unless the caller passed its
        // own, as the subscription test does.
        if (!body.has("purchase_token")) {
            body.put("purchase_token", "c7dfd47c_" + account);
        }
        // Every path sits under /medicine_chest on the server's base URL. An empty path targets
        // the collection itself.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/medicine_chest" + path).openConnection();
        connection.setRequestMethod(method);
        // The override header lets a POST carry another method, such as DELETE or GET.
        if (override != null) {
            connection.setRequestProperty("X-HTTP-Method-Override", override);
        }
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test at once, before the body is parsed.
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    // ---- reading state

    private JSONObject group(String root) {
        // Checked exceptions become AssertionError, so this can run inside an await lambda. The
        // same holds for serverValue and stored.
        try {
            return server.group(root);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Uses opt so a field without a value reads as null instead of throwing.
     */
    private Object serverValue(String root, String key) {
        try {
            return server.field(root, key).opt("value");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The field's value as this app last synced it. */
    private static Object stored(String root, String key) {
        try {
            return syncClient().getFieldValue(root, key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Set<String> names(Medicine[] medicines) {
        Set<String> names = new HashSet<>();
        for (Medicine medicine : medicines) {
            names.add(medicine.getName());
        }
        return names;
    }

    /**
     * The time the app stores after a sync, or 0 if none has run. A change in it shows that a new
     * sync finished.
     */
    private static long lastSync() {
        Context context = RuntimeEnvironment.getApplication();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(context.getString(R.string.key_cache_sync_last_time), 0);
    }

    /**
     * MedicineApp hands out sync managers per account, and ME is the account chosen in
     * pickAccountIfAsked.
     */
    private static SyncClient syncClient() {
        return MedicineApp.getSyncManager(ME);
    }

    private static Medication kitOf(String root) {
        return MedicineApp.getKitRepository().getBySyncRoot(root);
    }

    /**
     * Checks an imported kit against what bobSharesKit wrote: its name, exactly one medicine with
     * volume 20, and exactly one shopping item.
     */
    private static void assertKit(String root, String name, String medicine, String shopping) {
        Medication kit = kitOf(root);
        assertEquals(name, kit.getName());
        Medicine[] medicines = medicines(kit);
        assertEquals(1, medicines.length);
        assertEquals(medicine, medicines[0].getName());
        assertEquals(20d, medicines[0].getVolume(), 0.001);
        Medicine[] shoppingList = MedicineApp.getIntakeTable().shoppingList.getAll(kit);
        assertEquals(1, shoppingList.length);
        assertEquals(shopping, shoppingList[0].getName());
    }

    private static Medicine[] medicines(Medication kit) {
        return MedicineApp.getIntakeTable().medicines.getAll(kit);
    }

    /**
     * Inserts into the current kit through the given list, so the same helper fills medicines or
     * the shopping list. balance may be null.
     */
    private static void addMedicine(MedicineDao.Dao list, String name, Double balance) {
        Medication kit = MedicineApp.getCurrentKit();
        list.insert(kit, new Medicine(-1, kit.getId(), null, name, null,
                new ArrayList<>(), null, null, null, null, balance, null, false, new ArrayList<>(), null, null,
                null, null, null, null, null, true, null, null, true, null, null));
    }

    private static void rename(Medicine medicine, String name) {
        MedicineApp.getIntakeTable().medicines.update(MedicineApp.getCurrentKit(), new MedicineBuilder(medicine).setName(name).build());
    }

    private static String shareState(KitActivity kits) {
        return ((TextView) kits.findViewById(R.id.content_kit_current_share_state)).getText().toString();
    }

    /**
     * Names are read from rows the adapter builds, not from the ListView's laid-out children.
     */
    private static List<String> mainList(MainActivity activity) {
        ListView list = activity.findViewById(R.id.content_main_medicines);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.item_medicine_name)).getText().toString());
        }
        return names;
    }

    /**
     * Only children with a tag count as conflict rows, so untagged children of the table are
     * skipped.
     */
    private static List<TableRow> conflictRows(ConflictsActivity conflicts) {
        TableLayout table = conflicts.findViewById(R.id.activity_conflict_resolve_table);
        List<TableRow> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i).getTag() != null) {
                rows.add((TableRow) table.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Column 0 holds the local value and column 1 the remote one.
     */
    private static List<String> cells(TableRow row) {
        return List.of(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
    }

    /**
     * Returns the title of the notification with that id, or null while none is posted, so await
     * can poll it.
     */
    private static String notification(int id) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    // ---- UI helpers

    /** Taps a menu item of the screen's toolbar, which must be shown. */
    private static void menu(Activity activity, int id) {
        // Idles first so that menu visibility changes already posted to the looper are applied.
        idle();
        // Takes the first Toolbar found depth-first in the decor view.
        MenuItem item = ((Toolbar) find(activity.getWindow().getDecorView(), Toolbar.class::isInstance)).getMenu().findItem(id);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        // Calls the activity's handler directly rather than clicking the view, then idles so its
        // posted work runs.
        activity.onOptionsItemSelected(item);
        idle();
    }

    private static AlertDialog lastDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Only the latest dialog is checked, so a progress dialog followed by an alert counts as not
     * showing.
     */
    private static boolean progressShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    /**
     * Clicks a button of the latest alert and idles so the work its handler posts runs.
     */
    private static void button(int which) {
        lastDialog().getButton(which).performClick();
        idle();
    }

    /**
     * Requires the latest alert's custom view to be the EditText itself.
     */
    private static void typeAndConfirm(String text) {
        ((EditText) shadowOf(lastDialog()).getView()).setText(text);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Returns null when no snackbar is attached. Idling first lets a pending snackbar be shown.
     */
    private static String snackbarText(Activity activity) {
        idle();
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /**
     * Depth-first, testing the view itself before its children. Returns null when nothing matches.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Pumps the looper about every 20 ms for the given time with no condition, for checks that
     * something did not happen. 1000 ms gives 50 rounds.
     */
    private static void idleFor(long millis) {
        for (long i = 0; i < millis; i += 20) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper until done holds, while HTTP and background work run (at most 20 s). */
    private static void await(String what, BooleanSupplier done) {
        // 1000 rounds with a 20 ms sleep give the 20 s limit, and the sleeps let other threads
        // make progress.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The contacts app's e-mail data, holding one address. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same single row, whatever URI, projection or selection it asks
            // for.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS});
            cursor.addRow(new Object[]{CAROL});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
