/*
 * Upgrade state decoded from a cloud intent and mirrored in SharedPreferences through PrefsUtil.
 * The constructor reloads the persisted fields, parseIntent overwrites them from the intent's type
 * byte and extras, and persist writes them back together with a timestamp and a token. The token
 * is an MD5 hex of the target version plus the description, and isRecentlyNotified uses it to
 * suppress a repeat prompt for the same payload within three days. hasNewVersion reports whether
 * an update has been recorded against the running build's version name, and clearLocalVersion and
 * clearSavedState undo that record.
 */
package unnamed;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.ralvitix.GuruLibLoader;
import org.ralvitix.cloud.upgrade.mode.UpgradeClientInfo;
import org.obvabex.common.utils.Libs;

public final class UpgradeInfo extends UpgradeClientInfo {
    /**
     * 存入prefs里的 key名
     */
    private static final String PK_UD_SAVED_LOCAL_VERSION = "sp_key_upd_local_version";
    private static final String PK_UD_TARGET_CLOUD_VERSION = "sp_key_upd_target_version";
    private static final String PK_UD_DOWNLOAD_URL = "sp_key_upd_dl_url";
    private static final String PK_UD_DOWNLOAD_MD5 = "sp_key_upd_md5";
    private static final String PK_UD_FROM_GOOGLEPLAY = "sp_key_upd_from_gp";
    private static final String PK_UD_UPD_FORCE = "sp_key_upd_force";
    private static final String PK_UD_TITLE = "sp_key_upd_title";
    private static final String PK_UD_DESC = "sp_key_upd_desc";
    private static final String PK_UD_IMG_PATH = "sp_key_upd_img";
    private static final String PK_UD_APK_PATH = "sp_key_upd_apk";
    /**
     * Time of the last persist in milliseconds; isRecentlyNotified starts its three-day window
     * from this value.
     */
    private static final String PK_UD_LAT_STP = "sp_key_upd_lat_stp";
    /**
     * MD5 hex token of the persisted target version and description, compared with a fresh token
     * to detect the same payload.
     */
    private static final String PK_UD_LAT_TKN = "sp_key_upd_lat_tkn";
    /**
     * Names of the extras that parseIntent reads from the upgrade intent.
     */
    private static final String EX_UD_VERSION = "ex_up_version";
    private static final String EX_UD_URL = "ex_up_url";
    private static final String EX_UD_MD5 = "ex_up_md5";
    private static final String EX_UD_TYPE = "ex_up_type";
    private static final String EX_UD_TITLE = "ex_up_title";
    private static final String EX_UD_DESC = "ex_up_description";
    private static final String EX_UD_DLG_IMG = "ex_up_dlg_img";
    private static final String EX_UD_NTF_IMG = "ex_up_ntf_img";
    public static final String TAG = "Guru.UpgradeInfo";
    
    /**
     * Chosen in parseIntent from bit 0x10 (DIALOG) or bit 0x20 (NOTIFICATION) of the type byte;
     * canNotify and showUpgradeTip branch on it.
     */
    public static enum NotifyType {
        NOTIFICATION,   // 执行顶部通知栏提示
        DIALOG,         // 执行系统弹窗提示
        NONE;           // 未知的提示方式，不做任何提示
    }
    /**
     * 是否包含一个新的在线版本
     */
    public boolean hasUpdate;
    /**
     * 上一次保存的version
     */
    public String localVersion;
    /**
     * 目标的云端版本号
     */
    public String targetVersion;
    /**
     *  升级包的云端下载地址。
     */
    public String downloadUrl;
    /**
     * md5 值
     */
    public String md5;
    /**
     * 是否是从googleplay直接下载
     */
    public boolean fromGooglePlay;
    /**
     * 标题
     */
    public String title;
    /**
     * 升级描述
     */
    public String description;
    /**
     * 图片在本地存储的路径。
     */
    public String imgFilePath;
    /**
     * apk文件在本地存储的路径。 版本更新的apk.
     */
    public String apkFilePath;
    /**
     * 是否服务端强制升级
     */
    public boolean force;
    /**
     * 允许的通知类型
     */
    public NotifyType notifyType = NotifyType.NONE;
    /**
     * 图片地址（通知栏,dialog)
     */
    public String notifyImagePath;
    /**
     * Neither image path is persisted or reloaded, so both live only in the object that parsed the
     * intent.
     */
    public String dialogImagePath;
    /**
     * 当前版本版本号
     */
    public final String localVersionName = GuruLibLoader.getInstance().mGuruLibConfigParam.VERSION_NAME;
    /**
     * 检查更新请求带上的标记
     */
    public int tag;
    
    
    /**
     * The superclass copy comes first so that mContext is available to the preference reads. Only
     * the persisted fields are reloaded; notifyType stays NONE and hasUpdate, tag and the two
     * image paths keep their defaults.
     */
    public UpgradeInfo(UpgradeClientInfo src) {
        super(src);
        
        targetVersion = PrefsUtil.getString(mContext, PK_UD_TARGET_CLOUD_VERSION, "");
        downloadUrl = PrefsUtil.getString(mContext, PK_UD_DOWNLOAD_URL, "");
        md5 = PrefsUtil.getString(mContext, PK_UD_DOWNLOAD_MD5, "");
        // The defaults here match what clearSavedState writes back: true for fromGooglePlay and
        // false for force.
        fromGooglePlay = PrefsUtil.getBoolean(mContext, PK_UD_FROM_GOOGLEPLAY, true);
        force = PrefsUtil.getBoolean(mContext, PK_UD_UPD_FORCE, false);
        title = PrefsUtil.getString(mContext, PK_UD_TITLE, "");
        description = PrefsUtil.getString(mContext, PK_UD_DESC, "");
        imgFilePath = PrefsUtil.getString(mContext, PK_UD_IMG_PATH, "");
        apkFilePath = PrefsUtil.getString(mContext, PK_UD_APK_PATH, "");
        // The default is null rather than empty, so a fresh install sees hasNewVersion false until
        // a parse or a persist stores the running version name.
        localVersion = PrefsUtil.getString(mContext, PK_UD_SAVED_LOCAL_VERSION, null);
        
        Log.d(TAG, this.toString());
    }
    
    /**
     * Because the constructor rereads preferences, the copy takes its own fields from persisted
     * state and not from this object. For example, notifyType returns to NONE and dialogImagePath
     * becomes null.
     */
    public final UpgradeInfo copy() {
        return new UpgradeInfo(this);
    }
    
    public String toString() {
        return "[update] update info: ver=" + targetVersion + ", url=" + downloadUrl + ", md5=" + md5
                + ", fromgp=" + fromGooglePlay  + ", saved ver=" + localVersion + ", title=" + title
                + ", imgFilePath=" + imgFilePath
                + ", force=" + force + ", type=" + notifyType + ", imgDialog=" + dialogImagePath + ", imgNotify=" + notifyImagePath + ", desc="  + description
                + ".apkFilePath=" + apkFilePath;
    }
    
    /**
     * 记录升级信息到文件
     */
    public void persist() {
        // The timestamp and token are written first so that a later isRecentlyNotified sees the
        // payload being saved here. The token is computed from the current targetVersion and
        // description.
        long t = System.currentTimeMillis();
        String token = makeToken();
        PrefsUtil.putLong(mContext, PK_UD_LAT_STP, t);
        PrefsUtil.putString(mContext, PK_UD_LAT_TKN, token);
        // This stores the running version name, not the localVersion field. After any persist a
        // new instance therefore loads a value equal to localVersionName, and hasNewVersion is
        // true.
        PrefsUtil.putString(mContext, PK_UD_SAVED_LOCAL_VERSION, localVersionName);
        PrefsUtil.putString(mContext, PK_UD_TARGET_CLOUD_VERSION, targetVersion);
        PrefsUtil.putString(mContext, PK_UD_DOWNLOAD_URL, downloadUrl);
        PrefsUtil.putString(mContext, PK_UD_DOWNLOAD_MD5, md5);
        PrefsUtil.putBoolean(mContext, PK_UD_FROM_GOOGLEPLAY, fromGooglePlay);
        PrefsUtil.putBoolean(mContext, PK_UD_UPD_FORCE, force);
        PrefsUtil.putString(mContext, PK_UD_DESC, description);
        PrefsUtil.putString(mContext, PK_UD_TITLE, title);
        PrefsUtil.putString(mContext, PK_UD_IMG_PATH, imgFilePath);
        PrefsUtil.putString(mContext, PK_UD_APK_PATH, apkFilePath);
        Log.d(TAG, "[update] time: " + SimpleDateFormat.getInstance().format(new Date(t)) + ", token: " + token
                + ", local version: " + localVersionName + ", imgPath=" + imgFilePath +",apkFilePath="+apkFilePath);
    }
    
    /**
     * Writes only the apk path, so it can be saved once a download finishes without rewriting the
     * rest of the record.
     */
    public void saveApkFilePath(){
    	PrefsUtil.putString(mContext, PK_UD_APK_PATH, apkFilePath);
    }
    
    /**
     * Clears in-memory fields only. force, localVersion, apkFilePath, notifyType and every
     * preference are left untouched. parseIntent calls this before filling in the new payload.
     */
    public void reset() {
        Log.i(TAG, "数据对象重置");
        downloadUrl = null;
        md5 = null;
        targetVersion = null;
        description = null;
        title = null;
        imgFilePath = null;
        dialogImagePath = null;
        notifyImagePath = null;
        fromGooglePlay = false;
    }
    
    /**
     * True only when the notify type has its matching image path. For example, DIALOG with an
     * empty dialogImagePath gives false even if notifyImagePath is set, and NONE always gives
     * false.
     */
    public boolean canNotify() {
        boolean ret;
        if (notifyType == NotifyType.NOTIFICATION && !TextUtils.isEmpty(notifyImagePath)) {
            ret = true;
        } else if (notifyType == NotifyType.DIALOG && !TextUtils.isEmpty(dialogImagePath)) {
            ret = true;
        } else {
            ret = false;
        }
        Log.d(TAG, "[update] notifyType = "+ notifyType+", ret = "+ret);
        return ret;
    }
    
    /**
     * 是否最近已经提醒过了
     */
    public boolean isRecentlyNotified() {
        // With nothing stored, t is 0 and the token is the placeholder "non".
        long t = PrefsUtil.getLong(mContext, PK_UD_LAT_STP, 0L);
        String token = PrefsUtil.getString(mContext, PK_UD_LAT_TKN, "non");
        
        boolean ret = false;
        long now = System.currentTimeMillis();
        // 259200000 ms is 72 hours. The now >= t check rejects a stored time in the future, such
        // as after the clock moves back. Example: a persist at day 0 and a check at day 2 passes
        // this test, and a check at day 4 does not.
        if (now >= t && now - t < 259200000L) {
            // Within the window, a prompt counts as recent only when the current target version
            // and description hash to the stored token. A changed description therefore allows a
            // new prompt at once.
            String curToken = makeToken();
            if (curToken != null && curToken.equals(token)) {
                ret = true;
            }
        }
        Log.d(TAG, "[update] last time: " + SimpleDateFormat.getInstance().format(new Date(t)) + ", last token: " + token + ", ret=" + ret);
        return ret;
    }
    
    /**
     * 清除本地version的记录
     */
    public void clearLocalVersion() {
        // An empty string, not null, is stored. A reload then compares "" with the version name,
        // and hasNewVersion is false. Resetting the token makes the next isRecentlyNotified
        // compare against the placeholder instead of the last payload's token.
        localVersion = null;
        PrefsUtil.putString(mContext, PK_UD_SAVED_LOCAL_VERSION, "");
        PrefsUtil.putString(mContext, PK_UD_LAT_TKN, "non");
    }
    
    /**
     * Besides reset, this clears force, localVersion and apkFilePath. It writes the same defaults
     * the constructor falls back to, so a new instance loads the cleared state, and a zero
     * timestamp restarts the repeat window.
     */
    public void clearSavedState() {
        reset();
        force = false;
        localVersion = null;
        apkFilePath = "";
        
        PrefsUtil.putLong(mContext, PK_UD_LAT_STP, 0L);
        PrefsUtil.putString(mContext, PK_UD_LAT_TKN, "non");
        PrefsUtil.putString(mContext, PK_UD_SAVED_LOCAL_VERSION, "");
        PrefsUtil.putString(mContext, PK_UD_TARGET_CLOUD_VERSION, "");
        PrefsUtil.putString(mContext, PK_UD_DOWNLOAD_URL, "");
        PrefsUtil.putString(mContext, PK_UD_DOWNLOAD_MD5, "");
        PrefsUtil.putBoolean(mContext, PK_UD_FROM_GOOGLEPLAY, true);
        PrefsUtil.putBoolean(mContext, PK_UD_UPD_FORCE, false);
        PrefsUtil.putString(mContext, PK_UD_DESC, "");
        PrefsUtil.putString(mContext, PK_UD_TITLE, "");
        PrefsUtil.putString(mContext, PK_UD_IMG_PATH, "");
        PrefsUtil.putString(mContext, PK_UD_APK_PATH, "");
    }
    
    /**
     * 是否是新的版本
     */
    public boolean hasNewVersion() {
        // The result is true when the saved version equals the running build's name. Example:
        // running "1.2" with saved "1.2" gives true, while saved "" or null gives false.
        // localVersion is set by parseIntent on an update flag and by persist, and cleared by the
        // clear methods.
        Log.d(TAG, "[update] saved version: " + localVersion + " locale version: " + localVersionName
                + ", has new version? " + localVersionName.equals(localVersion));
        return localVersionName.equals(localVersion);
    }
    
    /**
     * 是否是强制升级
     */
    public boolean isForceUpdate() {
        Log.d(TAG, "[update] force=" + force);
        boolean ret;
        // Requires both a recorded update for this build and the force flag, so a stale force flag
        // after clearLocalVersion does not count.
        if (hasNewVersion() && force) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * 利用升级版本号和描述生成一个 token
     */
    private String makeToken(){
        // Appending a null field adds the text "null". For example, targetVersion "2.0" and
        // description "Fixes" hash the string "2.0Fixes".
        StringBuilder builder = new StringBuilder();
        builder.append(targetVersion).append(description);
        String stringTobeEnc = builder.toString();
        Log.d(TAG, "<makeToken> -> before:" + stringTobeEnc);
        String ret;
        if (stringTobeEnc == null) {
            ret = null;
        } else {
            // The MD5 digest bytes are turned into a hex string, which is what persist stores and
            // isRecentlyNotified compares.
            ret = HexUtil.bytesToHex(RegisterMethod.computeDigest("MD5", stringTobeEnc.getBytes()));
        }
        Log.d(TAG, "<makeToken> -> after:" + ret);
        return ret;
    }
    
    /**
     * 解析升级的intent，判断apk是否需要升级。
     * 
     * 根据 intent里的数据初始化一个{@link UpgradeInfo}。 有新版本时把该对象的 localVersion字段设为
     * 本地 的 version name
     * 
     * <br/>解析成功，则可以调用{@link #hasNewVersion()}判断本次是否有新的版本
     * 
     * @param intent intent
     * @return true表示 解析完成；intent为null时抛出异常
     */
    public boolean parseIntent(Intent intent) {
        Log.i("Guru.UpgradeParse", "开始解析参数");
        
        if (intent != null) {
            Log.d("Guru.UpgradeParse", intent.toString());
            byte type = intent.getByteExtra(EX_UD_TYPE, (byte) 0x80);
            Log.d("Guru.UpgradeParse", "parseIntent type=" + type);
            // Echoes the request tag, which UpgradeManager compares with its own to spot a manual
            // check.
            tag = intent.getIntExtra("tag", 0);
            hasUpdate = RegisterMethod.isFlagSet(type);
            // 0x80 is the sign bit of the byte, so any negative type value, such as (byte) 0xC0,
            // marks the upgrade as forced.
            force = (type & 0x80) != 0;
            
            // When neither flag is set, the previously loaded fields are kept and the method still
            // returns true.
            if (hasUpdate || force) {
                reset();
                
                targetVersion = intent.getStringExtra(EX_UD_VERSION);
                downloadUrl = intent.getStringExtra(EX_UD_URL);
                // The MD5 arrives as raw bytes and is stored as hex; a missing extra becomes an
                // empty string.
                byte[] md5bytes = intent.getByteArrayExtra(EX_UD_MD5);
                Log.d("Guru.UpgradeParse","md5:"+md5bytes);
                if (md5bytes != null) {
                    this.md5 = HexUtil.bytesToHex(md5bytes);
                } else {
                    this.md5 = "";
                }
                // True when the type is exactly 0x80 or has bit 0x40. For example, 0xC0 gives true
                // and 0x90 gives false. The account check below can still turn it off.
                fromGooglePlay = ((type == (byte) 0x80) || (type & 0x40) != 0);
                title = intent.getStringExtra(EX_UD_TITLE);
                description = intent.getStringExtra(EX_UD_DESC);
                dialogImagePath = intent.getStringExtra(EX_UD_DLG_IMG);
                notifyImagePath = intent.getStringExtra(EX_UD_NTF_IMG);
    
                // A force-only payload leaves localVersion as loaded, so hasNewVersion depends on
                // earlier state.
                if (hasUpdate) {
                    localVersion = localVersionName;
                }
                if (!Libs.hasGoogleAccount(mContext)) {
                    Log.d("Guru.UpgradeParse", "[update] no google account");
                    fromGooglePlay = false;
                }
                
                // When both bits are set, DIALOG wins. When neither is set, notifyType keeps its
                // old value, because reset does not clear it.
                if ((type & 0x10) != 0) {
                    notifyType = NotifyType.DIALOG;
                } else if ((type & 0x20) != 0) {
                    notifyType = NotifyType.NOTIFICATION;
                }
                Log.d("Guru.UpgradeParse", "[update] [parseIntent] " + this.toString());
            }
            return true;
        } else {
            throw new RuntimeException("[update] intent is null.");
        }
    }
}
