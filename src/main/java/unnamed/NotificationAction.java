/*
 * Holds one notification button as three final fields: its icon id, its title and the
 * PendingIntent sent when it is tapped.
 */
package unnamed;

import android.app.PendingIntent;

/**
 * 通知栏上的一个操作按钮。
 */
public final class NotificationAction {
    public final int icon;
    public final CharSequence title;
    public final PendingIntent intent;

    public NotificationAction(int icon, CharSequence title, PendingIntent intent) {
        this.icon = icon;
        this.title = title;
        this.intent = intent;
    }
}
