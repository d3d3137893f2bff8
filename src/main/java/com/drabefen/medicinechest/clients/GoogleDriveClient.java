/*
 * Wraps a Drive v3 service in calls that return a Task, for keeping backups. forAccount builds the
 * service for one account. createFolder finds or makes a folder, createFile makes an empty JSON
 * file in given parents, and saveFile then uploads its content by id, so the ids flow from one
 * call into the next. Every call is queued on the shared thread pool and does its blocking work
 * there, so callers chain the Tasks rather than wait on the main thread. The picker intent and
 * openFile read a document the user picks through the ContentResolver, not through Drive.
 */
package com.drabefen.medicinechest.clients;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Backup files on Google Drive (Drive v3). Every call runs off the main thread; the returned
 * Task delivers its listeners on the main thread.
 */
public class GoogleDriveClient {
    /**
     * Root URL the Drive services are built with; settable so they can point at another server.
     */
    public static String rootUrl = Drive.DEFAULT_ROOT_URL;

    /**
     * When set, authorizes the Drive requests in place of the account's credential, whose OAuth token only Play
     * services can give; settable so they can run where there is none.
     */
    public static HttpRequestInitializer requestInitializer;

    /**
     * Drive's own type for folders; createFolder both searches by it and creates with it.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String BACKUP_MIME_TYPE = "application/json";

    // Several threads: saveFile blocks on its stream while other calls may run.
    private final Executor executor = Executors.newCachedThreadPool();
    private final Drive drive;

    public GoogleDriveClient(Drive drive) {
        this.drive = drive;
    }

    /**
     * A client that works in the account's Drive (the files this app created).
     */
    public static GoogleDriveClient forAccount(Context context, Account account) {
        // Asks only for the drive.file scope, so the service sees the files this app created or
        // opened, not the whole Drive.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account);

        // Both static settings are read here, at build time; changing rootUrl or
        // requestInitializer later leaves clients already built unchanged.
        Drive googleDriveService =
                new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                        requestInitializer != null ? requestInitializer : credential)
                        .setApplicationName("medicine_chest")
                        .setRootUrl(rootUrl)
                        .build();

        return new GoogleDriveClient(googleDriveService);
    }

    /**
     * Finds the folder by name (not trashed) or creates it; gives its id.
     */
    public Task<String> createFolder(String name) {
        return Tasks.call(executor, () -> {
            // Escapes backslashes first, then single quotes, so a name such as Kit's backups
            // becomes Kit\'s backups inside the quoted query term. Escaping quotes first would
            // have their new backslashes doubled by the second replace.
            String query = String.format("mimeType='%s' and name='%s' and trashed=false", FOLDER_MIME_TYPE,
                    name.replace("\\", "\\\\").replace("'", "\\'"));
            FileList found = drive.files().list().setQ(query).setSpaces("drive").setFields("files(id, name)").execute();
            // With several matching folders the first one returned is used; with none, or a null
            // list, a new folder is made.
            if (found.getFiles() != null && !found.getFiles().isEmpty()) {
                return found.getFiles().get(0).getId();
            }

            // The new folder gets no parents, so Drive places it at the top of My Drive.
            File metadata = new File().setName(name).setMimeType(FOLDER_MIME_TYPE);
            return drive.files().create(metadata).setFields("id").execute().getId();
        });
    }

    /**
     * Creates an empty backup file in the given folders; gives its id.
     */
    public Task<String> createFile(String name, List<String> parents) {
        return Tasks.call(executor, () -> {
            // Only metadata is sent here; the content comes later through saveFile with the
            // returned id.
            File metadata = new File().setName(name).setMimeType(BACKUP_MIME_TYPE).setParents(parents);
            return drive.files().create(metadata).setFields("id").execute().getId();
        });
    }

    /**
     * Uploads the whole stream as the file's content, reading it to its end.
     */
    public Task<Void> saveFile(String fileId, InputStream in) {
        return Tasks.call(executor, () -> {
            // Null metadata leaves the name and parents as they are and replaces only the content,
            // typed as JSON. The stream is read on the pool thread, so the caller must not close
            // or reuse it before the Task completes.
            drive.files().update(fileId, null, new InputStreamContent(BACKUP_MIME_TYPE, in)).execute();
            return null;
        });
    }

    /**
     * The system picker for any openable document.
     */
    public Intent createFilePickerIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered, so the caller has to check what it gets back.
        intent.setType("*/*");
        return intent;
    }

    public Task<InputStream> openFile(ContentResolver contentResolver, Uri uri) {
        // openInputStream can block on remote providers, hence the pool; closing the returned
        // stream is left to the caller.
        return Tasks.call(executor, () -> contentResolver.openInputStream(uri));
    }
}
