/*
 * Stands in for the Flutter engine so tests can drive the plugin's method channel in-process.
 * attach and call are shared with FlutterCertificateManagePluginTest. Reply records whichever
 * Result callback the handler invokes, and run is a manual demo whose output is only printed, not
 * asserted.
 */
package com.alvozo.cert.manage.flutter_certificate_manage;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The host example: does what the Flutter engine does for this plugin, under Robolectric. It
 * attaches the plugin with the application context and a messenger, hands method calls to the
 * handler registered for flutter_certificate_manage, prints each reply, and detaches.
 * Run: mvn -B verify -Dtest=PluginHostExample -Dsurefire.failIfNoSpecifiedTests=false -Dcert=FILE
 * (FILE: a Base64 or PEM certificate to parse).
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    /** A reply as the engine would hand it back to Dart. */
    public static class Reply implements MethodChannel.Result {
        /**
         * Holds the success result, or "code: message" text for an error; stays null for
         * notImplemented.
         */
        public Object value;
        /**
         * Stays false when the handler never answers, which the tests check for the delete calls.
         */
        public boolean replied;
        public boolean notImplemented;

        public void success(Object result) {
            value = result;
            replied = true;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = errorCode + ": " + errorMessage;
            replied = true;
        }

        public void notImplemented() {
            notImplemented = true;
            replied = true;
        }

        @Override
        public String toString() {
            return notImplemented ? "notImplemented" : String.valueOf(value);
        }
    }

    /** Attaches a new plugin as the engine does: with a binding of the context and the messenger. */
    public static FlutterCertificateManagePlugin attach(Context context, BinaryMessenger messenger) {
        FlutterCertificateManagePlugin plugin = new FlutterCertificateManagePlugin();
        // The plugin is expected to register its handler on the messenger here, since call looks
        // the handler up by channel name.
        plugin.onAttachedToEngine(new FlutterPluginBinding(context, messenger));
        return plugin;
    }

    /** Hands the call, with its arguments given as name, value pairs, to the channel's handler. */
    public static Reply call(BinaryMessenger messenger, String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate name and value: an odd count throws, and a non-String name fails the
        // cast. A repeated name keeps its last value, and null values are kept.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        Reply reply = new Reply();
        // Throws NullPointerException when no handler is registered, for example after detach. The
        // fields only show replies made before onMethodCall returns.
        messenger.getMethodCallHandler("flutter_certificate_manage").onMethodCall(new MethodCall(method, map), reply);
        return reply;
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterCertificateManagePlugin plugin = attach(context, messenger);
        String cert = System.getProperty("cert");
        // Without the cert property an empty string is parsed, so the demo prints the plugin's
        // failure reply for it.
        cert = cert == null ? "" : new String(Files.readAllBytes(Paths.get(cert)));
        System.out.println("getPlatformVersion: " + call(messenger, "getPlatformVersion"));
        System.out.println("generateCertReq: " + call(messenger, "generateCertReq",
                "certType", "SM2", "pinCode", "123456", "certSys", "CN=Alice,O=Org"));
        System.out.println("getAllCertSn: " + call(messenger, "getAllCertSn"));
        System.out.println("parseCertificateBase64: " + call(messenger, "parseCertificateBase64", "certBase64", cert));
        System.out.println("parseCertificateDercode: " + call(messenger, "parseCertificateDercode"));
        // Detaches with a new binding over the same context and messenger, as the tests do.
        plugin.onDetachedFromEngine(new FlutterPluginBinding(context, messenger));
    }
}
