/*
 * Builds a fixed one-item product list and shows it through PurchaseAdapter under a toolbar with a
 * back arrow. The single item is the synchronization product, with localised title and
 * description, the unavailable-price text and false as its last argument.
 */
package com.drabefen.medicinechest.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.MedicineApp;
import app.ui.adapter.PurchaseAdapter;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.billing_v4.Purchase;

import java.util.ArrayList;

/**
 * Lists the in-app products. The billing stand-in sells nothing, so the product is shown as not
 * acquired, without a price and without a way to buy it.
 */
public class PurchaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MedicineApp.init(this);
        setContentView(R.layout.activity_purchase);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Built in code on every onCreate. No product or price query is made anywhere here.
        ArrayList<Purchase> purchases = new ArrayList<>();
        // The first argument is the product id string. Rows are told apart by it, so it must stay
        // unique if more items are added.
        purchases.add(new Purchase("com.drabefen.medicinechest.synchronization_0",
                getString(R.string.purchase_synchronization_title),
                getString(R.string.purchase_synchronization_description),
                getString(R.string.purchase_price_unavailable),
                false));

        ListView listView = (ListView) findViewById(R.id.content_purchase_list);
        listView.setAdapter(new PurchaseAdapter(this, R.layout.item_purchase, purchases));
    }
}
