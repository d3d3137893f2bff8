/*
 * A TaskCallback that ignores every error and never asks to cancel.
 */
package com.drabefen.medicinechest.notifications;

import app.analytics.TaskCallback;

class NoOpCallback implements TaskCallback {
    NoOpCallback(AutoBackup backup) {}

    @Override
    public void onError(Throwable error) {}

    @Override
    public boolean isCancelled() {
        return false;
    }
}
