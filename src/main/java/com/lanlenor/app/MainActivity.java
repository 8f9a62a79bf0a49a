/*
 * Shows a full-screen X5 WebView whose start address is found at runtime rather than fixed. In
 * PACKAGE mode a background thread resolves a list of encrypted API hosts from a primary JSON, a
 * cached entry in SharedPreferences or a secondary array JSON. It probes each host with a version
 * request, and the first host answering 200 is cached and becomes `domain`. That host's site
 * configuration may switch `urlJump` off. Then a compressed `default.gz` is downloaded and
 * inflated before `init` builds the WebView on the UI thread. Fields such as `tempDomains`,
 * `alreadyPing`, `alreadyTry` and `domain` are shared state changed by these recursive steps on
 * that one thread, and when the retries run out `showWarnTips` shows a dialog that cannot be
 * dismissed.
 */
package com.lanlenor.app;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    WebView webView;
    TextView textLoading;
    ImageView imageLoading;

    /**
     * Primary source: `getRealDomain` reads its `data` field as one encrypted host and an optional
     * `service` field as a support link; `packageUrl2` is the secondary source, read by
     * `getRealDomain2` as a bracketed array, and an empty value turns that fallback off.
     */
    String packageUrl = "https://pack.example:19876/br-c10qetds.json";
    String packageUrl2 = "https://oss.example/pack-br-c10qetds.json";

    // 启动页展示时长，0表示不展示
    int launchScreenTime = 0;

    /**
     * Address loaded by `init`; `ping` overwrites it with the decrypted host plus `domain_suffix`,
     * while in NORMAL mode only the text before the first '#' is used as the base for the gz
     * download.
     */
    String domain = "https://app.example/m4/#/";
    String domain_suffix = "/m/#/";
    static ENV ENVIRONMENT = ENV.PACKAGE;
    /**
     * True keeps external-app handling of links; `getJumpUrl` sets it false when the site
     * configuration lists `android_self`, which gives in-app navigation and the toolbar.
     */
    boolean urlJump = true;
    /**
     * Candidate hosts, still encrypted; an empty string marks an entry that could not be obtained,
     * and `ping` skips it.
     */
    String[] tempDomains = null;
    /**
     * Counts complete passes of `ping` through `tempDomains`; with `needPingTimes` 1, one
     * exhausted pass re-reads the secondary list and the next one restarts from the primary
     * source.
     */
    int alreadyPing = 0;
    int needPingTimes = 1;
    /**
     * Distinct encrypted support links collected from `service` fields, consumed by
     * `getValidServiceUrl`.
     */
    List<String> serviceUrl = new ArrayList<>();
    /**
     * Bounds how often the whole chain restarts from `packageUrl`; `alreadyTry` is shared by
     * `getRealDomain2` and `ping`, so their retries draw on one budget of five.
     */
    int retryTimes = 5;
    int alreadyTry = 0;

    OkHttpClient httpClient;
    /**
     * Kept as the dialog context for `showWarnTips`, which builds its dialog inside a posted
     * Runnable.
     */
    Context activity;
    Button launchCloseButton;
    ImageView launchImage;
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before `setContentView` so the inflated layout is styled by it.
        setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        setContentView(R.layout.activity_main);
        activity = this;
        //  初始化启动页
        initLaunchScreen();

        // 开始加载页面
        startLoading(false);
        // 初始化内核
        initTbs();

        // Every lookup below is a blocking call, and these ten-second limits per phase bound how
        // long one dead host can stall the chain before it moves to the next candidate.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        // OkHttp `execute()` blocks, and Android rejects network calls on the main thread, so the
        // whole resolution chain runs here and reaches the views only through `runOnUiThread`.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // PACKAGE resolves a working host first; otherwise `domain` is trusted as is and
                // only the gz file is fetched from its base.
                if (ENVIRONMENT == ENV.PACKAGE) {
                    // 获取接口域名
                    getRealDomain(packageUrl, false);

                } else {
                    // 网络请求，加载游戏js配置
                    getGzFile(domain.split("#")[0]);
                }
            }
        }).start();
    }

    /**
     * Sets up the X5 core: download over mobile data is allowed, a minimum core version is
     * required and the loader options are passed in. Initialisation is asynchronous and its
     * callbacks only log, so `init` may load a page before the core is ready.
     */
    public void initTbs() {
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setCoreMinVersion(46110);
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        map.put("use_private_classloader", true);
        QbSdk.initTbsSettings(map);
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                System.out.println("onCoreInitFinished========");
            }

            @Override
            public void onViewInitFinished(boolean b) {
                System.out.println("isX5========" + b);
            }
        });
    }

    /**
     * Runs on the UI thread from `getGzFile`. A null `result` means the gz step failed, and then
     * loading progress drives the spinner; with a result, the spinner stays until the page calls
     * `NativeCloseLoading`.
     */
    public void init(String result) {
        webView = findViewById(R.id.webview);
        // In-app mode shortens the WebView by 140 px to leave room for the toolbar buttons, for
        // example 2340 px of screen height gives a 2200 px WebView.
        if (!urlJump) {
            WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            layoutParams.height = metrics.heightPixels - 140;
            webView.setLayoutParams(layoutParams);
            // 绑定按钮事件
            bindButtons();
        }

        //初始化设置
        initSettings(result == null);
        //加载地址
        webView.loadUrl(domain);
        webView.clearHistory();
    }

    /**
     * Reached from page script through the `JsBridge` object registered in `initSettings`; it
     * arrives on a bridge thread, so it moves to the UI thread and then waits one second before
     * hiding the spinner.
     */
    @JavascriptInterface
    public void NativeCloseLoading() {
        Log.i("NativeCloseLoading", "NativeCloseLoading");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(() -> {
                    closeLoading();
                }, 1000);

            }
        });
    }

    /**
     * 初始化启动页
     */
    private void initLaunchScreen() {
        launchImage = findViewById(R.id.launchImage);
        launchCloseButton = findViewById(R.id.launchClose);
        // With a time of 0 both launch views are removed at once, so the launch image never blocks
        // the page.
        if (launchScreenTime == 0) {
            launchImage.setVisibility(View.GONE);
            launchCloseButton.setVisibility(View.GONE);
        } else {

            launchCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLaunchScreen(false);
                }
            });
            // 自动关闭
            countDown(launchScreenTime);
        }
    }

    /**
     * 展示或关闭启动页
     */
    private void showLaunchScreen(boolean show) {
        if (show) {
            launchImage.setVisibility(View.VISIBLE);
            launchCloseButton.setVisibility(View.VISIBLE);
        } else {
            // Both views fade from half to zero opacity over 300 ms, and removal is scheduled at
            // 400 ms so the views are only set to GONE after the fade ends.
            ObjectAnimator oa = ObjectAnimator.ofFloat(launchImage, "alpha", 0.5f, 0f);
            oa.setDuration(300);
            oa.start();

            ObjectAnimator oa1 = ObjectAnimator.ofFloat(launchCloseButton, "alpha", 0.5f, 0f);
            oa1.setDuration(300);
            oa1.start();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            launchImage.setVisibility(View.GONE);
                            launchCloseButton.setVisibility(View.GONE);
                        }
                    }, 400);
                }
            });
        }
    }

    /**
     * `_showProgress` is true only when the gz content is missing; it decides whether the progress
     * callback shows percentages and hides the spinner.
     */
    private void initSettings(boolean _showProgress) {
        //声明WebSettings子类
        WebSettings webSettings = webView.getSettings();
        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        webSettings.setJavaScriptEnabled(true);

        webSettings.setUseWideViewPort(true);//将图片调整到适合WebView的大小
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(true); //支持缩放
        webView.setFocusable(true);
        webView.setDrawingCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setBlockNetworkImage(false);
        webSettings.setTextZoom(100);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);

        // The added token lets the loaded pages tell from the User-Agent that they run inside this
        // app.
        String userAgent = webSettings.getUserAgentString() + " webViewInApp";
        webSettings.setUserAgentString(userAgent);

        // Mixed-content mode exists from Lollipop on, so older systems skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 允许混合内容
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (urlJump) {
            // 重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
            webView.setWebViewClient(new WebViewClient() {
                //链接跳转都会走这个方法
                @Override
                // 如果不需要其他对点击链接事件的处理返回true，否则返回false
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Only an exact string match with `domain`, or "target:blank", stays in the
                    // WebView; every other address is handed to an ACTION_VIEW intent, and
                    // returning true stops the WebView loading it.
                    if (url.equals(domain) || url.equals("target:blank")) {
                        return false;
                    }

                    // 处理Android下通过a标签打开其他应用
                    try {
                        // A scheme that no installed activity handles throws
                        // ActivityNotFoundException, and the user only sees a short toast.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory("android.intent.category.DEFAULT");
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // 未安装该应用
                        Toast.makeText(getApplicationContext(), "未安装该应用", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // A certificate error aborts that load instead of proceeding.
                    handler.cancel();
                }

            });
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // In-app mode lets the WebView load every link itself.
                    return false;
                }

            });

            // Downloads are passed to an external viewer, and going back leaves the page that
            // started the download.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    Log.e("HEHE", "开始下载");
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    webView.goBack();
                }
            });
        }


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100% the spinner hides after one second, and this closes it only when the gz
                // content was missing.
                if (_showProgress) {
                    textLoading.setText(newProgress + "%");
                    if (newProgress == 100) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closeLoading();
                            }
                        }, 1000);
                    }
                }

            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser request still waiting is answered with null first, so the page's
                // earlier file input is released before the new callback replaces it.
                if (uploadFiles != null) {
                    uploadFiles.onReceiveValue(null);
                    uploadFiles = null;
                }

                uploadFiles = filePathCallback;
                startAlbumActivity();
                // Returning true tells the WebView that the app will answer `uploadFiles`, which
                // happens in `onActivityResult`.
                return true;
            }
        });

        // 开放接口，使 javascript（互动动画）可以调用安卓原生接口
        webView.addJavascriptInterface(this, "JsBridge");

        //开启硬件加速，使用webview的动画更快
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //4.4及以上系统使用此方法
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            //4.4以下系统使用此方法
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Wires the in-app toolbar: home sets `location.href` to `domain`, refresh reassigns the
     * current address, and back uses WebView history. Each starts the spinner at 0%, which closes
     * again through the progress callback or `NativeCloseLoading`.
     */
    private void bindButtons() {
        final Button homeButton, refreshButton, backButton;
        final TextView titleText;
        homeButton = findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("JavascriptInterface")
            @Override
            public void onClick(View v) {
                startLoading(true);
                // The navigation is done by script so the page itself changes location; the
                // callback only logs the returned value.
                webView.evaluateJavascript("javascript:location.href='" + domain + "'", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("TAG", "getPayId onReceiveValue " + value);
                    }
                });
            }
        });
        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("JavascriptInterface")
            @Override
            public void onClick(View v) {
                startLoading(true);
                webView.evaluateJavascript("javascript:location.href=location.href", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.e("TAG", "getPayId onReceiveValue " + value);
                    }
                });
            }
        });
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history the button does nothing and no spinner is shown.
                if (webView.canGoBack()) {
                    startLoading(true);
                    webView.goBack();
                }
            }
        });
        titleText = findViewById(R.id.textView);

        // Now make them visible
        homeButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
    }

    /**
     * Views are looked up again on each call. The spinner turns a full circle every 1.5 s around
     * its centre until `closeLoading` clears the animation; false keeps whatever progress text is
     * already shown.
     */
    private void startLoading(boolean _resetProgress) {
        textLoading = findViewById(R.id.textLoading);
        imageLoading = findViewById(R.id.imageLoading);
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(1500);
        imageLoading.setAnimation(rotateAnimation);
        rotateAnimation.startNow();

        imageLoading.setVisibility(View.VISIBLE);
        textLoading.setVisibility(View.VISIBLE);
        if (_resetProgress) {
            textLoading.setText("0%");
        }
    }

    private void closeLoading() {
        // Clearing the animation stops the endless rotation before the image is hidden.
        imageLoading.setAnimation(null);
        imageLoading.setVisibility(View.GONE);
        textLoading.setVisibility(View.GONE);
    }

    /**
     * @param webUrl 获取真实域名
     */
    private String getRealDomain(String webUrl, boolean returnResult) {
        // With `returnResult` false, a cached host short-circuits the request and goes straight to
        // `ping`; otherwise the JSON's `data` host becomes the only candidate. With true, as
        // `getRealDomain2` calls it, the cache is skipped and the host is returned without
        // probing. Any failure returns null.
        try {
            if (!returnResult) {
                String localDomain = getLocalDomain();
                if (localDomain != null && localDomain.length() > 0) {
                    Log.i("DOMAIN_LOG", "获取到本地备份域名: " + localDomain);
                    tempDomains = new String[]{localDomain};
                    ping(0);
                    return null;
                } else {
                    Log.i("DOMAIN_LOG", "没有缓存主接口域名");
                    Log.i("DOMAIN_LOG", "访问打包域名：" + packageUrl);
                }
            }

            Request request = new Request.Builder().url(webUrl).build();
            Response response = httpClient.newCall(request).execute();
            // `string()` reads and closes the body, and `getString` throws when `data` is missing,
            // which sends the call to the catch.
            String data = response.body().string();
            JSONObject o = new JSONObject(data);
            String res = o.getString("data");
            Log.i("DOMAIN_LOG", data);

            if (o.has("service")) {
                saveServiceUrl(o.getString("service"));
            }


            if (returnResult) {
                return res;
            } else {
                tempDomains = new String[]{res};
                ping(0);
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("DOMAIN_LOG", "打包域名无法访问");
            // Fallback applies only to the primary source: the cached value is split on commas
            // into candidates, and with no cache the secondary list is tried when it is
            // configured.
            if (webUrl.equals(packageUrl)) {
                String localDomain = getLocalDomain();
                if (localDomain != null && localDomain.length() > 0) {
                    Log.i("DOMAIN_LOG", "获取到本地备份域名: " + localDomain);
                    tempDomains = localDomain.split(",");
                    ping(0);
                } else {
                    if (packageUrl2.length() > 0) {
                        getRealDomain2();
                    }
                }
            }

            // The primary source failed and no secondary is configured, so the user gets the
            // region warning.
            if (webUrl.equals(packageUrl) && packageUrl2.equals("")) {
                Log.w("DOMAIN_LOG", "打包域名无法访问，并且没有配置oss域名");
                showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！");
            }
            return null;
        }
    }

    /**
     * Stores the host that passed `ping` in encrypted form, so the next launch can decrypt it
     * again; `apply()` writes in the background.
     */
    private void saveLocalDomain(String domains) {
        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("domains", domains);
        editor.apply();
    }

    private String getLocalDomain() {
        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // A missing key gives "", which is why callers test the length rather than only null.
        String savedString = prefs.getString("domains", "");
        Log.i("getLocalDomains", savedString);
        return savedString;
    }

    /**
     * Removed before each retry so the next `getRealDomain` fetches fresh hosts instead of reusing
     * the cached one that just failed.
     */
    private void deleteLocalDomain() {
        SharedPreferences prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("domains");
        editor.apply();
    }

    private void saveServiceUrl(String url) {
        if (!serviceUrl.contains(url)) {
            serviceUrl.add(url);
        }
    }

    /**
     * Zero links give null and one link is returned unprobed. Otherwise link `i` is decrypted and
     * requested: status 200 returns it, any other status returns the last link, an exception moves
     * to `i + 1`, and going past the end returns the last. For three links, with link 0 throwing
     * and link 1 answering 404, link 2 comes back unprobed.
     */
    private String getValidServiceUrl(int i) {
        try {
            if (serviceUrl.size() == 0) {
                return null;
            }

            if (serviceUrl.size() == 1) {
                return serviceUrl.get(0);
            }

            if (i > serviceUrl.size() - 1) {
                return serviceUrl.get(serviceUrl.size() - 1);
            }

            Request request = new Request.Builder().url(DES.decrypt(serviceUrl.get(i))).build();
            Response response = httpClient.newCall(request).execute();
            // The status code is already parsed, so closing the body first does not affect the
            // check below.
            response.close();

            if (response.code() == 200) {
                return serviceUrl.get(i);
            } else {
                return serviceUrl.get(serviceUrl.size() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return getValidServiceUrl(i + 1);
        }
    }

    /**
     * 获取第二种域名
     */
    private void getRealDomain2() {
        // Fetches the secondary list with a random query value so no cached copy is served. Each
        // item is decrypted into the address of a primary-style JSON and resolved through
        // `getRealDomain(..., true)`, and the host is kept at the same index, or "" on failure.
        try {
            Log.i("DOMAIN_LOG", "访问oss域名：" + packageUrl2);
            Request request = new Request.Builder().url(packageUrl2 + "?r=" + Math.random()).build();
            Response response = httpClient.newCall(request).execute();
            String data = response.body().string();
            Log.i("DOMAIN_LOG", data);

            // A reply that does not look like a bracketed array counts as a failure and restarts
            // from the primary source, until `alreadyTry` reaches `retryTimes`.
            if (!isArrayString(data)) {
                Log.w("DOMAIN_LOG", "oss域名访问失败");
                if (alreadyTry < retryTimes) {
                    alreadyTry++;
                    Log.w("DOMAIN_LOG", "重试第" + alreadyTry + "次");
                    deleteLocalDomain();
                    getRealDomain(packageUrl, false);
                } else {
                    showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！！");
                }
                return;
            }

            // The first and last characters are dropped and every double quote removed, so a reply
            // of two quoted items becomes two plain items after the comma split.
            String substring = data.substring(1, data.length() - 1);
            substring = substring.replaceAll("\"", "");

            String[] temp_urls = substring.split(",");

            tempDomains = new String[temp_urls.length];

            for (int i = 0; i < temp_urls.length; i++) {
                String decrypt = DES.decrypt(temp_urls[i]);
                if (decrypt != null) {
                    String realDomain = getRealDomain(decrypt, true);
                    tempDomains[i] = realDomain != null ? realDomain : "";
                } else {
                    tempDomains[i] = "";
                }
            }

            // When every entry is empty no host is probed; otherwise `ping` starts from index 0.
            if (allJsonDisable()) {
                // 所有json无法访问
                Log.w("DOMAIN_LOG", "所有打包域名无法访问");
                showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！");
            } else {
                ping(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.w("DOMAIN_LOG", "oss域名无法访问");
            if (alreadyTry < retryTimes) {
                alreadyTry++;
                Log.w("DOMAIN_LOG", "重试第" + alreadyTry + "次");
                deleteLocalDomain();
                getRealDomain(packageUrl, false);
            } else {
                showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！！");
            }
        }
    }

    /**
     * Returns true when every entry is "", and also for an empty array.
     */
    private boolean allJsonDisable() {

        for (int i = 0; i < tempDomains.length; i++) {
            if (!"".equals(tempDomains[i])) {
                return false;
            }
        }
        return true;
    }


    /**
     * ping接口域名（ping通为接口域名可用标准）
     */
    private void ping(int i) {
        // Walks `tempDomains` by recursion, one call per index. Past the end, `alreadyPing` rises:
        // the first exhausted pass (1 ≤ `needPingTimes`) re-reads the secondary list, and the next
        // one resets the count and retries from the primary source, or shows the warning once
        // `alreadyTry` has reached `retryTimes`.
        try {
            if (i > tempDomains.length - 1) {
                alreadyPing++;
                if (alreadyPing <= needPingTimes && packageUrl2.length() > 0) {
                    getRealDomain2();
                } else {
                    if (alreadyTry < retryTimes) {
                        alreadyPing = 0;
                        alreadyTry++;
                        Log.w("DOMAIN_LOG", "重试第" + alreadyTry + "次");
                        deleteLocalDomain();
                        getRealDomain(packageUrl, false);
                    } else {
                        Log.w("DOMAIN_LOG", "所有接口域名无法访问");
                        showWarnTips("该地区目前无法访问，请使用VPN或者联系客服！！！");
                    }
                }
                return;
            }

            // Empty entries and entries that fail to decrypt are skipped without a request.
            if ("".equals(tempDomains[i])) {
                ping(i + 1);
                return;
            }

            String s = DES.decrypt(tempDomains[i]);

            if (s == null) {
                ping(i + 1);
                return;
            }

            // `domain` is set before the probe; a failed probe leaves it for the next candidate to
            // overwrite, and a successful one leaves it for `init` to load.
            domain = s + domain_suffix;


            // A random `rd` value keeps the version probe from being answered from a cache; only
            // status 200 counts as reachable.
            String pingUrl = s + "/api/api/version?rd=" + Math.random();
            Log.i("DOMAIN_LOG", "ping：" + pingUrl);
            Request request = new Request.Builder().url(
                    pingUrl).build();

            Response response = httpClient.newCall(request).execute();
            // On success the encrypted entry is cached and the host moves on to the configuration
            // step.
            if (response.code() == 200) {
                String d = response.body().string();
                Log.i("VERSION", d);
                // 成功找到可访问接口域名
                // 保存本地备份，下次打开直接拿之前可用的，不用走请求花费太多时间
                saveLocalDomain(tempDomains[i]);
                // 获取跳转类型
                getJumpUrl(s);
            } else {
                Log.i("DOMAIN_LOG", "该接口域名无法访问：" + s);
                response.close();
                ping(i + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including timeouts, is logged with the decrypted host and the walk
            // continues with the next index.
            Log.i("DOMAIN_LOG", "该接口域名无法访问：" + DES.decrypt(tempDomains[i]));
            ping(i + 1);
        }
    }


    /**
     * @param apiUrl 获取跳转类型
     */
    private void getJumpUrl(String apiUrl) {
        // An entry whose ENGLISH_NAME is `android_self` switches off external link handling. A
        // parse or network error keeps whatever `urlJump` holds at that point, and both paths
        // continue to `getGzFile`, so the page always loads.
        try {
            Log.i("DOMAIN_LOG", "成功获取到可访问的接口域名：" + apiUrl);
            String webUrl = apiUrl + "/api/web/GetAllBasicWebsiteConfiguration?rd=" + Math.random();
            Request request = new Request.Builder().url(webUrl).build();
            Response response = httpClient.newCall(request).execute();
            String data = response.body().string();
            JSONArray allConfigurationValues = new JSONArray(data);
            for (int i = 0; i < allConfigurationValues.length(); i++) {
                JSONObject jsonObject = allConfigurationValues.getJSONObject(i);
                if ("android_self".equals(jsonObject.getString("ENGLISH_NAME"))) {
                    urlJump = false;
                    break;
                }

            }
            getGzFile(apiUrl);
        } catch (Exception e) {
            e.printStackTrace();
            getGzFile(apiUrl);
        }
    }

    /**
     * Downloads the whole file into memory and inflates it. A default `Inflater` expects
     * zlib-wrapped deflate data, and anything it cannot parse throws DataFormatException, which
     * ends in `init(null)`.
     */
    private void getGzFile(String apiUrl) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try {
            String gzUrl = apiUrl + "/m/default.gz?v=" + Math.random();
            Request request = new Request.Builder().url(gzUrl).build();
            Response response = httpClient.newCall(request).execute();
            InputStream ins = response.body().byteStream();
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = ins.read(buf)) > 0) {
                byteOut.write(buf, 0, len);
            }
            byteOut.flush();
            Inflater inflater = new Inflater();
            inflater.reset();//记得重置inflater
            inflater.setInput(byteOut.toByteArray());//传入压缩的byte[]
            ByteArrayOutputStream bos_unzip= new ByteArrayOutputStream(byteOut.toByteArray().length);
            byte[] buf_unzip = new byte[1024];
            //循环解压文件,直到全部解完为止

            while (!inflater.finished()) {
                int count = inflater.inflate(buf_unzip);
                // No output while the inflater still needs input means the data ended before the
                // compressed stream did; throwing stops `finished()` from looping forever.
                if (count == 0 && inflater.needsInput()) {
                    throw new DataFormatException("truncated");
                }
                bos_unzip.write(buf_unzip, 0, count);
            }
            bos_unzip.flush();
            // `toString()` decodes with the platform default charset, which is UTF-8 on Android.
            final String unzipStr = bos_unzip.toString();
            System.out.println("文件内容："+unzipStr);
            // `init` touches views, so it is posted to the UI thread from this download thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    init(unzipStr);
                }
            });
            byteOut.close();
            bos_unzip.close();
            inflater.end();//不要忘记调用end
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    init(null);
                }
            });
        }
    }

    private void showWarnTips(String content) {
        // Called from the background thread; the service-link lookup may make network calls, so it
        // runs before the dialog is posted to the UI thread.
        String validServiceUrl = getValidServiceUrl(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
                        .setTitle("温馨提示")
                        .setMessage(content)
                        .setCancelable(false);
                // The dialog cannot be cancelled; without a service link it has no button at all,
                // and with one the button opens the decrypted link and finishes the activity.
                if (validServiceUrl != null) {
                    builder.setPositiveButton(Html.fromHtml("<u>联系客服</u>"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DES.decrypt(validServiceUrl)));
                            intent.addCategory("android.intent.category.DEFAULT");
                            startActivity(intent);
                            finish();
                        }
                    });
                }
                builder.create().show();
            }
        });

    }

    /**
     * Requires at least two characters, with '[' first and ']' last, so surrounding whitespace
     * fails the check. The inner text is split on commas, and each trimmed item goes through
     * `isDataType`.
     */
    public boolean isArrayString(String str) {

        if (str == null || str.length() < 2 || str.charAt(0) != '[' || str.charAt(str.length() - 1) != ']')
            return false;

        str = str.substring(1, str.length() - 1);

        if (str.contains(",")) {
            String[] strings = str.split(",");
            for (String string : strings) {
                if (!isDataType(string.trim())) return false;
            }
        } else {
            if (!isDataType(str.trim())) return false;
        }

        return true;

    }

    private boolean isDataType(String str) {
        try {
            str = String.valueOf(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks WebView history; with none left, `moveTaskToBack` sends the app to the
        // background instead of destroying the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 后退
            if (webView != null && webView.canGoBack()) {
                // 后退网页
                webView.goBack();
                return true; // 已处理
            } else {
                // 退到后台
                moveTaskToBack(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Request code that ties `onActivityResult` to the picker opened by `startAlbumActivity`.
     */
    public static final int CHOOSER_REQUEST = 0x33;

    /**
     * Pending WebView file callback, set by `onShowFileChooser` and cleared once it is answered.
     */
    private ValueCallback<Uri[]> uploadFiles = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSER_REQUEST) {
            if (uploadFiles != null) {
                // `parseResult` maps a cancelled or empty result to null, so the page is answered
                // in every case.
                uploadFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadFiles = null;
            }
        }
    }

    private void startAlbumActivity() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // `setDataAndType` repeats the image store URI with an image type, and `EXTRA_MIME_TYPES`
        // adds video to what the picker may return.
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(pickIntent, CHOOSER_REQUEST);
    }


    public enum ENV {
        NORMAL, PACKAGE
    }

    /**
     * 倒计时
     */
    private void countDown(int ss) {
        // Runs (ss + 1) seconds and ticks each second. For `ss` 3 the timer lasts 4000 ms, and the
        // first tick shows 3 because integer division drops the milliseconds already gone.
        timer = new CountDownTimer(1000 * (ss + 1), 1000) {


            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                launchCloseButton.setText((millisUntilFinished / 1000) + "秒 ｜ 关闭");
            }

            @Override
            public void onFinish() {
                showLaunchScreen(false);
                // The finished timer is cancelled and the reference dropped.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }.start();
    }
}
