/*
 * Hosts a full-screen WebView that loads a fixed start URL, shows a loading spinner while that
 * start page loads, and shows an inflated error view after a load that reported an error. On
 * resume it checks connectivity. If connected it reloads the start URL. If not, it turns Wi-Fi on
 * when it is off or in an unknown state, then registers a connectivity receiver that reloads the
 * page once a connection appears; onPause unregisters it. The WebViewClient callbacks share two
 * flags: onPageStarted clears mIsFailure, onReceivedError sets it, and onPageFinished reads both
 * it and mIsStartedSplash.
 */
package net.bravoto.bravoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class CopyOfMainActivity extends ActionBarActivity {
	private WebView mWebView;
	private View mErrorPage;
	private View mLoadingSpinner;
	/**
	 * Set by onReceivedError during a load and cleared by onPageStarted, so onPageFinished sees
	 * only errors from the load that just ended.
	 */
	private boolean mIsFailure = false;
	/**
	 * True only between onPageStarted for the start URL and the next onPageFinished, so the
	 * spinner is swapped back only after a load that hid the WebView.
	 */
	private boolean mIsStartedSplash = false;

	private ConnectivityActionReceiver connReceiver = null;
	/**
	 * Lets onPauseFi unregister only a receiver that is actually registered; unregistering one
	 * that is not registered throws IllegalArgumentException.
	 */
	private boolean registingReceiver = false;
	private static final String web_url = "http://test.style-corner.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}

		mIsFailure = false;
		mLoadingSpinner = findViewById(R.id.loading_spinner);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.loadUrl(web_url);
        mWebView.setWebViewClient(mWebViewClient);
        FrameLayout layout = (FrameLayout) findViewById(R.id.container); 
 
        // レイアウト・インフレータを取得する 
        LayoutInflater inflater = LayoutInflater.from(this); 
 
        // レイアウト・インフレータから、レイアウトXMLを読み込む 
        View view = inflater.inflate(R.layout.error_page, null); 
 
        // XMLを読み込んで生成したViewを、表示中の画面にレイアウトする 
        layout.addView(view); 
		// The lookup runs after addView so that the inflated error layout is already in the view
		// hierarchy being searched.
		mErrorPage = findViewById(R.id.webview_error_page);
		mErrorPage.setVisibility(View.GONE);

		// 設定
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		mWebView.setVerticalScrollbarOverlay(true);


	}
	
	public void retry(View view) {
		Log.d("MyApp", "test");
	}
	

	// webView内の前画面があった場合、それを表示する
	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed(); // 戻る履歴がなかったら、通常の動作
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added to the menu here, so returning true only allows an empty menu to be
		// shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// ネットワークが接続されているかチェック
		if (checkConnection(getApplicationContext())) {
			// 接続されている場合、WebViewを表示
			showWebView();
		} else {
			// wifi状態チェック
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// getWifiState returns one of the WIFI_STATE_ constants; only the three cases listed
			// switch Wi-Fi on, while ENABLING and ENABLED are left alone.
			int state = wifi.getWifiState();

			// wifi off、wifi 不明状態の場合は、wifi on
	        switch(state){
	        case WifiManager.WIFI_STATE_DISABLED:
	        case WifiManager.WIFI_STATE_DISABLING:
	        case WifiManager.WIFI_STATE_UNKNOWN:
	        	wifi.setWifiEnabled(true);
	        	break;
	        }
			
			// 未接続の場合、コネクションイベントを登録
			connReceiver = new ConnectivityActionReceiver();
			IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			// Registered on the application context, so onPause must unregister through that same
			// context, as it does.
			getApplicationContext().registerReceiver(connReceiver, mIntentFilter);
			registingReceiver = true;
		}
	}

	/**
	 * onPause - レシーバ破棄
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// レシーバ破棄
		if (registingReceiver == true) {
			// The flag is cleared so that a later onPause without a new registration skips the
			// unregister call.
			getApplicationContext().unregisterReceiver(connReceiver);
			registingReceiver = false;
		}
	}

	/**
	 * 内部クラス
	 */
	private class ConnectivityActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// コネクションイベントを受け取ると
			if (checkConnection(context)) {
				// 接続されている場合、WebViewを表示
				showWebView();
			}
		}
	}

	/**
	 * 接続チェック
	 */
	private static boolean checkConnection(Context context) {
		boolean result = false;
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no network at all, so result stays false; otherwise
		// isConnected decides.
		NetworkInfo nInfo = conManager.getActiveNetworkInfo();

		// 接続されているかチェック
		if (nInfo != null) {
			result = conManager.getActiveNetworkInfo().isConnected();
		}
		return result;
	}

	/**
	 * WebView表示
	 */
	private void showWebView() {
		WebView webView01 = (WebView) findViewById(R.id.webView);
		webView01.getSettings().setJavaScriptEnabled(true);
		// The URL equals web_url, so onPageStarted takes the spinner path for this load as well.
		webView01.loadUrl(web_url);
	}

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mIsFailure = false;
			// Only the start URL, compared ignoring case, hides the WebView behind the spinner;
			// following a link to any other page leaves the WebView visible.
			if (web_url.equalsIgnoreCase(url)) {
				mLoadingSpinner.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
				mErrorPage.setVisibility(View.GONE);
				mIsStartedSplash = true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Example: a load that fails sets the flag in onReceivedError before it finishes, so
			// the error view is shown here; the next successful load clears the flag in
			// onPageStarted and hides the view.
			if (mIsFailure) {
				mErrorPage.setVisibility(View.VISIBLE);
			} else {
				mErrorPage.setVisibility(View.GONE);
			}

			if (mIsStartedSplash) {
				mWebView.setVisibility(View.VISIBLE);
				mLoadingSpinner.setVisibility(View.GONE);
				mIsStartedSplash = false;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only records the failure; the visible change waits for onPageFinished.
			mIsFailure = true;
		}
	};

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			View rootView = inflater.inflate(R.layout.fragment_main, container, false);
			return rootView;
		}
	}

}
