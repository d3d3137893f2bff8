/*
 * Keeps one random id per installation. The first call writes a random UUID to a file in the app's
 * files directory if there is none, reads it back and caches it in a static field; later calls
 * return the cache. On failure it logs and returns null, and the next call tries again.
 */
package com.drabefen.polli;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class UserIdProvider
{
    private static String userId;

    /**
     * Synchronized, so two threads in this process cannot both create the file.
     */
    public synchronized static String getUserId(Context context)
    {
        File file;
        if(userId == null){
            file = new File(context.getFilesDir(), "drabefen_installation");
            try {
                if ( !file.exists() ) {
                    writeIdFile(file);
                }
                // Reading back even a freshly written file means the returned id is exactly what
                // later launches read.
                userId = readIdFile(file);
            } catch (Exception e){
                Log.w("com.drabefen.polli", "[UserIdProvider] Can't store/read user id. " + e.getMessage());
                e.printStackTrace();
            }
        }
        return userId;
    }

    private static String readIdFile(File file) throws IOException
    {
        //noinspection resource
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // Reads the whole file; a UUID string is 36 ASCII characters, so a written file holds 36
        // bytes.
        byte[] bytes = new byte[(int)f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeIdFile(File file) throws IOException
    {
        //noinspection resource
        FileOutputStream out = new FileOutputStream(file);
        String id = UUID.randomUUID().toString();
        try {
            out.write(id.getBytes());
        } catch (IOException e) {
            // A file left short would be read back as the id; without it the next call writes anew.
            file.delete();
            throw e;
        } finally {
            out.close();
        }
    }
}
