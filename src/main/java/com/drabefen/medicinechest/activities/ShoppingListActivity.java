/*
 * Shows the medicines on the shopping list for the current kit, or for every kit when the
 * shared-preferences flag is set. The user can move one bought medicine into its kit from a
 * long-press menu, move all of them, or clear the list. moveMedicineToKit either merges a shopping
 * entry into a matching kit medicine or inserts it as a new one, then deletes the entry from the
 * shopping list. refreshList rebuilds the adapter from storage, keeps it in the list view's tag
 * for the context-menu handlers, switches the empty-list view and restores a saved scroll state
 * once. After an item is moved, deleted or cleared, showNewMedicineFragment puts a blank form in
 * the side pane.
 */
package com.drabefen.medicinechest.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.MedicineApp;
import app.ui.adapter.ShoppingListAdapter;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineBuilder;
import app.tutorial.TutorialShower;
import app.instruction.ui.MedicineFragment;
import app.instruction.ui.Refreshable;
import app.instruction.ui.MedicineFragmentContainer;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.EventLogger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

/**
 * Shopping list of medicines to buy. When the layout has a fragment container, a MedicineFragment
 * beside the list handles creating and editing; otherwise MedicineActivity opens. The MedicineFragmentContainer
 * callbacks refresh the list.
 */
public class ShoppingListActivity extends AppCompatActivity implements MedicineFragmentContainer
{
    /**
     * The tag of this list view holds the current ShoppingListAdapter. refreshList sets it, and
     * the context-menu handlers read it to turn a row position into a medicine.
     */
    private ListView shoppingListView;
    /**
     * Captured in onPause, applied by the next refreshList and then cleared, so later refreshes
     * keep their own position.
     */
    private Parcelable savedListState;

    /**
     * Replaces the pane with a new MedicineFragment for source 1 under the same tag, so later
     * lookups find the replacement. It does nothing when no fragment with that tag exists, which
     * is the case in a layout without a fragment container, where onCreate adds none.
     */
    private void showNewMedicineFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment medicineFragment = fragmentManager.findFragmentByTag("medicine_fragment");
        if (medicineFragment == null)
        {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        medicineFragment = MedicineFragment.newInstanceForSource(1);
        transaction.replace(R.id.content_shopping_list_fragment_container, medicineFragment, "medicine_fragment");
        transaction.commit();
    }

    /**
     * Layouts without the empty-text view return early and always show the list. Otherwise a count
     * of 0 shows the text and removes the list from layout, and any other count does the reverse.
     */
    private void updateEmptyView(int itemsCount)
    {
        View emptyView = findViewById(R.id.content_shopping_list_empty_list_text);
        if (emptyView == null)
        {
            return;
        }

        if (itemsCount == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
            shoppingListView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            shoppingListView.setVisibility(View.VISIBLE);
        }
    }

    private void showIntroTips()
    {

    }

    /**
     * The medicine array is fetched once before the loop, so the deletes inside moveMedicineToKit
     * do not disturb the iteration. The list is refreshed once at the end, not once per medicine.
     */
    private void moveAllToKit()
    {
        Medicine[] medicines = AppUtils.fetchMedicines(isShowingFromAllKits(), MedicineApp.getIntakeTable().shoppingList);
        for (Medicine medicine : medicines)
        {
            moveMedicineToKit(medicine);
        }

        refreshList();
        Snackbar.make(shoppingListView, getString(R.string.message_shopping_list_medicine_moved_all), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Looks in the medicine's kit for kit medicines with the same name. The first one with an
     * equal note and an equal description has the package counts summed and is updated; if none
     * matches, a copy of the shopping entry is inserted. Both cases set the purchase date to
     * today, and the shopping entry is then deleted from the same kit.
     */
    private void moveMedicineToKit(Medicine medicine)
    {
        Medication kit = MedicineApp.getKitOf(medicine);
        Collection<Medicine> medicines = MedicineApp.getIntakeTable().medicines.findAll(kit, medicine.getName());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Hours, minutes and seconds are set to 0, so the purchase date stored below is today at
        // midnight, local time.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        // A kit medicine with the same note and description gets the package counts summed up
        Medicine foundMedicine = null;
        for (Medicine kitMedicine : medicines) {
            // Objects.equals treats two null notes, or two null descriptions, as equal, so entries
            // with no note can still merge.
            if (Objects.equals(kitMedicine.getNote(), medicine.getNote()) && Objects.equals(kitMedicine.getDescription(), medicine.getDescription()))
            {
                // A null package count counts as 0. Example: a kit count of 3 plus a shopping
                // count of 2 gives 5, while a kit count of 2 plus a null shopping count gives 2.
                Integer totalCount =
                        (kitMedicine.getPackageCount() == null ? 0 : kitMedicine.getPackageCount())
                        + (medicine.getPackageCount() == null ? 0 : medicine.getPackageCount());
                // Built from the kit medicine, with only the package count and the purchase date
                // set here.
                MedicineBuilder builder = new MedicineBuilder(kitMedicine);
                builder.setPackageCount(totalCount);
                builder.setPurchaseDate(calendar.getTime());
                foundMedicine = builder.build();
                // Only the first match merges; any other kit medicines with the same name, note
                // and description stay unchanged.
                break;
            }
        }

        if (foundMedicine == null) {
            // Built from the shopping entry, with only the purchase date set here, and then
            // inserted into the kit's medicines.
            MedicineBuilder builder = new MedicineBuilder(medicine);
            builder.setPurchaseDate(calendar.getTime());
            foundMedicine = builder.build();
            MedicineApp.getIntakeTable().medicines.insert(kit, foundMedicine);
        } else {
            MedicineApp.getIntakeTable().medicines.update(kit, foundMedicine);
        }

        // The shopping entry is deleted by its id only after the kit medicine has been written.
        MedicineApp.getIntakeTable().shoppingList.deleteOne(kit, medicine.getId());
    }

    /**
     * With the fragment present and added, the item is edited in the pane. Otherwise
     * MedicineActivity opens with source 1. The kit id sent comes from getKitId().
     */
    private void openSelectedMedicine(AdapterView<?> parent, int position)
    {
        Medicine medicine = (Medicine)parent.getItemAtPosition(position);
        MedicineFragment fragment = (MedicineFragment)getSupportFragmentManager().findFragmentByTag("medicine_fragment");
        if (fragment != null && fragment.isAdded()) {
            showMedicineEditor(medicine.getId(), medicine.getKitId());
        } else {
            Intent intent = new Intent(this, MedicineActivity.class);
            intent.putExtra("medicine_id", medicine.getId());
            intent.putExtra("kit_id", medicine.getKitId());
            intent.putExtra("source", 1);
            startActivity(intent);
        }
    }

    /**
     * Without an added pane fragment, MedicineActivity opens with only source 1 and no medicine or
     * kit id.
     */
    private void openNewMedicine()
    {
        EventLogger.logEvent("shopping_list", "create");
        MedicineFragment fragment = (MedicineFragment)getSupportFragmentManager().findFragmentByTag("medicine_fragment");
        if (fragment != null && fragment.isAdded()) {
            showNewMedicineFragment();
        } else {
            Intent intent = new Intent(this, MedicineActivity.class);
            intent.putExtra("source", 1);
            startActivity(intent);
        }
    }

    /**
     * Replaces the pane with a fragment for the given medicine and kit; like
     * showNewMedicineFragment, it does nothing when no tagged fragment exists.
     */
    private void showMedicineEditor(int medicineId, int kitId)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment medicineFragment = fragmentManager.findFragmentByTag("medicine_fragment");
        if (medicineFragment == null)
        {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        medicineFragment = MedicineFragment.newInstanceForMedicine(1, medicineId, kitId);
        transaction.replace(R.id.content_shopping_list_fragment_container, medicineFragment, "medicine_fragment");
        transaction.commit();
    }

    private void refreshList()
    {
        long startTime = System.nanoTime();

        Medicine[] medicines = AppUtils.fetchMedicines(isShowingFromAllKits(), MedicineApp.getIntakeTable().shoppingList);
        ShoppingListAdapter adapter = new ShoppingListAdapter(this, R.layout.item_shopping_list, medicines);

        shoppingListView.setAdapter(adapter);
        // The context-menu handlers read the adapter back from this tag to find the row's
        // medicine.
        shoppingListView.setTag(adapter);

        if (savedListState != null) {
            shoppingListView.onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        updateEmptyView(medicines.length);

        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("items_count", medicines.length);
        // The refresh time is reported together with the item count.
        BiReporter.sendTimingWithData("activity_shopping_list", "populate_medicines_list", startTime, eventData);
    }

    /**
     * With the all-kits flag set, the shopping list of every kit is cleared; otherwise only the
     * current kit's list is cleared.
     */
    private void removeAllMedicines()
    {
        if (isShowingFromAllKits()) {
            Medication[] kits = MedicineApp.getKitRepository().getAll();
            for (Medication kit : kits) {
                MedicineApp.getIntakeTable().shoppingList.deleteAll(kit);
            }
        } else {
            MedicineApp.getIntakeTable().shoppingList.deleteAll(MedicineApp.getCurrentKit());
        }

        refreshList();
        Snackbar.make(shoppingListView, getString(R.string.message_shopping_list_medicine_removed_all), Snackbar.LENGTH_LONG).show();
    }

    private void setupListView()
    {
        shoppingListView = findViewById(R.id.content_shopping_list);
        shoppingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                openSelectedMedicine(parent, position);
            }
        });
        // Long-pressing a row builds the menu in onCreateContextMenu, and the choice is handled in
        // onContextItemSelected.
        registerForContextMenu(shoppingListView);
    }

    private boolean isShowingFromAllKits()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), false);
    }

    @Override
    public void onMedicineDeleted()
    {
        // The pane is reset before the refresh, so it no longer shows the deleted medicine.
        showNewMedicineFragment();
        refreshList();
    }

    @Override
    public void onMedicineCloned()
    {
        refreshList();
    }

    @Override
    public void onMedicineSaved(Integer id, Integer kitId)
    {
        EventLogger.logEvent("shopping_list", "save");
        refreshList();
        Snackbar.make(shoppingListView, R.string.message_medicine_saved, Snackbar.LENGTH_LONG).show();
        // A non-null id reopens the saved medicine in the pane; with a null id the pane is left as
        // it is.
        if (id != null) {
            showMedicineEditor(id, kitId);
        }
    }

    @Override
    public void onMedicineMoved()
    {
        // The moved medicine is no longer on the list, so the pane goes back to a blank form.
        showNewMedicineFragment();
        refreshList();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Id 1 is the only item that onCreateContextMenu adds. Every item id, handled or not,
        // returns true.
        if (item.getItemId() == 1) {
            EventLogger.logEvent("shopping_list", "move_one");
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            int position = info.position;

            ShoppingListAdapter adapter = (ShoppingListAdapter)shoppingListView.getTag();
            Medicine medicine = adapter.getItem(position);
            moveMedicineToKit(medicine);

            refreshList();
            // The pane is reset after the refresh, because the moved medicine has left the
            // shopping list.
            showNewMedicineFragment();
            Snackbar.make(shoppingListView, getString(R.string.message_medicine_moved, medicine.getName()), Snackbar.LENGTH_LONG).show();
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle instance)
    {
        super.onCreate(instance);

        setContentView(R.layout.activity_shopping_list);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The app core is initialised before setupListView registers any handler that reads
        // storage.
        MedicineApp.init(this);

        if (MedicineApp.getBilling().isPremium()) {
            showIntroTips();
        }

        FloatingActionButton addButton = findViewById(R.id.content_shopping_list_add_medicine);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                openNewMedicine();
            }
        });

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setupListView();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment medicineFragment = fragmentManager.findFragmentByTag("medicine_fragment");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // A fragment that the FragmentManager restored under the tag is removed in the same
        // transaction. With a container, a new one replaces it, so at most one exists; without a
        // container, none stays.
        if (medicineFragment != null) {
            transaction.remove(medicineFragment);
        }

        // When the layout has a fragment container, add the medicine fragment right here
        if (findViewById(R.id.content_shopping_list_fragment_container) != null)
        {
            medicineFragment = MedicineFragment.newInstanceForSource(1);
            transaction.add(R.id.content_shopping_list_fragment_container, medicineFragment, "medicine_fragment");
            final FloatingActionButton saveButton = findViewById(R.id.content_shopping_list_save_medicine);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The fragment is looked up by tag at click time, so the click reaches
                    // whichever fragment last replaced the one added here.
                    Refreshable medicineFragment = (Refreshable)fragmentManager.findFragmentByTag("medicine_fragment");
                    medicineFragment.refresh();
                }
            });
        } else {
            // Without a pane there is nothing for this save button to act on, so it is hidden.
            findViewById(R.id.content_shopping_list_save_medicine).setVisibility(View.GONE);
        }
        transaction.commit();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the shopping list gets a menu: its header is the medicine's name and it holds one
        // entry, group 1, id 1, order 0.
        if (v.getId() == R.id.content_shopping_list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            ShoppingListAdapter adapter = (ShoppingListAdapter)shoppingListView.getTag();
            Medicine medicine = adapter.getItem(info.position);
            menu.setHeaderTitle(medicine.getName());
            menu.add(1, 1, 0, getString(R.string.context_menu_shopping_list_move_to_kit));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_shopping_list, menu);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        MenuItem kitFlag = menu.findItem(R.id.action_shopping_list_from_all_kits);
        kitFlag.setChecked(sharedPref.getBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), false));

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        if (id == R.id.action_shopping_list_move_all)
        {
            EventLogger.logEvent("shopping_list", "move_all");
            new AlertDialog.Builder(this)
                    .setMessage(R.string.message_medicine_move_all_medicines_question)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            moveAllToKit();
                            // The pane is reset after the moves, because the medicine it showed
                            // may have left the list.
                            showNewMedicineFragment();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create().show();
            return true;
        } else if (id == R.id.action_shopping_list_remove_all)
        {
            EventLogger.logEvent("shopping_list", "delete_all");
            new AlertDialog.Builder(this)
                    .setMessage(R.string.message_medicine_delete_all_question)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeAllMedicines();
                            showNewMedicineFragment();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create().show();
            return true;
        } else if (id == R.id.action_shopping_list_from_all_kits)
        {
            // The flag is stored with a synchronous commit before refreshList reads it back from
            // preferences.
            menuItem.setChecked(!menuItem.isChecked());
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPref.edit()
                    .putBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), menuItem.isChecked())
                    .commit();
            refreshList();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        // The scroll state is read before pausing, so the next refreshList can restore it.
        savedListState = shoppingListView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TutorialShower.showShoppingListTutorial(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Refreshing on every start picks up changes made in MedicineActivity.
        refreshList();
    }
}
