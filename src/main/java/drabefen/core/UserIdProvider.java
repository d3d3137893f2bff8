/*
 * Gives each installation a random UUID that persists across runs. On the first call getUserId
 * creates a file in the app's files directory if it is absent, reads the id back and caches it in
 * a static field, so later calls skip the disk. The method is synchronized, so two concurrent
 * first calls cannot both write a new id.
 */
package drabefen.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class UserIdProvider {
  /**
   * Stays null after a failed read, so the next call tries the file again.
   */
  private static String cachedId = null;

  /**
   * Returns id of this installation, creating and storing a new one on first use.
   */
  public static synchronized String getUserId(Context context, String logTag) {
    if (cachedId == null) {
      File file = new File(context.getFilesDir(), "drabefen_installation");
      try {
        if (!file.exists())
          writeNewId(file);

        cachedId = readId(file);
      } catch (Exception e) {
        Log.w(logTag, "[UserIdProvider] Can't store/read user id. " + e.getMessage());
        e.printStackTrace();
      }
    }

    return cachedId;
  }

  private static String readId(File file) throws IOException {
    RandomAccessFile f = new RandomAccessFile(file, "r");

    // The whole file is read; the length is cast to int, which suits the short UUID text.
    byte[] bytes = new byte[(int) f.length()];

    f.readFully(bytes);

    f.close();

    return new String(bytes);
  }

  private static void writeNewId(File file) throws IOException {
    String newId = UUID.randomUUID().toString();
    FileOutputStream stream = new FileOutputStream(file);
    stream.write(newId.getBytes());
    stream.close();
  }

}
