/*
 * Drives MainActivity under Robolectric and checks what the app does at launch, on deep links, on
 * loader timers and load errors, for popup windows, for SMS consent codes and at destroy. Each
 * test starts through launch, which sets up the controller, reads the bridge's web view and drains
 * the main looper. Web events are simulated by calling the web view's own client or chrome client
 * directly. Queued work runs only when idle or idleFor advances the paused main looper, so
 * assertions see timers and posts only after those calls.
 */
package ir.almevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Status text expected at launch, after a page start and after a retry click; compared
     * exactly.
     */
    private static final String CONNECTING = "در حال اتصال به برنج آنلاین";

    /**
     * Set only by launch, so every helper that reads the activity, web view or controller needs a
     * launch first.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void launch(Intent intent) {
        // setup() runs the activity from create through resume; the idle() below then runs posts
        // queued during that, so later asserts include their effects.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        idle();
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private ViewGroup loader() {
        // The loader sits at index 1 of the content view, after what setContentView placed at
        // index 0; popup overlays are read as the last child instead.
        return (ViewGroup) content().getChildAt(1);
    }

    /**
     * Indices used by the tests: 0 is the logo image, 2 the status text, 3 a part hidden on the
     * error screen, 4 the retry control.
     */
    private View loaderPart(int index) {
        return ((ViewGroup) loader().getChildAt(0)).getChildAt(index);
    }

    private String status() {
        return ((TextView) loaderPart(2)).getText().toString();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * The proxy answers isForMainFrame with the given flag and any other method with the home Uri,
     * which covers getUrl.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame")
                        ? mainFrame
                        : Uri.parse("https://almevio.ir"));
    }

    /**
     * A host-lookup failure, shared by every error test.
     */
    private static final WebResourceError ERROR = new WebResourceError() {
        @Override
        public int getErrorCode() {
            return WebViewClient.ERROR_HOST_LOOKUP;
        }

        @Override
        public CharSequence getDescription() {
            return "net::ERR_NAME_NOT_RESOLVED";
        }
    };

    /**
     * Asks the chrome client for a user-gesture, non-dialog window; it must return true and put a
     * new web view into the transport, which is returned.
     */
    private WebView openPopup() {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient()
                .onCreateWindow(webView, false, true, message));
        assertNotNull(transport.getWebView());
        return transport.getWebView();
    }

    /**
     * True means the popup's client took over the URL instead of loading it.
     */
    private static boolean navigate(WebView popup, String url) {
        return shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, url);
    }

    /**
     * Answers the next consent activity started for result with resultCode and a message extra,
     * then returns the last evaluated script. If nothing new is evaluated, the earlier script
     * comes back, so callers reset it first.
     */
    private String smsCodeFilled(int resultCode, String message) {
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, resultCode,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void deliverConsentBroadcast(int statusCode) {
        Intent broadcast = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent.PROMPT"));
        // Granting SEND_PERMISSION lets a receiver registered with that permission get the
        // broadcast.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        activity.sendBroadcast(broadcast);
        idle();
    }

    @Test
    public void launchLoadsHomePageUnderTheLoaderWithLogo() {
        launch();
        assertEquals("https://almevio.ir", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, loader().getVisibility());
        assertEquals(CONNECTING, status());
        ImageView logo = (ImageView) loaderPart(0);
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deepLinksLoadAllowedHttpsLinksAndOtherwiseHome() {
        Intent link = view("https://www.almevio.ir/p/1");
        // The manifest must route an https link on this host to MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().queryIntentActivities(link, 0).get(0).activityInfo.name);
        launch(link);
        assertEquals("https://www.almevio.ir/p/1", shadowOf(webView).getLastLoadedUrl());

        // newIntent reaches the running activity, so a second link loads without a relaunch.
        controller.newIntent(view("https://almevio.ir/p/2"));
        idle();
        assertEquals("https://almevio.ir/p/2", shadowOf(webView).getLastLoadedUrl());

        for (String refused : new String[] {"http://almevio.ir/x", "https://almevio.ir.example.com/"}) {
            // An allowed link is loaded first so the home URL can only come from refusing the next
            // one: an http link and a host that only starts with the allowed name.
            controller.newIntent(view("https://www.almevio.ir/p/1"));
            idle();
            controller.newIntent(view(refused));
            idle();
            assertEquals(refused, "https://almevio.ir", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void loaderTimersShowSlowNoticeThenRetryAndPageLoadHides() {
        launch();
        // At 5000 ms the status text changes and the loader stays up.
        idleFor(5000);
        assertEquals("سرعت اینترنت پایین است؛ لطفاً کمی صبر کنید", status());
        idleFor(1500);
        assertEquals(View.VISIBLE, loader().getVisibility());
        // Total 15000 ms: the status changes again and part 4, the retry control, shows.
        idleFor(8500);
        assertEquals("ارتباط برقرار نشد؛ اتصال اینترنت را بررسی کنید", status());
        assertEquals(View.VISIBLE, loaderPart(4).getVisibility());

        // A page start resets the status, and the page finish hides the loader.
        client().onPageStarted(webView, "https://almevio.ir", null);
        assertEquals(CONNECTING, status());
        client().onPageFinished(webView, "https://almevio.ir");
        assertEquals(View.GONE, loader().getVisibility());
    }

    @Test
    public void mainFrameErrorsShowRetryScreenAndRetryReloads() {
        launch();
        // A sub-frame error and an HTTP 200 on the main frame both leave the status at CONNECTING.
        client().onReceivedError(webView, request(false), ERROR);
        client().onReceivedHttpError(webView, request(true),
                new WebResourceResponse("text/html", "utf-8", 200, "OK", Collections.emptyMap(), null));
        idle();
        assertEquals(CONNECTING, status());

        client().onReceivedError(webView, request(true), ERROR);
        idle();
        // After a main-frame error, a page finish does not hide the loader; after 20000 ms the
        // error text and retry control show, and part 3 is gone.
        client().onPageFinished(webView, "https://almevio.ir");
        idleFor(20000);
        assertEquals("ارتباط با برنج آنلاین برقرار نشد\nلطفاً اتصال اینترنت خود را بررسی کنید", status());
        assertEquals(View.VISIBLE, loader().getVisibility());
        assertEquals(View.GONE, loaderPart(3).getVisibility());
        assertEquals(View.VISIBLE, loaderPart(4).getVisibility());

        // A click reloads once, resets the status and hides the retry control, so the next page
        // finish hides the loader.
        loaderPart(4).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(CONNECTING, status());
        assertEquals(View.GONE, loaderPart(4).getVisibility());
        client().onPageFinished(webView, "https://almevio.ir");
        assertEquals(View.GONE, loader().getVisibility());

        // A main-frame HTTP 404 counts as an error and shows the retry control again.
        client().onReceivedHttpError(webView, request(true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null));
        idle();
        assertEquals(View.VISIBLE, loaderPart(4).getVisibility());
    }

    @Test
    public void popupsShowOverlayForHttpsOpenOtherSchemesOutsideAndIgnoreAboutBlank() {
        launch();
        int children = content().getChildCount();

        WebView blank = openPopup();
        // about:blank is neither overridden nor given an overlay.
        assertFalse(navigate(blank, "about:blank"));
        assertEquals(children, content().getChildCount());

        WebView popup = openPopup();
        assertFalse(navigate(popup, "https://almevio.ir/verify"));
        // The overlay is the last child: the popup at 0, the close control at 1.
        ViewGroup overlay = (ViewGroup) content().getChildAt(content().getChildCount() - 1);
        assertEquals(popup, overlay.getChildAt(0));
        TextView close = (TextView) overlay.getChildAt(1);
        assertEquals("×", close.getText().toString());
        // A second navigation in the same popup adds no second overlay.
        assertFalse(navigate(popup, "https://almevio.ir/verify/2"));
        assertEquals(children + 1, content().getChildCount());

        // Closing removes the overlay and destroys the popup.
        close.performClick();
        assertEquals(children, content().getChildCount());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        WebView phone = openPopup();
        // A tel: URL is overridden and handed out as an ACTION_VIEW with the same data, with no
        // overlay.
        assertTrue(navigate(phone, "tel:02100000000"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:02100000000", started.getDataString());
        assertEquals(children, content().getChildCount());
    }

    @Test
    public void smsConsentFillsTheCodeFromTheAcceptedMessage() throws Exception {
        launch();
        client().onPageFinished(webView, "https://almevio.ir");
        // The page finish evaluates the listener script, found by its marker name.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__riceOtpListenerInstalled"));

        Object otp = shadowOf(webView).getJavascriptInterface("AndroidOtp");
        java.lang.reflect.Method start = otp.getClass().getMethod("startSmsConsent");
        // setAccessible lets reflection call the method even if the interface's class is not
        // public.
        start.setAccessible(true);
        start.invoke(otp);
        idle();

        // Codes written with Eastern Arabic-Indic digits, with a spaced colon and trailing text,
        // and with Arabic-Indic digits after a fullwidth colon; each must be filled as the ASCII
        // digits shown.
        String[][] messages = {
                {"کد: ۲۵۸۰", "2580"}, {"کد : 1234 برنج", "1234"}, {"کد：٢٥٨٠", "2580"}};
        for (String[] message : messages) {
            deliverConsentBroadcast(CommonStatusCodes.SUCCESS);
            // The consent activity is started with request code 2001.
            assertEquals(2001, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
            assertTrue(message[0], smsCodeFilled(Activity.RESULT_OK, message[0])
                    .contains("var code = '" + message[1] + "'"));
        }

        for (int resultCode : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            // The page finish makes the listener script the last evaluated one again, so an
            // earlier fill cannot pass; then a canceled result and a two-digit code both fill
            // nothing.
            client().onPageFinished(webView, "https://almevio.ir");
            deliverConsentBroadcast(CommonStatusCodes.SUCCESS);
            assertFalse(smsCodeFilled(resultCode, "کد: 12").contains("var code"));
        }

        // A TIMEOUT status starts no consent activity.
        deliverConsentBroadcast(CommonStatusCodes.TIMEOUT);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void destroyClosesPopupUnregistersReceiverAndLeavesNoTimer() {
        launch();
        WebView popup = openPopup();
        navigate(popup, "https://almevio.ir/verify");
        Intent broadcast = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(broadcast));

        // After destroy, the popup is destroyed, the receiver is gone, and 20000 ms later the
        // status and loader are unchanged, so no loader timer ran.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(broadcast));
        idleFor(20000);
        assertEquals(CONNECTING, status());
        assertEquals(View.VISIBLE, loader().getVisibility());
    }
}
