/*
 * Provides one shared instance built on PropertiesLoader with the file name guru_adpush.db, and
 * lets callers recognise that name or replace the instance.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public class AdPushManager extends PropertiesLoader {

  private final static String ADPUSHFILENAME = "guru_adpush.db";

  private static volatile AdPushManager instance;

  private AdPushManager(Context context) {
    super(context, ADPUSHFILENAME);
    new AdPushHelper(this);
  }

  public static AdPushManager getInstance(Context context) {
    if (instance == null) {
      synchronized (AdPushManager.class) {
        if (instance == null) {
          instance = new AdPushManager(context);
        }
      }
    }
    return instance;
  }

  /**
   * Case-sensitive comparison with guru_adpush.db; a null name throws NullPointerException.
   */
  public static boolean isCloudUpdateFile(String fileName) {
    boolean res = fileName.equals(ADPUSHFILENAME);
    Log.d("Guru.adpushfile", "isCloudUpdateFile res=" + res);
    return res;
  }

  /**
   * Unlike getInstance, this always builds a new instance from the application context and
   * replaces any earlier one.
   */
  public static void reinit(Context context) {
    synchronized (AdPushManager.class) {
      instance = new AdPushManager(context.getApplicationContext());
    }
  }
}
