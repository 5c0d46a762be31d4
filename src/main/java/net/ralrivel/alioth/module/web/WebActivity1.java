/*
 * Shows the page named by the "url" extra in a ZpWebView with a JS bridge client, and plays page
 * videos full screen in a separate container. initView installs the chrome client, loads the URL
 * and then applies the bridge client and settings. When "needTimer" is true, a one-second timer
 * counts ticks between onStart and onStop and periodically calls recordWebActive, with the count
 * and "extInfo", in the WebView of the main web activity reached through appContext. onDestroy
 * sends whatever count remains.
 */
package net.ralrivel.alioth.module.web;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.base.BaseActivity;

/**
 * WebView
 */
public class WebActivity1 extends BaseActivity {
	public static final int REQUEST_SELECT_FILE_CODE = 100;
	private static final int REQUEST_FILE_CHOOSER_CODE = 101;
	private static final int REQUEST_FILE_CAMERA_CODE = 102;

	@BindView(R.id.web_view)
	ZpWebView mWebView;

	private String mWebUrl;

	@BindView(R.id.layout_no_network)
	RelativeLayout layoutNoNetwork;

	@BindView(R.id.splash_logo)
	ImageView splashLogo;

	@BindView(R.id.splash_txt)
	TextView splashTxt;

	@BindView(R.id.layout_splash)
	RelativeLayout layoutSplash;

	@BindView(R.id.btn_reload)
	Button btnReload;
	private boolean mNeedTimer;
	private String mExtInfo;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Not reset in onStop, so the count carries across a stop and a later start.
	 */
	private int mTimerStep;

	@BindView(R.id.layout_video_view)
	FrameLayout mLayoutVideoView;

	private View mCustomView;
	private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_framework_layout);
		ButterKnife.bind(this);
		layoutSplash.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mWebUrl = this.getIntent().getStringExtra("url");
		mNeedTimer = getIntent().getBooleanExtra("needTimer", false);
		mExtInfo = this.getIntent().getStringExtra("extInfo");
		initView();
	}

	@SuppressLint("JavascriptInterface")
	protected void initView() {
		/**
		 * 避免点击网页中的连接时，会调用系统的默认浏览器打开网页
		 */
		mWebView.setWebViewClient(new WebViewClient() {
		});
		TencentWebChromeClient client = new TencentWebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
				WebView newWebView = new WebView(WebActivity1.this);
				newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						webView.loadUrl(url);
						return true;
					}
				});
				newWebView.getSettings().setJavaScriptEnabled(true);
				newWebView.setWebChromeClient(this);
				WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
				transport.setWebView(newWebView);
				message.sendToTarget();
				return true;
			}

			/**
			 * 视频全屏播放
			 * @param view
			 * @param customViewCallback
			 */
			@Override
			public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
				// Only one full-screen view is shown at a time; a second request is refused at
				// once by telling its callback the view is hidden.
				if (mCustomView != null) {
					customViewCallback.onCustomViewHidden();
				} else {
					mCustomView = view;
					//使可以在全屏下播放
					mLayoutVideoView.addView(mCustomView);
					mLayoutVideoView.setVisibility(View.VISIBLE);
					mCustomViewCallback = customViewCallback;
					mWebView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onHideCustomView() {
				mWebView.setVisibility(View.VISIBLE);
				if (mCustomView == null) {
					return;
				}
				mCustomView.setVisibility(View.GONE);
				mLayoutVideoView.removeView(mCustomView);
				mLayoutVideoView.setVisibility(View.GONE);
				// The callback hears of the hide only after the view has left the container, and
				// clearing mCustomView lets the next onShowCustomView be accepted.
				mCustomViewCallback.onCustomViewHidden();
				mCustomView = null;
			}
		};
		mWebView.getSettings().setSupportZoom(false);
		// 使用自定义 WebChromeClient
		mWebView.setWebChromeClient(client);
		mWebView.loadUrl(mWebUrl);

		mWebView.setWebViewClient(new BridgeWebViewClient(mWebView) {
			@Nullable
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
				return super.shouldInterceptRequest(webView, url);
			}
		});
		WebSettings settings = mWebView.getSettings();
		settings.setAllowFileAccess(false);
		settings.setBuiltInZoomControls(true);
		// LOAD_NO_CACHE makes every load go to the network instead of the cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mNeedTimer) {
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					WebActivity1.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Ticks start at once and repeat each second; the count rises by one
							// up to 60, and the tick after that reports 60 and resets, so a report
							// goes out about every 61 seconds. Posting to the UI thread keeps the
							// count and the WebView call off the timer thread.
							if (mTimerStep >= 60) {
								appContext.getMainWebActivity().getWebView().loadUrl("javascript:recordWebActive('" + mTimerStep + "', '" + escapeJs(mExtInfo) + "')");
								mTimerStep = 0;
							} else {
								mTimerStep += 1;
							}
						}
					});
				}
			};
			mTimer.schedule(mTimerTask, 0, 1000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling both stops the timer thread; onStart builds fresh ones.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first walks the page history; only when none is left does it fall to
			// onBackPressed, and returning false then leaves the key unconsumed.
			if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				this.onBackPressed();
				return false;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			mWebView.destroy();
			mWebView = null;

			// Sends the ticks counted since the last report so the end of the visit is recorded;
			// any exception in this teardown is printed instead of crashing.
			if (mNeedTimer) {
				appContext.getMainWebActivity().getWebView().loadUrl("javascript:recordWebActive('" + mTimerStep + "', '" + escapeJs(mExtInfo) + "')");
				mTimerStep = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 转义后再拼接到 JavaScript 单引号字符串中
	private static String escapeJs(String value) {
		// Backslashes are doubled before quotes are escaped, otherwise the backslash added for a
		// quote would be doubled too; for example a'b\ becomes a\'b\\. A null value becomes the
		// text null through String.valueOf.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

}
