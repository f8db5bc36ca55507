package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Every method uses the private preferences file "obvabex". Writers call commit(), which
 * persists synchronously on the calling thread.
 */
public class PrefsUtil {

  public static String getString(Context context, String key, String defValue) {
    SharedPreferences sp = context.getSharedPreferences("obvabex", Context.MODE_PRIVATE);
    return sp.getString(key, defValue);
  }

  public static void putString(Context context, String key, String value) {
    Editor editor = context.getSharedPreferences("obvabex", Context.MODE_PRIVATE).edit();
    editor.putString(key, value);
    editor.commit();
  }

  public static boolean getBoolean(Context context, String key, boolean defValue) {
    SharedPreferences sp = context.getSharedPreferences("obvabex", Context.MODE_PRIVATE);
    return sp.getBoolean(key, defValue);
  }

  public static void putBoolean(Context context, String key, boolean value) {
    Editor editor =
        context.getSharedPreferences("obvabex", Context.MODE_PRIVATE).edit();
    editor.putBoolean(key, value);
    editor.commit();
  }

  public static int getInt(Context context, String key, int defValue) {
    String value;
    SharedPreferences sp = context.getSharedPreferences("obvabex", Context.MODE_PRIVATE);
    try {
      // getString throws ClassCastException when the key holds another type, which sends
      // int-stored values to getInt.
      value = sp.getString(key, null);
    } catch (Exception e) {
      // the value may have been stored as an int
      try {
        return sp.getInt(key, defValue);
      } catch (Exception e1) {
        return defValue;
      }
    }
    // A missing key, non-numeric text or a value readable neither way all return defValue. "42"
    // gives 42 and "4x" gives defValue.
    if (value == null) {
      return defValue;
    }
    try {
      return Integer.valueOf(value);
    } catch (NumberFormatException e) {
      return defValue;
    }
  }

  public static void putLong(Context context, String key, long value) {
    SharedPreferences sp = context.getSharedPreferences("obvabex", Context.MODE_PRIVATE);
    Editor editor = sp.edit();
    try {
      editor.putLong(key, value);
    } catch (Exception e) {
    }
    editor.commit();
  }

  /**
   * Reads decimal strings as well as values written by putLong. Those are stored as longs, so
   * getString fails and the exception path reads them with getLong.
   */
  public static long getLong(Context context, String key, long defValue) {
    String value;
    SharedPreferences sp = context.getSharedPreferences("obvabex", Context.MODE_PRIVATE);
    try {
      value = sp.getString(key, null);
    } catch (Exception e) {
      // the value may have been stored as a long
      return sp.getLong(key, defValue);
    }
    if (value == null) {
      return defValue;
    }
    try {
      return Long.valueOf(value);
    } catch (NumberFormatException e) {
      return defValue;
    }
  }
}
