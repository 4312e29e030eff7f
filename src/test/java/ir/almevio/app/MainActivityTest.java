package ir.almevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsHomePageUnderTheLoader() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://almevio.ir", shadowOf(webView).getLastLoadedUrl());
        ViewGroup loader = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertEquals(View.VISIBLE, loader.getVisibility());
        TextView status = (TextView) ((ViewGroup) loader.getChildAt(0)).getChildAt(2);
        assertEquals("در حال اتصال به برنج آنلاین", status.getText().toString());
    }
}
