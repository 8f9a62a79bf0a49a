/*
 * Robolectric tests that run MainActivity against a local Backend HTTP server and check what the
 * user would see. Covered areas are the loading screen, the countdown launch image, which domain
 * is chosen and saved, the blocking dialog, the web view's clients and the in-app buttons. Most
 * tests call start or Start.launch, which keeps the server in the backend field and returns once a
 * URL has loaded or a dialog has appeared; stopBackend then stops that server after each test.
 * Timed behaviour moves forward only when idleFor advances the main looper. Web view callbacks are
 * called directly through the ShadowWebView's clients.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanlenor.app.databinding.ActivityMainBinding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the current test's server, whether set by start or assigned directly by a test that
     * builds its own Backend, so that stopBackend can always reach it.
     */
    Backend backend;

    /**
     * Always launches in ENV.PACKAGE. A launchScreenTime of 0 is used by the tests that do not
     * look at the launch image.
     */
    MainActivity start(int launchScreenTime, String... settings) throws Exception {
        backend = new Backend(settings);
        return Start.launch(backend, launchScreenTime, MainActivity.ENV.PACKAGE);
    }

    @After
    public void stopBackend() {
        // JUnit makes a new instance for each test, so the field stays null in the view-binding
        // test, which builds no server. A delay of 0 stops the server without waiting, which frees
        // its port at once.
        if (backend != null) {
            backend.server.stop(0);
        }
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due in that span;
     * countdowns and fades move forward only through this.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsFullScreenLoading() throws Exception {
        MainActivity activity = start(0);
        // FLAG_FULLSCREEN is a single bit of flags, so the mask tests it whatever other flags are
        // set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, visibility(activity, R.id.imageLoading));
        assertNotNull(activity.findViewById(R.id.imageLoading).getAnimation());
        assertEquals(View.VISIBLE, visibility(activity, R.id.textLoading));
        assertEquals(View.GONE, visibility(activity, R.id.launchImage));
        assertEquals(View.GONE, visibility(activity, R.id.launchClose));
    }

    @Test
    public void launchScreenCountsDownAndFadesAtTheEndOrOnClick() throws Exception {
        MainActivity activity = start(3);
        assertEquals(View.VISIBLE, visibility(activity, R.id.launchImage));
        // The starting count is read from the label rather than assumed; for example, "3秒 ｜ 关闭"
        // splits to "3". This requires the label to begin with the number.
        int seconds = Integer.parseInt(text(activity, R.id.launchClose).split("秒")[0]);
        assertEquals(seconds + "秒 ｜ 关闭", text(activity, R.id.launchClose));
        // One second of looper time should lower the count by exactly one, for example from 3 to
        // 2.
        idleFor(1000);
        assertEquals((seconds - 1) + "秒 ｜ 关闭", text(activity, R.id.launchClose));
        // With a count of 3, the 4000 ms that follow cover the remaining 2 s plus the fade, after
        // which both views are expected to be gone.
        idleFor(4000);
        assertEquals(View.GONE, visibility(activity, R.id.launchImage));
        assertEquals(View.GONE, visibility(activity, R.id.launchClose));

        // A second launch reuses the same backend to test the close button: a click should end the
        // launch screen within 500 ms without waiting for the count to finish.
        activity = Start.launch(backend, 3, MainActivity.ENV.PACKAGE);
        activity.findViewById(R.id.launchClose).performClick();
        idleFor(500);
        assertEquals(View.GONE, visibility(activity, R.id.launchImage));
        assertEquals(View.GONE, visibility(activity, R.id.launchClose));
    }

    @Test
    public void domainFromPackageUrlIsPingedSavedAndOpened() throws Exception {
        MainActivity activity = start(0);
        // Backend puts base() DES-encrypted in the "data" field of /pack.json. The page loaded is
        // therefore base() plus "/m/#/", and the same base is expected to be saved, still
        // encrypted, under "domains" in "my_prefs".
        assertEquals(backend.base() + "/m/#/", Start.web(activity).getLastLoadedUrl());
        assertEquals(backend.base(), DES.decrypt(activity.getSharedPreferences("my_prefs", 0).getString("domains", null)));
        // containsAll ignores order and repeats. A 404 from /api/api/version, the version ping, is
        // what the ping-down setting produces in the retry test.
        assertTrue(backend.requests.containsAll(Arrays.asList("/pack.json", "/api/api/version")));
    }

    @Test
    public void savedDomainIsUsedWithoutAskingPackageUrl() throws Exception {
        // The server is built by hand so that the preference can hold its base before launch.
        // package-down makes /pack.json answer 404, yet the test expects no request for it at all.
        backend = new Backend("package-down");
        // Uses the same application the activity gets, so both see the same "my_prefs". commit
        // writes synchronously, so the value is in place before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", 0).edit()
                .putString("domains", Backend.encrypt(backend.base())).commit();
        MainActivity activity = Start.launch(backend, 0, MainActivity.ENV.PACKAGE);
        assertEquals(backend.base() + "/m/#/", Start.web(activity).getLastLoadedUrl());
        assertFalse(backend.requests.contains("/pack.json"));
    }

    @Test
    public void ossFallbackSkipsAnEntryThatDoesNotDecrypt() throws Exception {
        // package-down sends the search to /oss.json, and bad-entry puts "not-des" ahead of the
        // good entry there. Opening the site via /oss/pack.json shows that the first entry was
        // passed over.
        MainActivity activity = start(0, "package-down", "bad-entry");
        assertEquals(backend.base() + "/m/#/", Start.web(activity).getLastLoadedUrl());
        assertTrue(backend.requests.containsAll(Arrays.asList("/pack.json", "/oss.json", "/oss/pack.json")));
        // decrypt returns null both for input it cannot decode or decrypt and for null itself.
        assertNull(DES.decrypt("not-des"));
        assertNull(DES.decrypt(null));
    }

    @Test
    public void failingPingsRetryThenTheDialogOpensTheServiceUrl() throws Exception {
        MainActivity activity = start(0, "ping-down");
        // ping-down makes every ping answer 404. /pack.json is then expected once, plus once for
        // each of retryTimes retries; a retryTimes of 3, for example, would give 4 requests.
        assertEquals(1 + activity.retryTimes, Collections.frequency(backend.requests, "/pack.json"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        assertEquals("该地区目前无法访问，请使用VPN或者联系客服！！！", shadowOf(dialog).getMessage().toString());
        // The dialog is not cancelable, so neither the back key nor a touch outside it may close
        // the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("联系客服", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click reaches its listener through a message posted to the main looper,
        // which runs here only when idled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URL comes from the "service" field of the package JSON, which Backend sets to the
        // encrypted base() plus "/service".
        assertEquals(backend.base() + "/service", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogWithoutServiceUrlHasNoButton() throws Exception {
        // With both /pack.json and /oss.json answering 404, no package JSON is read, so there is
        // no service URL. The message then ends in two exclamation marks instead of three, and the
        // button is hidden.
        start(0, "package-down", "oss-down");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该地区目前无法访问，请使用VPN或者联系客服！！", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void withGzTheSpinnerWaitsForTheBridge() throws Exception {
        MainActivity activity = start(0);
        ShadowWebView web = Start.web(activity);
        assertTrue(Start.view(activity).getSettings().getJavaScriptEnabled());
        // The expected suffix includes its leading space.
        assertTrue(Start.view(activity).getSettings().getUserAgentString().endsWith(" webViewInApp"));
        // home is hidden without the "self" setting; the in-app test shows it once that setting is
        // on.
        assertEquals(View.GONE, visibility(activity, R.id.home));
        // When the gz config has loaded, progress 100 alone must leave the spinner showing. It is
        // hidden only after NativeCloseLoading is called on the object registered as JsBridge,
        // which is expected to be the activity itself.
        web.getWebChromeClient().onProgressChanged(Start.view(activity), 100);
        idleFor(1000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.imageLoading));
        ((MainActivity) web.getJavascriptInterface("JsBridge")).NativeCloseLoading();
        idleFor(1000);
        assertEquals(View.GONE, visibility(activity, R.id.imageLoading));
        assertEquals(View.GONE, visibility(activity, R.id.textLoading));
    }

    @Test
    public void withoutGzTheProgressShowsAndClosesAt100() throws Exception {
        // gz-down makes any path ending in /m/default.gz answer 404. The site still opens, but
        // progress is then shown as a percentage, for example 60 as "60%", and the spinner closes
        // at 100 once the looper runs.
        MainActivity activity = start(0, "gz-down");
        assertEquals(backend.base() + "/m/#/", Start.web(activity).getLastLoadedUrl());
        Start.web(activity).getWebChromeClient().onProgressChanged(Start.view(activity), 60);
        assertEquals("60%", text(activity, R.id.textLoading));
        Start.web(activity).getWebChromeClient().onProgressChanged(Start.view(activity), 100);
        idleFor(1000);
        assertEquals(View.GONE, visibility(activity, R.id.imageLoading));
    }

    @Test
    public void withoutTheConfigTheSiteStillOpens() throws Exception {
        // config-down makes GetAllBasicWebsiteConfiguration answer 404; the page is still expected
        // to load.
        MainActivity activity = start(0, "config-down");
        assertEquals(backend.base() + "/m/#/", Start.web(activity).getLastLoadedUrl());
    }

    @Test
    public void linksOtherThanDomainOpenInAnotherApp() throws Exception {
        MainActivity activity = start(0);
        android.webkit.WebViewClient client = Start.web(activity).getWebViewClient();
        // false means the web view keeps the domain itself. Any other http link should be passed
        // to a started activity whose data is that link.
        assertFalse(client.shouldOverrideUrlLoading(Start.view(activity), activity.domain));
        assertTrue(client.shouldOverrideUrlLoading(Start.view(activity), "https://example.org/a"));
        assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(Start.view(activity), "weixin://pay");
        assertEquals("未安装该应用", ShadowToast.getTextOfLatestToast());

        // A one-element array lets the anonymous handler record the call, because a local captured
        // by an inner class must be effectively final.
        boolean[] cancelled = {false};
        // An SSL_UNTRUSTED error with no certificate is expected to make the client call cancel
        // rather than proceed.
        client.onReceivedSslError(Start.view(activity), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, activity.domain));
        assertTrue(cancelled[0]);
    }

    @Test
    public void inAppModeButtonsTitleAndDownloads() throws Exception {
        // "self" adds an android_self entry to the site configuration. With it, the three buttons
        // and the title are all expected to be visible.
        MainActivity activity = start(0, "self");
        ShadowWebView web = Start.web(activity);
        for (int id : new int[]{R.id.home, R.id.refresh, R.id.back, R.id.textView}) {
            assertEquals(View.VISIBLE, visibility(activity, id));
        }
        // The web view is expected to be 140 px shorter than the display; a 1920 px display, for
        // example, gives 1780.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels - 140,
                activity.findViewById(R.id.webview).getLayoutParams().height);
        activity.findViewById(R.id.home).performClick();
        // Home and refresh navigate through evaluated JavaScript, which is why the shadow's last
        // evaluated script is checked rather than the last loaded URL.
        assertEquals("javascript:location.href='" + activity.domain + "'", web.getLastEvaluatedJavascript());
        activity.findViewById(R.id.refresh).performClick();
        assertEquals("javascript:location.href=location.href", web.getLastEvaluatedJavascript());
        activity.findViewById(R.id.back).performClick();
        // The shadow's canGoBack starts out false, so the first click must not call goBack; after
        // setCanGoBack(true), one click gives one call.
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        activity.findViewById(R.id.back).performClick();
        assertEquals(1, web.getGoBackInvocations());

        // The download is expected to start an activity with the file's URL and also to go back
        // once more in the web view, taking the count from 1 to 2.
        web.getDownloadListener().onDownloadStart("https://example.org/app.apk", "", "", "", 0);
        assertEquals("https://example.org/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(2, web.getGoBackInvocations());
    }

    @Test
    public void fileInputOpensThePickerAndItsResultReachesThePage() throws Exception {
        MainActivity activity = start(0);
        AtomicReference<Uri[]> page = new AtomicReference<>();
        // page::set receives whatever array the activity hands to the page's callback; the chooser
        // params are passed as null.
        Start.web(activity).getWebChromeClient().onShowFileChooser(Start.view(activity), page::set, null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(MainActivity.CHOOSER_REQUEST, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // pick answers the picker with RESULT_OK and this uri, which must reach the callback as
        // the first element of the array.
        Start.pick(activity, picked);
        assertEquals(picked, page.get()[0]);
    }

    @Test
    public void backKeyGoesBackElseMovesToBackground() throws Exception {
        MainActivity activity = start(0);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no history, the back key is consumed (true) and the task moves to the background.
        // Once canGoBack is true, the same key calls goBack instead.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(0, Start.web(activity).getGoBackInvocations());
        Start.web(activity).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, Start.web(activity).getGoBackInvocations());
    }

    @Test
    public void normalEnvironmentSkipsTheDomainSearch() throws Exception {
        // Exactly one request is expected: the gz config under /m4/, with its double slash exactly
        // as sent. There is no /pack.json request and no ping, and the loaded URL is the domain
        // that Start.launch sets.
        backend = new Backend();
        MainActivity activity = Start.launch(backend, 0, MainActivity.ENV.NORMAL);
        assertEquals(Collections.singletonList("/m4//m/default.gz"), backend.requests);
        assertEquals(backend.base() + "/m4/#/", Start.web(activity).getLastLoadedUrl());
    }

    @Test
    public void viewBindingGivesEveryViewOrNamesTheMissingOne() throws Exception {
        // Inflates from the application context, with no activity or backend involved.
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        ActivityMainBinding binding = ActivityMainBinding.inflate(inflater);
        assertTrue(binding.getRoot() instanceof ConstraintLayout);
        // ids and views are parallel arrays: index i of one belongs to index i of the other.
        int[] ids = {R.id.back, R.id.home, R.id.imageLoading, R.id.launchClose, R.id.launchImage, R.id.refresh,
                R.id.textLoading, R.id.textView, R.id.webview};
        View[] views = {binding.back, binding.home, binding.imageLoading, binding.launchClose, binding.launchImage,
                binding.refresh, binding.textLoading, binding.textView, binding.webview};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], views[i].getId());
        }
        ViewGroup root = binding.getRoot();
        // Once textView is removed, bind cannot find a required id and is expected to throw
        // NullPointerException, whose message names the full resource id.
        root.removeView(binding.textView);
        try {
            ActivityMainBinding.bind(root);
            // This is thrown only if bind returns normally. AssertionError is not a
            // NullPointerException, so the catch below does not swallow it.
            throw new AssertionError("bind gave a binding without textView");
        } catch (NullPointerException e) {
            assertEquals("Missing required view with ID: com.lanlenor.app:id/textView", e.getMessage());
        }
    }
}
