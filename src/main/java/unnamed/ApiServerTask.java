/*
 * Builds one request to the API server that carries several ApiMethod calls, sends it through the
 * SpeedTestTask base, and hands each answer back to the method that asked for it. getRequestLength
 * drops expired methods and prepends register, statistics and update-check methods as the URL and
 * preferences allow. getRequestEntity writes a device header and then every queued method into a
 * raw-deflated, XOR-masked body. parseResponse unmasks and inflates the reply with the same key
 * byte and walks the queue in order. onResult stores connection timings that the next request's
 * header reads back, then broadcasts the outcome with the caller's tag.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.ralvitix.GuruLibLoader;
import org.ralvitix.openapi.AbstractGuruStatistics;
import org.obvabex.common.utils.ApkRegisterUtils;
import org.obvabex.common.utils.PackageUtil;

/**
 * 服务器请求任务
 *
 */
public final class ApiServerTask extends SpeedTestTask {
    private static final String TAG = "Guru.ApiServerTask";
    private static final String HEADER_TAG = "Guru.RequestHeader";

    /**
     * One masking byte per task, taken from the low 8 bits of the clock at construction. It is
     * sent in clear as the body's second byte and reused by parseResponse to unmask the reply, so
     * it must stay the same between building the request and reading the answer.
     */
    private byte key = (byte) (System.currentTimeMillis() & 0xFF);

    private final Context context;
    private final short productId;
    private final boolean forceRegister;

    /**
     * Methods in the order they are written into the body; parseResponse expects the answers in
     * this same order.
     */
    private final LinkedList<ApiMethod> tasks = new LinkedList<>();

    public ApiServerTask(Context context, String url, short productId,
                         boolean forceRegister, boolean forceUpdate, int tag) {
        super(url);
        Log.i(TAG, "ApiServerTask url=" + url);
        Log.i(TAG, "poductId=" + productId + ";forceUpdate=" + forceUpdate + ";tag=" + tag);

        this.context = context;
        this.forceRegister = forceRegister;
        this.forceUpdate = forceUpdate;
        this.tag = tag;
        this.productId = productId;

        // Runs after every field is set and decides which methods getRequestLength may add.
        initCanRequestMethod(url);
    }

    /**
     * forceUpdate skips the needUpdateCheck test in getRequestLength; tag is only echoed back in
     * the result broadcast.
     */
    private final boolean forceUpdate;
    private final int tag;

    // 是否能检查更新
    private boolean canRequestUpdate = true;

    // 是否能注册
    private boolean canRequestRegister = false;

    // 是否能收集数据
    private boolean canRequestStat = false;

    /**
     * Without a URL or a loader instance the defaults stay: update checks allowed, registration
     * and statistics not. The statistics flag adds nothing by itself, because it is only consulted
     * inside the update branch of getRequestLength.
     */
    private void initCanRequestMethod(String url) {
        if (!TextUtils.isEmpty(url)) {
            GuruLibLoader guruLibLoader = GuruLibLoader.getInstance();
            if (guruLibLoader != null) {
                //判断url是否支持更新
                if (!guruLibLoader.mGuruLibOperator.isUpgradeUrl(url)) {
                    canRequestUpdate = false;
                }

                //判断是否支持统计
                if (guruLibLoader.mGuruLibConfigParam.SUPPORT_STAT) {
                    canRequestStat = true;
                }

                //判断url是否支持注册
                if (guruLibLoader.mGuruLibConfigParam.SUPPORT_REGISTER && guruLibLoader.mGuruLibOperator.isRegisterUrl(url)) {
                    canRequestRegister = true;
                }

            }
        }
        Log.i(TAG, "initCanRequestMethod mCanRequestUpdate=" + canRequestUpdate
                + ";mCanRequestRegister=" + canRequestRegister
                + ";mCanRequestStat=" + canRequestStat);
    }

    /**
     * Removes expired methods, then prepends new ones, each addFirst landing ahead of the previous
     * one. A run that adds all three therefore ends as RegisterMethod, UpdateStatMethod,
     * CheckUpdateMethod, followed by any older entries. Every call that passes the checks adds
     * fresh instances, and the returned size is the number of methods the body will carry.
     */
    @Override
    protected final int getRequestLength() {
        Iterator<ApiMethod> iterator = tasks.iterator();
        ApiMethod method;
        while (iterator.hasNext()) {
            method = iterator.next();
            if (method.isExpired()) {
                Log.e(TAG, method + " expired.");
                // Removing through the iterator keeps the walk valid; removing from the list
                // directly would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
        if (canRequestUpdate && (forceUpdate || UpgradeHelper.needUpdateCheck(context))) {
            tasks.addFirst(new CheckUpdateMethod(context, forceUpdate, tag));
            if (canRequestStat) {
                tasks.addFirst(new UpdateStatMethod(context));
            }
        }
        if (canRequestRegister && (forceRegister || ApkRegisterUtils.shouldRegister(context))) {
            tasks.addFirst(new RegisterMethod(context, forceRegister));
        }

        return tasks.size();
    }

    /**
     * Body layout: version byte 1 and the key byte in clear, then a raw deflate stream (nowrap, so
     * no zlib header) that is XORed with the key on its way into the buffer. Inside the stream
     * come the header fields, the method count and each method's request. The two leading bytes
     * are written straight to the buffer, so they bypass both compression and masking.
     */
    @Override
    protected final HttpEntity getRequestEntity() {
        // stream
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        XorOutputStream xorOutputStream = new XorOutputStream(byteArrayOutputStream, key);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(xorOutputStream, deflater);

        // A failure while writing is only logged. The stream is still finished below, so the body
        // then holds whatever had been written up to that point.
        try {
            // body
            byteArrayOutputStream.write(1);
            byteArrayOutputStream.write(key);

            RequestInfo requestInfo = new RequestInfo(context, productId);

            // header
            TypedDataWriter headerWriter = new TypedDataWriter(deflaterOutputStream);
            // A fixed leading header byte, followed by the client clock in milliseconds.
            headerWriter.writeByte((byte) 23);
            headerWriter.writeLong(System.currentTimeMillis());

            String clientId = ApkRegisterUtils.getClientId(requestInfo.context, null);
            Log.i(HEADER_TAG, "ClientID = " + clientId);
            // parseHex returns null for a missing ID, for one shorter than 8 characters or for
            // text HexUtil rejects, so null may reach writeBytes here.
            headerWriter.writeBytes(RequestInfo.parseHex(clientId));
            headerWriter.writeShort(requestInfo.productId);

            String channelId = ApkRegisterUtils.getChannelId(requestInfo.context);
            Log.i(HEADER_TAG, "Media Source = " + channelId);
            headerWriter.writeString(channelId);

            int versionCode = PackageUtil.getSelfVersionCode(requestInfo.context);
            Log.i(HEADER_TAG, "Version Code = " + versionCode);
            headerWriter.writeInt(versionCode);

            String appVersion = RegisterMethod.getStringResourceByName(requestInfo.context, "app_version");
            String appBuild = RegisterMethod.getStringResourceByName(requestInfo.context, "app_build");
            Log.e(HEADER_TAG, "App version = " + appVersion + ", app build = " + appBuild);
            // Only an empty version is replaced; a missing build still prints as "null" through
            // string concatenation. For example, version "2" with build "15" sends "2.15", and an
            // empty version with build "15" sends "0.15".
            if (TextUtils.isEmpty(appVersion)) {
                appVersion = "0";
            }
            headerWriter.writeString(appVersion + "." + appBuild);

            headerWriter.writeString(Build.MANUFACTURER);
            headerWriter.writeString(Build.MODEL);
            // The cast keeps only the low 8 bits of the SDK level.
            headerWriter.writeByte((byte) Build.VERSION.SDK_INT);
            headerWriter.writeString(Build.VERSION.RELEASE);

            byte connection = RegisterMethod.getNetworkType(requestInfo.context);
            Log.i(HEADER_TAG, "Connection = " + connection);
            headerWriter.writeByte(connection);

            String lastIp = PrefsUtil.getString(requestInfo.context, "l_c_ip", null);
            Log.i(HEADER_TAG, "Last connected IP = " + lastIp);
            headerWriter.writeString(lastIp);

            // The stored long is cut to its low 16 bits, so the default -1 stays -1, but a stored
            // 70000 would be sent as 4464.
            short lastConnectTime = (short) PrefsUtil.getLong(requestInfo.context, "l_c_tm", -1L);
            Log.i(HEADER_TAG, "Last connect time = " + lastConnectTime);
            headerWriter.writeShort(lastConnectTime);

            short lastResponseTime = (short) PrefsUtil.getLong(requestInfo.context, "l_r_tm", -1L);
            Log.i(HEADER_TAG, "Last response time = " + lastResponseTime);
            headerWriter.writeShort(lastResponseTime);

            int lastTransferRate = PrefsUtil.getInt(requestInfo.context, "l_tf_r", -1);
            Log.i(HEADER_TAG, "Last transfer rate = " + lastTransferRate);
            headerWriter.writeInt(lastTransferRate);

            String simCountry = PrefsUtil.getString(requestInfo.context, "r_s_ct", null);
            Log.i(HEADER_TAG, "Registered SIM Country ISO = " + simCountry);
            headerWriter.writeString(simCountry);

            String registeredMccMnc = PrefsUtil.getString(requestInfo.context, "r_mc_mn", null);
            Log.i(HEADER_TAG, "Registered MCC+MNC = " + registeredMccMnc);
            headerWriter.writeString(registeredMccMnc);

            // Roaming is sent as 1 or 0; the cast relies on the "phone" service being a
            // TelephonyManager.
            headerWriter.writeByte(((TelephonyManager) RegisterMethod.getSystemService(requestInfo.context, "phone"))
                    .isNetworkRoaming() ? (byte) 1 : (byte) 0);

            String currentMccMnc = RegisterMethod.getSimOperator(requestInfo.context);
            Log.i(HEADER_TAG, "Current MCC+MNC = " + currentMccMnc);
            headerWriter.writeString(currentMccMnc);

            String locale = requestInfo.locale.toString();
            Log.i(HEADER_TAG, "Locale = " + locale);
            headerWriter.writeString(locale);

            // Currency.getInstance throws for a locale without a country, such as plain "en". The
            // header then carries null instead of failing the whole request.
            String currency = null;
            try {
                currency = Currency.getInstance(requestInfo.locale).getCurrencyCode();
            } catch (Exception e) {
                Log.e(HEADER_TAG, "", e);
            }
            Log.i(HEADER_TAG, "Currency = " + currency);
            headerWriter.writeString(currency);

            // Bit flags: 1 when this package is the default launcher, 2 when the app has
            // FLAG_SYSTEM, and 4 when the recorded installer is the Play Store package. A system
            // app installed from the store that is not the launcher sends 6.
            byte flags = (byte) (requestInfo.context.getPackageName()
                    .equals(RegisterMethod.getDefaultLauncherPackage(requestInfo.context)) ? 1 : 0);
            // system app
            if ((requestInfo.context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                flags |= 2;
            }
            PackageManager packageManager = requestInfo.context.getPackageManager();
            String installer = packageManager.getInstallerPackageName(requestInfo.context.getPackageName());
            Log.i(HEADER_TAG, "Install Source = " + installer);
            if ("com.android.vending".equals(installer)) {
                flags |= 4;
            }
            Log.i(HEADER_TAG, "flags = " + flags);
            headerWriter.writeByte(flags);

            // Stays null when the package lookup or the hashing throws, so null may be written
            // here.
            byte[] sigHash = null;
            try {
                sigHash = PackageUtil.getSigHash(
                        packageManager.getPackageInfo(requestInfo.context.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
            } catch (Exception e) {
                Log.e(HEADER_TAG, "", e);
            }
            Log.i(HEADER_TAG, "sigHash = " + (sigHash != null ? HexUtil.bytesToHex(sigHash) : "null"));
            headerWriter.writeBytes(sigHash);

            int methodCount = tasks.size();
            Log.i(TAG, "Actual methods = " + methodCount);

            TypedDataWriter writer = new TypedDataWriter(deflaterOutputStream);
            // The count goes out as a single byte, so only the low 8 bits of the list size are
            // kept. Each method then writes its own request; UpdateStatMethod, for example, starts
            // with its ID.
            writer.writeByte((byte) methodCount);

            for (ApiMethod method : tasks) {
                method.writeRequest(deflaterOutputStream);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        // Finishing pushes the deflater's remaining compressed data through the XOR stream;
        // without it the buffer would hold an incomplete deflate stream.
        try {
            deflaterOutputStream.finish();
            deflaterOutputStream.flush();
            deflaterOutputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        // closing the stream does not end a deflater that it was handed
        deflater.end();

        // The buffer is read only after close, so it includes the final compressed block.
        byte[] body = byteArrayOutputStream.toByteArray();
        Log.i(TAG, "Body = " + body.length);
        return new ByteArrayEntity(body);
    }

    /**
     * Returns 1 when the status is 0 and the answers have been walked, -2 when the server reports
     * a non-zero status, and -1 for a wrong first byte or any exception. Only the first byte is
     * read in clear and must be 1; the rest is unmasked and inflated with this task's key.
     */
    @Override
    protected final int parseResponse(InputStream inputStream) {
        try {
            int version = inputStream.read();
            if (version == 1) {
                XorInflaterInputStream xorInflaterInputStream = new XorInflaterInputStream(inputStream, key);
                TypedDataReader reader = new TypedDataReader(xorInflaterInputStream);
                int statusCode = reader.readIntValue();
                if (statusCode == 0) {
                    int responseNum = reader.readByteValue();

                    Log.i(TAG, "Response method count = " + responseNum);

                    // The answers come in request order, but a method may go unanswered. An
                    // answer's length is not sent, so one that no further method takes ends the
                    // parsing.
                    Iterator<ApiMethod> iterator = tasks.iterator();
                    int methodId = responseNum > 0 ? reader.readIntValue() : -1;
                    // A method whose ID differs from the pending answer is skipped, and the same
                    // ID is tried on the next method; the next answer's ID is read only after a
                    // method has consumed the current one. With queued IDs A, B and C and answers
                    // for A and C, B is logged and skipped and C reads the second answer.
                    while (iterator.hasNext()) {
                        ApiMethod method = iterator.next();
                        if (method.getMethodId() == methodId) {
                            Log.i(TAG, "Response method ID = " + methodId + ", parsing by "
                                    + method.getClass().getSimpleName());
                            method.readResponse(reader);
                            methodId = --responseNum > 0 ? reader.readIntValue() : -1;
                        } else {
                            Log.e(TAG, "Invalid request method ID = " + methodId + ", "
                                    + method.getMethodId() + " expected.");
                        }
                    }
                    // Success is reported even when some queued methods got no answer.
                    return 1;
                } else {
                    Log.i(TAG, "Server status code = " + statusCode);
                    AbstractGuruStatistics.logOnlyGuru(context, AbstractGuruStatistics.BUG_API_SERVER_STATUS_FAIL, null);
                    return -2;
                }
            } else {
                Log.e(TAG, "Invalid server response, received byte " + String.format("%02X", version));
                AbstractGuruStatistics.logOnlyGuru(context, AbstractGuruStatistics.BUG_API_SERVER_FAILED, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            AbstractGuruStatistics.logOnlyGuru(context, AbstractGuruStatistics.BUG_API_SERVER_EXCEPTION, null);
        }
        return -1;
    }

    /**
     * Stores the remote host, connect time and response time under the same keys the next request
     * header reads. It then saves the measured speed and broadcasts the result code with the
     * constructor's tag, so a listener can match the broadcast to its request.
     */
    @Override
    protected final void onResult(SpeedTestTask.Result result) {
        CustomHttpClient httpClient = result.client;
        // save speed data
        PrefsUtil.putString(context, "l_c_ip", httpClient.getRemoteHost());
        PrefsUtil.putLong(context, "l_c_tm", httpClient.getConnectTime());
        PrefsUtil.putLong(context, "l_r_tm", httpClient.getResponseTime());
        int speed = result.speed;
        // The speed goes through a separate editor on the "obvabex" preferences file. commit
        // writes synchronously, so it completes before the broadcast below is sent.
        SharedPreferences.Editor editor = context.getSharedPreferences("obvabex", Context.MODE_PRIVATE).edit();
        try {
            editor.putString("l_tf_r", String.valueOf(speed));
        } catch (Exception e) {
            editor.putInt("l_tf_r", speed);
        }
        editor.commit();
        // broadcast over
        Intent intent = new Intent("com.apus.launcher.action.SVRF");
        intent.putExtra("err_code", result.resultCode);
        intent.putExtra("tag", tag);
        // LocalBroadcastManager delivers only to receivers registered inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public final String toString() {
        // Builds something like "ServerTask#RegisterMethod|CheckUpdateMethod|", with a '|' after
        // each queued method's class name.
        StringBuilder sb = new StringBuilder("ServerTask#");
        for (ApiMethod method : tasks) {
            if (method != null) {
                sb.append(method.getClass().getSimpleName());
                sb.append('|');
            }
        }
        return sb.toString();
    }
}
