/*
 * The start: the Android host's part, not a test. Runs MainActivity in Robolectric as Android starts
 * it, its packageUrl, packageUrl2 (and domain, for ENV.NORMAL) pointed at the Backend stand-in, lets
 * the main looper and the app's own threads run until the site is loaded or the warning dialog shows
 * (60 s at most), then prints what a user would see. Settings, in -Dstart="...":
 *   launch=N   launchScreenTime      normal    ENVIRONMENT = ENV.NORMAL      again   a second start
 *   stub=a,b   the Backend's settings
 *   act=a,b    the user's or the page's part, in turn: wait:SECONDS, click:VIEW_ID, key (back key),
 *              history (the page has history), progress:N, bridge (JsBridge.NativeCloseLoading),
 *              link:URL, noapp (no app takes a link), ssl, download:URL, upload:URI, service
 *              (the dialog's button)
 */
package com.lanlenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String word : System.getProperty("start", "").trim().split("\\s+")) {
            String[] pair = word.split("=", 2);
            settings.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        Backend backend = new Backend(settings.getOrDefault("stub", "").split(","));
        int launch = Integer.parseInt(settings.getOrDefault("launch", "0"));
        MainActivity.ENV env = settings.containsKey("normal") ? MainActivity.ENV.NORMAL : MainActivity.ENV.PACKAGE;
        MainActivity activity = launch(backend, launch, env);
        show(activity);
        for (String act : settings.getOrDefault("act", "").split(",")) {
            if (!act.isEmpty()) {
                System.out.println("> " + act);
                play(activity, act);
                show(activity);
            }
        }
        if (settings.containsKey("again")) {
            System.out.println("> second start");
            show(launch(backend, launch, env));
        }
        backend.server.stop(0);
    }

    /** Starts MainActivity against the backend; returns once the site is loaded or the dialog shows. */
    static MainActivity launch(Backend backend, int launchScreenTime, MainActivity.ENV env) throws InterruptedException {
        // On a device, an activity's fields cannot be set before onCreate. Here they are written
        // on the instance after buildActivity and before setup runs create, start and resume, so
        // the activity sees the backend's URLs.
        MainActivity.ENVIRONMENT = env;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.get();
        activity.packageUrl = backend.base() + "/pack.json";
        activity.packageUrl2 = backend.base() + "/oss.json";
        activity.domain = backend.base() + "/m4/#/";
        activity.launchScreenTime = launchScreenTime;
        ShadowAlertDialog.reset();
        controller.setup();
        long end = System.currentTimeMillis() + 60000;
        // Unlike a device, whose main looper runs by itself, Robolectric's looper here runs posted
        // work only when idled. The loop idles it every 10 ms until a URL loads or a dialog shows,
        // giving up after 60000 ms.
        while (web(activity).getLastLoadedUrl() == null && ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    /** The system WebView that the X5 WebView falls back to here. */
    static android.webkit.WebView view(Activity activity) {
        return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf(view(activity));
    }

    static void play(MainActivity activity, String act) {
        String[] pair = act.split(":", 2);
        String arg = pair.length > 1 ? pair[1] : "";
        ShadowWebView web = web(activity);
        android.webkit.WebView view = view(activity);
        switch (pair[0]) {
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
                break;
            case "click":
                activity.findViewById(activity.getResources().getIdentifier(arg, "id", activity.getPackageName())).performClick();
                break;
            case "key":
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                break;
            case "history":
                web.setCanGoBack(true);
                break;
            case "progress":
                web.getWebChromeClient().onProgressChanged(view, Integer.parseInt(arg));
                break;
            case "bridge":
                ((MainActivity) web.getJavascriptInterface("JsBridge")).NativeCloseLoading();
                break;
            case "link":
                boolean kept = !web.getWebViewClient().shouldOverrideUrlLoading(view, arg);
                System.out.println("  the link " + (kept ? "stays in the web view" : "is handed to the app"));
                break;
            case "noapp":
                shadowOf(activity.getApplication()).checkActivities(true);
                break;
            case "ssl":
                web.getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
                    @Override
                    public void cancel() {
                        System.out.println("  SSL error: the load is cancelled");
                    }
                }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, activity.domain));
                break;
            case "download":
                web.getDownloadListener().onDownloadStart(arg, "", "", "", 0);
                break;
            case "upload":
                web.getWebChromeClient().onShowFileChooser(view,
                        uris -> System.out.println("  the page got " + Arrays.toString(uris)), null);
                pick(activity, Uri.parse(arg));
                break;
            case "service":
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            default:
                throw new IllegalArgumentException(act);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the picker that the app started with uri. The result is read by the device's WebView
     * provider, which Robolectric lacks: a stand-in for it reads the picked uri as Android's does.
     */
    static void pick(Activity activity, Uri uri) {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> method.getName().equals("parseFileChooserResult") && (int) args[0] == Activity.RESULT_OK
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        // Unlike a real WebView provider, this proxy returns the same Statics for every method,
        // whatever its name or arguments. Those Statics answer only parseFileChooserResult with
        // RESULT_OK and give null otherwise. The field is cleared again once the result has been
        // delivered.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(loader,
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    static void show(MainActivity activity) {
        for (String name : new String[]{"imageLoading", "textLoading", "launchImage", "launchClose", "back", "textView", "home", "refresh"}) {
            View v = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            if (v.getVisibility() == View.VISIBLE) {
                System.out.println("  shows " + name + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "")
                        + (v.getAnimation() != null ? " (turning)" : ""));
            }
        }
        ShadowWebView web = web(activity);
        System.out.println("  web view: loaded " + web.getLastLoadedUrl() + ", height "
                + activity.findViewById(R.id.webview).getLayoutParams().height + ", went back " + web.getGoBackInvocations()
                + " times" + (web.getLastEvaluatedJavascript() != null ? ", evaluated " + web.getLastEvaluatedJavascript() : ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage()
                    + (button.getVisibility() == View.VISIBLE ? " | [" + ((TextView) button).getText() + "]" : "")
                    + (dialog.isShowing() ? "" : " (closed)"));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        if (intent != null) {
            System.out.println("  started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
        String saved = activity.getSharedPreferences("my_prefs", 0).getString("domains", "");
        System.out.println("  saved domains: " + saved + (saved.isEmpty() ? "" : " = " + DES.decrypt(saved))
                + (activity.isFinishing() ? "; the app closes" : "") + (shadowOf(activity).isTaskMovedToBack() ? "; moved to the background" : ""));
    }
}
