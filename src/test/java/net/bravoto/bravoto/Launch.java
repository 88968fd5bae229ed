/*
 * Starts MainActivity under Robolectric the way a launcher would, then prints the WebView's last
 * loaded URL and whether the web view, loading spinner and error page are visible. It asserts
 * nothing, so it always passes unless startup throws.
 */
package net.bravoto.bravoto;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 起動: ランチャーと同じく MainActivity を Robolectric で起動し、画面の状態を表示する（テストではない）
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		System.out.println("Style Corner started");
		System.out.println("  WebView URL:    " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("  web view:       " + shown(webView));
		System.out.println("  spinner:        " + shown(activity.findViewById(R.id.loading_spinner)));
		System.out.println("  error page:     " + shown(activity.findViewById(R.id.webview_error_page)));
	}

	private static String shown(View view) {
		// INVISIBLE and GONE are both reported as "hidden".
		return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
	}
}
