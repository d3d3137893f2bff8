/*
 * Runs the prescription editor. onCreate restores the pending camera path and both deletion lists
 * from saved state, then loadPrescription picks create or edit mode and fills the form. Images
 * come from the camera, the picker or the stored note; each is shown by a ThumbnailTask that
 * decodes a thumbnail off the main thread and appends a tagged view to imageContainer. Saving
 * builds a Package from the form and those views' tags, inserts or updates it, and only then
 * deletes images the user removed. Finishing without a save deletes the images added in this
 * session.
 */
package com.drabefen.medicinechest.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import drabefen.core.util.Callback;
import app.core.MedicineApp;
import app.medicine.dao.MedicineDao;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineBuilder;
import app.medication.Package;
import app.tutorial.TutorialShower;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.DialogUtils;
import app.analytics.EventLogger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Edits or creates one prescription note for a kit. A medicine's prescription ids are the ids
 * of the prescriptions it is linked to. Image files created here stay provisional
 * until the note is saved.
 */
public class PrescriptionActivity extends AppCompatActivity {
    /**
     * Intent extra for the note id. A missing or negative value opens an empty form, and
     * finishWithResult writes the saved id back under this key, or -1 after deletion.
     */
    public static final String KEY_PRESCRIPTION_ID = "prescription_id";
    /**
     * Intent extra for the kit; a missing or negative value falls back to the app's current kit.
     */
    public static final String KEY_KIT_ID = "kit_id";
    private static final int MODE_CREATE = 0;
    private static final int MODE_EDIT = 1;
    /**
     * Activity request codes, matched in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 10;
    private static final int REQUEST_CHANGE_PHOTO = 14;
    /**
     * Matched only in onRequestPermissionsResult.
     */
    private static final int PERMISSION_CAMERA = 11;
    private static final int REQUEST_SELECT_IMAGE = 13;
    /**
     * Saved-state keys; the two list keys hold comma-joined paths that onCreate splits apart
     * again.
     */
    private static final String STATE_KEY_PHOTO_PATH = "state_photo_path";
    private static final String STATE_KEY_IMAGE_TO_DELETE_ON_EXIT = "state_images_to_delete_on_exit";
    private static final String STATE_KEY_IMAGE_TO_DELETE_ON_SAVE = "state_images_to_delete_on_save";
    /**
     * Package-private so ThumbnailTask can anchor its error snackbar on it.
     */
    EditText nameInput;
    /**
     * Thumbnail last long-pressed, set by LongClickListener and read by the context menu handler
     * and the edit-photo result. It is not saved, so it is null after recreation.
     */
    ImageView selectedImage;
    /**
     * Id of the note being edited. It is -1 while creating, until savePrescription replaces it
     * with the id the insert returns.
     */
    private int prescriptionId;
    private EditText contentInput;
    private Medication kit;
    /**
     * MODE_CREATE or MODE_EDIT as returned by loadPrescription. It decides insert versus update,
     * the delete menu item and whether the medicine controls show.
     */
    private int mode;
    private LinearLayout imageContainer;
    /**
     * File URL the camera was told to write to. It is kept in saved state so the capture result
     * still finds it if the activity was recreated meanwhile.
     */
    private String photoPath;
    /**
     * Remote id of the loaded note, passed unchanged into the saved Package; it stays null for a
     * new note.
     */
    private Integer remoteId = null;
    /**
     * Files added in this session by camera or picker. They are deleted when the activity
     * finishes, unless a save clears the list first.
     */
    private ArrayList<String> imagesToDeleteOnExit = new ArrayList<>();
    /**
     * Images the user removed. Their files are deleted only on save, and addImageView refuses to
     * show them again.
     */
    private ArrayList<String> imagesToDeleteOnSave = new ArrayList<>();
    /**
     * Thumbnail tasks started here; onDestroy cancels them and waitForImages polls them.
     */
    private ArrayList<AsyncTask<Void, Void, Bitmap>> pendingTasks = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO: {
                if (resultCode == RESULT_OK) {
                    // Re-encodes the captured file in place as JPEG at quality 85 before it is
                    // shown.
                    decreaseImageQuality(photoPath);
                    // The item keeps only the file name; addImageView maps it back to a full path.
                    addImageView(new Package.PackageItem(MedicineApp.getSettings().getFileName(photoPath), null), imageContainer);
                    // Provisional until saved, so the file is deleted if the user leaves without
                    // saving.
                    imagesToDeleteOnExit.add(photoPath);
                    // Cleared so a later saved state no longer points at this capture.
                    photoPath = null;
                } else {
                    Snackbar.make(nameInput, R.string.message_prescription_get_image_error,
                            Snackbar.LENGTH_LONG).show();
                }
                break;
            }
            case REQUEST_SELECT_IMAGE:
                if (resultCode == RESULT_OK) {
                    // copyImage returns null after a failure it has already shown, and nothing is
                    // added then.
                    final String path = copyImage(data.getData());
                    if (path != null) {
                        addImageView(new Package.PackageItem(MedicineApp.getSettings().getFileName(path), null), imageContainer);
                        imagesToDeleteOnExit.add(path);
                    }
                }
                break;
            case REQUEST_CHANGE_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Taken and cleared first, so a later menu action cannot reuse the same
                    // thumbnail.
                    final ImageView imageView = selectedImage;
                    selectedImage = null;
                    // Null after a recreation: the new thumbnails were already built from the
                    // edited file.
                    if (imageView == null) {
                        break;
                    }
                    final String path = (String) imageView.getTag(R.string.key_tags_prescription_image_path);
                    // The editor wrote back into the same file, so only the existing view's bitmap
                    // is rebuilt, off the main thread. A null result keeps the old thumbnail.
                    AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            return createThumbnail(path);
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            if (bitmap == null) {
                                return;
                            }
                            imageView.setImageBitmap(bitmap);
                        }
                    }.execute();
                    // Tracked so onDestroy can cancel it.
                    pendingTasks.add(task);
                }
                break;
        }
    }

    /**
     * Offers only the kit's medicines not yet linked to this prescription, then links the chosen
     * one by adding prescriptionId to its prescription ids.
     */
    public void onAddMedicine(View view) {
        final List<Object> medicines = new ArrayList<>();
        for (Medicine medicine : MedicineApp.getIntakeTable().medicines.getAll(kit)) {
            if (!medicine.getPrescriptionIds().contains(prescriptionId)) {
                medicines.add(medicine);
            }
        }

        DialogUtils.showMappedListDialog(this, R.string.action_shared_select_title, medicines,
                target -> ((Medicine) target).getName(),
                result -> {
                    Medicine medicine = (Medicine) result;
                    // Copies the ids into a new list so adding does not touch the list the
                    // medicine returned. MedicineBuilder then produces the updated medicine that
                    // replaces it in the kit.
                    List<Integer> hours = new ArrayList<>(medicine.getPrescriptionIds());
                    hours.add(prescriptionId);

                    MedicineBuilder builder = new MedicineBuilder(medicine);
                    builder.setPrescriptionIds(hours);
                    Medicine updated = builder.build();

                    MedicineApp.getIntakeTable().medicines.update(kit, updated);
                });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Null when no thumbnail was long-pressed, or after a recreation; the item is then left
        // unhandled.
        if (selectedImage == null) {
            return false;
        }
        String path = (String) selectedImage.getTag(R.string.key_tags_prescription_image_path);
        switch (item.getItemId()) {
            // Menu.NONE is the delete entry's item id and 1 is the edit entry's, as
            // ContextMenuListener assigns them.
            case Menu.NONE:
                // The view is about to be removed, so the reference is dropped first.
                this.selectedImage = null;
                // Removal only takes the view away and queues the file for deletion on save; the
                // file itself stays until then.
                removeImage(path);
                return true;
            case 1:
                // Asks an external editor to edit the file through a content URI, with read and
                // write granted. The same URI is named as output, so the result overwrites the
                // image in place. selectedImage is kept here for the REQUEST_CHANGE_PHOTO result.
                Intent intent = new Intent();
                Uri photoUri = AppUtils.getUriForFile(this, path);
                intent.setAction(Intent.ACTION_EDIT);
                intent.setDataAndType(photoUri, "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, REQUEST_CHANGE_PHOTO);
                return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long start = System.nanoTime();
        // Runs before any other MedicineApp call below.
        MedicineApp.init(this);
        setContentView(R.layout.activity_prescription);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (MedicineApp.getBilling().isLicenseChecked()) {
            onLicenseChecked();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_prescription_save);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePrescription();
            }
        });
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrescriptionActivity.this.onBackPressed();
            }
        });

        Intent intent = getIntent();
        // -1 when no id was passed, which loadPrescription treats as a new note.
        prescriptionId = intent.getIntExtra(KEY_PRESCRIPTION_ID, -1);

        int kitId = intent.getIntExtra(KEY_KIT_ID, -1);
        if (kitId >= 0) {
            kit = MedicineApp.getKitRepository().getById(kitId);
        } else {
            kit = MedicineApp.getCurrentKit();
        }

        this.nameInput = (EditText) findViewById(R.id.content_prescription_name);
        this.contentInput = (EditText) findViewById(R.id.content_prescription_content);
        this.imageContainer = (LinearLayout) findViewById(R.id.content_prescription_images);

        // Restores state before loadPrescription runs. imagesToDeleteOnSave is then already
        // filled, so images removed before the recreation are not shown again from the stored
        // note.
        if (savedInstanceState != null) {
            this.photoPath = savedInstanceState.getString(STATE_KEY_PHOTO_PATH);

            // The length check is needed because splitting an empty string yields one empty
            // element, which would otherwise be added as a path.
            if (savedInstanceState.getString(STATE_KEY_IMAGE_TO_DELETE_ON_SAVE).length() > 0) {
                String[] items = savedInstanceState.getString(STATE_KEY_IMAGE_TO_DELETE_ON_SAVE).split(",");
                for (String image : items) {
                    imagesToDeleteOnSave.add(image);
                }
            }

            if (savedInstanceState.getString(STATE_KEY_IMAGE_TO_DELETE_ON_EXIT).length() > 0) {
                String[] items = savedInstanceState.getString(STATE_KEY_IMAGE_TO_DELETE_ON_EXIT).split(",");
                for (String image : items) {
                    imagesToDeleteOnExit.add(image);
                    // Thumbnails added at run time are not restored with the view hierarchy, so
                    // unsaved images are shown again from their paths.
                    addImageView(new Package.PackageItem(MedicineApp.getSettings().getFileName(image), null), imageContainer);
                }
            }
        }

        // Must follow the restore above and come before hideMedicineControls, which reads mode.
        mode = loadPrescription();
        hideMedicineControls();
        BiReporter.sendTiming("activity_prescription_activity_create", start);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_prescription, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Only a real finish discards the session's unsaved files; a configuration change keeps
        // them for the recreated activity. After a save the list is already empty.
        if (isFinishing()) {
            deleteFiles(imagesToDeleteOnExit);
        }

        // cancel(false) lets a running decode complete but stops onPostExecute, so views of the
        // destroyed activity are not touched.
        for (AsyncTask<Void, Void, Bitmap> task : pendingTasks) {
            task.cancel(false);
        }
        super.onDestroy();
    }

    public void onListMedicines(View view) {
        // Lists the kit's medicines linked to this note and opens the chosen one in
        // MedicineActivity, passing its own id and kit id.
        final List<Object> medicines = getMedicines(MedicineApp.getIntakeTable().medicines);
        DialogUtils.showObjectListDialog(this, R.string.content_prescription_medicines, medicines, new Callback<Object>() {
            @Override
            public void onResult(Object value) {
                Medicine target = (Medicine) value;
                Intent intent = new Intent(PrescriptionActivity.this, MedicineActivity.class);
                intent.putExtra("medicine_id", target.getId());
                intent.putExtra("kit_id", target.getKitId());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_prescription_delete:
                // Gathers linked entries from both the medicine table and the shopping list, so
                // the confirmation names every entry that will be unlinked.
                final List<Medicine> medicineMatches = new ArrayList<>();
                for (Object match : getMedicines(MedicineApp.getIntakeTable().medicines)) {
                    medicineMatches.add((Medicine) match);
                }
                final List<Medicine> shoppingListMatches = new ArrayList<>();
                for (Object match : getMedicines(MedicineApp.getIntakeTable().shoppingList)) {
                    shoppingListMatches.add((Medicine) match);
                }

                ArrayList<String> names = new ArrayList<>();
                for (Medicine medicine : medicineMatches) {
                    names.add(medicine.getName());
                }
                for (Medicine medicine : shoppingListMatches) {
                    names.add(medicine.getName());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setMessage(getString(R.string.message_prescription_delete_question, TextUtils.join(", ", names)))
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unlinks each match in both tables before deleting the note, then
                                // returns -1 as the id to signal deletion. Because the activity
                                // finishes, onDestroy also discards this session's unsaved images.
                                for (Medicine medicine : medicineMatches) {
                                    MedicineApp.getIntakeTable().medicines.update(kit, removeFromMedicine(medicine));
                                }
                                for (Medicine medicine : shoppingListMatches) {
                                    MedicineApp.getIntakeTable().shoppingList.update(kit, removeFromMedicine(medicine));
                                }
                                MedicineApp.getNoteTable().deleteOne(kit, prescriptionId);

                                finishWithResult(-1);
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create()
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteItem = menu.findItem(R.id.action_prescription_delete);
        // Deleting is offered only for a stored note.
        if (mode != MODE_EDIT) {
            deleteItem.setVisible(false);
        } else {
            deleteItem.setVisible(true);
        }
        return true;
    }

    public void onRemoveMedicine(View view) {
        // Only the medicine table is offered here, not the shopping list. The chosen entry loses
        // this prescription id.
        final List<Object> medicines = getMedicines(MedicineApp.getIntakeTable().medicines);
        DialogUtils.showMappedListDialog(this, R.string.action_shared_select_title, medicines,
                target -> ((Medicine) target).getName(),
                result -> MedicineApp.getIntakeTable().medicines.update(kit, removeFromMedicine((Medicine) result)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA: {
                // An empty result means the request was interrupted, and it is treated like a
                // denial.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.message_prescription_no_camera_permissions, Toast.LENGTH_LONG).show();
                } else {
                    launchCamera();
                }
                break;
            }
            default:
                Log.d("example.medicine_chest", "Got unexpected permission result: " + requestCode);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // photoPath may be null here when no capture is pending.
        state.putString(STATE_KEY_PHOTO_PATH, this.photoPath);
        state.putString(STATE_KEY_IMAGE_TO_DELETE_ON_EXIT, TextUtils.join(",", this.imagesToDeleteOnExit));
        state.putString(STATE_KEY_IMAGE_TO_DELETE_ON_SAVE, TextUtils.join(",", this.imagesToDeleteOnSave));
        super.onSaveInstanceState(state);
    }

    public void onSelectImage(View view) {
        EventLogger.logEvent("prescription", "select_image");
        // The REQUEST_SELECT_IMAGE result copies the picked image into a new file of the app's
        // own.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_SELECT_IMAGE);
    }

    public void onTakeImage(View view) {
        EventLogger.logEvent("prescription", "take_image");

        // Without the camera permission the request is made first, and launchCamera runs from
        // onRequestPermissionsResult once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA);
        }
    }

    private void addImageView(Package.PackageItem item, LinearLayout layout) {
        long start = System.nanoTime();
        // Maps the stored file name back to the full path that becomes the view's tag.
        String path = MedicineApp.getSettings().getFilePath(item.name, true);
        // Images that were removed but not yet saved stay hidden even when the stored note still
        // lists them, as after a recreation.
        if (imagesToDeleteOnSave.contains(path)) {
            return;
        }

        // The view is appended only when the task finishes. The container's order, which
        // collectImages saves, is therefore the order in which the tasks complete.
        ThumbnailTask task = new ThumbnailTask(this, path, item, layout, start);
        pendingTasks.add(task.execute());
        BiReporter.sendTiming("activity_prescription_add_image_view_sync", start);
    }

    private boolean validateName() {
        // A name of only whitespace counts as empty; focus moves to the field and a snackbar
        // explains.
        if (this.nameInput.getText().toString().trim().equals("")) {
            this.nameInput.requestFocus();
            Snackbar.make(nameInput, R.string.message_prescription_name_is_empty, Snackbar.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void finishWithResult(int id) {
        // Returns the launching intent, so its kit id extra goes back too, with only the
        // prescription id replaced.
        Intent intent = getIntent();
        intent.putExtra(KEY_PRESCRIPTION_ID, id);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Re-encodes a picked image as JPEG at quality 85 into a new photo file and returns that
     * file's URL. After any IOException it returns null, reports the error and shows a snackbar.
     */
    private String copyImage(Uri source) {
        long start = System.nanoTime();
        HashMap<String, Object> resultData = new HashMap<>();

        InputStream in = null;
        OutputStream out = null;
        String result = null;

        try {
            resultData.put("file_size_before", AppUtils.getFileSize(source, this));

            in = getContentResolver().openInputStream(source);

            File outFile = AppUtils.createPhotoFile(this);
            out = new FileOutputStream(outFile);
            // decodeStream returns null for data that is not an image; throwing sends that case
            // down the same error path.
            Bitmap src = BitmapFactory.decodeStream(in);
            if (src == null) {
                throw new IOException("Not an image");
            }

            src.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();

            result = AppUtils.toFileUrl(outFile.getAbsolutePath());
            resultData.put("file_size_after", outFile.length());
            BiReporter.sendTimingWithData("activity_prescription", "copy_image", start, resultData);
        } catch (IOException error) {
            BiReporter.sendTimingWithErrorData("activity_prescription_copy_image", "io_error", start, resultData, error);

            Snackbar.make(nameInput, R.string.message_prescription_get_image_error, Snackbar.LENGTH_LONG).show();
        } finally {
            // Both streams are closed whichever step failed; an error while closing is only
            // reported.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                BiReporter.sendErrorWithThrowable("prescription", "copy_image", e);
            }
        }
        return result;
    }

    /**
     * Shrinks a camera capture by decoding it fully and rewriting the same URI as JPEG at quality
     * 85. An IOException is only reported.
     */
    private void decreaseImageQuality(String path) {
        long start = System.nanoTime();
        HashMap<String, Object> resultData = new HashMap<>();

        try {
            Uri imageUri = Uri.parse(path);
            resultData.put("file_size_before", AppUtils.getFileSize(imageUri, this));
            InputStream input = getContentResolver().openInputStream(imageUri);
            Bitmap src = BitmapFactory.decodeStream(input);
            // Input is closed before the same URI is opened for writing, because the file is
            // overwritten in place.
            input.close();

            OutputStream output = getContentResolver().openOutputStream(imageUri);
            src.compress(Bitmap.CompressFormat.JPEG, 85, output);
            output.close();

            resultData.put("file_size_after", AppUtils.getFileSize(imageUri, this));
            BiReporter.sendTimingWithData("activity_prescription", "decrease_image_quality", start, resultData);
        } catch (IOException error) {
            BiReporter.sendTimingWithErrorData("activity_prescription", "decrease_image_quality", start, resultData, error);
        }
    }

    private static void deleteFiles(ArrayList<String> files) {
        for (String image : files) {
            // Entries are file URLs. Cutting the "file:" prefix leaves the filesystem path, for
            // example "file:/x/a.jpg" becomes "/x/a.jpg".
            String path = image.substring("file:".length());
            new File(path).delete();
        }
    }

    /**
     * Runs on a background thread, from ThumbnailTask or the edit-photo result. It returns a
     * centre-cropped thumbnail, 320 px square on tablets and 160 px otherwise, or null on an
     * IOException.
     */
    final Bitmap createThumbnail(String path) {
        long start = System.nanoTime();
        HashMap<String, Object> resultData = new HashMap<>();

        int targetWidth;
        int targetHeight;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        resultData.put("tablet", isTablet);
        if (isTablet) {
            targetWidth = 320;
            targetHeight = 320;
        } else {
            targetWidth = 160;
            targetHeight = 160;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and decodes no pixels.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(Uri.parse(path));
            BitmapFactory.decodeStream(in, null, options);

            int photoWidth = options.outWidth;
            int photoHeight = options.outHeight;

            // Integer division with the smaller ratio keeps both sides at or above the target. A
            // 4000x3000 photo on a phone gives min(25, 18) = 18; the decoder rounds that down to
            // the power of two 16, for about 250x187.
            int scaleFactor = Math.min(photoWidth / targetWidth, photoHeight / targetHeight);

            // Decode the image file into a Bitmap sized to fill the View
            options.inJustDecodeBounds = false;
            // A factor of 0, from a photo smaller than the target, decodes at full size, because
            // values below 1 count as 1.
            options.inSampleSize = scaleFactor;
            options.inPurgeable = true;

            // The bounds pass consumed the stream, so it is reopened for the real decode.
            in.close();

            in = getContentResolver().openInputStream(Uri.parse(path));
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            // The offsets centre the crop: for 250x187 they are 45 and 13, which yields a 160x160
            // slice. If either offset is not positive, the decoded bitmap is returned uncropped.
            int x = (bitmap.getWidth() - targetWidth) / 2;
            int y = (bitmap.getHeight() - targetHeight) / 2;

            if (x > 0 && y > 0) {
                bitmap = Bitmap.createBitmap(bitmap, x, y, targetWidth, targetHeight);
            }

            in.close();
            BiReporter.sendTimingWithData("activity_prescription", "rescale_image", start, resultData);
            return bitmap;
        } catch (IOException e) {
            BiReporter.sendErrorWithThrowable("prescription", "create_thumbprint", e);
        }
        return null;
    }

    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Does nothing when no app can handle image capture.
        if (intent.resolveActivity(getPackageManager()) != null) {
            File photoFile;
            try {
                // The target file is created first. If that fails, the error is shown and reported
                // and the camera is not started.
                photoFile = AppUtils.createPhotoFile(this);
                photoPath = AppUtils.toFileUrl(photoFile.getAbsolutePath());
            } catch (IOException e) {
                Snackbar.make(nameInput, R.string.message_prescription_create_file_error, Snackbar.LENGTH_LONG).show();
                BiReporter.sendErrorWithThrowable("prescription", "create_image_file", e);
                return;
            }

            // The camera writes into that file through a content URI; the result arrives as
            // REQUEST_TAKE_PHOTO.
            Uri photoURI = AppUtils.getUriForFile(this, photoPath);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

    private int loadPrescription() {
        // A negative id, or one with no stored note, yields create mode with an empty form.
        if (prescriptionId < 0) {
            return MODE_CREATE;
        }
        Package target = MedicineApp.getNoteTable().getById(kit, prescriptionId);
        if (target == null) {
            return MODE_CREATE;
        }
        this.remoteId = target.getRemoteId();
        this.nameInput.setText(target.getName());
        this.contentInput.setText(target.getDescription());

        // Each stored item starts its own thumbnail task.
        for (Package.PackageItem item : target.getItems()) {
            addImageView(item, imageContainer);
        }
        // Waits in the background for the thumbnails before showing the tutorial.
        waitForImages();
        return MODE_EDIT;
    }

    private Collection<Package.PackageItem> collectImages() {
        // Builds the items to save from the thumbnail views' tags, in container order. An image
        // whose thumbnail failed or is still loading has no view, so it is not included.
        ArrayList<Package.PackageItem> result = new ArrayList<>(imageContainer.getChildCount());
        for (int i = 0; i < imageContainer.getChildCount(); ++i) {
            String path = (String) imageContainer.getChildAt(i)
                    .getTag(R.string.key_tags_prescription_image_path);
            Integer imageRemoteId = (Integer) imageContainer.getChildAt(i)
                    .getTag(R.string.key_tags_prescription_image_remote_id);
            result.add(new Package.PackageItem(MedicineApp.getSettings().getFileName(path), imageRemoteId));
        }
        return result;
    }

    private ArrayList<Object> getMedicines(MedicineDao.Dao table) {
        // Returns the kit's entries from the given table that hasPrescription reports as linked to
        // this note, as Objects for the list dialogs.
        Medicine[] matches = table.getAll(kit);
        ArrayList<Object> filtered = new ArrayList<>();
        for (Medicine medicine : matches) {
            if (medicine.hasPrescription(prescriptionId)) {
                filtered.add(medicine);
            }
        }
        return filtered;
    }

    private void onLicenseChecked() {
    }

    private void savePrescription() {
        long start = System.nanoTime();
        if (!validateName()) {
            return;
        }

        // On create the id here is -1 or the unmatched requested id; on edit it is the loaded id,
        // and remoteId is carried over.
        final Package prescription = new Package(prescriptionId,
                kit.getId(),
                remoteId,
                this.nameInput.getText().toString().trim(),
                this.contentInput.getText().toString().trim(),
                collectImages());

        if (mode != MODE_EDIT) {
            EventLogger.logEvent("prescription", "create");
            // The id the insert returns replaces prescriptionId, so the caller receives the new
            // note's id.
            this.prescriptionId = (int) MedicineApp.getNoteTable().insert(kit, prescription);
        } else {
            EventLogger.logEvent("prescription", "save");
            MedicineApp.getNoteTable().update(kit, prescription);
        }

        // Removed images are deleted only now that the saved note no longer lists them.
        deleteFiles(imagesToDeleteOnSave);
        // saved images must not be removed when the activity finishes
        imagesToDeleteOnExit.clear();
        finishWithResult(prescriptionId);
        BiReporter.sendTiming("activity_prescription_save", start);
    }

    private void removeImage(String path) {
        // Removes the first thumbnail whose path tag matches and queues its file for deletion on
        // save. A path with no view changes nothing.
        for (int i = 0; i < imageContainer.getChildCount(); ++i) {
            String tagPath = (String) imageContainer.getChildAt(i)
                    .getTag(R.string.key_tags_prescription_image_path);
            if (path.equals(tagPath)) {
                imagesToDeleteOnSave.add(path);
                imageContainer.removeView(imageContainer.getChildAt(i));
                return;
            }
        }
    }

    private Medicine removeFromMedicine(Medicine target) {
        List<Integer> hours = new ArrayList<>(target.getPrescriptionIds());
        // Integer.valueOf makes this remove the id value rather than the element at that index.
        // One occurrence is removed, and a missing id leaves the list unchanged.
        hours.remove(Integer.valueOf(prescriptionId));

        MedicineBuilder builder = new MedicineBuilder(target);
        builder.setPrescriptionIds(hours);
        return builder.build();
    }

    private void waitForImages() {
        // Polls pendingTasks every 100 ms off the main thread. It returns true once it meets a
        // finished task or finds the list empty, and false if it first meets a cancelled task or
        // is interrupted. Only true shows the prescription tutorial, so with three thumbnails the
        // first task to finish is usually enough.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                while (true) {
                    if (pendingTasks.size() > 0) {
                        for (AsyncTask<Void, Void, Bitmap> subTask : pendingTasks) {
                            if (subTask.isCancelled()) {
                                return false;
                            }
                            if (subTask.getStatus() == AsyncTask.Status.FINISHED) {
                                return true;
                            }
                        }
                    } else {
                        return true;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean areImagesReady) {
                if (!areImagesReady) {
                    return;
                }
                TutorialShower.showPrescriptionTutorial(PrescriptionActivity.this);
            }
        };
        task.execute();
    }

    private void hideMedicineControls() {
        // In create mode there is no stored note yet to link medicines to, so the add, remove and
        // list controls are hidden.
        if (mode == MODE_CREATE) {
            findViewById(R.id.content_prescription_content_medicines_add).setVisibility(View.GONE);
            findViewById(R.id.content_prescription_content_medicines_remove).setVisibility(View.GONE);
            findViewById(R.id.content_prescription_content_medicines_list).setVisibility(View.GONE);
        }
    }
}
