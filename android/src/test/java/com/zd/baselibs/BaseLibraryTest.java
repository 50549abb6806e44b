/*
 * Runs Robolectric tests against the base library's permission dialogs, its Rx error handlers, its
 * click throttle and La's onPreviewFrame. Each test uses an Activity built for its test instance.
 * It clicks dialog buttons or feeds inputs, then idles the main looper so that queued work has
 * run. Only then does it check dialogs, toasts, started activities or received messages. Expected
 * dialog text is rebuilt from Permission.transformText through names(), and toast text is dug out
 * of the toast's view by text().
 */
package com.zd.baselibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.hms.scankit.p.Aa;
import com.huawei.hms.scankit.p.Ka;
import com.huawei.hms.scankit.p.La;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.RequestExecutor;
import com.zd.baselibs.api.NetworkConnectException;
import com.zd.baselibs.api.ResponseException;
import com.zd.baselibs.api.ServerConnectException;
import com.zd.baselibs.utils.permission.PermissionUtil;
import com.zd.baselibs.utils.permission.RuntimeRationale;
import com.zd.baselibs.utils.rx.RxErrorHandleUtil;
import com.zd.baselibs.utils.rx.ThrottleFirstTransformer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;
import me.jessyan.rxerrorhandler.core.RxErrorHandler;

@RunWith(RobolectricTestRunner.class)
public class BaseLibraryTest {
    private static final List<String> PERMISSIONS = Arrays.asList(Permission.CAMERA, Permission.RECORD_AUDIO);
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own Activity,
     * already taken through setup() so that dialogs can show on it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Drains the tasks queued on the main looper; the button clicks, toasts and handler messages
     * in these tests are checked only after this has run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the permission list the way the dialogs print it: two display names joined by a
     * newline, so names X and Y give "X\nY". The assertFalse checks that transformText returns
     * readable names rather than the raw permission strings.
     */
    private String names() {
        List<String> names = Permission.transformText(activity, PERMISSIONS);
        assertEquals(2, names.size());
        assertFalse(names.contains(Permission.CAMERA));
        return names.get(0) + "\n" + names.get(1);
    }

    @Test
    public void handleAlwaysDeniedShowsAWarningThatLeadsToSettings() {
        PermissionUtil.handleAlwaysDenied(activity, PERMISSIONS);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The warning cannot be cancelled, so the user has to pick one of the two buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("警告", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("您拒绝授权以下权限：\n\n" + names() + "\n\n这将导致程序无法正常运行，请到“设置”中手动允许",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The negative button only closes the dialog and starts no activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A fresh dialog is needed because the first one was dismissed; this time the positive
        // button must start the permission library's PermissionActivity.
        PermissionUtil.handleAlwaysDenied(activity, PERMISSIONS);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("com.yanzhenjie.permission.PermissionActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showRationaleContinuesOrCancelsTheRequest() {
        // calls[0] counts execute and calls[1] counts cancel; an array lets the anonymous class
        // change the counts.
        int[] calls = new int[2];
        RequestExecutor executor = new RequestExecutor() {
            public void execute() {
                calls[0]++;
            }

            public void cancel() {
                calls[1]++;
            }
        };
        new RuntimeRationale().showRationale(activity, PERMISSIONS, executor);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为保证程序能正常运行，请务必授权以下权限：\n\n" + names(), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The positive button must continue the request once and never cancel it, giving {1, 0};
        // the negative click below adds only a cancel, giving {1, 1}.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new int[]{1, 0}, calls);

        new RuntimeRationale().showRationale(activity, PERMISSIONS, executor);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertArrayEquals(new int[]{1, 1}, calls);
    }

    /** The text of the toast that the handler shows for the error. */
    private static String toast(RxErrorHandler handler, Throwable error) {
        handler.handleError(error);
        idle();
        Toast toast = ShadowToast.getLatestToast();
        // Every error, whatever its type, is shown as a short toast.
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        return text(toast.getView());
    }

    /**
     * Searches depth-first for the first TextView under the toast's view, which may be a layout
     * wrapping the message, and returns null when there is none.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // The instanceof test in the condition ends the loop at once for a view that is neither a
        // TextView nor a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = text(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void viewErrorHandlerCancelsLoadingThenToasts() {
        List<Integer> toastsBeforeCancel = new ArrayList<>();
        // The callback records how many toasts had been shown when loading was cancelled; getting
        // 0, 1, 2, 3 across four errors proves that each cancel came before that error's toast.
        RxErrorHandler handler = RxErrorHandleUtil.getViewErrorHandler(() -> toastsBeforeCancel.add(ShadowToast.shownToastCount()));
        assertEquals("网络不可用", toast(handler, new NetworkConnectException("网络不可用")));
        // A server connection error shows fixed text instead of its own message, while the other
        // errors show their message.
        assertEquals("连接服务器失败", toast(handler, new ServerConnectException("超时")));
        assertEquals("登录已过期", toast(handler, new ResponseException("登录已过期")));
        assertEquals("未知错误", toast(handler, new IllegalStateException("未知错误")));
        assertEquals(Arrays.asList(0, 1, 2, 3), toastsBeforeCancel);
    }

    @Test
    public void errorHandlerToastsWithoutAView() {
        // Built without a cancel callback, the handler still turns the same errors into the same
        // toasts.
        RxErrorHandler handler = RxErrorHandleUtil.getErrorHandler();
        assertEquals("网络不可用", toast(handler, new NetworkConnectException("网络不可用")));
        assertEquals("连接服务器失败", toast(handler, new ServerConnectException("超时")));
        assertEquals("登录已过期", toast(handler, new ResponseException("登录已过期")));
    }

    @Test
    public void throttleFirstLetsTheFirstItemOfEachSecondThrough() {
        PublishSubject<Integer> clicks = PublishSubject.create();
        TestObserver<Integer> observer = clicks.compose(new ThrottleFirstTransformer<>()).test();
        // Timeline: 1 at 0 ms passes and 2 at 0 ms is dropped; 3 at 600 ms falls inside the window
        // and is dropped; 4 at 1100 ms comes after the window and passes. idleFor moves the main
        // looper's clock, and the test relies on the throttle timing against that clock.
        clicks.onNext(1);
        clicks.onNext(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        clicks.onNext(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        observer.assertValues(1);
        clicks.onNext(4);
        observer.assertValues(1, 4);
    }

    @Test
    public void previewFrameGoesToTheCallbackAndTheHandler() {
        List<byte[]> frames = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        Ka owner = new Ka();
        Aa.d callback = data -> {
            // The callback runs inside onPreviewFrame, before idle() lets the handler see any
            // message, so messages is still empty whenever a frame arrives.
            assertTrue(messages.isEmpty());
            frames.add(data);
        };
        byte[] frame = {1, 2, 3};
        // With owner.b still null, the test expects the frame to reach only the callback.
        new La(owner, callback).onPreviewFrame(frame, null);
        assertEquals(Arrays.asList(frame), frames);

        owner.b = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // The message is copied because the looper recycles it once handleMessage returns,
                // which would clear what and obj before the checks run.
                messages.add(Message.obtain(message));
            }
        };
        new La(owner, callback).onPreviewFrame(frame, null);
        // The second frame has already reached the callback; the two messages arrive only after
        // idle().
        assertEquals(2, frames.size());
        idle();
        assertEquals(2, messages.size());
        assertEquals(R.interpolator.btn_radio_to_on_mtrl_animation_interpolator_0, messages.get(0).what);
        // Only the first message is checked for a fixed string in obj; the second is checked by
        // what alone.
        assertEquals("MLKitCamera", messages.get(0).obj);
        assertEquals(R.interpolator.fast_out_slow_in, messages.get(1).what);
    }
}
