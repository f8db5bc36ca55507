/*
 * Stores and reads three registration strings in shared preferences through PrefsUtil: a channel
 * id, a client id and a Google Play referrer string. The channel id is filled lazily: when
 * preferences hold none, the first line of the bundled asset "pid" is read and saved back, so
 * later calls hit preferences only. shouldRegister stays true until saveClientId has stored a
 * non-empty client id.
 */
package org.obvabex.common.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import unnamed.PrefsUtil;

public class ApkRegisterUtils {
    private static final String TAG = "ApkRegisterUtils";

    /**
     * These preference key strings identify values already saved on devices, so renaming them
     * makes earlier saved values unreachable.
     */
    private static final String SP_KEY_CHANNEL_ID = "m_s_p";

    private static final String SP_KEY_CLIENT_ID = "r_cl_i";

    //谷歌应用商店参数
    private static final String SP_KEY_GP_URL = "gp_url";

    /**
     * 从Share pref或者assets/pid读取获取channel id
     */
    public static String getChannelId(Context context) {
        String channelId = PrefsUtil.getString(context, SP_KEY_CHANNEL_ID,
                null);
        if (TextUtils.isEmpty(channelId)) {
            // The value is re-read under the class lock so that two threads that both saw it empty
            // do not both read the asset and write it.
            synchronized (ApkRegisterUtils.class) {
                channelId = PrefsUtil.getString(context, SP_KEY_CHANNEL_ID,
                        null);
                if (TextUtils.isEmpty(channelId)) {
                    // getPackageChannelId returns null when the asset is missing, empty or
                    // unreadable, and that null is what gets passed to putString and returned.
                    channelId = getPackageChannelId(context);
                    // 保存到shareprefs
                    PrefsUtil.putString(context, SP_KEY_CHANNEL_ID, channelId);
                }
            }
        }
        return channelId;
    }

    public static final void saveChannelId(Context ctx, String channelId) {
        PrefsUtil.putString(ctx, SP_KEY_CHANNEL_ID, channelId);
    }

    public static final String getClientId(Context ctx, String defaultValue) {
        return PrefsUtil.getString(ctx,
                SP_KEY_CLIENT_ID, defaultValue);
    }

    public static final void saveClientId(Context ctx, String clientId) {
        PrefsUtil.putString(ctx, SP_KEY_CLIENT_ID,
                clientId);
    }

    /**
     * An empty string counts the same as no saved client id, so it also yields true.
     */
    public static boolean shouldRegister(Context ctx) {
        String clientId = PrefsUtil.getString(ctx,
                SP_KEY_CLIENT_ID, null);
        return TextUtils.isEmpty(clientId);
    }

    public static final void saveGooglePlayReferrerData( Context ctx,String gp_url) {
        PrefsUtil.putString(ctx, SP_KEY_GP_URL,
                gp_url);
    }

    public static final String getGooglePlayReferrerData(Context ctx) {
        return PrefsUtil.getString(ctx,
                SP_KEY_GP_URL, null);
    }


    /**
     * 从assets/pid文件读取获取channel id
     */
    private static String getPackageChannelId(Context context) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets()
                    .open("pid")));
            // Only the first line is used, without trimming; any exception is swallowed and falls
            // through to the null return.
            return br.readLine();
        } catch (Exception e) {
        } finally {
            Libs.closeIO(br);
        }
        return null;
    }
}
