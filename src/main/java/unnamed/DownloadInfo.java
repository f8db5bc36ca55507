/*
 * Describes one download: its url, target path and caller tag, the network setting it needs, and
 * its progress. Identity is the url, path and tag. equals, hashCode and compareTo all use these
 * three, which lets a sorted set such as DownloadFileManager's running set spot duplicates, while
 * checkNet and progress are ignored.
 */
package unnamed;

import android.content.Context;

import java.util.Objects;

/**
 * 下载信息。
 */
public final class DownloadInfo implements Comparable {

    public final String url;
    public final String localPath;
    public final Object tag;
    public long downloadedSize;
    public final int checkNet; //下载的网络设置

    /**
     * 表示文件是否下载了。
     * 0表示还没有下载。
     * 1表示已经下载了。
     */
    private int downloadedFlags;

    public DownloadInfo(final String url, final String localPath, Object tag, int checkNet) {
        this.downloadedSize = 0;
        downloadedFlags = 0;
        this.url = url;
        this.localPath = localPath;
        this.tag = tag;
        this.checkNet = checkNet;
    }


    // 标记文件已下载
    public final void markDownloaded(int downloaded) {
        // Sets the DOWNLOADED bit (value 1); isDownloaded tests the same bit, and nothing in the
        // class clears it.
        this.downloadedFlags |= DOWNLOADED;
    }

    public final boolean isDownloaded() {
        return (this.downloadedFlags & DOWNLOADED) != 0;
    }

    /**
     * checkNet is a bit mask: bit value 2 allows network type 1, value 4 allows types 2 and 3, and
     * value 1 allows type 9, as reported by getNetworkType. For example, checkNet 6 allows types
     * 1, 2 and 3 but not 9. A value of 7 has all three bits and returns true without querying the
     * network, and any other network type returns false.
     */
    public static boolean isNetworkAllowed(Context appContext, int checkNet) {
        if (checkNet == 7)//所有的网络都可以下载
            return true;

        // checkNet按位表示允许的网络类型
        switch (RegisterMethod.getNetworkType(appContext)) {
            case 1:
                return (checkNet & 2) == 2;
            case 2:
            case 3:
                return (checkNet & 4) == 4;

            case 9:
                return (checkNet & 1) == 1;
        }

        return false;
    }

    private static final int DOWNLOADED = 1;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("{url:").append(url).append(", localPath:").append(localPath)
                .append(", tag:").append(tag)
                .append(", checkNet:").append(checkNet)
                .append(",downloadedSize:").append(downloadedSize)
                .append(",downloadedFlag:").append(downloadedFlags)
                .append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadInfo that = (DownloadInfo) o;

        // Each of url, localPath and tag must be null on both sides, or non-null and equal on
        // both; the first three terms reject a null paired with a non-null value.
        return (url != null && that.url != null || url == that.url)
                && (localPath != null && that.localPath != null || localPath == that.localPath)
                && (tag != null && that.tag != null || tag == that.tag)
                && (url == null || that.url == null || url.equals(that.url))
                && (localPath == null || that.localPath == null || localPath.equals(that.localPath))
                && (tag == null || that.tag == null || tag.equals(that.tag));
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, localPath, tag);
    }

    /**
     * Orders by url, then local path, then tag as text; 0 for equal infos.
     */
    @Override
    public int compareTo(Object another) {
        DownloadInfo ano = (DownloadInfo) another;
        // A null field compares as the string "null", and Integer tags compare as text, so tag 10
        // sorts before tag 9 because "10" < "9".
        if (equals(ano)) {
            return 0;
        } else {
            int c = String.valueOf(url).compareTo(String.valueOf(ano.url));
            if (c == 0) {
                c = String.valueOf(localPath).compareTo(String.valueOf(ano.localPath));
            }
            return c != 0 ? c : String.valueOf(tag).compareTo(String.valueOf(ano.tag));
        }
    }
}
