/*
 * Hosts a WebView for a fixed start URL and adds an error view with network recovery, an exit
 * confirmation, image upload from the gallery or camera, geolocation limited to the start URL's
 * host, and a mail app for mailto links. onCreate adds the error layout, then showWebView
 * configures and loads the page. When a load fails, onReceivedError sets mIsFailure and
 * onPageFinished calls setReceiver, which registers a connectivity receiver and shows the error
 * view. When the network returns, through the broadcast or the retry button, resetReceiver
 * unregisters the receiver, hides the error view and reloads. openFileChooser stores the upload
 * callback and a camera URI in fields that onActivityResult consumes and clears.
 */
package net.bravoto.bravoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class MainActivity extends Activity {
	private WebView mWebView;
	private View mErrorPage;
	private View mLoadingSpinner;
	/**
	 * Set by onReceivedError and cleared only by showWebView and by resetReceiver after a reload,
	 * not at each page start, so it stays true until recovery runs.
	 */
	private boolean mIsFailure = false;
	private boolean mIsStartedSplash = false;

	private ConnectivityActionReceiver connReceiver = null;
	/**
	 * Guards setReceiver and unsetReceiver so the receiver is registered at most once and
	 * unregistered only while registered.
	 */
	private boolean registingReceiver = false;
	/**
	 * Rebuilt on every showWebView call; onBackPressed depends on showWebView having run from
	 * onCreate.
	 */
	private AlertDialog.Builder mAlertDlg;
 	private static final String web_url = "http://test.style-corner.example/";
 	
	/**
	 * Filled by openFileChooser and read, then nulled, by onActivityResult; mPictureUri is the
	 * MediaStore row the camera writes into.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private Uri mPictureUri;
	private static final int FILECHOOSER_RESULTCODE=1;
	/**
	 * Set after every activity result, whatever the request code, and consumed by the next
	 * onResume.
	 */
	private Boolean isImgUploaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
        FrameLayout layout = (FrameLayout) findViewById(R.id.container); 
        // レイアウト・インフレータを取得する 
        LayoutInflater inflater = LayoutInflater.from(this); 
        // レイアウト・インフレータから、レイアウトXMLを読み込む 
        View view = inflater.inflate(R.layout.error_page, null); 
        // XMLを読み込んで生成したViewを、表示中の画面にレイアウトする 
        layout.addView(view); 
        // Must be found before showWebView, which hides this view.
        mErrorPage = findViewById(R.id.webview_error_page);

        showWebView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			    // With no pending callback it returns before the fields are cleared and before
			    // isImgUploaded is set.
			    if (null == mUploadMessage)
			        return;
			    if (resultCode != RESULT_OK) {
			        // Passing null releases the page's file input so it can open a chooser again;
			        // the empty row inserted for the camera is then deleted.
			        mUploadMessage.onReceiveValue(null);
			        if (mPictureUri != null) {
			            getContentResolver().delete(mPictureUri, null, null);
			        }
			    } else {
			        Uri result;
			        if (null == intent) {
			            // A camera that wrote to EXTRA_OUTPUT may return no intent, so the
			            // pre-inserted URI is the result.
			            result = mPictureUri;
			        } else {
			            result = intent.getData();
			            // ギャラリーから選択した場合、カメラ用のエントリを削除
			            if (mPictureUri != null && result != null && !result.equals(mPictureUri)) {
			                getContentResolver().delete(mPictureUri, null, null);
			            }
			        }
			        mUploadMessage.onReceiveValue(result);
			    }
		   }
		    // Cleared so that a later result cannot deliver to an old callback or delete an old
		    // row.
		    mUploadMessage = null;
		    mPictureUri = null;

	    	isImgUploaded = true;     		
		}
			
	public void retry(View view) {
		verifyConnection();
	}
	
	
	// webView内の前画面があった場合、それを表示する
	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			// OK calls finish and Cancel does nothing, so leaving from the root of the history
			// needs confirmation.
			mAlertDlg.show(); // はいの場合のみ終了される
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		if (isImgUploaded) {
			// After the chooser returns, the connectivity check is skipped; clearCache(true) also
			// drops disk files, so pages are fetched again after the upload.
			isImgUploaded = false;
			// 画像アップロード後はキャッシュをクリア
			mWebView.clearCache(true);					
		} else {
			// ネットワークが接続されているかチェック
			if (!checkConnection(getApplicationContext())) {
				//未接続の場合、コネクションイベントを登録
				setReceiver();
			}
		}
	}

	/**
	 * onDestroy - レシーバ破棄
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver stays registered on the application context through pause and stop, and is
		// released only here.
		unsetReceiver();
	}

	/**
	 * 接続チェック
	 */
	private static boolean checkConnection(Context context) {
		boolean result = false;
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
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
		// Cleared before the load so onPageFinished judges only this load.
		mIsFailure = false;

		mLoadingSpinner = findViewById(R.id.loading_spinner);
		// The WebView callbacks use these fields, so they must be set here before the load starts.
		mWebView = (WebView) findViewById(R.id.webView);

		mWebView.loadUrl(web_url);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        
		mErrorPage.setVisibility(View.GONE);

		// 設定
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		mWebView.getSettings().setGeolocationEnabled(true);
		mWebView.setVerticalScrollbarOverlay(true);

		// Alert設定
		mAlertDlg = new AlertDialog.Builder(this);
		mAlertDlg.setTitle("Style Corner");
        mAlertDlg.setMessage("本当に終了しますか？");
        mAlertDlg.setPositiveButton(
            "OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton ) {
                    finish();
                }
            });
        mAlertDlg.setNegativeButton(
            "Cancel",
            new DialogInterface.OnClickListener() {
                // The empty handler still closes the dialog, since a button click dismisses it.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

	}

	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		// These overloads carry no @Override because they are not part of the public
		// WebChromeClient API; the shorter forms forward empty strings to the three-argument form.
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "", "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			openFileChooser(uploadMsg, acceptType, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		    // This callback must later receive exactly one onReceiveValue, which onActivityResult
		    // supplies.
		    mUploadMessage = uploadMsg;

		    // ギャラリー選択用のIntent
		    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		    i.addCategory(Intent.CATEGORY_OPENABLE);
		    i.setType("image/*");

		    // 画像保存用のファイル名を作成
		    String filename = System.currentTimeMillis() + ".jpg";
		    ContentValues values = new ContentValues();
		    values.put(MediaStore.Images.Media.TITLE, filename);
		    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		    // Creates an empty image row in advance so the camera has a target URI;
		    // onActivityResult deletes it on cancel or on a gallery pick.
		    mPictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		    // カメラ用のIntent作成
		    final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);

		    // 選択ダイアログの作成
		    Intent chooserIntent = Intent.createChooser(i, "Pick Image");
		    // Adds the camera as an extra choice next to the apps that answer the gallery intent.
		    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });

		    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
		}

		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		    // Granted only when the origin's host equals the start URL's host; retain is false, so
		    // the decision is not remembered and the prompt recurs.
		    callback.invoke(origin, Uri.parse(web_url).getHost().equals(Uri.parse(origin).getHost()), false);    // サイトのオリジンに対してのみ、パーミッションを与える
		}
	};


	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			Intent intent = null;
			// Only mailto: links are handed off; for other URLs result stays false and the WebView
			// loads them itself.
			if (url.startsWith("mailto:")) {
				//メールアプリ起動
				intent = new Intent(Intent.ACTION_SENDTO,  Uri.parse(url));
			}
                
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// メールアプリがない場合は起動しない
				}
				view.reload();
				// Returning true keeps the WebView from trying to load the mailto URL.
				result = true;
			}
	    	return result;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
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
			// A failed load shows the error view and starts listening through setReceiver instead
			// of only toggling visibility.
			if (mIsFailure) {
				setReceiver();
			} else {
				mErrorPage.setVisibility(View.GONE);
			}

			if (mIsStartedSplash) {
				mWebView.setVisibility(View.VISIBLE);
				mLoadingSpinner.setVisibility(View.GONE);
				mIsStartedSplash = false;
			}
			// Both forms, for example ".../u/menu" and ".../u/menu/", clear history, so back at
			// the menu opens the exit dialog rather than earlier pages.
			if (url.endsWith("/u/menu/") || url.endsWith("/u/menu")) {
				mWebView.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			mIsFailure = true;
		}
	};

	private class ConnectivityActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// コネクションイベントを受け取ると
			if (checkConnection(context)) {
				//ネットワーク通信が可能な場合復旧処理を実施
				resetReceiver();
			}
		}
	}

	private void setReceiver() {
		// Repeated failures reuse the single registration, but the error view is shown each time.
		if (registingReceiver == false) {
			connReceiver = new ConnectivityActionReceiver();
			IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			getApplicationContext().registerReceiver(connReceiver, mIntentFilter);
			registingReceiver = true;
		}
		if (mErrorPage.getVisibility() == View.GONE) {
			mErrorPage.setVisibility(View.VISIBLE);
		}
	}
	
	// レシーバ破棄
	private void unsetReceiver() {
		if (registingReceiver == true) {
			getApplicationContext().unregisterReceiver(connReceiver);
			registingReceiver = false;
		}
	}

	//エラー発生時の表示において、ネットワークが復旧したか確認
	private void verifyConnection() {
		// Called from the retry button: recovers at once if online, otherwise keeps waiting with
		// the error view shown.
		if (checkConnection(getApplicationContext())) {
			resetReceiver();
		} else {
			setReceiver();
		}
	}

	//ネットワークが復旧したことが確認された場合の復旧処理
	private void resetReceiver() {
		unsetReceiver();
		if (mErrorPage.getVisibility() == View.VISIBLE) {
			mErrorPage.setVisibility(View.GONE);
		}
		
		// Reloads only after a failed load; a receiver registered just because onResume found no
		// network only hides the error view.
		if(mIsFailure) {
			mWebView.reload();	
			mIsFailure = false;
		}
	}
}
