/*
 * Robolectric tests that drive the prescription screens from end to end: the list, the form,
 * picking images, camera capture, image editing, deletion, and the links between prescriptions and
 * medicines or shopping items. Each test starts real activities and plays the outside apps itself.
 * It answers the gallery, camera or editor intent with a result, and writes PNG bytes wherever the
 * form's content Uri points. It then checks both the views and what MedicineApp's tables and files
 * hold. The helpers at the bottom follow one pattern: click a view found by its text or id, idle,
 * and use waitUntil to poll for changes that one idle does not bring.
 */
package com.drabefen.medicinechest;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;
import com.drabefen.medicinechest.activities.PrescriptionActivity;
import com.drabefen.medicinechest.activities.PrescriptionListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.MedicineApp;
import app.medicine.dao.MedicineDao;
import app.medicine.dao.PrescriptionDao;
import app.medication.Measurements;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineBuilder;
import app.medication.Package;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, startNext, idle, confirm and findText helpers are inherited from AppTestCase; kit()
 * is read again at each use because a test may switch the current kit.
 */
public class PrescriptionTest extends AppTestCase {
    @Test
    public void listShowsKitPrescriptionsAddsOpensAndDropsDeletedOne() {
        MainActivity main = start(MainActivity.class, new Intent());
        // Goes through the navigation container, the same way a user reaches the list.
        clickText(main.findViewById(R.id.navigation_main_container), "Prescriptions");
        PrescriptionListActivity list = startNext(main, PrescriptionListActivity.class);
        ListView rows = list.findViewById(R.id.content_prescription_list);
        assertEquals(0, rows.getAdapter().getCount());

        list.findViewById(R.id.fab_prescription_list_add).performClick();
        // peek leaves the intent queued so startNext can still launch the form from it; request
        // keeps it so returnResult can route the answer back.
        Intent request = shadowOf(list).peekNextStartedActivity();
        PrescriptionActivity form = startNext(list, PrescriptionActivity.class);
        type(form, "Dr. Brown", "Amoxicillin 3x daily");
        form.findViewById(R.id.fab_prescription_save).performClick();
        // The list only refreshes once the form's result reaches it, so the count is checked after
        // returnResult, not right after the save click.
        returnResult(list, request, form);
        assertEquals(1, rows.getAdapter().getCount());
        // The adapter item's toString is the prescription title.
        assertEquals("Dr. Brown", rows.getAdapter().getItem(0).toString());

        shadowOf(rows).performItemClick(0);
        request = shadowOf(list).peekNextStartedActivity();
        PrescriptionActivity opened = startNext(list, PrescriptionActivity.class);
        assertEquals("Amoxicillin 3x daily", text(opened, R.id.content_prescription_content));
        // Delete first asks for confirmation; confirm answers that dialog before the form can
        // finish.
        shadowOf(opened).clickMenuItem(R.id.action_prescription_delete);
        confirm();
        returnResult(list, request, opened);
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void savesNewPrescriptionThenEditsIt() {
        PrescriptionActivity form = form(-1);
        // The "Add medicine" control starts hidden on a new, unsaved prescription.
        assertEquals(View.GONE, form.findViewById(R.id.content_prescription_content_medicines_add).getVisibility());
        // A title made only of spaces is treated as blank, so the form stays open.
        type(form, "   ", "Amoxicillin 3x daily");
        form.findViewById(R.id.fab_prescription_save).performClick();
        assertFalse("a blank title is refused", form.isFinishing());

        type(form, "Dr. Brown", "Amoxicillin 3x daily");
        int id = save(form);
        Package saved = MedicineApp.getNoteTable().getById(kit(), id);
        assertEquals("Dr. Brown", saved.getName());
        assertEquals("Amoxicillin 3x daily", saved.getDescription());

        // Reopening with the returned id must load the stored title into the form.
        PrescriptionActivity edit = form(id);
        assertEquals("Dr. Brown", text(edit, R.id.content_prescription_name));
        type(edit, "Dr. Green", "Ibuprofen at night");
        // Saving an edit returns the same id, and the count of 1 shows that no second row was
        // inserted.
        assertEquals(id, save(edit));
        assertEquals(1, MedicineApp.getNoteTable().getAll(kit()).length);
        assertEquals("Dr. Green", MedicineApp.getNoteTable().getById(kit(), id).getName());
        assertEquals("Ibuprofen at night", MedicineApp.getNoteTable().getById(kit(), id).getDescription());
    }

    @Test
    public void deleteUnlinksMedicinesAndShoppingItems() throws Exception {
        PrescriptionActivity first = form(-1);
        type(first, "Dr. Brown", "");
        pickFromGallery(first);
        int id = save(first);
        // The saved prescription has exactly one item, the picked image; imageFile maps its name
        // to the file on disk so deletion can be checked later.
        File image = imageFile(MedicineApp.getNoteTable().getById(kit(), id).getItems().iterator().next());
        int other = newPrescription("Dr. Green");
        // Aspirin is linked to both prescriptions, so deleting one must leave the other link in
        // place.
        int aspirin = addMedicine(MedicineApp.getIntakeTable().medicines, "Aspirin", id, other);
        int vitamin = addMedicine(MedicineApp.getIntakeTable().shoppingList, "Vitamin C", id);

        PrescriptionActivity form = form(id);
        shadowOf(form).clickMenuItem(R.id.action_prescription_delete);
        // The confirmation lists the linked medicine and then the shopping item, joined with a
        // comma and a space.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Aspirin, Vitamin C"));
        confirm();
        assertTrue(form.isFinishing());
        // The form reports -1 as the id of a deleted prescription; the default of 0 makes the
        // check fail if the extra is absent.
        assertEquals(-1, shadowOf(form).getResultIntent().getIntExtra(PrescriptionActivity.KEY_PRESCRIPTION_ID, 0));

        assertNull(MedicineApp.getNoteTable().getById(kit(), id));
        assertEquals(Collections.singletonList(other), MedicineApp.getIntakeTable().medicines.getOne(kit(), aspirin).getPrescriptionIds());
        assertEquals(Collections.emptyList(), MedicineApp.getIntakeTable().shoppingList.getOne(kit(), vitamin).getPrescriptionIds());
        assertFalse("its images go with it", image.exists());
    }

    @Test
    public void aRowWithUnreadableImagesHidesNoOtherPrescriptionAndCanBeDeleted() {
        // Opened before the raw insert, which writes an Images value that is not JSON and bypasses
        // the DAO's own encoding.
        start(MainActivity.class, new Intent());
        ContentValues unreadable = new ContentValues();
        unreadable.put("Name", "Dr. Brown");
        unreadable.put("Images", "not json");
        // insert returns a long row id; it is narrowed to int to match the ids the DAO uses.
        int id = (int) MedicineApp.getDatabase().insert(PrescriptionDao.getTableName(kit().getBrand()), null, unreadable);
        newPrescription("Dr. Green");
        Package[] all = MedicineApp.getNoteTable().getAll(kit());
        // getAll keeps a null in place of the unreadable row instead of throwing, and still
        // returns the row after it.
        assertNull(all[0]);
        assertEquals("Dr. Green", all[1].getName());

        // deleteOne works from the id alone, so a row whose images cannot be read can still be
        // removed.
        MedicineApp.getNoteTable().deleteOne(kit(), id);
        assertEquals("Dr. Green", MedicineApp.getNoteTable().getAll(kit())[0].getName());
        assertEquals(1, MedicineApp.getNoteTable().getAll(kit()).length);
    }

    @Test
    public void galleryImageIsCopiedShownAndSaved() throws Exception {
        PrescriptionActivity form = form(-1);
        type(form, "Dr. Brown", "");
        pickFromGallery(form);
        ImageView thumbnail = (ImageView) images(form).getChildAt(0);
        // A BitmapDrawable with a bitmap shows that the picked bytes were decoded into a
        // thumbnail.
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());

        int id = save(form);
        List<Package.PackageItem> items = new ArrayList<>(MedicineApp.getNoteTable().getById(kit(), id).getItems());
        assertEquals(1, items.size());
        // A non-empty file in app storage shows that the image was copied, not just kept as the
        // gallery Uri.
        assertTrue(imageFile(items.get(0)).length() > 0);
    }

    @Test
    public void photoFromCameraIsShownAndSaved() throws Exception {
        // With the permission already granted, tapping "Take photo" goes straight to the capture
        // intent with no request in between.
        shadowOf(application()).grantPermissions(Manifest.permission.CAMERA);
        // Without a resolver for ACTION_IMAGE_CAPTURE, the package manager would find no camera
        // app.
        installCamera();
        PrescriptionActivity form = form(-1);
        type(form, "Dr. Brown", "");
        clickText(form.getWindow().getDecorView(), "Take photo");
        Intent capture = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Plays the camera: it writes a 320 by 240 PNG into the file the form named in
        // EXTRA_OUTPUT.
        writePng(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 320, 240);
        // The result data is null, so the form can only find the photo through the file it handed
        // out.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        waitUntil(() -> images(form).getChildCount() == 1);

        int id = save(form);
        List<Package.PackageItem> items = new ArrayList<>(MedicineApp.getNoteTable().getById(kit(), id).getItems());
        assertEquals(1, items.size());
        assertTrue(imageFile(items.get(0)).length() > 0);
    }

    @Test
    public void cameraNeedsPermissionAndCancelledCaptureAddsNoImage() {
        // No grantPermissions call here, so the tap must trigger a permission request first.
        installCamera();
        PrescriptionActivity form = form(-1);
        clickText(form.getWindow().getDecorView(), "Take photo");
        assertEquals(Manifest.permission.CAMERA, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(form).getLastRequestedPermission().requestCode;
        // Clears any queued intents so the null check below reflects only what the denial starts.
        shadowOf(form).clearNextStartedActivities();
        // The callback is called directly with the form's own request code, as the system would
        // after the dialog.
        form.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("The camera permission is needed to take photos.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        // Granting under the same request code must start the capture without another tap.
        form.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(form).getNextStartedActivity();
        shadowOf(form).receiveResult(capture, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled capture must leave no thumbnail, even though the form prepared an output
        // file.
        assertEquals(0, images(form).getChildCount());
    }

    @Test
    public void pickedFileThatIsNoImageShowsErrorAndAddsNothing() {
        // Makes Robolectric's BitmapFactory return null for bytes that are not an image, as real
        // decoding does, instead of faking a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        PrescriptionActivity form = form(-1);
        clickText(form.getWindow().getDecorView(), "Select image");
        Intent pick = shadowOf(form).getNextStartedActivity();
        Uri notAnImage = Uri.parse("content://media/external/file/7");
        shadowOf(form.getContentResolver()).registerInputStream(notAnImage, new ByteArrayInputStream("text".getBytes()));
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(notAnImage));
        idle();
        // The error is looked for as text inside the form's own window.
        assertNotNull(findText(form.getWindow().getDecorView(), "Could not read the image."));
        assertEquals(0, images(form).getChildCount());
    }

    @Test
    public void tappingThumbnailViewsImageThroughFileProvider() throws Exception {
        PrescriptionActivity form = form(-1);
        pickFromGallery(form);
        images(form).getChildAt(0).performClick();
        Intent view = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The Uri must come from the app's FileProvider authority, and the read grant lets the
        // viewer app open it.
        assertEquals("com.drabefen.medicinechest.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("image/*", view.getType());
        // fileBehind maps the Uri back to a file in the prescriptions folder, showing that the Uri
        // really serves the copied image.
        assertTrue(fileBehind(view.getData()).length() > 0);
    }

    @Test
    public void longPressEditsOrDeletesImage() throws Exception {
        PrescriptionActivity first = form(-1);
        type(first, "Dr. Brown", "");
        pickFromGallery(first);
        pickFromGallery(first);
        int id = save(first);
        // Items are read before any edits so their file names can be checked after the second
        // save; the test relies on their order matching the thumbnails.
        List<Package.PackageItem> items = new ArrayList<>(MedicineApp.getNoteTable().getById(kit(), id).getItems());

        PrescriptionActivity form = form(id);
        // A reopened form may not show both thumbnails right away, so the test polls.
        waitUntil(() -> images(form).getChildCount() == 2);
        ImageView edited = (ImageView) images(form).getChildAt(0);
        // The old bitmap is kept so the wait below can detect replacement by identity.
        Bitmap before = ((BitmapDrawable) edited.getDrawable()).getBitmap();
        chooseFromContextMenu(edited, "Edit");
        Intent edit = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Plays the editor, overwriting the output file with a 100 by 100 PNG.
        writePng(edit.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 100, 100);
        shadowOf(form).receiveResult(edit, Activity.RESULT_OK, null);
        waitUntil(() -> ((BitmapDrawable) edited.getDrawable()).getBitmap() != before);

        chooseFromContextMenu(images(form).getChildAt(1), "Delete");
        assertEquals(1, images(form).getChildCount());
        // Deleting a thumbnail only removes the view; the file is removed when the form is saved.
        assertTrue("kept until saved", imageFile(items.get(1)).exists());
        save(form);
        assertEquals(1, MedicineApp.getNoteTable().getById(kit(), id).getItems().size());
        assertFalse(imageFile(items.get(1)).exists());
        // The edited image keeps its file, so an edit is written in place and not treated as a
        // deletion.
        assertTrue(imageFile(items.get(0)).exists());
    }

    @Test
    public void imageEditedWhileTheFormWasRecreatedKeepsTheForm() throws Exception {
        // A controller is used so the activity can be recreated; the empty Intent carries no id or
        // kit extras.
        ActivityController<PrescriptionActivity> controller = Robolectric.buildActivity(PrescriptionActivity.class, new Intent()).setup();
        pickFromGallery(controller.get());
        chooseFromContextMenu(images(controller.get()).getChildAt(0), "Edit");
        // The request code is kept because the result is delivered by hand after recreation.
        ShadowActivity.IntentForResult edit = shadowOf(controller.get()).getNextStartedActivityForResult();
        writePng(edit.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 100, 100);

        // recreate replaces the instance; controller.get() returns the new one from here on.
        controller.recreate();
        // The new instance must still know which image the pending edit belongs to.
        shadowOf(controller.get()).callOnActivityResult(edit.requestCode, Activity.RESULT_OK, null);
        waitUntil(() -> images(controller.get()).getChildCount() == 1);
        // Not finishing shows that a result arriving after recreation does not close the form.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void linksAndUnlinksMedicines() {
        int id = newPrescription("Dr. Brown");
        int aspirin = addMedicine(MedicineApp.getIntakeTable().medicines, "Aspirin");
        addMedicine(MedicineApp.getIntakeTable().medicines, "Ibuprofen");
        PrescriptionActivity form = form(id);
        View screen = form.getWindow().getDecorView();

        clickText(screen, "Add medicine");
        // Choosing a medicine stores the link at once; the table is checked without saving the
        // form.
        clickText(dialogView(), "Aspirin");
        assertEquals(Collections.singletonList(id), MedicineApp.getIntakeTable().medicines.getOne(kit(), aspirin).getPrescriptionIds());
        clickText(screen, "Add medicine");
        assertNull("a linked medicine is not offered again", findText(dialogView(), "Aspirin"));
        // Dismissed so the "Remove" dialog opened next is the latest one dialogView finds.
        ShadowDialog.getLatestDialog().dismiss();

        clickText(screen, "Remove");
        clickText(dialogView(), "Aspirin");
        assertEquals(Collections.emptyList(), MedicineApp.getIntakeTable().medicines.getOne(kit(), aspirin).getPrescriptionIds());
    }

    @Test
    public void listsLinkedMedicinesAndOpensOne() {
        int id = newPrescription("Dr. Brown");
        int aspirin = addMedicine(MedicineApp.getIntakeTable().medicines, "Aspirin", id);
        addMedicine(MedicineApp.getIntakeTable().medicines, "Ibuprofen");
        PrescriptionActivity form = form(id);

        clickText(form.getWindow().getDecorView(), "Medicines");
        // The "Medicines" dialog lists only linked medicines, so unlinked Ibuprofen is missing.
        assertNull(findText(dialogView(), "Ibuprofen"));
        clickText(dialogView(), "Aspirin");
        Intent open = shadowOf(form).peekNextStartedActivity();
        // The intent names the medicine under the "medicine_id" extra.
        assertEquals(aspirin, open.getIntExtra("medicine_id", -1));
        MedicineActivity medicine = startNext(form, MedicineActivity.class);
        assertEquals("Aspirin", text(medicine, R.id.content_medicine_name));
    }

    @Test
    public void medicineFormAddsOpensAndRemovesPrescription() {
        int id = newPrescription("Dr. Brown");
        int aspirin = addMedicine(MedicineApp.getIntakeTable().medicines, "Aspirin");
        MainActivity main = start(MainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.content_main_medicines);
        // Aspirin is the only medicine, so it is row 0.
        shadowOf(list).performItemClick(0);
        MedicineActivity medicine = startNext(main, MedicineActivity.class);
        clickId(medicine, R.id.content_medicine_show_controls);

        clickId(medicine, R.id.content_medicine_prescriptions_add);
        clickText(dialogView(), "Dr. Brown");
        // The title counts the prescriptions linked in the medicine form.
        assertEquals("Prescriptions: 1", text(medicine, R.id.content_medicine_prescription_title));
        clickId(medicine, R.id.content_medicine_prescription_button);
        PrescriptionActivity opened = startNext(medicine, PrescriptionActivity.class);
        assertEquals("Dr. Brown", text(opened, R.id.content_prescription_name));
        // A null view is passed as the clicked button; the table is checked only after this save.
        medicine.onSaveButtonClick(null);
        idle();
        assertEquals(Collections.singletonList(id), MedicineApp.getIntakeTable().medicines.getOne(kit(), aspirin).getPrescriptionIds());

        // Opened directly with the ids, so the removal below starts from the stored link.
        MedicineActivity again = start(MedicineActivity.class, new Intent().putExtra("medicine_id", aspirin).putExtra("kit_id", kit().getId()));
        clickId(again, R.id.content_medicine_prescriptions_remove);
        clickText(dialogView(), "Dr. Brown");
        assertEquals("Prescriptions: 0", text(again, R.id.content_medicine_prescription_title));
        again.onSaveButtonClick(null);
        idle();
        assertEquals(Collections.emptyList(), MedicineApp.getIntakeTable().medicines.getOne(kit(), aspirin).getPrescriptionIds());
    }

    @Test
    public void listShowsOnlyCurrentKitAndAddsToIt() {
        newPrescription("Dr. Brown");
        // The home kit is kept before switching, for the count check at the end.
        Medication home = kit();
        // The new kit becomes current, so kit() means "Travel" from here on.
        MedicineApp.setCurrentKit(MedicineApp.getKitRepository().createKit("Travel"));
        PrescriptionListActivity list = start(PrescriptionListActivity.class, new Intent());
        assertEquals(0, ((ListView) list.findViewById(R.id.content_prescription_list)).getAdapter().getCount());

        list.findViewById(R.id.fab_prescription_list_add).performClick();
        PrescriptionActivity form = startNext(list, PrescriptionActivity.class);
        type(form, "Dr. Green", "");
        save(form);
        // A prescription added from the list goes into the current kit.
        assertEquals("Dr. Green", MedicineApp.getNoteTable().getAll(kit())[0].getName());
        assertEquals(1, MedicineApp.getNoteTable().getAll(home).length);
    }

    @Test
    public void newImagesSurviveRecreationAndAreDroppedWhenLeftUnsaved() throws Exception {
        ActivityController<PrescriptionActivity> controller = Robolectric.buildActivity(PrescriptionActivity.class, new Intent()).setup();
        pickFromGallery(controller.get());
        // The picked image is the only file in the prescriptions folder at this point, so index 0
        // is it.
        File image = new File(MedicineApp.getSettings().getPrescriptionDir()).listFiles()[0];

        controller.recreate();
        waitUntil(() -> images(controller.get()).getChildCount() == 1);
        // The unsaved image file must survive recreation along with its thumbnail.
        assertTrue(image.exists());

        // Leaving without saving must delete the new image file and insert no prescription.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertFalse(image.exists());
        assertEquals(0, MedicineApp.getNoteTable().getAll(kit()).length);
    }

    // --- helpers ---

    private static Medication kit() {
        return MedicineApp.getCurrentKit();
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the prescription form as the list does: a negative id creates a new one. */
    private static PrescriptionActivity form(int id) {
        Intent intent = new Intent(application(), PrescriptionActivity.class);
        // With a negative id no extra is sent.
        if (id >= 0) intent.putExtra(PrescriptionActivity.KEY_PRESCRIPTION_ID, id);
        // The kit extra is sent only when there is a current kit.
        if (kit() != null) intent.putExtra(PrescriptionActivity.KEY_KIT_ID, kit().getId());
        return start(PrescriptionActivity.class, intent);
    }

    /**
     * Creates a prescription through the real form, with an empty text.
     */
    private static int newPrescription(String title) {
        PrescriptionActivity form = form(-1);
        type(form, title, "");
        return save(form);
    }

    /** Taps save; returns the id the form hands back. */
    private static int save(PrescriptionActivity form) {
        form.findViewById(R.id.fab_prescription_save).performClick();
        idle();
        assertTrue(form.isFinishing());
        // A finished form must also have set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The default of -2 differs from the -1 a deletion reports, so a missing extra cannot pass
        // for either.
        return shadowOf(form).getResultIntent().getIntExtra(PrescriptionActivity.KEY_PRESCRIPTION_ID, -2);
    }

    private static int addMedicine(MedicineDao.Dao table, String name, Integer... prescriptionIds) {
        // Every field but the name is null, false or empty, and Measurements has no entries.
        Medicine blank = new Medicine(name, null, new ArrayList<>(), null, null, null, null, null, null, false,
                new ArrayList<>(), null, null, null, null, null, null, null, false, null, null, false,
                new Measurements(new ArrayList<>()), null);
        // The varargs are copied into a mutable list; with no ids it is empty, which matches the
        // emptyList checks in the tests.
        Medicine medicine = new MedicineBuilder(blank).setPrescriptionIds(new ArrayList<>(Arrays.asList(prescriptionIds))).build();
        // The long row id from insert is narrowed to int, the type the DAO lookups use.
        return (int) table.insert(kit(), medicine);
    }

    private static LinearLayout images(PrescriptionActivity form) {
        return form.findViewById(R.id.content_prescription_images);
    }

    private static File imageFile(Package.PackageItem item) {
        // Resolves the item's stored name to its file through the app settings.
        return new File(MedicineApp.getSettings().getFilePath(item.name, false));
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid red ARGB_8888 bitmap gives valid PNG bytes of a known size; PNG ignores the
        // quality of 100.
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Writes an image where a content Uri of the app's FileProvider points, as a camera or editor would. */
    private static void writePng(Uri uri, int width, int height) throws Exception {
        try (OutputStream out = new FileOutputStream(fileBehind(uri))) {
            out.write(png(width, height));
        }
    }

    /** The file in the prescriptions folder that the FileProvider serves under {@code uri}. */
    private static File fileBehind(Uri uri) {
        // Builds the provider Uri for each file and compares it, so the match holds whatever path
        // mapping the provider uses.
        for (File file : new File(MedicineApp.getSettings().getPrescriptionDir()).listFiles()) {
            if (FileProvider.getUriForFile(application(), uri.getAuthority(), file).equals(uri)) return file;
        }
        // Fails the test when no file in the folder produces this Uri.
        throw new AssertionError("no file behind " + uri);
    }

    /**
     * Static counter shared by every pick in the JVM; only its uniqueness matters, so each pick
     * registers a new Uri and never rebinds an old one.
     */
    private static int picked;

    /** Taps "Select image" and answers as the gallery does, with a content:// Uri of a small PNG. */
    private static void pickFromGallery(PrescriptionActivity form) throws InterruptedException {
        // The count before the pick lets the wait below expect exactly one more thumbnail.
        int before = images(form).getChildCount();
        clickText(form.getWindow().getDecorView(), "Select image");
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Pre-increment makes the first pick number 1, the next 2, and so on.
        Uri image = Uri.parse("content://media/external/images/media/" + (++picked));
        // The shadow resolver serves a 400 by 300 PNG for this Uri, as the gallery's provider
        // would.
        shadowOf(form.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png(400, 300)));
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        waitUntil(() -> images(form).getChildCount() == before + 1);
    }

    /** A camera app on the device: something that answers the capture intent. */
    private static void installCamera() {
        // A ResolveInfo with a package and class name is enough for the shadow package manager to
        // resolve the capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(application().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private static void chooseFromContextMenu(View view, String label) {
        // A long press opens the image menu as an AlertDialog list.
        view.performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int index = -1;
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Picks the item whose text equals the label; the last match wins, and index stays -1
            // if no item matches.
            if (label.equals(menu.getListView().getAdapter().getItem(i).toString())) index = i;
        }
        shadowOf(menu).clickOnItem(index);
        idle();
    }

    private static View dialogView() {
        // Searches then run inside the latest dialog instead of the activity's window.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void clickId(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Both fields are overwritten on every call, so an empty string clears the text.
     */
    private static void type(PrescriptionActivity form, String title, String text) {
        ((EditText) form.findViewById(R.id.content_prescription_name)).setText(title);
        ((EditText) form.findViewById(R.id.content_prescription_content)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the finished {@code callee}'s result back to {@code caller}, as the system does. */
    private static void returnResult(Activity caller, Intent request, Activity callee) {
        // Only a finished callee has a final result to hand back.
        assertTrue(callee.isFinishing());
        // The original request intent is passed so the result reaches the caller as the answer to
        // that request.
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    private static void clickText(View root, String label) {
        View view = findText(root, label);
        // Fails with the missing label instead of a NullPointerException.
        assertNotNull("no view shows " + label, view);
        view.performClick();
        idle();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, idling each round so posted work runs.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more so a condition that never holds fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
