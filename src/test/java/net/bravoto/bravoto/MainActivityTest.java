/*
 * Robolectric tests for MainActivity's web shell. Before each test a fresh activity is fully
 * started, and its WebView, the WebView's shadow and the error page are cached in fields. Tests
 * then call the WebViewClient and WebChromeClient that the shadow captured, in the order a real
 * WebView would, and switch the shadow ConnectivityManager's active network to simulate going on
 * or offline. The checks cover loading visibility, the error page and the lifetime of the
 * connectivity receiver, retry, back and exit, history clearing, mailto links, image upload and
 * geolocation.
 */
package net.bravoto.bravoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String TOP = "http://test.style-corner.example/";
	private static final Intent CONNECTIVITY = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView shadowWebView;
	private View errorPage;

	@Before
	public void setUp() {
		// setup() runs create, start and resume, so the initial top-page load has already happened
		// when each test body starts.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webView);
		shadowWebView = shadowOf(webView);
		errorPage = activity.findViewById(R.id.webview_error_page);
	}

	private WebViewClient client() {
		return shadowWebView.getWebViewClient();
	}

	/**
	 * Online installs a connected Wi-Fi NetworkInfo; offline sets the active network to null,
	 * which the activity is expected to treat as no connection.
	 */
	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private boolean receiverRegistered() {
		return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(CONNECTIVITY);
	}

	/**
	 * Simulates a host-lookup failure on TOP followed by the finish callback; the error page is
	 * expected only after both have run.
	 */
	private void failLoad() {
		client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", TOP);
		client().onPageFinished(webView, TOP);
	}

	@Test
	public void opensSiteWithSpinnerWhileTopPageLoads() {
		assertEquals(TOP, shadowWebView.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(View.GONE, errorPage.getVisibility());

		View spinner = activity.findViewById(R.id.loading_spinner);
		// While a page loads, the spinner is expected to show and the WebView to be hidden; the
		// favicon argument is null.
		client().onPageStarted(webView, TOP, null);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(View.GONE, webView.getVisibility());

		client().onPageFinished(webView, TOP);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(View.GONE, errorPage.getVisibility());
	}

	@Test
	public void failedLoadShowsErrorPageUntilNetworkReturns() {
		setOnline(false);
		failLoad();
		assertEquals(View.VISIBLE, errorPage.getVisibility());
		assertTrue(receiverRegistered());

		setOnline(true);
		RuntimeEnvironment.getApplication().sendBroadcast(CONNECTIVITY);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, errorPage.getVisibility());
		// Exactly one reload means reconnecting reloads the current page rather than loading TOP
		// again, and the receiver is expected to unregister itself afterwards.
		assertEquals(1, shadowWebView.getReloadInvocations());
		assertFalse(receiverRegistered());
	}

	@Test
	public void resumingOfflineShowsErrorPage() {
		setOnline(false);
		// A pause and resume while offline, with no failed load, is enough to show the error page
		// and register the receiver.
		controller.pause().resume();
		assertEquals(View.VISIBLE, errorPage.getVisibility());
		assertTrue(receiverRegistered());

		// The full teardown path must leave no receiver registered.
		controller.pause().stop().destroy();
		assertFalse(receiverRegistered());
	}

	@Test
	public void retryButtonChecksNetwork() {
		// The retry button is taken to be the first child of the error page layout.
		View button = ((ViewGroup) errorPage).getChildAt(0);
		setOnline(false);
		failLoad();
		// While offline, a click leaves the error page visible and does not reload; once online, a
		// click hides it and reloads once.
		button.performClick();
		assertEquals(View.VISIBLE, errorPage.getVisibility());

		setOnline(true);
		button.performClick();
		assertEquals(View.GONE, errorPage.getVisibility());
		assertEquals(1, shadowWebView.getReloadInvocations());
	}

	@Test
	public void backWalksHistoryThenAsksBeforeQuitting() {
		shadowWebView.pushEntryToHistory(TOP);
		shadowWebView.pushEntryToHistory(TOP + "u/item");
		// Two history entries make canGoBack true, so the first back press steps back in history
		// and opens no dialog.
		activity.onBackPressed();
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("本当に終了しますか？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling lets the dismissal run; declining the exit dialog must leave the activity
		// running.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuPageClearsHistory() {
		shadowWebView.pushEntryToHistory(TOP);
		shadowWebView.pushEntryToHistory(TOP + "u/menu");
		// Finishing the menu page is expected to clear history, so canGoBack turns false even
		// though two entries were pushed.
		client().onPageFinished(webView, TOP + "u/menu");
		assertFalse(webView.canGoBack());
	}

	@Test
	public void mailtoLinkStartsMailApp() {
		ShadowActivity shadowActivity = shadowOf(activity);
		// Returning false for an ordinary http link leaves the WebView to load it, and no activity
		// is started.
		assertFalse(client().shouldOverrideUrlLoading(webView, TOP + "u/item"));
		assertNull(shadowActivity.getNextStartedActivity());

		assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:info@style-corner.example"));
		Intent mail = shadowActivity.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:info@style-corner.example"), mail.getData());
		// Handling the mailto link is also expected to reload the WebView exactly once.
		assertEquals(1, shadowWebView.getReloadInvocations());

		// メールアプリがない端末でも落ちない
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on, startActivity throws when nothing can handle the intent, so
		// this checks the exception is absorbed and the link still counts as handled.
		assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:info@style-corner.example"));
	}

	// Android 4.1〜4.4 の WebView と同じく、openFileChooser をリフレクションで呼ぶ
	private List<Uri> openFileChooser() throws Exception {
		final List<Uri> received = new ArrayList<Uri>();
		WebChromeClient chrome = shadowWebView.getWebChromeClient();
		Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		open.setAccessible(true);
		open.invoke(chrome, new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value) {
				received.add(value);
			}
		}, "image/*", "");
		return received;
	}

	@Test
	public void pickedImageReachesPageAndCacheIsCleared() throws Exception {
		List<Uri> received = openFileChooser();
		// The chooser wraps a GET_CONTENT gallery intent as EXTRA_INTENT, and a camera capture
		// intent with an output URI as its first initial intent.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent gallery = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(camera.hasExtra(MediaStore.EXTRA_OUTPUT));

		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A RESULT_OK with data URI …/7 must hand exactly that URI to the page's callback, once.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(1, received.size());
		assertEquals(picked, received.get(0));

		controller.pause().resume();
		// After an upload, the next pause and resume cycle is expected to clear the WebView cache.
		assertTrue(shadowWebView.wasClearCacheCalled());
	}

	@Test
	public void cancelledUploadHandsNullAndDeletesEntry() throws Exception {
		List<Uri> received = openFileChooser();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// entry is the camera output URI the activity prepared; after a cancel it must be the
		// first URI deleted, and the callback must receive null once.
		Uri entry = ((Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, received.size());
		assertNull(received.get(0));
		assertEquals(entry, shadowOf(activity.getContentResolver()).getDeletedUris().get(0));
	}

	@Test
	public void locationIsGrantedOnlyForSiteOrigin() {
		// A lambda cannot assign locals, so the origin and allow flag from the last callback are
		// stored in this array.
		final Object[] answer = new Object[2];
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
			answer[0] = origin;
			answer[1] = allow;
		};
		shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt(TOP, callback);
		assertArrayEquals(new Object[] { TOP, true }, answer);

		shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://any.example/", callback);
		// Any origin other than TOP is denied.
		assertArrayEquals(new Object[] { "http://any.example/", false }, answer);
	}
}
