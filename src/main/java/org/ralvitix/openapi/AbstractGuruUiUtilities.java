package org.ralvitix.openapi;

import android.content.Context;

/**
 * 宿主实现的界面工具类（由 GuruLibConfigParam.Builder.setGuruUiUtilitiesClass 指定）
 */
public abstract class AbstractGuruUiUtilities {

    /**
     * 显示一条 toast 提示
     */
    public abstract void showToast(Context context, String text);
}
