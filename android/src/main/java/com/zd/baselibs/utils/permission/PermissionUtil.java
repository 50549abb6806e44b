/*
 * Shows a warning dialog for runtime permissions that were permanently denied. The dialog lists
 * the permissions by readable name and can send the user to this app's permission settings through
 * AndPermission.
 */
package com.zd.baselibs.utils.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Setting;

import java.util.List;

/**
 * 动态授权工具类
 */
public final class PermissionUtil {

    /**
     * Pass a context that can host a dialog, such as an Activity. Dialogs shown on the application
     * context fail.
     */
    public static void handleAlwaysDenied(Context context, List<String> permissions) {
        String message = "您拒绝授权以下权限：\n\n";
        // Permission.transformText turns the raw permission strings into readable labels, and each
        // label is joined onto its own line.
        message += TextUtils.join("\n", Permission.transformText(context, permissions));
        message += "\n\n这将导致程序无法正常运行，请到“设置”中手动允许";
        // With setCancelable(false), neither the back key nor a tap outside closes the dialog, so
        // only the two buttons end it.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("警告")
                .setMessage(message)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //到设置页面
                        AndPermission.with(context)
                                .runtime()
                                .setting()
                                .onComeback(new Setting.Action() {
                                    @Override
                                    public void onAction() {

                                    }
                                }).start();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }
}
