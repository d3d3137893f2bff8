/*
 * Answers every purchase and feature query from the one paid flag, so all paid features switch on
 * or off together: reminders, scanning, CSV export, sync and ad removal all read false until
 * setPaid(true).
 */
package com.drabefen.medicinechest.billing_v4;

import android.content.Context;

/**
 * Stand-in for the billing service. No store is connected, so nothing can be bought or restored:
 * every paid check answers false (unpaid). Only a test's own call to setPaid changes that; no app
 * code calls it. isDebug always answers false.
 */
public class BillingManager {

    /**
     * The only answer behind every paid check. A new instance starts unpaid, and the flag is per
     * instance, so setPaid on one manager leaves the others unpaid.
     */
    private boolean paid = false;

    public BillingManager(Context context) {
    }

    /**
     * For tests only.
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isPremium() {
        return paid;
    }

    public boolean isPurchased() {
        return paid;
    }

    public boolean isOwned() {
        return paid;
    }

    public boolean isAdsFree() {
        return paid;
    }

    public boolean isScanAllowed() {
        return paid;
    }

    public boolean isScanAvailable() {
        return paid;
    }

    public boolean isRemindersAllowed() {
        return paid;
    }

    public boolean isLicenseChecked() {
        return paid;
    }

    public boolean isProVersion() {
        return paid;
    }

    public boolean hasReminders() {
        return paid;
    }

    public boolean hasBarcodeScanner() {
        return paid;
    }

    public boolean hasExportCsv() {
        return paid;
    }

    public boolean hasSync() {
        return paid;
    }

    /**
     * Not tied to the paid flag: setPaid(true) still leaves this false.
     */
    public boolean isDebug() {
        return false;
    }
}
