/*
 * Handles an install-referrer broadcast by reading the "referrer" extra, storing it once through
 * ApkRegisterUtils and sorting it by prefix. Referrers starting "id", "af_tranid" or "utm_" are
 * parsed as "key=value&..." pairs and saved through RegisterMethod.saveChannelInfo. Any other
 * referrer is stored but not parsed. After every first-time referrer, onManualDoRegisterApp asks
 * the loaded library to register the app again. Subclasses supply onProcessAppsFlyer, which runs
 * after AppsFlyer data is saved.
 */
package org.ralvitix.openapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

import org.ralvitix.GuruLibLoader;
import org.obvabex.common.utils.ApkRegisterUtils;

import unnamed.RegisterMethod;

/**
 * 接收google play的安装参数, 还有appsflyer传送过来的安装参数, 这些可用于追踪应用来源.
 */
public abstract class AbstractPlayReceiver extends BroadcastReceiver {

    private static final String TAG = "AbstractPlayReceiver";

    private static final boolean LOG = false;

    /**
     * Gates the Log.d output in the native and utm branches; the AppsFlyer branch logs without it.
     */
    private static final boolean DEBUG = true;

    private static final String PARAM_ID = "id";

    private static final String PARAM_SUBID = "subid";

    private static final String APPSFLYER_ID = "appsflyer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // With no referrer extra, nothing is saved and no registration is triggered.
        String referrer = intent.getStringExtra("referrer");

        if (referrer == null) {
            return;
        }

        context = context.getApplicationContext();

        //如果已经有渠道Id了就不用再去分析了.
        if (!TextUtils.isEmpty(ApkRegisterUtils.getGooglePlayReferrerData(context))) {
            return;
        }

        // The raw string is saved before parsing, so it stays stored even if parsing fails, and
        // any later broadcast returns at the check above.
        ApkRegisterUtils.saveGooglePlayReferrerData(context, referrer);

        // 以"id..." 开头, 表明是本公司的渠道.
        // 以"af_tranid" 开头, 表示是AppsFlyer传过来的渠道数据
        // 以"utm_..." 开头, 表示是Google的渠道
        if (referrer.startsWith(PARAM_ID)) {
            // Example: "id=123&subid=abc" saves channel "123" and sub-channel "abc", with null for
            // the other fields.
            processNativeChannel(context, referrer);
        } else if (referrer.startsWith("af_tranid")) {
            processAppsFlyer(intent, context, referrer);
        } else if (referrer.startsWith("utm_")) {
            processGoogleAnalytics(context, referrer);
        }
        //手动触发应用注册统计.
        onManualDoRegisterApp();
    }

    /**
     * Returns quietly when GuruLibLoader has no instance; otherwise passes true to
     * manualDoRegisterApp.
     */
    protected void onManualDoRegisterApp() {
        GuruLibLoader libLoader = GuruLibLoader.getInstance();
        if (libLoader == null) {
            return;
        }
        libLoader.mGuruLibOperator.manualDoRegisterApp(true);
    }

    private void processAppsFlyer(Intent intent, Context context, String referrer) {
        //处理Appsflyer的数据
        Log.v(TAG, "parse from af_trainid.");
        HashMap<String, String> mapAll = parseData(referrer);

        // pid: 从哪一家CPI渠道来的
        String pid = mapAll.get("pid");
        Log.i(TAG, "pid = " + pid);

        // Campaign Name: 通常用于描述 Campaign
        String campaign = mapAll.get("c");
        Log.i(TAG, "campaign = " + campaign);

        // 站点ID
        String siteId = mapAll.get("af_siteid");
        Log.i(TAG, "siteid = " + siteId);

        // 广告ID
        String advId = mapAll.get("advertising_id");
        Log.i(TAG, "advId = " + advId);

        //clickid: 点击标识ID
        String clickId = mapAll.get("clickid");
        Log.i(TAG, "clickid = " + clickId);

        try {
            // The source is saved as "appsflyer|" plus pid, e.g. pid "net1" gives
            // "appsflyer|net1"; the subclass callback runs only if saving does not throw, and an
            // exception from either is logged.
            RegisterMethod.saveChannelInfo(context, "appsflyer|" + pid, campaign, siteId, advId, clickId);

            onProcessAppsFlyer(intent, context, referrer);
        } catch (Exception e) {
            Log.e(TAG, "AppsFlyerLib  exception.", e);
        }
    }

    private void processNativeChannel(Context context, String referrer) {
        if (DEBUG) {
            Log.d(TAG, "referrer receive: " + referrer);
        }
        HashMap<String, String> mapAll = parseData(referrer);
        try {
            String channelId = mapAll.get(PARAM_ID);
            if (DEBUG) {
                Log.d(TAG, "channel id: " + channelId);
            }

            String subChannelId = mapAll.get(PARAM_SUBID);
            if (DEBUG) {
                Log.d(TAG, "sub channel id: " + subChannelId);
            }

            RegisterMethod.saveChannelInfo(context, channelId, null, subChannelId, null, null);

        } catch (Exception e) {
            Log.e(TAG, "parse channel id error.", e);
        }
    }

    private void processGoogleAnalytics(Context context, String referrer) {
        if (DEBUG) {
            Log.d(TAG, "Google Analytics receive: " + referrer);
        }
        HashMap<String, String> mapAll = parseData(referrer);
        try {
            String utm_source = mapAll.get("utm_source");
            if (DEBUG) {
                Log.d(TAG, "utm_source: " + utm_source);
            }

            String utm_campaign = mapAll.get("utm_campaign");
            if (DEBUG) {
                Log.d(TAG, "utm_campaign: " + utm_campaign);
            }

            String utm_medium = mapAll.get("utm_medium");
            if (DEBUG) {
                Log.d(TAG, "utm_medium: " + utm_medium);
            }

            String utm_term = mapAll.get("utm_term");
            if (DEBUG) {
                Log.d(TAG, "utm_term: " + utm_term);
            }

            String utm_content = mapAll.get("utm_content");
            if (DEBUG) {
                Log.d(TAG, "utm_content: " + utm_content);
            }
            // The five utm values are passed in the order source, campaign, medium, term, content;
            // any missing key passes null.
            RegisterMethod.saveChannelInfo(context, utm_source, utm_campaign, utm_medium, utm_term,
                    utm_content);
        } catch (Exception e) {
            Log.e(TAG, "parse channel id error.", e);
        }
    }

    /**
     * AppsFlyer渠道数据保存后的回调.
     */
    protected abstract void onProcessAppsFlyer(Intent intent, Context context, String referrer);

    /**
     * Splits on "&" and then "=", keeping only pieces with exactly two parts: "a=1&b&c=2=3" yields
     * {a=1}. Values are not URL-decoded, and a repeated key keeps its last value.
     */
    private HashMap<String, String> parseData(String data) {
        HashMap<String, String> mapAll = new HashMap<String, String>();
        String[] split = data.split("&");

        if (split != null) {
            for (String str : split) {
                String[] param = str.split("=");
                if (param != null && param.length == 2) {
                    mapAll.put(param[0], param[1]);
                }
            }
        } else {
            Log.e(TAG, "Invalid data = " + data);
        }
        return mapAll;
    }

    // For debugging
    private void dumpIntent(Intent intent) {
        Log.i(TAG, intent.toString());
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Iterates a cloned copy of the extras bundle and logs each key with its value, or
            // "null".
            Bundle bundle = (Bundle) extras.clone();
            Set<String> keySet = bundle.keySet();

            for (String key : keySet) {
                Object value = bundle.get(key);
                if (value != null) {
                    Log.i(TAG, key + " -> " + value);
                } else {
                    Log.i(TAG, key + " -> " + "null");
                }
            }
        }
    }
}
