/*
 * Plain holder of the settings for one status-bar notification: id, silent flag, small and large
 * icons, the big-picture title and summary, the normal title and summary, ticker and content text,
 * and the click and dismiss PendingIntents. Every field is public and mutable, and autoCancel
 * starts as true.
 */
package unnamed;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * 通知栏的相关初始化参数类<br/>
 */
public final class NotificationInfo {
	
	/**
	 * 通知被点击后消失
	 */
	public boolean	autoCancel		= true;

	public int notifyId;
	/**
	 * 静默推送
	 */
	public boolean isSilent = false;
	/**
	 * 大图
	 */
	public Bitmap bigPic;
	/**
	 * 大图的标题
	 */
	public String bigTitle;
	/**
	 * 大图的内容
	 */
	public String bigSummary;
	/**
	 * 小图的资源文件ID
	 */
	public int smallIconResId;
	/**
	 *  通知栏item左侧展示大图
	 */
	public Bitmap largeIcon;
	/**
	 * 通知栏的tips
	 */
	public String ticker;
	/**
	 * 通知栏右下角的内容
	 */
	public String contentInfo;
	/**
	 * 正常通知下，通知栏展示的title
	 */
	public String normalTitle;
	/**
	 * 普通通知栏的内容
	 */
	public String normalSummary;
	/**
	 * 点击后的操作
	 */
	public PendingIntent clickIntent = null;

	public PendingIntent dismissIntent = null;
	
	@Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Object.toString supplies the class name and identity hash, so log lines from different
        // instances can be told apart.
        builder.append(super.toString());
        builder.append("{notifyId:").append(notifyId);
        builder.append(", bigPic:").append(bigPic);
        builder.append(", bigTitle:").append(bigTitle);
        builder.append(", bigSummary:").append(bigSummary);
        builder.append(", smallIconResId:").append(smallIconResId);
        builder.append(", largeIcon:").append(largeIcon);
        builder.append(", ticker:").append(ticker);
        builder.append(", contentInfo:").append(contentInfo);
        builder.append(", normalTitle:").append(normalTitle);
        builder.append(", normalSummary:").append(normalSummary);
        // isSilent and dismissIntent are not part of this text, so two objects that differ only in
        // those fields print the same apart from the identity hash.
        builder.append(", isAutoCancel:").append(autoCancel);
        builder.append(", onClickintent:").append(clickIntent);
        builder.append("}");
        return builder.toString();
    }
}
