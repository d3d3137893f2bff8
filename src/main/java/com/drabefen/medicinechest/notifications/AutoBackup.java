package com.drabefen.medicinechest.notifications;

import android.content.Context;

import c.c.b.a.k.h;

import app.analytics.BiReporter;

import com.drabefen.medicinechest.clients.StorageClient;

import java.util.HashMap;

public class AutoBackup {

    private StorageClient client;
    private Context context;

    public AutoBackup(Context context) {
        this.context = context;
    }

    /**
     * No-op: the backup folder is created through the client.
     */
    private void prepareBackupDir() {
    }

    private static void checkStorage(Context context) {
    }

    /**
     * The error text is stored under "result". System.nanoTime() is passed as the timing value.
     */
    private void logEvent(String eventCategory, String eventAction, String error, Throwable exception) {
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("result", error);
        BiReporter.sendTimingWithErrorData(eventCategory, eventAction, System.nanoTime(), eventData, exception);
    }

    /**
     * Without a client, it only runs the storage check and stops. Otherwise it creates the folder
     * and continues in onBackupCreated with the folder id.
     */
    public void startBackup() {
        prepareBackupDir();

        if ( client == null) {
            checkStorage(context);
            return;
        }

        h<String> createDir = client.createFolder("MedsWithMe backups");
        createDir.e((s) -> {
            onBackupCreated(s);
        });
        createDir.c((e) ->
                logEvent("auto_backup_create_dir", "listener", "failed", e)
        );
    }

    public void onSaveFileFailed(Exception e) {
        logEvent("auto_backup_save_file", "listener", "failed", e);
    }

    public void onCopyFileFailed(Exception e) {
        logEvent("auto_backup_copy_file", "listener", "failed", e);
    }

    public void onBackupCreated(String backupId) {

    }

    public void onCreateFileFailed(Exception e) {
        logEvent("auto_backup_create_file", "listener", "failed", e);
    }
}
