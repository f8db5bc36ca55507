/*
 * Builds the update-check request and handles the server's reply. writeRequest sends the method
 * id, followed by one serialized record for each local item: first the installed package, then
 * bundled asset components whose .sig version is higher than the stored copy, then the other
 * .sig-tracked files in the files directory. readResponse expects an object array: its first
 * element describes the main package and is broadcast locally through parseApkInfo, while later
 * elements become DownloadInfo entries in pendingTasks via parseAdditionalUpdates. collectUpdates
 * sets itemTemplate.name during writeRequest and readResponse compares against it, so the request
 * must be written before the response is read.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import org.obvabex.common.utils.PackageUtil;

/**
 * 检查更新方法类，向服务器查询更新
 */
public final class CheckUpdateMethod implements ApiMethod {
    private static final String TAG = "Guru.CheckUpdateMethod";
    private static final String PARSE_TAG = "Guru.UpgradeParse";
    private final Context context;
    /**
     * When true, isExpired always returns false, so the check runs whatever the stored check time
     * says.
     */
    private final boolean forceUpdate;
    /**
     * Passed back unchanged as the "tag" extra on every broadcast this method sends.
     */
    private final int updateTag;

    public CheckUpdateMethod(Context context, boolean forceCheck, int intentTag) {
        this.context = context;
        forceUpdate = forceCheck;
        updateTag = intentTag;
    }

    @Override
    public final boolean isExpired() {
        if (forceUpdate) {
            Log.e(TAG, "Force update");
            return false;
        }
        // Otherwise the method is expired exactly when UpgradeHelper reports that no check is due.
        return !UpgradeHelper.needUpdateCheck(context);
    }

    @Override
    public final int getMethodId() {
        return 101;
    }

    @Override
    public final void writeRequest(OutputStream output) throws IOException {
        TypedDataWriter writer = new TypedDataWriter(output);
        // The first int of the body is the same id that getMethodId returns.
        writer.writeInt(101);

        ArrayList<byte[]> updates = new ArrayList<byte[]>();
        // Errors during collection are only logged, so any records added before the exception are
        // still sent; at worst the array is empty.
        try {
            collectUpdates(updates);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        // Each element is a byte[] built by UpdateItem.toBytes.
        writer.writeArray(updates.toArray());
    }

    @Override
    public final void readResponse(TypedDataReader reader) throws IOException {
        // The first byte is a type tag; anything other than an object array reaches the
        // IOException at the end, and the check time is not saved.
        int type = reader.input.read();
        if (type == TypedDataWriter.TYPE_OBJECT_ARRAY) {
            // A null result means a zero or negative count: parsing is skipped, but the
            // pending-task and timestamp steps below still run.
            Object[] items = readArrayBody(reader);
            if (items != null) {
                int itemCount = items.length;
                Log.i(TAG, "update items = " + itemCount);
                if (itemCount > 0) {
                    try {
                        if (items[0] instanceof byte[]) {
                            // itemCount now counts only the additional items; for example, 4 items
                            // give the main entry plus indices 1 to 3 for the loop below.
                            itemCount -= 1;
                            // The main entry is acted on only when the server echoes the package
                            // code path that collectUpdates stored in itemTemplate.name.
                            parseApkInfo(context, (byte[]) items[0],
                                    itemTemplate.name, updateTag);

                            if (itemCount > 0) {
                                // Each later element is cast to byte[]; any other type throws, is
                                // caught below, and skips the remaining items.
                                for (int i = 1; i <= itemCount; i++) {
                                    // item "0" is Main Apk, ignore
                                    parseAdditionalUpdates(context,
                                            (byte[]) items[i], pendingTasks);
                                }
                            }
                        } else {
                            Log.e(TAG, "Invalid response.");
                        }
                    } catch (Exception e) {
                        // Parsing errors are logged and do not stop tasks already queued from
                        // being submitted.
                        Log.e(TAG, "", e);
                    }

                } else {
                    Log.i(TAG, "No update");
                }
            }

            if (pendingTasks.isEmpty()) {
                Log.i(TAG, "No files to be updated.");
            } else {
                // The downloads queued from this response are handed to UpdateTask as one batch.
                new UpdateTask(context, pendingTasks).submitUpdate();
            }
            // The check time is recorded whether or not an update was found and whether or not
            // parsing succeeded.
            UpgradeHelper.saveUpdateCheckTime(context);
            return;
        }
        throw new IOException(String.format("Invalid type %d, expected %d", type,
                TypedDataWriter.TYPE_OBJECT_ARRAY));
    }

    /**
     * Reads the element count and the typed elements of an array; returns null when empty.
     */
    private static Object[] readArrayBody(TypedDataReader reader) throws IOException {
        // The count is a signed 16-bit value, so a count above 32767 reads as negative and is
        // treated as empty.
        short count = reader.input.readShort();
        if (count <= 0) {
            return null;
        }
        Object[] items = new Object[count];
        for (int i = 0; i < count; i++) {
            // Each element carries its own one-byte type tag before its body.
            int itemType = reader.input.read();
            switch (itemType) {
                case TypedDataWriter.TYPE_BYTE:
                    // read returns 0..255, and the cast restores the signed byte; for example,
                    // 0xFF becomes -1.
                    items[i] = (byte) reader.input.read();
                    break;
                case TypedDataWriter.TYPE_SHORT:
                    items[i] = reader.input.readShort();
                    break;
                case TypedDataWriter.TYPE_INT:
                    items[i] = reader.input.readInt();
                    break;
                case TypedDataWriter.TYPE_LONG:
                    items[i] = reader.input.readLong();
                    break;
                case TypedDataWriter.TYPE_STRING:
                    items[i] = reader.readStringBody();
                    break;
                case TypedDataWriter.TYPE_BYTES:
                    items[i] = reader.readBytesBody();
                    break;
                // A string array has its own length prefix; a zero or negative length stores null
                // for this element rather than an empty array.
                case TypedDataWriter.TYPE_STRING_ARRAY: {
                    short length = reader.input.readShort();
                    String[] strings = null;
                    if (length > 0) {
                        strings = new String[length];
                        for (int j = 0; j < length; j++) {
                            strings[j] = reader.readStringBody();
                        }
                    }
                    items[i] = strings;
                    break;
                }
                default:
                    // An unknown tag aborts the whole array, because the size of that element's
                    // body is unknown and later elements could not be located.
                    throw new IOException("Unsupported object type " + itemType);
            }
        }
        return items;
    }

    /**
     * 解析主程序的更新信息，并广播结果
     */
    private static void parseApkInfo(Context context, byte[] data, String apkName, int tag)
            throws IOException {
        TypedDataReader reader = new TypedDataReader(new ByteArrayInputStream(data));
        // If the name differs from apkName, nothing more is read and no broadcast is sent.
        String filename = reader.readStringValue();
        Log.i(PARSE_TAG, "update filename = " + filename);
        if (apkName.equals(filename)) {
            byte type = reader.readByteValue();
            Log.i(PARSE_TAG, "update type = " + type);
            // When the flag test passes, the nine remaining fields are read in exactly this order,
            // since the record has no field names.
            if (RegisterMethod.isFlagSet(type)) {
                String url = reader.readStringValue();
                byte[] md5 = reader.readBytesValue();
                int size = reader.readIntValue();
                byte[] mergedMd5 = reader.readBytesValue();
                String version = reader.readStringValue();
                String description = reader.readStringValue();
                String title = reader.readStringValue();
                String dialogImage = reader.readStringValue();
                String notificationImage = reader.readStringValue();
                Log.i(PARSE_TAG, String.format("Update type = %d,  url = %s, download md5 = %s, size = %d, merged md5 = %s, version = %s, description = %s, title = %s, dialog image = %s, notification image = %s",
                        type, url, md5 != null ? HexUtil.bytesToHex(md5) : "<null>", size,
                        mergedMd5 != null ? HexUtil.bytesToHex(mergedMd5) : "<null>", version,
                        description, title, dialogImage, notificationImage));
                // All fields go out on one local action, so receivers in this process get the full
                // update description and the caller's tag.
                Intent intent = new Intent("org.ralvitix.action.CKUGR");
                intent.putExtra("ex_up_type", type);
                intent.putExtra("ex_up_url", url);
                intent.putExtra("ex_up_md5", md5);
                intent.putExtra("ex_up_size", size);
                intent.putExtra("ex_merge_md5", mergedMd5);
                intent.putExtra("ex_up_version", version);
                intent.putExtra("ex_up_description", description);
                intent.putExtra("ex_up_title", title);
                intent.putExtra("ex_up_dlg_img", dialogImage);
                intent.putExtra("ex_up_ntf_img", notificationImage);
                intent.putExtra("tag", tag);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else {
                Log.i(PARSE_TAG, "Main app is update to date.");
                // Sent on the same action with only the type and tag, so listeners are also
                // answered when no update exists.
                Intent intent = new Intent("org.ralvitix.action.CKUGR");
                intent.putExtra("ex_up_type", type);
                intent.putExtra("tag", tag);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        reader.close();
    }

    /**
     * 解析其他文件的更新信息，加入下载列表
     */
    private static void parseAdditionalUpdates(Context context, byte[] data,
            LinkedList<DownloadInfo> tasks) throws IOException {
        TypedDataReader reader = new TypedDataReader(new ByteArrayInputStream(data));
        String filename = reader.readStringValue();
        Log.i(PARSE_TAG, "update filename = " + filename);
        // An empty name ends parsing for this element and queues nothing.
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        // Names containing a slash, a backslash or the platform separator, and the names . and ..,
        // are rejected, because the name becomes UpdateInfo's target file.
        if (!isPlainFileName(filename)) {
            Log.e(PARSE_TAG, "Invalid file name: " + filename);
            reader.close();
            return;
        }
        byte type = reader.readByteValue();
        Log.i(PARSE_TAG, "update type = " + type);
        if (RegisterMethod.isFlagSet(type)) {
            // bit 2: patch
            if ((type & 2) != 0) {
                Log.e(PARSE_TAG, "Patch not supported");
            } else {
                // The url, md5, size, signature and version string are read in fixed order;
                // reading them in any other order would misparse the record.
                UpdateInfo info = new UpdateInfo(context, filename, type, reader.readStringValue());
                info.md5 = reader.readBytesValue();
                info.size = reader.readIntValue();
                info.signature = reader.readBytesValue();
                info.versionCode = 0;
                try {
                    // A missing or non-numeric version string leaves versionCode at 0 instead of
                    // failing the whole element.
                    info.versionCode = Integer.parseInt(reader.readStringValue());
                } catch (Exception e) {
                    Log.e(PARSE_TAG, "", e);
                }
                Log.i(PARSE_TAG, info.toString());
                String parent = info.file.getParent();
                if (parent != null) {
                    // The parent directory is created first so the temporary download file can be
                    // written there.
                    new File(parent).mkdirs();
                }
                // Appends the low 16 bits of the current time; for example, 65541 ms (0x10005)
                // turns a target named lib into lib_5.
                String tempPath = info.file.getAbsolutePath() + "_"
                        + String.valueOf(System.currentTimeMillis() & 0xffffL);
                // The download goes to the temporary path, and the UpdateInfo travels with it.
                tasks.add(new DownloadInfo(info.url, tempPath, info, 7));
            }
        } else {
            Log.i(PARSE_TAG, "No need to update.");
        }
        reader.close();
    }

    /**
     * Returns whether the name is a single file name without any directory part.
     */
    private static boolean isPlainFileName(String name) {
        // Both separators are checked as well as File.separatorChar, so the result is the same on
        // every platform; "a/b" and ".." fail, while "a.b" passes.
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * 获取本地需要更新的項
     */
    private void collectUpdates(ArrayList<byte[]> updates) {
        // check apk
        itemTemplate.name = context.getPackageCodePath();
        // The first record always describes the installed package: its code path, its own version
        // code, and the MD5 of that file.
        itemTemplate.versionCode = PackageUtil.getSelfVersionCode(context);
        itemTemplate.hash = RegisterMethod.computeFileDigest("MD5",
                new File(itemTemplate.name));

        byte[] record = null;
        try {
            record = itemTemplate.toBytes();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        // If the main record cannot be built, nothing is added at all, not even asset or file
        // records.
        if (record == null) {
            return;
        }
        updates.add(record);

        // check upgrade component
        HashSet<String> sigs = new HashSet<String>();

        // Components are identified by paired .sig entries; the name without the .sig suffix is
        // the component itself.
        AssetManager am = context.getAssets();
        String[] files = null;
        try {
            files = am.list("");
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        if (files != null) {
            for (String file : files) {
                if (file.endsWith(".sig")) {
                    String filename = file.substring(0, file.length()
                            - 4);
                    File dest = context.getFileStreamPath(filename);
                    int assetSig = RegisterMethod.readSigFromAssets(context, filename);

                    // check whether to use assets
                    int fileSig = RegisterMethod.readSigFile(dest.getAbsolutePath(), false);
                    // An asset is reported only when its .sig version is strictly greater than the
                    // stored copy's; with equal versions, the files-directory pass below reports
                    // the file instead.
                    if (assetSig > fileSig) {
                        Log.i(TAG, "[Check] Asset: " + filename + ", v = " + assetSig
                                + ", fv = " + fileSig);
                        // Remembered so the files-directory pass does not report the same
                        // component twice.
                        sigs.add(filename);

                        InputStream input = null;
                        try {
                            UpdateItem item = new UpdateItem();
                            item.name = filename;
                            item.versionCode = assetSig;
                            input = am.open(item.name);
                            // The hash is computed over the bundled asset stream, because the
                            // asset's version is the one being reported.
                            item.hash = RegisterMethod.computeStreamDigest("MD5",
                                    input);
                            updates.add(item.toBytes());
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                        } finally {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    } else {
                        Log.i(TAG, "[Skip] Asset: " + filename + ", v = " + assetSig
                                + ", fv = " + fileSig);
                    }
                }
            }
        }

        File fp = context.getFilesDir();
        // Lists the .sig files in the files directory; listFiles returns null if the directory
        // cannot be read.
        File[] filearray = fp.listFiles(sigFilter);
        if (filearray != null) {
            for (File sigfile : filearray) {
                String name = sigfile.getName();
                // Drops the four-character .sig suffix; for example, core.so.sig gives core.so.
                String filename = name.substring(0, name.length() - 4);
                if (sigs.contains(filename)) {
                    Log.i(TAG, filename + ": using assets.");
                    continue;
                }
                File dest = new File(sigfile.getParentFile(), filename);
                try {
                    UpdateItem item = new UpdateItem();
                    // This one name is reported with a .zip suffix and no hash, unlike every other
                    // file.
                    if ("APRCVR".equals(filename)) {
                        item.name = filename + ".zip";
                        item.versionCode = RegisterMethod.readSigFile(dest.getAbsolutePath(), true);
                        item.hash = null;
                    } else {
                        item.name = filename;
                        item.versionCode = RegisterMethod.readSigFile(dest.getAbsolutePath(), true);
                        // If no such file exists, the hash stays null and only the version is
                        // sent.
                        if (dest.isFile()) {
                            item.hash = RegisterMethod.computeFileDigest("MD5",
                                    dest);
                        }
                    }
                    updates.add(item.toBytes());
                } catch (Exception e) {
                    // An error for one file is logged, and the loop continues with the next.
                    Log.e(TAG, "", e);
                }
            }
        } else {
            Log.i(TAG, "No sig in files");
        }
    }

    /**
     * One request record holding name, version code and optional hash, serialized in that order;
     * the same layout serves the main package and the components.
     */
    final class UpdateItem {
        public String name;
        public int versionCode;
        public byte[] hash;

        private UpdateItem() {
        }

        final byte[] toBytes() throws IOException {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            TypedDataWriter writer = new TypedDataWriter(bytesOut);
            writer.writeString(name);
            writer.writeInt(versionCode);
            writer.writeBytes(hash);
            writer.close();
            Log.i(TAG, name + ": " + (hash != null ? HexUtil.bytesToHex(hash) : "<no hash>")
                    + ", versionCode = " + versionCode);
            return bytesOut.toByteArray();
        }
    }

    /**
     * Reused for the main package record; readResponse compares the reply against its name.
     */
    private final UpdateItem itemTemplate = new UpdateItem();
    private final FilenameFilter sigFilter = new FilenameFilter() {
        @Override
        public final boolean accept(File dir, String filename) {
            return filename.endsWith(".sig");
        }
    };
    /**
     * Filled by parseAdditionalUpdates during readResponse and passed whole to UpdateTask.
     */
    private final LinkedList<DownloadInfo> pendingTasks = new LinkedList<DownloadInfo>();
}
