/*
 * Maps an update entry's path to the local file it is stored in. The constructor checks the path
 * in order. A leading slash makes it an absolute file, and a recognised {$key} prefix resolves
 * through resolveLocalFile to an app or external directory. Anything else falls back to the app's
 * internal files directory, which is the only case that sets internal to true. The remaining
 * fields carry the expected size, version, MD5 and signature, which UpdateTask and
 * UpgradeFileHandler read.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public final class UpdateInfo {
    /**
     * 资源位置的URL
     */
    public final String url;
    /**
     * 资源下载后本地存储的文件。
     */
    public final File file;
    /**
     * true表示文件位于应用内部files目录下。
     */
    public final boolean internal;
    /**
     * 资源的路径相对路径，用来判断资源是什么。如果是以/打头，表示其就是是绝对路径；
     * 否则按{$key}前缀解析，无法解析时放在应用内部files目录下。
     */
    public final String path;
    /**
     * 更新类型。
     */
    private byte type;
    /**
     * MD5校验码。目前服务器可能不会返回此值。
     */
    public byte[] md5;

    /**
     * 签名方式。目前服务器可能不会返回此值。
     */
    public byte[] signature;

    /**
     * 资源文件大小。
     */
    public int size;
    /**
     * 资源的版本。
     */
    public int versionCode;

    public UpdateInfo(Context context, String path, byte type, String url) {
        this.path = path;
        this.type = type;
        this.url = url;

        File localFile = null;
        if (this.path.startsWith("/")) {
            // 绝对路径。
            this.file = new File(this.path);
            this.internal = false;
            return;
        }

        localFile = resolveLocalFile(context, this.path);

        if (localFile != null) {
            this.file = localFile;
            this.internal = false;
            return;
        }

        // Unknown keys land here with the whole path, prefix included, as a child of
        // getFilesDir().
        this.file = new File(context.getFilesDir(), this.path);
        this.internal = true;
    }

    /**
     * Returns null unless the name starts with {$ and has a closing brace; the text after the
     * brace becomes the child path. A key with a parenthesised argument selects externalFiles or
     * internalFiles, using that argument as the directory name; a plain key selects external,
     * cache or obb. For example, {$cache}img/a.png gives img/a.png under getCacheDir(), and
     * {$internalFiles(res)}b gives b under getDir("res", MODE_PRIVATE).
     */
    private static File resolveLocalFile(Context context, String filename) {
        if (!filename.startsWith("{$")) return null;
        int next = 2;
        int brk = filename.indexOf("}", next);
        if (brk <= 0)
            return null;
        String key = filename.substring(next, brk);
        File localFile = null;

        int leftQ = key.indexOf('(');
        if (leftQ > 0) {
            // 是否期望的格式keyname(sub);
            if (key.endsWith(")")) {
                String sub = key.substring(leftQ + 1, key.length() - 1);
                key = key.substring(0, leftQ);
                if ("externalFiles".equals(key)) {
                    localFile = new File(context.getExternalFilesDir(sub), filename.substring(brk + 1));
                } else if ("internalFiles".equals(key)) {
                    localFile = new File(context.getDir(sub, Context.MODE_PRIVATE), filename.substring(brk + 1));
                }
            }
        } else {
            // 查找key
            if ("external".equals(key)) {
                localFile = new File(Environment.getExternalStorageDirectory(), filename.substring(brk + 1));
            } else if ("cache".equals(key)) {
                localFile = new File(context.getCacheDir(), filename.substring(brk + 1));
            } else if ("obb".equals(key)) {
                localFile = new File(context.getObbDir(), filename.substring(brk + 1));
            }
        }

        return localFile;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Update type = %d,  url = %s, filename = %s, local = %s, "
                        + "download md5 = %s, size = %d, versionCode = %s",
                type, url, path, file.getAbsolutePath(),
                md5 != null ? HexUtil.bytesToHex(md5) : "<null>", size, versionCode);
    }
}
