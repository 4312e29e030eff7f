/*
 * Runs the site in a Capacitor bridge web view, with a native full-screen loader laid over it. The
 * loader shows timed slow-connection notices and turns into an error screen with a retry button
 * when a main-frame load fails. Page requests to open a new window get their own web view, which
 * is shown in a closable full-screen overlay once it navigates to an http(s) page; other schemes
 * are handed to external apps. One-time codes flow from a page click through the AndroidOtp
 * JavaScript interface to the SMS user consent flow, then through the broadcast receiver and the
 * consent activity's result, and back into the page's input boxes. The handler's timers and the
 * mainPageLoadFailed flag are shared by the loader methods, which show nothing until createLoader
 * has built the overlay in onCreate.
 */
package ir.almevio.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    /**
     * Request code passed with the consent intent and matched in onActivityResult, so the SMS
     * consent result is told apart from other activity results.
     */
    private static final int SMS_CONSENT_REQUEST = 2001;

    /**
     * Built once in createLoader and reused for every load; loaderProgress is hidden only on the
     * error screen, and retryButton is shown only by the error and timeout paths.
     */
    private FrameLayout loader;
    private TextView statusText;
    private ProgressBar loaderProgress;
    private Button retryButton;

    /**
     * Hold the single popup overlay and its web view; the web view is held from onCreateWindow on,
     * the overlay only while it is shown, and closeVerificationPopup clears them together.
     */
    private FrameLayout verificationPopupContainer;
    private WebView verificationPopupWebView;

    /**
     * Set by showLoadError and cleared when a page starts or the user retries; while it is set,
     * onPageLoaded and hideLoader leave the error screen in place.
     */
    private boolean mainPageLoadFailed = false;
    /**
     * Lets onDestroy unregister the SMS receiver only after onCreate has registered it.
     */
    private boolean smsReceiverRegistered = false;

    /**
     * Bound to the main looper, so the loader timers and the tasks posted from web view callbacks
     * and the JavaScript interface all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Not scheduled: the loader stays up while the page loads, so the 15000 ms retry prompt can
     * still appear; the loader methods only cancel it.
     */
    private final Runnable slowHide = () -> hideLoader();

    private final Runnable slowMessage = () -> {
        if (loader != null && loader.getVisibility() == View.VISIBLE) {
            statusText.setText("سرعت اینترنت پایین است؛ لطفاً کمی صبر کنید");
        }
    };

    /**
     * Fires 15000 ms after showLoader if the loader is still visible, swapping in a
     * check-your-connection notice and showing the retry button while the progress bar keeps
     * running.
     */
    private final Runnable retryMessage = () -> {
        if (loader != null && loader.getVisibility() == View.VISIBLE) {
            statusText.setText("ارتباط برقرار نشد؛ اتصال اینترنت را بررسی کنید");
            retryButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shows http(s) popup pages in the verification overlay and hands
     * any other scheme to an external app.
     */
    private boolean handlePopupNavigation(WebView popupWebView, Uri uri) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();

        // Returning false lets the popup web view load the address itself; a missing scheme or an
        // about: page such as about:blank is left to it without showing the overlay.
        if (scheme == null || "about".equalsIgnoreCase(scheme)) {
            return false;
        }

        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            // The overlay is attached only on the first http(s) navigation of a given popup; later
            // navigations in the same popup load in place.
            if (verificationPopupContainer == null) {
                showVerificationPopup(popupWebView);
            }
            return false;
        }

        // Any other scheme, for example tel: or mailto:, closes the popup, destroying its view,
        // and passes the address to whatever app handles it; returning true keeps the destroyed
        // view from loading it.
        closeVerificationPopup();

        try {
            // If no app handles the address, startActivity throws; the exception is caught and
            // printed, so the tap simply does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Extends the bridge's client so Capacitor keeps handling requests, and switches to the error
     * screen on failed main-frame loads; failures of images, scripts or frames leave the page
     * alone.
     */
    private class RiceBridgeWebViewClient extends BridgeWebViewClient {
        RiceBridgeWebViewClient() {
            super(MainActivity.this.getBridge());
        }

        @Override
        public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
        ) {
            super.onReceivedError(view, request, error);

            // Only the top-level document counts, and the work is posted to the main handler so it
            // runs on the UI thread after this callback returns.
            if (request.isForMainFrame()) {
                handler.post(() -> showLoadError());
            }
        }

        @Override
        public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse);

            // Any 4xx or 5xx status of the top-level document, for example 404 or 502, is treated
            // like a network failure and brings up the retry screen.
            if (request.isForMainFrame()
                    && errorResponse.getStatusCode() >= 400) {
                handler.post(() -> showLoadError());
            }
        }
    }

    /**
     * Keeps the bridge's chrome behaviour and adds handling for window.open and target=_blank
     * requests, which reach onCreateWindow because onCreate turns on multiple-window support for
     * the main web view.
     */
    private class RiceWebChromeClient extends BridgeWebChromeClient {
        RiceWebChromeClient() {
            super(MainActivity.this.getBridge());
        }

        @Override
        public boolean onCreateWindow(
                WebView view,
                boolean isDialog,
                boolean isUserGesture,
                Message resultMsg
        ) {
            // Returning false tells the web view that no window was created.
            if (resultMsg == null) {
                return false;
            }

            // Only one popup exists at a time: any earlier one is torn down before the new web
            // view is made.
            closeVerificationPopup();

            WebView popupWebView = new WebView(MainActivity.this);

            WebSettings settings = popupWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // With multiple windows off, links inside the popup that would open another window
            // load in the popup itself instead of calling onCreateWindow again.
            settings.setSupportMultipleWindows(false);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(popupWebView, true);

            popupWebView.setWebChromeClient(this);

            popupWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(
                        WebView popupWebView,
                        WebResourceRequest request
                ) {
                    return handlePopupNavigation(popupWebView, request.getUrl());
                }

                @Override
                @SuppressWarnings("deprecation")
                public boolean shouldOverrideUrlLoading(
                        WebView popupWebView,
                        String url
                ) {
                    return handlePopupNavigation(popupWebView, Uri.parse(url));
                }
            });

            // The engine passes a WebViewTransport in the message; without one, the new view is
            // destroyed and the request is refused.
            WebView.WebViewTransport transport =
                    (WebView.WebViewTransport) resultMsg.obj;

            if (transport == null) {
                popupWebView.destroy();
                return false;
            }

            // Handing over the view and sending the message lets the engine load the requested
            // page into popupWebView, which stays off screen until handlePopupNavigation attaches
            // it.
            verificationPopupWebView = popupWebView;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }

    /**
     * Exposed to page JavaScript as window.AndroidOtp by onCreate.
     */
    private class OtpBridge {
        @JavascriptInterface
        public void startSmsConsent() {
            // JavaScript interface methods are called on a background thread, so the consent
            // request is posted to the main handler. A null sender lets an SMS from any sender be
            // offered, and success only starts listening: the message itself arrives later through
            // smsReceiver.
            handler.post(() -> {
                SmsRetriever.getClient(MainActivity.this)
                        .startSmsUserConsent(null)
                        .addOnSuccessListener(unused -> {
                        })
                        .addOnFailureListener(Throwable::printStackTrace);
            });
        }
    }

    private boolean isVerificationUrl(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }

        String host = uri.getHost();

        return host != null && (
                host.equalsIgnoreCase("trustseal.enamad.ir")
                        || host.equalsIgnoreCase("ecunion.ir")
        );
    }

    /**
     * Receives the SMS Retriever broadcast that follows startSmsConsent; a missing action, missing
     * extras or missing status ends handling without any message.
     */
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null
                    || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                return;
            }

            Bundle extras = intent.getExtras();

            if (extras == null) {
                return;
            }

            Status status =
                    (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            if (status == null) {
                return;
            }

            // On success the extras carry a consent intent that shows the system prompt, and
            // launching it with SMS_CONSENT_REQUEST brings the user's answer back to
            // onActivityResult. Other status codes are ignored, so a new consent request needs
            // another click on the page's send button.
            if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                Intent consentIntent =
                        (Intent) extras.get(SmsRetriever.EXTRA_CONSENT_INTENT);

                if (consentIntent != null) {
                    try {
                        // If the consent activity cannot be started, the error is printed and no
                        // code is filled.
                        startActivityForResult(
                                consentIntent,
                                SMS_CONSENT_REQUEST
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window already keeps content clear of the system
        // bars when the bridge builds its layout.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();

        // Both settings are needed for window.open and target=_blank to reach
        // RiceWebChromeClient.onCreateWindow.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebChromeClient(new RiceWebChromeClient());
        getBridge().setWebViewClient(new RiceBridgeWebViewClient());

        // The status bar takes the loader's background color, and light-status-bar mode is turned
        // off so its icons are drawn light.
        getWindow().setStatusBarColor(Color.parseColor("#7F6C00"));

        WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        ).setAppearanceLightStatusBars(false);

        // Must follow super.onCreate, which sets the content view that the loader is added on top
        // of.
        createLoader();

        webView.addJavascriptInterface(
                new OtpBridge(),
                "AndroidOtp"
        );

        IntentFilter filter =
                new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Exported so the Play services broadcast can reach the receiver; SEND_PERMISSION limits
        // delivery to senders holding that permission.
        ContextCompat.registerReceiver(
                this,
                smsReceiver,
                filter,
                SmsRetriever.SEND_PERMISSION,
                null,
                ContextCompat.RECEIVER_EXPORTED
        );

        smsReceiverRegistered = true;

        // These callbacks drive the loader for every main-page navigation, including reloads and
        // retries.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView view) {
                // A new page start clears any earlier failure, so the loader is shown instead of
                // the error screen.
                mainPageLoadFailed = false;
                showLoader();
            }

            @Override
            public void onPageLoaded(WebView view) {
                // After a failure the error screen must stay up, so nothing is hidden and no
                // listener is installed.
                if (mainPageLoadFailed) {
                    return;
                }

                hideLoader();

                String url = view.getUrl();

                // The OTP click listener is injected only into https pages from the app's own two
                // hosts, not into other sites the main view may load.
                if (url != null
                        && (url.startsWith("https://almevio.ir")
                        || url.startsWith("https://www.almevio.ir"))) {
                    installOtpClickListener(view);
                }
            }
        });

        // Starts the loader timers at once, before the first page-start callback arrives.
        showLoader();

        // Loads the launch link if it passes isAllowedUrl; otherwise the home page is loaded.
        openUrlFromIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        // The popup is torn down first so its web view is destroyed along with the activity.
        closeVerificationPopup();

        if (smsReceiverRegistered) {
            try {
                // A failing unregister is printed and ignored so that teardown continues.
                unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            smsReceiverRegistered = false;
        }

        // A null token removes every pending callback, so no loader timer or posted task touches
        // views after destruction.
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Starts the SMS user consent flow whenever the page's "#send" button is clicked.
     */
    private void installOtpClickListener(WebView webView) {
        // The guard flag lives on the page's window, so repeated onPageLoaded calls for one
        // document add a single listener, while each newly loaded document gets a fresh one. The
        // listener runs in the capture phase, ahead of page handlers that might stop the click,
        // and closest also matches clicks on elements inside the button.
        String js =
                "(function() {"
                        + "if (window.__riceOtpListenerInstalled) return;"
                        + "window.__riceOtpListenerInstalled = true;"
                        + "document.addEventListener('click', function(e) {"
                        + "var button = e.target.closest('#send');"
                        + "if (button && window.AndroidOtp) {"
                        + "window.AndroidOtp.startSmsConsent();"
                        + "}"
                        + "}, true);"
                        + "})();";

        webView.evaluateJavascript(js, null);
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an accepted prompt for this request code yields the message text; a declined prompt
        // returns a non-OK result and nothing is filled.
        if (requestCode == SMS_CONSENT_REQUEST
                && resultCode == Activity.RESULT_OK
                && data != null) {

            String message = data.getStringExtra(
                    SmsRetriever.EXTRA_SMS_MESSAGE
            );

            if (message != null) {
                String otp = extractOtp(message);

                if (otp != null) {
                    fillOtpFields(otp);
                }
            }
        }
    }

    /**
     * Finds a 4-digit code (Latin, Persian or Arabic-Indic digits) after the
     * Persian word for "code" and returns it with Latin digits.
     */
    private String extractOtp(String message) {
        // Matches the word, optional whitespace, an ASCII or full-width colon, optional
        // whitespace, then four digits, and find takes the first match; for example, the word, ":
        // " and the Persian digits for 2580 return "2580".
        Pattern pattern = Pattern.compile(
                "کد\\s*[:：]\\s*([0-9۰-۹٠-٩]{4})"
        );

        Matcher matcher = pattern.matcher(message);

        if (!matcher.find()) {
            return null;
        }

        return normalizeDigits(matcher.group(1));
    }

    /**
     * Shifts each Persian (U+06F0 to U+06F9) or Arabic-Indic (U+0660 to U+0669) digit to the ASCII
     * digit at the same offset and copies every other character; for example, U+06F5 minus U+06F0
     * is 5, which plus '0' gives '5'.
     */
    private String normalizeDigits(String input) {
        StringBuilder result = new StringBuilder();

        for (char c : input.toCharArray()) {
            if (c >= '۰' && c <= '۹') {
                result.append((char) (c - '۰' + '0'));
            } else if (c >= '٠' && c <= '٩') {
                result.append((char) (c - '٠' + '0'));
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    private void fillOtpFields(String otp) {
        // Only a four-character code is written, matching the four boxes the script fills.
        if (otp == null || otp.length() != 4) {
            return;
        }

        // The script polls for four elements of class lr3-otp-box, making a first attempt and up
        // to ten retries 300 ms apart, so it gives up about 3000 ms in. Each box gets one
        // character through HTMLInputElement's prototype value setter, which skips any value
        // property defined on the element itself, and bubbling input and change events let the
        // page's listeners see the new value.
        String js =
                "(function() {"
                        + "var code = '" + otp + "';"
                        + "var tries = 0;"

                        + "function fill() {"
                        + "var boxes = document.querySelectorAll('.lr3-otp-box');"

                        + "if (boxes.length < 4) {"
                        + "if (tries++ < 10) setTimeout(fill, 300);"
                        + "return;"
                        + "}"

                        + "var setter = Object.getOwnPropertyDescriptor("
                        + "HTMLInputElement.prototype, "
                        + "'value'"
                        + ").set;"

                        + "for (var i = 0; i < 4; i++) {"
                        + "setter.call(boxes[i], code.charAt(i));"

                        + "boxes[i].dispatchEvent("
                        + "new Event('input', {bubbles:true})"
                        + ");"

                        + "boxes[i].dispatchEvent("
                        + "new Event('change', {bubbles:true})"
                        + ");"
                        + "}"
                        + "}"

                        + "fill();"
                        + "})();";

        // Queued on the web view, so evaluateJavascript runs on the UI thread after
        // onActivityResult returns.
        getBridge().getWebView().post(() -> {
            getBridge().getWebView().evaluateJavascript(js, null);
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest link instead of the launch
        // intent.
        setIntent(intent);
        openUrlFromIntent(intent);
    }

    /**
     * Accepts only the exact scheme string "https" and one of the two hosts; an http link, another
     * host or a parse exception returns false, so openUrlFromIntent loads the home page instead.
     */
    private boolean isAllowedUrl(String rawUrl) {
        try {
            Uri uri = Uri.parse(rawUrl);
            String host = uri.getHost();

            return "https".equals(uri.getScheme())
                    && host != null
                    && (
                    host.equals("almevio.ir")
                            || host.equals("www.almevio.ir")
            );

        } catch (Exception e) {
            return false;
        }
    }

    private void openUrlFromIntent(Intent intent) {
        String url = null;

        if (intent != null && intent.getData() != null) {
            String candidate = intent.getData().toString();

            if (isAllowedUrl(candidate)) {
                url = candidate;
            }
        }

        String target = url == null
                ? "https://almevio.ir"
                : url;

        // Posted to the web view's queue so the load runs after onCreate or onNewIntent returns,
        // with the loader timers restarted just before it.
        getBridge().getWebView().post(() -> {
            showLoader();
            getBridge().getWebView().loadUrl(target);
        });
    }

    /**
     * Builds the overlay once, stacking a logo, the name, the status text, an indeterminate
     * progress bar and a hidden retry button in a centered vertical layout that covers the whole
     * content area.
     */
    private void createLoader() {
        loader = new FrameLayout(this);
        loader.setBackgroundColor(Color.parseColor("#7F6C00"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(
                dp(25),
                dp(20),
                dp(25),
                dp(20)
        );

        loader.addView(
                layout,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);

        layout.addView(
                logo,
                new LinearLayout.LayoutParams(
                        dp(145),
                        dp(145)
                )
        );

        TextView appName = new TextView(this);
        appName.setText("Almevio.ir");
        appName.setTextColor(Color.WHITE);
        appName.setTextSize(24);
        appName.setTypeface(null, Typeface.BOLD);
        appName.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams appNameParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        appNameParams.topMargin = dp(15);

        layout.addView(appName, appNameParams);

        statusText = new TextView(this);
        statusText.setText("در حال اتصال به برنج آنلاین");
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(14);
        statusText.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams statusParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        statusParams.topMargin = dp(45);
        statusParams.bottomMargin = dp(18);

        layout.addView(statusText, statusParams);

        loaderProgress =
                new ProgressBar(
                        this,
                        null,
                        android.R.attr.progressBarStyleHorizontal
                );

        loaderProgress.setIndeterminate(true);
        loaderProgress.setIndeterminateTintList(
                ColorStateList.valueOf(Color.WHITE)
        );

        layout.addView(
                loaderProgress,
                new LinearLayout.LayoutParams(
                        dp(280),
                        dp(9)
                )
        );

        retryButton = new Button(this);
        retryButton.setText("تلاش مجدد");
        retryButton.setTextColor(Color.WHITE);
        retryButton.setVisibility(View.GONE);

        GradientDrawable retryBackground = new GradientDrawable();
        retryBackground.setColor(Color.TRANSPARENT);
        retryBackground.setCornerRadius(dp(12));
        retryBackground.setStroke(
                dp(1),
                Color.WHITE
        );

        retryButton.setBackground(retryBackground);

        LinearLayout.LayoutParams retryParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        retryParams.topMargin = dp(25);

        layout.addView(retryButton, retryParams);

        // Retry clears the failure flag and restores the loading state before reloading, so the
        // next page-loaded callback can hide the overlay again.
        retryButton.setOnClickListener(v -> {
            mainPageLoadFailed = false;

            loaderProgress.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);

            showLoader();
            getBridge().getWebView().reload();
        });

        ((FrameLayout) findViewById(android.R.id.content))
                .addView(
                        loader,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        )
                );
    }

    /**
     * The flag is set first so later page-loaded callbacks leave the error screen up, and all
     * three timers are cancelled so no notice overwrites the error text or hides the overlay.
     */
    private void showLoadError() {
        mainPageLoadFailed = true;

        handler.removeCallbacks(slowMessage);
        handler.removeCallbacks(retryMessage);
        handler.removeCallbacks(slowHide);

        if (loader == null) {
            return;
        }

        loader.setVisibility(View.VISIBLE);
        loaderProgress.setVisibility(View.GONE);

        statusText.setText(
                "ارتباط با برنج آنلاین برقرار نشد\n"
                        + "لطفاً اتصال اینترنت خود را بررسی کنید"
        );

        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Pending timers are cancelled before new ones are posted, so repeated calls from onCreate,
     * the page-start callback and openUrlFromIntent never stack duplicate notices.
     */
    private void showLoader() {
        if (loader == null) {
            return;
        }

        handler.removeCallbacks(slowMessage);
        handler.removeCallbacks(retryMessage);
        handler.removeCallbacks(slowHide);

        loader.setVisibility(View.VISIBLE);
        loaderProgress.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);

        statusText.setText("در حال اتصال به برنج آنلاین");

        // Counting from this call, the slow notice appears at 5000 ms and the retry prompt at
        // 15000 ms, each only if the loader is still visible then.
        handler.postDelayed(slowMessage, 5000);
        handler.postDelayed(retryMessage, 15000);
    }

    /**
     * The timers are always cancelled, but the overlay goes away only when no failure is recorded.
     */
    private void hideLoader() {
        handler.removeCallbacks(slowMessage);
        handler.removeCallbacks(retryMessage);
        handler.removeCallbacks(slowHide);

        if (loader != null && !mainPageLoadFailed) {
            loader.setVisibility(View.GONE);
        }
    }

    /**
     * Converts density-independent pixels to pixels by truncating; for example, dp(25) at density
     * 2.75 gives 68.75, which is cast to 68.
     */
    private int dp(int value) {
        return (int) (
                value
                        * getResources()
                        .getDisplayMetrics()
                        .density
        );
    }

    /**
     * Wraps the popup web view in a white full-screen container with a round close button at the
     * top end, and adds it to the content view above the main page and the loader.
     */
    private void showVerificationPopup(WebView popupWebView) {
        // Clears any other popup first, never the view about to be shown.
        if (verificationPopupWebView != popupWebView) {
            closeVerificationPopup();
        }

        FrameLayout root = findViewById(android.R.id.content);

        FrameLayout popupContainer = new FrameLayout(this);
        popupContainer.setBackgroundColor(Color.WHITE);
        // Together with bringToFront, the elevation keeps the popup drawn above the loader, which
        // has no elevation set.
        popupContainer.setElevation(dp(15));

        popupContainer.addView(
                popupWebView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        TextView closeButton = new TextView(this);
        closeButton.setText("×");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(30);
        closeButton.setTypeface(null, Typeface.BOLD);
        closeButton.setGravity(Gravity.CENTER);

        GradientDrawable closeButtonBackground =
                new GradientDrawable();

        closeButtonBackground.setColor(
                Color.parseColor("#7F6C00")
        );

        closeButtonBackground.setCornerRadius(dp(25));

        closeButton.setBackground(closeButtonBackground);
        closeButton.setElevation(dp(20));

        FrameLayout.LayoutParams closeParams =
                new FrameLayout.LayoutParams(
                        dp(48),
                        dp(48),
                        Gravity.TOP | Gravity.END
                );

        closeParams.setMargins(
                0,
                dp(12),
                dp(12),
                0
        );

        popupContainer.addView(closeButton, closeParams);

        closeButton.setOnClickListener(v ->
                closeVerificationPopup()
        );

        root.addView(
                popupContainer,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );

        popupContainer.bringToFront();

        verificationPopupContainer = popupContainer;
        verificationPopupWebView = popupWebView;
    }

    /**
     * Does nothing when no popup is held, which lets onCreateWindow, showVerificationPopup and
     * onDestroy call it unconditionally.
     */
    private void closeVerificationPopup() {
        if (verificationPopupContainer != null) {
            ViewGroup parent =
                    (ViewGroup) verificationPopupContainer.getParent();

            if (parent != null) {
                parent.removeView(verificationPopupContainer);
            }

            verificationPopupContainer = null;
        }

        if (verificationPopupWebView != null) {
            WebView popupWebView = verificationPopupWebView;
            // The field is cleared before teardown so that a repeated call cannot destroy the same
            // view twice.
            verificationPopupWebView = null;

            try {
                popupWebView.stopLoading();
                // Detaching the clients stops further navigation callbacks into
                // handlePopupNavigation during teardown, and the view is removed from its parent
                // before destroy, as WebView expects.
                popupWebView.setWebChromeClient(null);
                popupWebView.setWebViewClient(null);

                if (popupWebView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) popupWebView.getParent()).removeView(popupWebView);
                }

                popupWebView.removeAllViews();
                popupWebView.destroy();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
