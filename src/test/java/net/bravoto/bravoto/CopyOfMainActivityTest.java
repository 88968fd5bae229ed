/*
 * Robolectric tests drive CopyOfMainActivity through its lifecycle. They check that the container
 * fragment hosts the WebView, that the top URL loads, and that a failed load reveals the error
 * page. They also check that starting with no active network turns Wi-Fi on and registers a
 * connectivity receiver, which loads the top page once a network appears and is removed on pause.
 * Two helpers read the application's ConnectivityManager and ask its shadow whether a connectivity
 * receiver is registered.
 */
package net.bravoto.bravoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CopyOfMainActivityTest {
	/**
	 * The page the activity is expected to open, compared exactly, trailing slash included,
	 * against the WebView's last loaded URL.
	 */
	private static final String TOP = "http://test.style-corner.example/";
	/**
	 * Carries only the action, so it serves both as the broadcast sent and as the matcher for
	 * receiver lookups.
	 */
	private static final Intent CONNECTIVITY = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True while any receiver on the application matches the connectivity action; it cannot tell
	 * which component registered it.
	 */
	private static boolean receiverRegistered() {
		return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(CONNECTIVITY);
	}

	@Test
	public void opensWithFragmentAndShowsSiteWhenOnline() {
		CopyOfMainActivity activity = Robolectric.buildActivity(CopyOfMainActivity.class).setup().get();
		View fragmentView = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		// The fragment view's parent must be the container itself, showing the fragment was
		// attached into R.id.container.
		assertEquals(activity.findViewById(R.id.container), fragmentView.getParent());
		View errorPage = activity.findViewById(R.id.webview_error_page);
		assertEquals(View.GONE, errorPage.getVisibility());
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		assertEquals(TOP, shadowOf(webView).getLastLoadedUrl());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The error is reported before the finish callback, the order a WebView uses for a failed
		// load; the error page is checked only after both.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", TOP);
		client.onPageFinished(webView, TOP);
		assertEquals(View.VISIBLE, errorPage.getVisibility());
	}

	@Test
	public void offlineTurnsWifiOnAndShowsSiteWhenNetworkReturns() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		// The active network is set to null before setup, so the activity sees itself as offline
		// from creation.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		ActivityController<CopyOfMainActivity> controller = Robolectric.buildActivity(CopyOfMainActivity.class).setup();
		assertTrue(wifi.isWifiEnabled());
		assertTrue(receiverRegistered());
		WebView webView = (WebView) controller.get().findViewById(R.id.webView);
		// A non-top page is loaded first, so the later assertion shows the reconnect loaded TOP
		// itself.
		webView.loadUrl(TOP + "u/item");

		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(CONNECTIVITY);
		// The broadcast is queued on the main looper, so the receiver has not run until the looper
		// idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TOP, shadowOf(webView).getLastLoadedUrl());

		// Pausing alone must be enough to unregister the receiver.
		controller.pause();
		assertFalse(receiverRegistered());
	}

	@Test
	public void backLeavesScreenAndSettingsItemIsHandled() {
		CopyOfMainActivity activity = Robolectric.buildActivity(CopyOfMainActivity.class).setup().get();
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
