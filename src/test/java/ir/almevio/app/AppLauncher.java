package ir.almevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as the host: launches MainActivity from the launcher intent, or
 * from a VIEW intent when -Dlink=... is given, reports the page's start and finish through the web
 * view's own client as the web engine would, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.getBridge().getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        ViewGroup loader = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        TextView status = (TextView) ((ViewGroup) loader.getChildAt(0)).getChildAt(2);
        System.out.println("loaded URL: " + url);
        System.out.println("launched; loader visible: " + (loader.getVisibility() == View.VISIBLE)
                + ", status: " + status.getText());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page loaded; loader visible: " + (loader.getVisibility() == View.VISIBLE)
                + ", status: " + status.getText());
    }
}
