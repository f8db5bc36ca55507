package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's download provider where Robolectric's DownloadManager stops short: a query answers
 * the columns that the library reads (local file name, status filter, last modified), and
 * {@link #complete} finishes a download as the provider does.
 */
@Implements(DownloadManager.class)
public class DownloadProvider extends ShadowDownloadManager {

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_STATUS, "last_modified_timestamp"});
        for (Map.Entry<Long, DownloadManager.Request> entry : requests().entrySet()) {
            ShadowRequest request = Shadow.extract(entry.getValue());
            int status = request.getStatus() == 0 ? DownloadManager.STATUS_PENDING : request.getStatus();
            if ((ids != null && !java.util.Arrays.stream(ids).anyMatch(id -> id == entry.getKey()))
                    || (statuses != null && (statuses & status) == 0)) {
                continue;
            }
            File file = new File(request.getDestination().getPath());
            cursor.addRow(new Object[] {entry.getKey(), request.getUri().toString(), file.getPath(), status, file.lastModified()});
        }
        return cursor;
    }

    /** The id of the latest download enqueued. */
    public static long lastId() {
        return requests().lastKey();
    }

    /** The enqueued downloads by id, as ShadowDownloadManager keeps them. */
    private static TreeMap<Long, DownloadManager.Request> requests() {
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        return new TreeMap<Long, DownloadManager.Request>(requests);
    }

    /** Fetches the download's URL to its destination, marks it successful and broadcasts its completion. */
    public static void complete(Context context, long id) throws Exception {
        finish(context, id);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** Fetches the download's URL to its destination and marks it successful, with no broadcast. */
    public static void finish(Context context, long id) throws Exception {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowRequest request = Shadow.extract(((ShadowDownloadManager) Shadow.extract(manager)).getRequest(id));
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        InputStream in = new URL(request.getUri().toString()).openStream();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }
}
