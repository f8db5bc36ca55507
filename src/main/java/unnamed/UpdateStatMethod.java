/*
 * Sends the collected statistics to the API server as one method of an ApiServerTask request, and
 * resets them once the server answers.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import org.ralvitix.openapi.AbstractGuruStatistics;

/**
 * API server request method - update statistics
 * 接口方法 - 上报统计数据
 */
public final class UpdateStatMethod implements ApiMethod {
    private static final String TAG = "Guru.UpdateStatMethod";

    private final Context context;

    public UpdateStatMethod(Context context) {
        this.context = context;
    }

    @Override
    public final int getMethodId() {
        return 104;
    }

    @Override
    public final boolean isExpired() {
        // Expired whenever UpgradeHelper reports that no update check is due; ApiServerTask drops
        // expired methods before building a request.
        return !UpgradeHelper.needUpdateCheck(context);
    }

    @Override
    public final void writeRequest(OutputStream os) throws IOException {
        TypedDataWriter writer = new TypedDataWriter(os);
        writer.writeInt(getMethodId());
        Object[] statData = null;
        try {
            statData = AbstractGuruStatistics.collectAllStatDatatOnlyGuru(context);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        // statData stays null if collection threw, and the array is written anyway so the method
        // still has a body.
        writer.writeArray(statData);
    }

    @Override
    public final void readResponse(TypedDataReader reader) throws IOException {
        int result = reader.readIntValue();
        Log.i(TAG, "result = " + result);
        // The statistics are reset whatever result value arrives, because readResponse runs only
        // when the server answered this method.
        AbstractGuruStatistics.reset(context);
    }
}
