/*
 * Holds the context, product ID and default locale, captured at construction, that ApiServerTask
 * reads while writing the request header, plus a tolerant hex parser for the client ID.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 请求头参与方
 */
public final class RequestInfo {
    public final Locale locale = Locale.getDefault();
    final Context context;
    final short productId;

    public RequestInfo(Context context, short productId) {
        this.context = context;
        this.productId = productId;
    }

    /**
     * Null, empty or shorter-than-8 input gives null without trying to parse.
     */
    static byte[] parseHex(String hex) {
        return TextUtils.isEmpty(hex) || hex.length() < 8 ? null : parseHexStrict(hex);
    }

    /**
     * Any exception from HexUtil becomes a null result.
     */
    private static byte[] parseHexStrict(String hex) {
        byte[] data = null;
        try {
            data = HexUtil.hexToBytes(hex);
        } catch (Exception e) {
            // ignore.
        }
        return data;
    }
}
