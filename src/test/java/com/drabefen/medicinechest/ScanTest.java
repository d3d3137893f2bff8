/*
 * Robolectric tests check that scanning a medicine box is gated by the purchase and by an
 * installed catalogue, and that a scan result fills the medicine form. A content server is started
 * before each test and stopped after it, and chooseCatalogue selects and downloads a catalogue
 * through the settings screen. The scanner activities are started only to show they stay open. The
 * result a scanner would return is handed to the calling activity with receiveResult, either as a
 * Barcode extra or as PatternVoter items.
 */
package com.drabefen.medicinechest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;
import com.drabefen.medicinechest.activities.OcrActivity;
import com.drabefen.medicinechest.activities.PurchaseActivity;
import com.drabefen.medicinechest.activities.preferences.MedicineDatabaseActivity;
import com.drabefen.medicinechest.scanner.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import app.core.MedicineApp;
import app.recognition.PatternVoter;
import standin.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning a box fills the medicine form from the catalogue. The camera is a device: the scanner screens are started
 * (with no detector they read nothing), and the caller is handed what a scanner returns.
 */
public class ScanTest extends AppTestCase {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = startContentServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void scanNeedsThePurchaseAndAnInstalledCatalogue() {
        MainActivity main = start(MainActivity.class, new Intent());
        // The main screen's scan button stays hidden while unpaid.
        assertEquals(View.GONE, main.findViewById(R.id.main_fab_scan_medicine).getVisibility());
        main.findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity form = startNext(main, MedicineActivity.class);
        form.findViewById(R.id.content_medicine_scan_barcode).performClick();
        // Unpaid, the form's scan button asks about the purchase; pressing positive starts
        // PurchaseActivity.
        assertEquals(form.getString(R.string.message_in_app_product_is_not_owned), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        MedicineApp.getBilling().setPaid(true);
        // After paying, a freshly started main screen is checked, and it shows the scan button.
        MainActivity paid = start(MainActivity.class, new Intent());
        View scan = paid.findViewById(R.id.main_fab_scan_medicine);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        // Before any catalogue is chosen, scanning reports that the current catalogue is not
        // supported; the negative button dismisses it.
        assertEquals(paid.getString(R.string.message_scanner_not_supported_db), answer(DialogInterface.BUTTON_NEGATIVE));
        // Choosing a catalogue without downloading it turns the message into not-installed;
        // positive then opens the catalogue settings.
        chooseCatalogue(R.string.shared_database_russian, false);
        scan.performClick();
        assertEquals(paid.getString(R.string.message_scanner_not_installed_db), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(MedicineDatabaseActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
        // Only the settings screen was started, nothing else.
        assertNull(shadowOf(paid).getNextStartedActivity());
    }

    @Test
    public void barcodeScannedOnTheMainScreenOpensTheFormFilledFromTheCatalogue() {
        MainActivity main = start(MainActivity.class, new Intent());
        assertEquals(View.GONE, main.findViewById(R.id.main_fab_scan_medicine).getVisibility());
        MedicineApp.getBilling().setPaid(true);
        chooseCatalogue(R.string.shared_database_russian, true);
        // The main screen is restarted after the catalogue download so the scan button is shown.
        main = start(MainActivity.class, new Intent());

        main.findViewById(R.id.main_fab_scan_medicine).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        // The scanner is started for a result; the same intent is also in the plain
        // started-activity queue.
        assertEquals(13877, scanner.requestCode);
        assertEquals(scanner.intent, shadowOf(main).getNextStartedActivity());
        // With no detector the capture screen reads nothing and stays open; back sets a CANCELED
        // result.
        BarcodeCaptureActivity capture = start(BarcodeCaptureActivity.class, scanner.intent);
        assertFalse(capture.isFinishing());
        capture.onBackPressed();
        assertEquals(CommonStatusCodes.CANCELED, shadowOf(capture).getResultCode());
        shadowOf(main).receiveResult(scanner.intent, CommonStatusCodes.CANCELED, null);
        // Handing CANCELED back to the main screen starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        Barcode barcode = new Barcode();
        barcode.format = Barcode.EAN_13;
        // A code from the downloaded catalogue, packed under the "Barcode" extra as a scanner
        // returns it.
        barcode.rawValue = barcode.displayValue = "4600001000048";
        shadowOf(main).receiveResult(scanner.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
        // A SUCCESS result opens the form with name, category and dosage form taken from the
        // catalogue entry.
        MedicineActivity form = startNext(main, MedicineActivity.class);
        assertEquals("Назофрин спрей 0,1% (спрей назальный)", text(form, R.id.content_medicine_name));
        assertEquals("Противоотёчные", text(form, R.id.content_medicine_category));
        assertEquals("спрей назальный", text(form, R.id.content_medicine_dosage_form));
        assertFalse(((CheckBox) form.findViewById(R.id.content_medicine_prescription_required)).isChecked());

        // Saving the filled form adds the medicine: the restarted main list then has exactly one
        // row.
        form.onSaveButtonClick(null);
        idle();
        ListView list = start(MainActivity.class, new Intent()).findViewById(R.id.content_main_medicines);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void registrationNumberReadByOcrInTheFormFillsItFromTheUkrainianCatalogue() throws Exception {
        // Only the catalogue is set up here; the purchase comes later.
        chooseCatalogue(R.string.shared_database_ukraine, true);
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity form = startNext(main, MedicineActivity.class);
        form.findViewById(R.id.content_medicine_scan_barcode).performClick();
        // Unpaid, the dialog is answered negative, so the form stays open and nothing is bought.
        assertEquals(form.getString(R.string.message_in_app_product_is_not_owned), answer(DialogInterface.BUTTON_NEGATIVE));

        MedicineApp.getBilling().setPaid(true);
        form.findViewById(R.id.content_medicine_scan_barcode).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(form).getNextStartedActivityForResult();
        // With this catalogue, the scan button starts OcrActivity instead of the barcode scanner.
        assertEquals(OcrActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertFalse(start(OcrActivity.class, scanner.intent).isFinishing());

        // The request intent carries PatternVoter items under "Items", which the test fills as OCR
        // readings would.
        PatternVoter[] voters = (PatternVoter[]) scanner.intent.getSerializableExtra("Items");
        // Seven readings, several of them differing, are fed to the first voter, and the assertion
        // expects a match of 100 percent.
        for (String text : new String[] {"Р/п № UA/8123/01/01", "UA/8123/01/01", "UA/8128/01/01 капсули", "UA/8123/01/01",
                "UA/8123/01/01", "UA/8123/01/01", "UA/8723/01/01"}) {
            voters[0].match(text);
        }
        assertEquals(100f, voters[0].matchPercent(), 0);
        // Returning the voters under "Items" makes the form look up the number; idle runs before
        // the fields are read.
        shadowOf(form).receiveResult(scanner.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra("Items", voters));
        idle();
        assertEquals("Гастровіт 20 мг капсули (капсули)", text(form, R.id.content_medicine_name));
        assertEquals("Засоби при кислотних розладах", text(form, R.id.content_medicine_category));
    }

    @Test
    public void barcodeMissingFromTheCatalogueOrAFailedScanLeavesTheFormAsItIs() {
        MainActivity main = start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        chooseCatalogue(R.string.shared_database_russian, true);
        main.findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity form = startNext(main, MedicineActivity.class);
        form.findViewById(R.id.content_medicine_scan_barcode).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(form).getNextStartedActivityForResult();
        // With the Russian catalogue, the same button starts the barcode scanner.
        assertEquals(BarcodeCaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());

        Barcode unknown = new Barcode();
        unknown.rawValue = unknown.displayValue = "4600009999999";
        shadowOf(form).receiveResult(scanner.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", unknown));
        // A code absent from the catalogue only shows a not-found toast.
        assertEquals(form.getString(R.string.scanner_medicine_not_found), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.content_medicine_scan_barcode).performClick();
        scanner = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(scanner.intent, CommonStatusCodes.ERROR, null);
        // An ERROR result shows a different toast, and the name field stays empty in both cases.
        assertEquals(form.getString(R.string.scanner_cannot_read_barcode), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.content_medicine_name));

        // a short code (UPC-E) with the USA catalogue fits none of its code layouts
        chooseCatalogue(R.string.shared_database_usa, true);
        form.findViewById(R.id.content_medicine_scan_barcode).performClick();
        scanner = shadowOf(form).getNextStartedActivityForResult();
        Barcode shortCode = new Barcode();
        shortCode.format = Barcode.UPC_E;
        shortCode.rawValue = shortCode.displayValue = "01234565";
        shadowOf(form).receiveResult(scanner.intent, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", shortCode));
        // The result is the same not-found toast an unknown code gives.
        assertEquals(form.getString(R.string.scanner_medicine_not_found), ShadowToast.getTextOfLatestToast());
    }

    /** Catalogue settings: choose the catalogue and, if asked, download it. */
    private static void chooseCatalogue(int name, boolean download) {
        MedicineDatabaseActivity screen = start(MedicineDatabaseActivity.class, new Intent());
        Spinner spinner = screen.findViewById(R.id.content_medicine_database_current);
        // Entries are matched against the string resource, so the match follows the app's
        // language; no match leaves the selection as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(screen.getString(name))) spinner.setSelection(i);
        }
        // Idle runs after the selection so it takes effect before any download.
        idle();
        if (download) {
            // The toast count is taken before the click, so the wait catches the toast this
            // download raises and not an earlier one.
            int shown = ShadowToast.shownToastCount();
            screen.findViewById(R.id.content_medicine_database_download).performClick();
            idleUntil(() -> ShadowToast.shownToastCount() > shown);
            assertEquals(screen.getString(R.string.medicine_database_database_updated), ShadowToast.getTextOfLatestToast());
        }
    }

    /** The Ukrainian catalogue indexes drugs by their registration number, which OCR reads off the box. */
    /** Answers the dialog shown last and returns its message. */
    private static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Asserting that the dialog is showing makes a stale dialog from an earlier step fail the
        // test.
        assertTrue(dialog.isShowing());
        // The message is read before the click, since pressing a button can dismiss the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    private static String text(MedicineActivity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }
}
