/*
 * Loads a properties file from whichever copy is newer, the app's private file or the bundled
 * asset, and serves string and integer lookups from it.
 */
package unnamed;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.obvabex.common.utils.Libs;

public class PropertiesLoader {
    private Properties mProp = new Properties();

    public PropertiesLoader(Context ctx, String fileName) {
        InputStream in = null;
        try {
            // On a tie the local copy wins. Any failure, including a missing file, is swallowed
            // and leaves the properties empty, so lookups return null or their default.
            String path = ctx.getFileStreamPath(fileName).getAbsolutePath();
            // 比较本地文件与assets下文件的有效版本，使用较新的一份
            if (RegisterMethod.readSigFile(path, false) >= RegisterMethod.readSigFromAssets(ctx, fileName))
                in = new FileInputStream(path);
            else
                in = ctx.getAssets().open(fileName);
            mProp.load(in);
        } catch (Exception e) {

        } finally {
            Libs.closeIO(in);
        }

    }

    public final String getProperty(final String key) {
        return mProp.getProperty(key);
    }

    /**
     * A missing key parses the default's own text, and an unparsable value such as "abc" also
     * gives defVal.
     */
    public final int getIntProperty(final String key, final int defVal) {
        try {
            return Integer.parseInt(mProp.getProperty(key, String.valueOf(defVal)));
        } catch (Exception e) {
            return defVal;
        }
    }

}
