/*
 * Shows toast messages through a UI helper created once, when the class loads, from the loaded
 * library's configuration. A resource id is first turned into text through the given context.
 */
package unnamed;

import android.content.Context;

import org.ralvitix.GuruLibLoader;
import org.ralvitix.openapi.AbstractGuruUiUtilities;

/**
 * 统一的Toast操作类
 */
public final class ToastHelper {

    private static final AbstractGuruUiUtilities uiUtilities = GuruLibLoader.getInstance().mGuruLibConfigParam.newInstanceGuruUiUtilities();

    public static void showToast(final Context context, final int id) {
        uiUtilities.showToast(context, context.getString(id));
    }

    public static void showToast(final Context context, final String text) {
        uiUtilities.showToast(context, text);
    }

}
