/*
 * Keeps one process-wide table of ad configuration items keyed by ad position id, filled from the
 * JSON file guru_adconfig.db in the app's private files directory. The first getInstance call
 * builds the manager, which reads the whole file into memory and passes the bytes to
 * parseConfigData. That step creates one item per element of the "data" array from the item class
 * given at creation, and replaces the table only after every element has parsed. getAdConfigItem
 * reads the table, and calling loadConfigFile again reloads it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ralvitix.ad.GuruAdConfigItem;
import org.obvabex.common.utils.Libs;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfigManager {

  /**
   * Overwritten by each parse with the JSON field "aDownLoadMaxSize", which falls back to 3 when
   * the field is absent.
   */
  private int autoDownLoadMaxSize = 3;
  
  private ConcurrentHashMap<Integer, GuruAdConfigItem> items;

  private Context context;

  private Class<? extends GuruAdConfigItem> itemClass;

  private static volatile AdConfigManager instance;

  @SuppressLint("UseSparseArrays")
  private AdConfigManager(Context context, Class<? extends GuruAdConfigItem> itemClass) {
    items = new ConcurrentHashMap<Integer, GuruAdConfigItem>();
    this.context = context.getApplicationContext();
    this.itemClass = itemClass;
    items.clear();
    loadConfigFile();
  }

  /**
   * Context and item class matter only on the first call; later calls return the existing instance
   * and ignore both.
   */
  public static <T extends GuruAdConfigItem> AdConfigManager getInstance(
      Context context, Class<T> clazz) {
    if (instance == null) {
      synchronized (AdConfigManager.class) {
        if (instance == null) {
          instance = new AdConfigManager(context, clazz);
        }
      }
    }
    return instance;
  }

  /**
   * The item of the given ad position, null when the configuration has none.
   */
  public GuruAdConfigItem getAdConfigItem(int adPosId) {
    return items.get(adPosId);
  }

  public static boolean isCloudUpdateFile(String fileName) {
    // Exact, case-sensitive match on the file name that loadConfigFile reads; a null name throws
    // NullPointerException.
    boolean res = fileName.equals("guru_adconfig.db");
    Log.d("Guru.GuruAdConfigFile", "isCloudUpdateFile res=" + res);
    return res;
  }

  @SuppressLint("UseSparseArrays")
  private boolean parseConfigData(byte[] data) {
    if (data == null) {
      return false;
    }

    Map<Integer, GuruAdConfigItem> mapItems = new HashMap<Integer, GuruAdConfigItem>();
    try {
      String json = new String(data);
      Log.i("Guru.GuruAdConfigFile", "updateAdConfigData  json=" + json);
      JSONObject cloudResponse = new JSONObject(json);
      // Set before the data array is read, so it keeps the new value even if a later step throws.
      autoDownLoadMaxSize = cloudResponse.optInt("aDownLoadMaxSize", 3);
      Log.i("Guru.GuruAdConfigFile", "updateAdConfigData  autoDownLoadApkMaxSize=" + autoDownLoadMaxSize);
      JSONArray dataArray = cloudResponse.getJSONArray("data");
      final int n = dataArray.length();
      for (int i = 0; i < n; i++) {
        JSONObject ad = dataArray.getJSONObject(i);
        // The item class needs an accessible no-argument constructor; otherwise the exception
        // aborts the whole parse.
        GuruAdConfigItem item = itemClass.newInstance();
        item.parseJsonADConfig(ad);
        Log.i("Guru.GuruAdConfigFile", "item=" + item);
        // Items sharing a position id overwrite each other, so the last one in the array wins.
        mapItems.put(item.getAdPosId(), item);
      }
      // Reached only after every element has parsed; any exception above leaves the previous table
      // untouched.
      items.clear();
      items.putAll(mapItems);
      return true;
    } catch (Exception e) {
      Log.e("Guru.GuruAdConfigFile", "err", e);
    }
    return false;
  }

  public boolean loadConfigFile() {
    boolean res = false;
    Log.i("Guru.GuruAdConfigFile", "loadConfigFile **start**");
    File adconfigfile = context.getFileStreamPath("guru_adconfig.db");
    byte[] datas = null;
    if (adconfigfile.exists()) {
      InputStream inputStream = null;
      BufferedInputStream bufferedInputStream = null;
      ByteArrayOutputStream byteArrayOutputStream = null;
      try {
        inputStream = new FileInputStream(adconfigfile);
        bufferedInputStream = new BufferedInputStream(inputStream);
        byteArrayOutputStream = new ByteArrayOutputStream(8 * 1024);
        byte[] buf = new byte[8 * 1024];
        while (true) {
          int size = bufferedInputStream.read(buf);
          // read returns -1 at end of file, so an empty file gives a zero-length array, whose
          // parse fails and returns false.
          if (size <= 0) {
            byteArrayOutputStream.flush();
            datas = byteArrayOutputStream.toByteArray();
            break;
          } else {
            byteArrayOutputStream.write(buf, 0, size);
          }
        }
      } catch (Exception e) {
        // A read failure skips parsing, so the method returns false and the table stays as it was.
        datas = null;
      } finally {
        Libs.closeIO(bufferedInputStream);
        Libs.closeIO(byteArrayOutputStream);
      }
      if (datas != null) {
        res = parseConfigData(datas);
      }
    } else {
      Log.w("Guru.GuruAdConfigFile", "adconfigfile 不存在   adconfigfile=" + adconfigfile);
    }
    Log.i("Guru.GuruAdConfigFile", "loadConfigFile **end**");
    return res;
  }

}
