package unnamed;

import android.os.Build;

import java.util.Locale;

public final class UserAgentHelper {

    private static String userAgent = null;

    public static synchronized String getUserAgent() {
        if (userAgent != null) {
            return userAgent;
        }

        StringBuilder buffer = new StringBuilder();
        // NOTE: DO NOT EDIT unless you know what you are doing!
        buffer.append("Mozilla/5.0 (Linux; Android ");
        String version = Build.VERSION.RELEASE;
        if (version.length() > 0) {
            buffer.append(version);
        } else {
            // default to "1.0"
            buffer.append("1.0");
        }
        buffer.append("; ");
        Locale locale = Locale.getDefault();
        buffer.append(locale.toString());
        buffer.append("; ");
        String model = Build.MODEL;
        if (model.length() > 0) {
            buffer.append(model);
        }
        buffer.append(" Build/");
        buffer.append(Build.ID);
        buffer.append(") AppleWebKit/537.36 (KHTML, like Gecko)");
        buffer.append(" Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
        return userAgent = filterPrintable(buffer.toString());
    }
    
    private static String filterPrintable(final String source) {
        StringBuilder ret = new StringBuilder();
        for (int index = 0; index < source.length(); ++index) {
            char ch;
            if ((ch = source.charAt(index)) >= 0x20 && ch <= 0x7E)
                ret.append(ch);
        }
        return ret.toString();
    }

}
