/*
 * Implements AndPermission's Rationale. When a request needs an explanation, the user sees a
 * dialog listing the requested permissions, and the choice is passed back to the pending request
 * through its RequestExecutor.
 */
package com.zd.baselibs.utils.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * 权限申请说明提示框，可选择继续授权或拒绝
 */
public final class RuntimeRationale implements Rationale<List<String>> {

    /**
     * Each button ends in exactly one executor call, and the dialog cannot be dismissed any other
     * way. So a shown rationale always either resumes or cancels the request.
     */
    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
        String message = "为保证程序能正常运行，请务必授权以下权限：\n\n";
        message += TextUtils.join("\n", Permission.transformText(context, permissions));
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("警告")
                .setMessage(message)
                .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resumes the pending request, so the system permission prompt is shown
                        // again.
                        executor.execute();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Abandons the pending request instead of asking again.
                        executor.cancel();
                    }
                }).show();
    }
}
