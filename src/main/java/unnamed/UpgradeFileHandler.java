/*
 * Moves one downloaded update file to its final location and announces it. run checks the
 * download's MD5 when one is expected and deletes the download on mismatch. It then renames the
 * download onto UpdateInfo.file, writes the version to a .sig file next to the target, and sends a
 * local broadcast carrying the entry's path. When a file already exists at the target, it is first
 * renamed aside so that a failed move can put it back.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 文件的最终跟踪处理。
 */
public final class UpgradeFileHandler implements Runnable {
    private final UpdateInfo info;
    private final Context context;
    private final String localPath;

    public UpgradeFileHandler(Context context, String localPath, UpdateInfo info) {
        this.context = context;
        this.localPath = localPath;
        this.info = info;
    }

    @Override
    public final void run() {
        Log.i("Guru.UpgradeFileHandler", "[Process] " + localPath + " -> " + info.file.getAbsolutePath());
        if (this.info.md5 != null) {
            File localFile = new File(localPath);
            byte[] computedMd5 = RegisterMethod.computeFileDigest("MD5", localFile);
            // A mismatch deletes the download and stops, leaving any existing target file
            // untouched.
            if (!Arrays.equals(this.info.md5, computedMd5)) {
                Log.e("Guru.UpgradeFileHandler", "MD5 Check: Fail, expected = " + HexUtil.bytesToHex(this.info.md5));
                localFile.delete();
                return;
            } else {
                Log.i("Guru.UpgradeFileHandler", "MD5 Check: OK");
            }
        } else {
            Log.i("Guru.UpgradeFileHandler", "No MD5 checksum from server.");
        }

        String localFilePath = info.file.getAbsolutePath();

        String renamedLocalPath = null;
        // The old file is parked under a .tmp name rather than deleted. If the downloaded file
        // then cannot be renamed into place, the old file is renamed back, the target keeps its
        // previous content and no .sig is written.
        if (this.info.file.exists()) {
            // 先把已有文件改名为.tmp
            File tmpExisted = new File(localFilePath + ".tmp");
            if (this.info.file.renameTo(tmpExisted)) {
                Log.i("Guru.UpgradeFileHandler", localFilePath + " renamed to " + tmpExisted.getAbsolutePath());
                File localFile = new File(localPath);
                if (localFile.renameTo(this.info.file)) {
                    Log.i("Guru.UpgradeFileHandler", localPath + " renamed to " + localFilePath);
                    if (tmpExisted.delete())
                        Log.i("Guru.UpgradeFileHandler", tmpExisted.getAbsolutePath() + " deleted");
                    else
                        Log.e("Guru.UpgradeFileHandler", tmpExisted.getAbsolutePath() + " delete failed");
                    writeSigFile(localFilePath, this.info.versionCode);
                    // renamedLocalPath doubles as the success flag: it stays null on every failure
                    // path, which suppresses the broadcast.
                    renamedLocalPath = localPath;
                } else {
                    Log.e("Guru.UpgradeFileHandler", localPath + ": rename failed");
                    // the existing file goes back to its name
                    tmpExisted.renameTo(this.info.file);
                }
            } else
                Log.e("Guru.UpgradeFileHandler", localFilePath + ": rename failed");
        } else {
            File localFile = new File(localPath);
            if (localFile.renameTo(this.info.file)) {
                Log.i("Guru.UpgradeFileHandler", localPath + " renamed to " + localFilePath);
                writeSigFile(localFilePath, this.info.versionCode);
                renamedLocalPath = localPath;
            } else {
                Log.e("Guru.UpgradeFileHandler", localPath + " failed renaming to " + localFilePath);
            }
        }
        if (renamedLocalPath != null)
            notifyMainThread(renamedLocalPath, info.path);
    }


    /**
     * Writes the version as decimal text plus a newline (12 becomes "12\n") to the target path
     * with .sig appended; UpdateTask compares versionCode with what readSigFile returns for that
     * target. Errors are logged, and the stream is closed in finally.
     */
    private static void writeSigFile(String path, int version) {
        if (0 == version) {
            Log.i("Guru.UpgradeFileHandler", path + ": no sig file needed");
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path + ".sig");
            outputStream.write((version + "\n").getBytes());
            outputStream.flush();
        } catch (Exception e) {
            Log.e("Guru.UpgradeFileHandler", "", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignored.
                }
            }
        }
    }

    /**
     * 通过本地广播通知当前文件已更新。
     */
    private void notifyMainThread(String localPath, String path) {
        // 广播送消息通知前台的更新。
        Log.d("Guru.UpgradeFileHandler", "notifyMainThread, filename=" + path);
        Intent intent = new Intent("com.apus.launcher.action.FUD");
        intent.putExtra("ex_fn", path);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
