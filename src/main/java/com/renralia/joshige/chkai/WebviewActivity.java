/*
 * Hosts the game in one WebView and runs everything around it: choosing the start URL, the toolbar
 * and pop-up menu buttons, restoring cookies, background music volume, and a purchase flow that
 * hands off to ChargeActivity. CustomWebViewClient sees every navigation and resource load. It
 * unwraps platform wrapper URLs, intercepts purchase, link and transfer URLs, captures site
 * session parameters and starts background work. The inner AsyncTask classes send app-start,
 * terminal, ad id, device token, session and room requests over HTTP, using the WebView's cookies.
 * Most of them check and set a shared asyncTask flag before starting, and several public static
 * flags carry state across activity instances.
 */
package com.renralia.joshige.chkai;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renralia.joshige.chkai.adv.AdvHelper;
import com.renralia.joshige.chkai.bgm.Bgm;
import com.renralia.joshige.chkai.bgm.BgmHelper;
import com.renralia.joshige.chkai.util.BackButton;
import com.renralia.joshige.chkai.util.JsgChargeHelper;
import com.renralia.joshige.chkai.util.JsgCommonHelper;
import com.renralia.joshige.chkai.util.JsgLogHelper;
import com.renralia.joshige.chkai.util.MailHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * JavaScript is enabled on the WebView in onCreate, and this annotation silences the lint warning
 * about it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends BaseActivity {
	private BackButton backButton;
	private Button reloadButton;
	private Button mypageButton;
	private Button roomButton;
	private Button closeButton;
	private Button recommendButton;
	private Button rulesButton;
	private Button privacypolicyButton;
	private Button historyCoinButton;
	private Button commercialtransactionButton;
	private Button deviceavailableButton;
	private Button contactButton;
	private Button transferButton;
	private Button playMovieButton;
	private Button menuButton;
	private SeekBar bgmSeekbar;
	private WebView webView;	
	/**
	 * Set by onReceivedError on host lookup, connect or timeout errors. While it is true, the
	 * progress and page-finish callbacks keep the WebView hidden and the error text shown. Only
	 * the network error dialog's OK button clears it.
	 */
	private Boolean ErrorFlag = false;
	/**
	 * Set when onReceivedError reports ERROR_UNKNOWN. While it is set, the back key does nothing
	 * and the options menu items stay visible even though the overlay is up. It is cleared when a
	 * later load reaches 100 percent.
	 */
	private Boolean NotFoundErrorFlag = false;
	/**
	 * Keeps the error text visible during the reload that follows the network error dialog; every
	 * completed load resets it.
	 */
	private Boolean textviewErrFlag = false;
	private ProgressBar progressBar;
	private TextView  textviewErr;
	private ImageView menupopImage;
	private View menupopbackView;	
    /**
     * Base URLs and the app id are each picked in onCreate from the test or production resource.
     * All later URL building and prefix checks depend on them being set before the first load.
     */
    private String site_url;
    private String jsgpf_url;
	private String app_id;
	private String gadget_url;
	private String contact_url;
	private String access_error_url;
    private JsgCommonHelper mJoshigeCommonIf;
    private JsgChargeHelper mJoshigeChargeIf;
    private JsgLogHelper mJoshigeLogIf;
    private MailHelper mMailHelper;

	/**
	 * Created lazily on the background thread in setAndroidGCM and reused for later registrations.
	 */
	private GoogleCloudMessaging gcm = null;

	/**
	 * When it is false, the next onResume skips the app-start task and sets it back to true, so
	 * each false skips exactly one resume.
	 */
	public static boolean startNotify = true;
	/**
	 * Read once in onResume and then reset. A true value is passed to the app-start task as
	 * popupBannerActiveFlag, and that stops banners from being fetched again.
	 */
	public static boolean popupBannerActive = false;
	/**
	 * If true when the app-start task runs, banner fetching is skipped and the flag is reset to
	 * false.
	 */
	public static boolean popupRestart = false;
	/**
	 * Filled by GCM registration in setAndroidGCM. While it is empty, no device token request is
	 * sent.
	 */
	public static String push_token = "";
	/**
	 * True while a saved purchase request is being resumed from onLoadResource. It turns the
	 * completion step from a callback post into an informational dialog, and it stops loads of the
	 * start page from restarting the flow.
	 */
	public static boolean incompleteSettlementing = false;
	public static boolean retryProcess = true;
	/**
	 * When it is false, resuming an interrupted purchase skips the confirmation dialog and
	 * continues at once.
	 */
	public static boolean retryMessage = true;
	
	private static final String POPUP_BANNER_STATUS_OK = "0";
	private static final String POPUP_BANNER_STATUS_PARAM_ERROR = "1";
	private static final String POPUP_BANNER_STATUS_JSG_ERROR = "2";
	/**
	 * Caps terminal registration attempts per app start. The loop in JoshigeAsyncTask stops after
	 * the fifth request even if none succeeded.
	 */
	private static final int RETRY_COUNT = 5;
	/**
	 * Caps how many times a response with code 0 and no signature sends the user back to
	 * ChargeActivity. googleConnectionCount counts these retries and is reset whenever a purchase
	 * URL is handled.
	 */
	private static final int SIGNATURE_RETRY_COUNT = 5;
	/**
	 * Item ids for the options menu; onPrepareOptionsMenu and onOptionsItemSelected look the items
	 * up by these values.
	 */
	private static final int MENU_RELOAD = 0;
	private static final int MENU_EXIT = 1;

	private String top_url;
	/**
	 * Query string of the site path, captured from the first matching mypage resource URL in
	 * onLoadResource. It stays empty until then, and its emptiness decides which URL form the
	 * mypage and room buttons use.
	 */
	private String siteaccess_encodeparam = "";
	/**
	 * A name=value session pair captured together with siteaccess_encodeparam and appended to
	 * device token and room requests.
	 */
	private String sitesession_param = "";
	/**
	 * Becomes true on the first resource load outside transfer mode. After that, closing the menu
	 * re-enables the mypage button.
	 */
	private boolean mypageButton_status = false;
	/**
	 * Set by SetRoomReleaseAsyncTask when the server reports the room as released. The room button
	 * is enabled only after that.
	 */
	private boolean roomButton_status = false;	
	/**
	 * Shared in-flight guard. Callers check it and set it before starting the app-start, ad id,
	 * session, room or device token tasks, and the request methods clear it in their finally
	 * blocks. A new task of these kinds does not start while it is set.
	 */
	private boolean asyncTask = false;
	/**
	 * Counts signature retries in startJsgChargeFlow. It is reset to 0 whenever a purchase URL is
	 * intercepted or a saved request is replayed.
	 */
	private int googleConnectionCount = 0;

	/**
	 * True while the screen runs the data-transfer flow. In that mode the start page is the
	 * transfer start request, mypage and room stay disabled, and the back button leaves for
	 * NonmemberActivity. A successful transfer sets it back to false.
	 */
	public static boolean transfer = false;
	/**
	 * Checked when the purchase-finished page loads. Values other than 0 and 1 raise an error
	 * dialog, and 7 points the dialog's details button at billing help. It is reset to 0 once the
	 * dialog is shown.
	 */
	public static int chargeErrorReponseCode = 0;
	/**
	 * Shown once as a centred toast on the next onResume, then cleared. While it is non-empty, a
	 * completed purchase skips the callback post.
	 */
	public static String chargeErrorMessage = "";

	/**
	 * Modes for JoshigeAsyncTask, chosen in its constructor: app-start notification, or ad id
	 * registration.
	 */
	private static final int ASYNC_MODE_APP_START = 0;
	private static final int ASYNC_MODE_AD_ID = 1;
	private static final String AD_ID_REGIST_PARAM_RESULT = "result";
	/**
	 * Values for the call_kind form field; CheckSessionAsyncTask always sends CALL_KIND_TRANSFER.
	 */
	public static final String CALL_KIND_APP_START = "0";
	public static final String CALL_KIND_TRANSFER = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the base track before any page loads; when a load completes, onProgressChanged
		// starts whatever track the player holds.
		App.getBgmPlayer().setBgm(Bgm.BASE);
		
		
		// A debug_flag of "1" switches the site, platform, app id and gadget endpoints to their
		// test resources; any other value selects production.
		if (getString(R.string.debug_flag).equals("1")) {
			this.site_url = this.getString(R.string.site_test_url);
		} else {
			this.site_url = this.getString(R.string.site_url);
		}
		
		if (getString(R.string.debug_flag).equals("1")) {
			this.jsgpf_url = this.getString(R.string.joshige_test_url);
		} else {
			this.jsgpf_url = this.getString(R.string.joshige_url);
		}
		
		if (getString(R.string.debug_flag).equals("1")) {
			this.app_id = this.getString(R.string.test_app_id);
		} else {
			this.app_id = this.getString(R.string.app_id);
		}
		
		if (getString(R.string.debug_flag).equals("1")) {
			this.gadget_url = this.getString(R.string.jsg_gadget_test_url);
		} else {
			this.gadget_url = this.getString(R.string.jsg_gadget_url);
		}
				
		this.access_error_url = this.jsgpf_url + this.getString(R.string.access_error_url);
		
		// The helpers are built only after the endpoints are chosen, because the charge and log
		// helpers receive app_id and jsgpf_url when constructed.
		mJoshigeCommonIf = new JsgCommonHelper(this);
		mJoshigeChargeIf = new JsgChargeHelper(this, this.app_id);
		mJoshigeLogIf = new JsgLogHelper(this, this.jsgpf_url, this.app_id);
		mMailHelper = new MailHelper(this);

		// In transfer mode the first page is the transfer start request for this app id. Otherwise
		// the stored start URL is used with the app id parameter appended.
		if (transfer) {
			top_url = jsgpf_url + getString(R.string.jsg_transfer_start_request_url) + app_id;
		} else {
			// 起動URLを取得する。
			top_url = mJoshigeCommonIf.getStartUrl();
			// An empty stored start URL shows a non-cancelable dialog whose only button finishes
			// the activity. Execution continues past the dialog, so the rest of setup still runs
			// while it is on screen.
			if (top_url.equals("") && !transfer) {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage("起動URLが不明です。");
				alertDialogBuilder.setPositiveButton("App Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alertDialogBuilder.setCancelable(false);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
			
			// Appends "?", the jsg_access_param_app_id text and app_id, so a stored start URL with
			// no query ends up with exactly one query parameter.
			top_url += "?" + this.getString(R.string.jsg_access_param_app_id) + app_id;

			// Warns when the start URL points at the test platform; OK continues and App Exit
			// finishes the activity.
			if (top_url.startsWith(this.getString(R.string.joshige_test_url)) && !transfer) {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage("テスト環境で接続していますが、宜しいですか？");
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialogBuilder.setNegativeButton("App Exit", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alertDialogBuilder.setCancelable(false);

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();				
			}
		}
		
		// The layout must be inflated before findViews and the findViewById calls below, or they
		// would return null.
		setContentView(R.layout.activity_webview);
		
		findViews();
		
		// Every navigation from here on passes through CustomWebViewClient, which needs the fields
		// assigned further down in this method.
		webView.setWebViewClient(new CustomWebViewClient() {
		});

		// Enables DOM storage and points the database path at a private app directory named
		// localstorage.
		final String databasePath = getApplicationContext().getDir("localstorage", 0).getPath();
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabasePath(databasePath);
		webView.setVisibility(View.VISIBLE);		
		// Returning true swallows touches while the menu overlay or the menu image is visible, so
		// the page underneath cannot be tapped. Otherwise the WebView handles the touch normally.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((menupopbackView.getVisibility() == View.VISIBLE) || (menupopImage.getVisibility() == View.VISIBLE)) {
					return true;
				}
				return false;				
			}
		});			

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		textviewErr = (TextView) findViewById(R.id.textViewError);
		textviewErr.setVisibility(View.GONE);

		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BackButton_OnClick();
			}
		});

		reloadButton = (Button) findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReloadButton_OnClick();
			}
		});
		mypageButton = (Button) findViewById(R.id.mypageButton);
		mypageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MypageButton_OnClick();
			}
		});
		roomButton = (Button) findViewById(R.id.roomButton);
		// The room button starts disabled and is enabled only after SetRoomReleaseAsyncTask
		// reports the room as released.
		roomButton.setEnabled(false);
		roomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				roomButton_OnClick();
			}
		});		
		menuButton = (Button) findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuButton_OnClick();
			}
		});
		menupopbackView = findViewById(R.id.menupopbackView);
		menupopbackView.setVisibility(View.GONE);

		menupopImage = (ImageView) findViewById(R.id.memupopImageView);
		menupopImage.setVisibility(View.GONE);
		
		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseButton_OnClick();
			}
		});
		closeButton.setVisibility(View.GONE);

		recommendButton = (Button) findViewById(R.id.recommendButton);
		recommendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RecommendButton_OnClick();
			}
		});
		recommendButton.setVisibility(View.GONE);
		
		rulesButton = (Button) findViewById(R.id.rulesButton);
		rulesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RulesButton_OnClick();
			}
		});
		rulesButton.setVisibility(View.GONE);

		privacypolicyButton = (Button) findViewById(R.id.privacypolicyButton);
		privacypolicyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrivacyPolicyButton_OnClick();
			}
		});
		privacypolicyButton.setVisibility(View.GONE);
		
		commercialtransactionButton = (Button) findViewById(R.id.commercialtransactionButton);
		commercialtransactionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommercialTransactionButton_OnClick();
			}
		});
		commercialtransactionButton.setVisibility(View.GONE);		
		
		deviceavailableButton = (Button) findViewById(R.id.deviceavailableButton);
		deviceavailableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceAvailableButton_OnClick();
			}
		});
		deviceavailableButton.setVisibility(View.GONE);		
		
		contactButton = (Button) findViewById(R.id.contactButton);
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactButton_OnClick();
			}
		});
		contactButton.setVisibility(View.GONE);
		
		transferButton = (Button) findViewById(R.id.transferButton);
		transferButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransferButton_OnClick();
			}
		});
		transferButton.setVisibility(View.GONE);
		
		playMovieButton = (Button) findViewById(R.id.playMovieButton);
		playMovieButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayMovieButton_OnClick();
			}
		});
		playMovieButton.setVisibility(View.GONE);

		historyCoinButton = (Button) findViewById(R.id.showHistoryCoinButton);
		historyCoinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowHistoryCoinButton_OnClick();
			}
		});
		historyCoinButton.setVisibility(View.GONE);
		
		// The slider runs from 0 to 100 and starts at the saved position.
		bgmSeekbar = (SeekBar) findViewById(R.id.bgmSeekbar);
		bgmSeekbar.setMax(100);
		volumeRefresh(mJoshigeCommonIf.getProgress());
		// Every change, including the programmatic one made by volumeRefresh, applies the volume
		// immediately. The value is saved only when the user lifts their finger.
		bgmSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bgmSeekbar, int progress, boolean fromUser) {
				setBgmVolume(progress);
				volumeRefresh(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bgmSeekbar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bgmSeekbar) {
				mJoshigeCommonIf.saveProgress(bgmSeekbar.getProgress());
			}
		});

		// Back is enabled, but reload stays disabled until onPageFinished of the first load
		// enables it.
		setBackButtonEnabled();
		// disable as page just opened.
		reloadButton.setEnabled(false);

		// The helper's UA text is appended to the WebView's default user agent; the background
		// HTTP requests send the same text on its own as their user agent.
		String userVoltageAgentString = mJoshigeCommonIf.getUA();
		String userAgentString = webView.getSettings().getUserAgentString();

		webView.getSettings().setUserAgentString(userAgentString + userVoltageAgentString);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			intent.getData();
		}

		// Restores saved login cookies for the start URL before the first request is made, so that
		// request carries them.
		loadCookie(top_url);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginsEnabled(true);
		
		// Clears the cache, including disk files, each time the activity is created, so every
		// launch fetches pages fresh.
		webView.clearCache(true);
		webView.setVerticalScrollbarOverlay(true);
		
		// Drives the progress bar and the view states from load progress. At 100, the page (or the
		// error text if ErrorFlag is set) is shown and reload is offered. Below 100, the progress
		// bar shows and reload is hidden.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				if (progress == 100) {
					webView.scrollTo(0, 0);
					if (ErrorFlag) {
						progressBar.setVisibility(View.GONE);
						textviewErr.setVisibility(View.VISIBLE);
						webView.setVisibility(View.GONE);
						reloadButton.setVisibility(View.VISIBLE);
					} else {
						progressBar.setVisibility(View.GONE);
						textviewErr.setVisibility(View.GONE);
						webView.setVisibility(View.VISIBLE);
						reloadButton.setVisibility(View.VISIBLE);
					}
					textviewErrFlag = false;
					// Ends ERROR_UNKNOWN recovery: the overlay that onReceivedError made
					// transparent is hidden, and its half-transparent grey (alpha 127) is restored
					// for later use by the menu.
					if (NotFoundErrorFlag) {
						menupopbackView.setVisibility(View.GONE);
						menupopbackView.setBackgroundColor(Color.argb(127, 128, 128, 128));
						NotFoundErrorFlag = false;
					}
					// Restarts the player's current track after every completed load, so music
					// resumes after each navigation.
					Bgm bgm = App.getBgmPlayer().getBgm();
					App.getBgmPlayer().startPlay(bgm);
				} else {
					if (ErrorFlag) {
						progressBar.setVisibility(View.GONE);
						textviewErr.setVisibility(View.VISIBLE);
						webView.setVisibility(View.GONE);
						reloadButton.setVisibility(View.VISIBLE);
					} else {
						progressBar.setVisibility(View.VISIBLE);
						if (textviewErrFlag) {
							textviewErr.setVisibility(View.VISIBLE);
						} else {
							textviewErr.setVisibility(View.GONE);
						}
						webView.setVisibility(View.VISIBLE);
						reloadButton.setVisibility(View.GONE);
					}
				}
			}
		});

		// On the SC-04E and L-05E models the WebView is drawn with a software layer instead of the
		// default.
		if (Build.MODEL.equals("SC-04E")) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else if (Build.MODEL.equals("L-05E")) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		}
		
		AdvHelper adv = new AdvHelper();
		adv.registerInstall();

		webView.loadUrl(top_url);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Captured before the static flag is reset below, so the app-start task still knows this
		// resume is a return from the banner screen.
		boolean popupBannerActiveFlag = false;
		
		// ポップアップバナーから戻った場合は、バナーの取得を行わない。
		if (WebviewActivity.popupBannerActive) {
			popupBannerActiveFlag = true;
		}
		
		// ポップアップバナーフラグをオフにする。
		WebviewActivity.popupBannerActive = false;
		
		// アプリ起動通知、ステータス確認を行う。
		if (startNotify) {
			// No second app-start task starts while any guarded background job is flagged. The
			// task clears the flag itself once terminal registration finishes or is skipped.
			if (!asyncTask) {
				asyncTask = true;
				new JoshigeAsyncTask(ASYNC_MODE_APP_START, popupBannerActiveFlag).execute("");
				AdvHelper adv = new AdvHelper();
				adv.registerAppStart();
			}
		} else {
			startNotify = true;
		}

		// 通知を削除する。
		NotificationManager notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Removes every notification this app has posted each time the screen comes back.
		notificationManager.cancelAll();

		// A charge error message left behind by another screen is shown once here and then
		// cleared.
		if (!chargeErrorMessage.equals("")) {
			Toast toast = Toast.makeText(getApplicationContext(), chargeErrorMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			chargeErrorMessage = "";
		}

		// 保存されているBGM音量を反映する。
		setBgmVolume(mJoshigeCommonIf.getProgress());
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * In transfer mode the back button abandons the transfer: all cookies are removed, the WebView
	 * is torn down and nulled, and NonmemberActivity replaces this activity. Otherwise it steps
	 * back in WebView history only when there is history to go back to.
	 */
	private void BackButton_OnClick() {
		if (transfer) {
			// Cookie削除
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			
			// The clients are detached before destroy so their callbacks stop reaching this
			// activity; the field is nulled because the activity is finishing.
			if(webView != null){
				webView.clearCache(true);
				webView.clearHistory();
				webView.stopLoading();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
				webView.destroy();
				webView = null;
			}
			
			Intent intent = new Intent(this, NonmemberActivity.class);
			startActivity(intent);
			finish();
		} else {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		}
	}

	private void ReloadButton_OnClick() {

		webView.reload();

	}

	/**
	 * Outside transfer mode, loads mypage in one of two forms. Before session parameters are
	 * captured, it goes through the platform top URL with the URL-encoded mypage address as the
	 * site path plus the app id. After capture, it goes through the gadget URL for this app, with
	 * the site access query inside the encoded address and the session pair appended.
	 */
	private void MypageButton_OnClick() {
		if (!transfer) {
			if (siteaccess_encodeparam == "") {
				try {
					String mypage_url = URLEncoder.encode(this.site_url + this.getString(R.string.mypage_url), "UTF-8");
					webView.loadUrl(this.jsgpf_url + this.getString(R.string.top_url) + "?" + this.getString(R.string.site_path) + mypage_url + "&" + this.getString(R.string.jsg_access_param_app_id) + app_id);
				} catch (UnsupportedEncodingException e) {
					// Do nothing.
				}
			} else {
				try {
					String mypage_url = URLEncoder.encode(this.site_url + this.getString(R.string.mypage_url) + "?" + siteaccess_encodeparam, "UTF-8");
					webView.loadUrl(this.gadget_url + app_id + "?" + this.getString(R.string.site_path) + mypage_url + "&" + sitesession_param);
				} catch (UnsupportedEncodingException e) {
					// Do nothing.
				}
			}
			setLoading();
		}
	}

	/**
	 * While no site access parameters are known, the room page is loaded directly from the site.
	 * Once they are known, it goes through the platform top URL with the encoded room address and
	 * the app id.
	 */
	private void roomButton_OnClick() {
		if (!transfer) {
			if (siteaccess_encodeparam == "") {
				webView.loadUrl(this.site_url + this.getString(R.string.room_url));
			} else {
				try {
					String room_url = URLEncoder.encode(this.site_url + this.getString(R.string.room_url), "UTF-8");
					webView.loadUrl(this.jsgpf_url + this.getString(R.string.top_url) + "?" + this.getString(R.string.site_path) + room_url + "&" + this.getString(R.string.jsg_access_param_app_id) + app_id);
				} catch (UnsupportedEncodingException e) {
					// Do nothing.
				}
			}		
			setLoading();
		}
	}	

	/**
	 * Toggles the menu, so a second press closes it. While the menu is open, every toolbar button
	 * except the menu button is disabled. During a transfer, the coin history and transfer entries
	 * are shown but disabled.
	 */
	private void MenuButton_OnClick() {
		if (menupopImage.getVisibility() == View.VISIBLE) {
			menupopClose();
		} else {
			menupopbackView.setVisibility(View.VISIBLE);			
			menupopImage.setVisibility(View.VISIBLE);			
			closeButton.setVisibility(View.VISIBLE);
			recommendButton.setVisibility(View.VISIBLE);	
			rulesButton.setVisibility(View.VISIBLE);
			privacypolicyButton.setVisibility(View.VISIBLE);

			commercialtransactionButton.setVisibility(View.VISIBLE);			
			deviceavailableButton.setVisibility(View.VISIBLE);

			historyCoinButton.setVisibility(View.VISIBLE);
			
			contactButton.setVisibility(View.VISIBLE);

			transferButton.setVisibility(View.VISIBLE);	
			if (transfer) {
				historyCoinButton.setEnabled(false);
				transferButton.setEnabled(false);
			} else {
				historyCoinButton.setEnabled(true);
				transferButton.setEnabled(true);
			}
			
			playMovieButton.setVisibility(View.VISIBLE);
			backButton.setEnabled(false);
			reloadButton.setEnabled(false);
			mypageButton.setEnabled(false);
			roomButton.setEnabled(false);
		}		
	}  
	
	private void CloseButton_OnClick() {
		menupopClose();
	}

	/**
	 * Each menu entry closes the menu first, which restores the toolbar buttons, and then loads a
	 * platform page built as jsgpf_url plus the page path plus app_id.
	 */
	private void RecommendButton_OnClick() {
		menupopClose();
		webView.loadUrl(this.jsgpf_url + this.getString(R.string.jsg_recommend_url) + app_id);
	}
	
	/**
	 * Sets MoviePlayerActivity's static playMode to the member mode string before starting that
	 * activity; this activity stays underneath.
	 */
	private void PlayMovieButton_OnClick() {
		menupopClose();
		MoviePlayerActivity.playMode = this.getString(R.string.playmode_member);
		Intent intent = new Intent(this, MoviePlayerActivity.class);
		startActivity(intent);
	}	
	
	private void ShowHistoryCoinButton_OnClick() {
		menupopClose();
		webView.loadUrl(this.jsgpf_url + this.getString(R.string.jsg_history_coin_url) + app_id);
	}

	private void TransferButton_OnClick() {
		menupopClose();
		webView.loadUrl(this.jsgpf_url + this.getString(R.string.jsg_transfer_top_url) + app_id);
	}  
	
	private void RulesButton_OnClick() {
		menupopClose();
		webView.loadUrl(this.jsgpf_url + this.getString(R.string.jsg_rules_url) + app_id);
	}	
	
	private void PrivacyPolicyButton_OnClick() {
		menupopClose();
		webView.loadUrl(this.jsgpf_url + this.getString(R.string.jsg_privacy_policy_url) + app_id);
	}	

	private void CommercialTransactionButton_OnClick() {
		menupopClose();
		webView.loadUrl(this.jsgpf_url + this.getString(R.string.jsg_commercial_transaction_url) + app_id);
	}
	
	private void DeviceAvailableButton_OnClick() {
		menupopClose();
		webView.loadUrl(this.jsgpf_url + this.getString(R.string.jsg_device_available_url) + app_id);
	}	
	
	private void ContactButton_OnClick() {
		menupopClose();
		webView.loadUrl(this.jsgpf_url + this.getString(R.string.jsg_contact_url) + app_id);
	}
	
	/**
	 * Only the WebView is looked up here. onCreate calls this right after setContentView, because
	 * the client and settings calls that follow need webView set.
	 */
	public void findViews() {
		webView = (WebView) this.findViewById(R.id.webView1);
	}
	
	/**
	 * The back key is always consumed, returning true even when nothing happens, so it never
	 * finishes the activity by default. It acts only when no ERROR_UNKNOWN recovery is pending,
	 * the overlay is hidden and the back button is enabled. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!NotFoundErrorFlag) {
				if( (menupopbackView.getVisibility() == View.GONE) && backButton.isEnabled()) {
					BackButton_OnClick();
				}
			}
			
		} else {
			ret = super.onKeyDown(keyCode, event); 
		}
		
		return ret;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		ret = super.onKeyUp(keyCode, event);
		
		return ret;
	}

	/**
	 * Adds two items with ids MENU_RELOAD and MENU_EXIT; onPrepareOptionsMenu sets their
	 * visibility each time the menu opens.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_RELOAD, 0,"再読込み");
		menu.add(0, MENU_EXIT, 0,"終了");
		return true;
	}
	
	/**
	 * Both items are hidden while the overlay is up, for example with the menu open or during a
	 * purchase. During ERROR_UNKNOWN recovery the overlay is transparent and the items stay
	 * visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ((menupopbackView.getVisibility() == View.VISIBLE) && !NotFoundErrorFlag) {
			menu.findItem(MENU_RELOAD).setVisible(false);
			menu.findItem(MENU_EXIT).setVisible(false);
		} else {
			menu.findItem(MENU_RELOAD).setVisible(true);
			menu.findItem(MENU_EXIT).setVisible(true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
		case MENU_RELOAD:
            webView.reload();
			break;
		// Exit tears the WebView down the same way the transfer back path does, then finishes
		// without going to another screen.
		case MENU_EXIT:
			if(webView != null){
				webView.clearCache(true);
				webView.clearHistory();
				webView.stopLoading();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
				webView.destroy();
				webView = null;
			}
			finish();
			break;
		default:
			ret = false;
		}
		
		return ret;
	}	
		
	/**
	 * Returns true when either the mobile or the Wi-Fi network reports CONNECTED; any other pair
	 * of states gives false.
	 */
	public boolean IsNetwork() {
		boolean result = false;

		ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (mobile == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTED) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Non-cancelable, so the user must press OK. OK clears ErrorFlag, keeps the error text shown
	 * through textviewErrFlag during the reload, and reloads the current page.
	 */
	public void onNetworkErrorDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(R.drawable.icon_push);
		alertDialog.setTitle("通信エラー");
		alertDialog.setMessage("通信エラーが発生しました。\n電波の良い所で再度試してください。");
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 通信エラーフラグをクリアする。
				ErrorFlag = false;
				textviewErrFlag = true;
				// Reload を行う。
				webView.reload();
				setLoading();
			}
		});		
		alertDialog.show();
	}

	/**
	 * Resumes an interrupted purchase. With retryMessage set, it first shows the charge info id
	 * and waits for OK; otherwise it continues immediately.
	 */
	private void reStartComfirmDialog() {
		
		if (retryMessage) {
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage("前回の購入処理を再開します(-" + mJoshigeChargeIf.getChargeInfoId() +")");
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					startJsgChargeFlow();
				}				
			});
			alertDialogBuilder.setCancelable(false);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			startJsgChargeFlow();
		}
	}

	/**
	 * Retry reruns startJsgChargeFlow with the saved data. Cancel lifts the overlay, re-enables
	 * back, reloads the start page and clears the saved request URL, so onLoadResource stops
	 * replaying this purchase.
	 */
	private void errorComfirmDialog() {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("エラーが発生しました(-" + mJoshigeChargeIf.getChargeInfoId() +")");
		alertDialogBuilder.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				startJsgChargeFlow();
			}				
		});
		alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				menupopbackView.setVisibility(View.GONE);
				backButton.setEnabled(true);
				webView.loadUrl(top_url);
				// リクエストURLを消す。
				mJoshigeChargeIf.saveRequestUrl("");
			}				
		});
		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();		
	}

	/**
	 * One step of the purchase state machine: the helper reloads its saved request and response
	 * data, and the saved action picks the next move. Request and notice actions hand off to
	 * ChargeActivity, whose result comes back here. A response either retries for a signature or
	 * posts the result to the callback URL. Completion clears the saved request and parks the
	 * helper in the wait action.
	 */
	private void startJsgChargeFlow() {
		
		mJoshigeChargeIf.loadData();
		mJoshigeChargeIf.loadResponseData();

		switch(mJoshigeChargeIf.getAction()) {
		case JsgChargeHelper.JSG_ACTION_CHARGE_REQUEST:
			// 課金リクエストの場合、課金処理に移る。
			startChargeActivity();
			break;
		case JsgChargeHelper.JSG_ACTION_CHARGE_RESPONSE:
			
			// A response code of 0 with no signature data sends the user back to ChargeActivity
			// while the count is at most SIGNATURE_RETRY_COUNT: passes 1 to 5 retry, and the sixth
			// does nothing. Any other combination posts returnParam to the callback URL with the
			// overlay up and back disabled.
			if ((mJoshigeChargeIf.getResponseCode() == 0) && (mJoshigeChargeIf.getSignatureData()=="")) {
				googleConnectionCount++;
				
				if(SIGNATURE_RETRY_COUNT >= googleConnectionCount){
					// シグネチャ取得などのリクエストの場合、シグネチャを取得する。
					startChargeActivity();
				}
			} else {
				menupopbackView.setVisibility(View.VISIBLE);
				backButton.setEnabled(false);
				webView.postUrl(mJoshigeChargeIf.getCallBackUrl(), mJoshigeChargeIf.returnParam().getBytes());
			}
			break;
		case JsgChargeHelper.JSG_ACTION_CHARGE_NOTICE:
			startChargeActivity();
			break;
		case JsgChargeHelper.JSG_ACTION_CHARGE_COMPLETE:
			// 完了後のコールバック
			
			// 課金処理が一通り完了した状態。リクエストURLはこの部分でクリアする。
			mJoshigeChargeIf.saveRequestUrl("");

			// The overlay blocks the page until the callback page, a dialog or the error branch
			// below hides it again.
			menupopbackView.setVisibility(View.VISIBLE);

			// 問題なく進んでいた場合、リダイレクトを行う。
			if (!incompleteSettlementing) {
				// A pending charge error message skips the callback post and unlocks the UI
				// instead; the message itself appears as a toast on the next resume.
				if (chargeErrorMessage.equals("")) {
					webView.postUrl(mJoshigeChargeIf.getCallBackUrl(), mJoshigeChargeIf.returnParam().getBytes());
				} else {
					menupopbackView.setVisibility(View.GONE);
					backButton.setEnabled(true);
				}
			}
			// The helper is moved to the wait action and saved, so the stored action no longer
			// reads as complete.
			mJoshigeChargeIf.setAction(JsgChargeHelper.JSG_ACTION_CHARGE_WAIT);
			mJoshigeChargeIf.saveData();

			// A resumed purchase posts no callback. Once the saved request URL reads empty, a code
			// 0 response with no error message gets a dialog that reloads the start page.
			// incompleteSettlementing is reset whenever the URL is empty, whatever the response
			// code.
			if (incompleteSettlementing) {
				String requestUrl = mJoshigeChargeIf.loadRequestUrl();
				
				if (requestUrl.equals("")) {
					// 未ダウンロードのアイテムをダウンロードした旨を表示する。
					if (mJoshigeChargeIf.getResponseCode() == 0) {
						if (!chargeErrorMessage.equals("")) {
							menupopbackView.setVisibility(View.GONE);
							backButton.setEnabled(true);
						} else {
							final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
							alertDialogBuilder.setMessage("ダウンロードできていなかったアイテムをダウンロードしました。");
							alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									menupopbackView.setVisibility(View.GONE);
									backButton.setEnabled(true);
									webView.loadUrl(top_url);
									setLoading();
								}				
							});
							alertDialogBuilder.setCancelable(false);
	
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();				
						}
					}

					incompleteSettlementing = false;

				}
			}
			break;
		default:
			// No Action
			break;
		}

	}

	/**
	 * The current action is used as the request code, so onActivityResult can tell which step has
	 * returned.
	 */
	private void startChargeActivity() {
		Intent intent = new Intent(this, ChargeActivity.class);
		startActivityForResult(intent, mJoshigeChargeIf.getAction());
	}

	/**
	 * Request and notice steps continue the flow whatever resultCode is. Any other request code,
	 * including the response step, stops here with no further action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case JsgChargeHelper.JSG_ACTION_CHARGE_REQUEST:
			startJsgChargeFlow();
			break;
		case JsgChargeHelper.JSG_ACTION_CHARGE_NOTICE:
			startJsgChargeFlow();
			break;
		}
	}

	/**
	 * When the CookieManager holds no cookie for the URL, restores the string saved under the
	 * Cookie key of the login preferences. It is split on "; " and each piece is set back with a
	 * trailing "; ", syncing after each one. For example, "a=1; b=2" becomes two setCookie calls.
	 * An empty saved string changes nothing.
	 */
	private void loadCookie(String url) {
		// createInstance has to run before getInstance, which throws if no instance exists yet.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

		String cookie = CookieManager.getInstance().getCookie(url);

		if (cookie == null || cookie.equals("")) {
			String loadCookie = this.getSharedPreferences(this.getString(R.string.preference_name_login), MODE_PRIVATE).getString("Cookie", "");

			if (loadCookie.length() != 0) {
				String[] saveCookie = loadCookie.split("; ", 0);
				for (int i = 0; i < saveCookie.length; i++) {
					CookieManager.getInstance().setCookie(url, saveCookie[i] + "; ");

					CookieSyncManager.getInstance().sync();
				}
			}
		}
	}
	
	/**
	 * Navigation hooks for every load in this WebView; they read and write the activity's fields
	 * directly and run on the UI thread.
	 */
	class CustomWebViewClient extends WebViewClient {

		/**
		 * Skips cookie restore and the back-button update when checkExceptionalTransition has
		 * already moved away from a stray transfer start page.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!checkExceptionalTransition(url)) {
				loadCookie(url);
				setBackButtonEnabled();
			}
		}
		
		/**
		 * Returning true consumes the URL and the WebView does not load it; returning false lets
		 * the WebView load it normally.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Unwraps platform wrapper URLs: everything after "?" plus the site_path text is taken
			// and URL-decoded, so the checks below see the inner site address. A URL without that
			// marker is used unchanged.
			int index = url.indexOf("?" + getString(R.string.site_path));
			if (index != -1) {
				url = url.substring(("?" + getString(R.string.site_path)).length() + index);
				try {
					url = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Do nothing.
				}
			}
			
			setBackButtonEnabled();
			
			// Stays false only for ordinary pages that none of the branches below claim.
			boolean ret = false;
						
			/* JOSHIGE対応 */
			if (mJoshigeChargeIf.checkJsgUrl(url)) {
				// 課金リクエストのURLなど、SDK内で処理を行うURLは、リダイレクトさせない。
				googleConnectionCount = 0;

				// For a purchase request, list_id and u_charge_info_id are read from the query.
				// list_id is parsed as an int and mapped to an item id, and both ids are stored by
				// the log helper before the URL is handled.
				if (url.startsWith(JsgChargeHelper.JSG_URL_CHARGE_REQUEST)) {
					index = url.indexOf("?");
					if (index != -1) {
						String urlParam = url.substring(index);
						String listId = mJoshigeCommonIf.get_parameter(urlParam, "list_id");
						String uChargeInfoId = mJoshigeCommonIf.get_parameter(urlParam, "u_charge_info_id");
						// 課金情報IDからアイテムIDを取得する
						String itemId = mJoshigeChargeIf.getItemId(Integer.valueOf(listId).intValue());
						mJoshigeLogIf.saveChargeRequestData(itemId, uChargeInfoId);
					}
				}

				// The helper decides the outcome: success starts the flow, error offers retry or
				// cancel, and restart asks to resume an earlier purchase. Any other result does
				// nothing, but the URL is still consumed.
				int result = mJoshigeChargeIf.handlingJsgUrl(url);
				
				switch (result) {
				case JsgChargeHelper.JSG_HANDLING_SUCCESS:
					retryProcess = true;
					startJsgChargeFlow();
					break;
				case JsgChargeHelper.JSG_HANDLING_ERROR:				
					errorComfirmDialog();
					break;
				case JsgChargeHelper.JSG_HANDLING_RESTART:		
					reStartComfirmDialog();
					break;
				}
								
				ret = true;
			} else if (url.startsWith(getString(R.string.link_key))) {
				url = url.replace(getString(R.string.link_key), "");
				// url(アプリ起動)
				String startPackageName = mJoshigeCommonIf.get_link_value(url, getString(R.string.app_start_access_key));
				if (startPackageName != ""){
					boolean activeApplication = false;
					try
					{
						PackageManager pm = getPackageManager();
						pm.getApplicationInfo(startPackageName, PackageManager.GET_META_DATA);
						// アプリを起動する
						activeApplication = true;
						Intent intent = new Intent();
						// パッケージ名.LogoActivityをクラス名として指定する
						intent.setClassName(startPackageName, startPackageName + ".LogoActivity");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
					catch (PackageManager.NameNotFoundException e) {
						// Do nothing.
					} 
		
					if (!activeApplication)
					{
						// Google Playを起動する
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + startPackageName));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						activeApplication = true;
					}
				}
				
				// url(URLスキーム)
				String urlScheme = mJoshigeCommonIf.get_link_value(url, getString(R.string.url_scheme_access_key));
				// Any failure to open the scheme URL, such as no app handling it, is swallowed and
				// the page stays as it is.
				if (urlScheme != ""){
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(urlScheme));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch (Exception e) {
						// Do nothing.
					}
				}
				
				// url(画像保存)
				String saveImageUrl = mJoshigeCommonIf.get_link_value(url, getString(R.string.save_image_access_key));
				// The image is downloaded and saved in the background; a dialog reports success or
				// failure when it finishes.
				if (saveImageUrl != ""){
					new SaveImageAsyncTask(saveImageUrl).execute();
				}
		
				// url(Web View)
				String accessWebUrl = mJoshigeCommonIf.get_link_value(url, getString(R.string.web_access_key));
				// Opened with ACTION_VIEW, so it leaves this WebView for whatever app handles the
				// address.
				if (accessWebUrl != ""){
					Uri uri = Uri.parse(accessWebUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				ret = true;				
			} else {
				// Reload stays disabled until onPageFinished of the coming load enables it again.
				reloadButton.setEnabled(false);

				// The transfer result page is consumed: its status, call_back and sns_id
				// parameters are read after the prefix is removed. Whatever the status, the sns id
				// is stored with an empty start time.
				if (url.startsWith(getString(R.string.jsg_transfer_start_response_url))) {
					url = url.replace(getString(R.string.jsg_transfer_start_response_url), "");
					String paraStatus = mJoshigeCommonIf.get_parameter(url, "status");
					String paraCallback = mJoshigeCommonIf.get_parameter(url, "call_back");
					String snsId = mJoshigeCommonIf.get_parameter(url, "sns_id");
					
					// UIDを設定する。
					mJoshigeCommonIf.setAppSnsId(snsId);
					mJoshigeCommonIf.setAppStartTime("");

					// UIDを保存する。
					mJoshigeCommonIf.saveAppStartData();

					// Status "0" means success. The decoded callback is saved both as the callback
					// URL and as the cookie source, a session check starts if nothing is flagged,
					// and transfer mode ends before the dialog appears.
					if (paraStatus.equals("0")) {
						try {
							paraCallback = URLDecoder.decode(paraCallback, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							// Do nothing.
						}

						mJoshigeCommonIf.saveCallbackUrl(paraCallback);
						
						mJoshigeCommonIf.saveWebviewCookie(paraCallback);
						
						if (!asyncTask) {
							asyncTask = true;
							new CheckSessionAsyncTask().execute("");
						}
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
						alertDialog.setTitle("認証成功");
						alertDialog.setMessage("データ引継に成功しました。\nゲームを再開します。");
						alertDialog.setCancelable(false);

						// 遷移フラグをOFFにする。
						transfer = false;
						
						mypageButton.setEnabled(true);

						alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// OK rebuilds top_url from the newly stored start URL, so later
								// error recovery and purchase triggers compare against the new
								// start page.
								top_url =  mJoshigeCommonIf.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + app_id;
								webView.loadUrl(mJoshigeCommonIf.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + app_id);
							}
						});							
						alertDialog.show();
					} else {
						// Any other status offers a retry by reloading the transfer start page;
						// declining leaves for NonmemberActivity after clearing cookies and
						// tearing down the WebView.
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
						alertDialog.setTitle("認証エラー");
						alertDialog.setMessage("IDまたはパスワードに誤りがあります。再入力しますか？");
						alertDialog.setCancelable(false);

						alertDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								webView.loadUrl(top_url);
							}
						});
						alertDialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// Cookie削除
								CookieManager cookieManager = CookieManager.getInstance();
								cookieManager.removeAllCookie();
								
								if(webView != null){
									webView.clearCache(true);
									webView.clearHistory();
									webView.stopLoading();
									webView.setWebChromeClient(null);
									webView.setWebViewClient(null);
									webView.destroy();
									webView = null;
								}
								// 非会員時の画面へ遷移する。
								Intent intent = new Intent(WebviewActivity.this, NonmemberActivity.class);
								startActivity(intent);
								finish();
							}
						});					
						alertDialog.show();
					}
					ret = true;		
				} else if (mMailHelper.checkMailUrl(url)) {
					mMailHelper.startMail(url);
					ret = true;
				}
			}
			
			return ret;
		}
		
		/**
		 * Runs for every resource a page loads, often many times per page. The steps below are
		 * guarded by flags or emptiness checks so that repeated calls do not repeat one-time work.
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			// Until the parameters are captured, looks for the URL-encoded mypage address inside
			// the resource URL. Reading starts that many characters before the match, at the
			// wrapper's "?", assuming the address directly follows "?" plus site_path. The decoded
			// site path's query after its first "?" becomes siteaccess_encodeparam, and the
			// session value becomes a name=value pair.
			if (siteaccess_encodeparam == "") {
				try {				
					String mypage_url = URLEncoder.encode(site_url + getString(R.string.mypage_url), "UTF-8");
					int index = url.indexOf(mypage_url);
					if (index != -1) {
						String temp_url = url.substring(index - ("?" + getString(R.string.site_path)).length());
						String paraSitePath = mJoshigeCommonIf.get_parameter(temp_url, getString(R.string.site_param_path));
						String paraSession = mJoshigeCommonIf.get_parameter(temp_url, getString(R.string.site_param_session));

						paraSitePath = URLDecoder.decode(paraSitePath, "UTF-8");
						index = paraSitePath.indexOf("?");
						if (index != -1) {
							siteaccess_encodeparam = paraSitePath.substring(index + 1);
						}
						sitesession_param = getString(R.string.site_param_session) + "=" + paraSession;
					}
				} catch (UnsupportedEncodingException e) {
					// Do nothing.
				}
			}
			
			// Same unwrap as in shouldOverrideUrlLoading, so the site checks below see the inner
			// address.
			int index = url.indexOf("?" + getString(R.string.site_path));
			if (index != -1) {
				url = url.substring(("?" + getString(R.string.site_path)).length() + index);
				try {
					url = URLDecoder.decode(url, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Do nothing.
				}
			}

			// On site pages, GCM registration runs on every load once an sns id is stored. The ad
			// id is sent only when the ad id, sns id and start time are all known, no task is
			// flagged, and no earlier send was saved as successful.
			if (url.startsWith(site_url)) {
				String adId = mJoshigeCommonIf.getAdId();
				mJoshigeCommonIf.loadAppStartData();
				String snsId = mJoshigeCommonIf.getAppSnsId();
				String appStartTime = mJoshigeCommonIf.getAppStartTime();
				if (!snsId.equals("")) {
					// Device Token送信
					setAndroidGCM();
				}
				if (!adId.equals("") && !snsId.equals("") && !appStartTime.equals("") && !asyncTask) {
					if (!checkAdIdRegist()) {
						// 広告ID送信
						asyncTask = true;
						new JoshigeAsyncTask(ASYNC_MODE_AD_ID, false).execute("");
					}
				}
				AdvHelper adv = new AdvHelper();
				adv.registerUserEvent(url);
			}

			// Checks room release on mypage loads, but only while the room is still locked and no
			// task is flagged; later mypage loads try again until it is released.
			if (url.startsWith(site_url + getString(R.string.mypage_url))) {
				if ((!roomButton_status) && (!asyncTask)) {
					// ルームの解放状態を確認する。
					asyncTask = true;
					new SetRoomReleaseAsyncTask().execute("");
				}
			}
		
			/* JOSHIGE対応 */
			// トップまたはマイページでリクエストがあった場合、処理を立ち上げる。
			if (((!incompleteSettlementing) && url.startsWith(top_url)) || (url.startsWith(site_url + getString(R.string.mypage_url)))) {
				// 課金リクエストがなければ何もしない。
				if (!mJoshigeChargeIf.loadRequestUrl().equals("")) {
					// 課金リクエストがあるため、未精算状態にあるとみなす。
					incompleteSettlementing = true;

					// A saved request URL means a purchase did not finish. It is replayed on the
					// start page (unless a resume is already running) and on mypage (always), with
					// the signature retry count reset; the flag set just above marks this run as a
					// resume.
					googleConnectionCount = 0;
					
					int result = mJoshigeChargeIf.handlingJsgUrl(mJoshigeChargeIf.loadRequestUrl());
					
					switch (result) {
					case JsgChargeHelper.JSG_HANDLING_SUCCESS:
						startJsgChargeFlow();
						break;
					case JsgChargeHelper.JSG_HANDLING_ERROR:				
						errorComfirmDialog();
						break;
					case JsgChargeHelper.JSG_HANDLING_RESTART:		
						reStartComfirmDialog();
						break;
					}
				}
			}
			
			// During transfer, mypage and room are forced off on every load. Outside it, mypage is
			// enabled once and the status flag records that.
			if (transfer) {
				mypageButton.setEnabled(false);
				roomButton.setEnabled(false);
			} else {
				if (!mypageButton_status) {
					mypageButton.setEnabled(true);
					mypageButton_status = true;
				}
			}

			// The problem report is sent only while no purchase resume, transfer or guarded task
			// is pending.
			if (!incompleteSettlementing && !transfer && !asyncTask) {
				mJoshigeLogIf.ProblemReport();
			}

			// Lets the BGM helper pick its mode from the unwrapped URL of each resource.
			BgmHelper.getInstance().setBgmMode(url);
		}

		/**
		 * Unlocks the UI on the maintenance and purchase-finished pages, then shows the page or
		 * the error text according to ErrorFlag and re-enables reload.
		 */
		public void onPageFinished(WebView view, String url) {
			
			// The overlay raised by a purchase step is lifted here so the maintenance page can be
			// used.
			if (url.startsWith(jsgpf_url + getString(R.string.maintenance_url))) {
				menupopbackView.setVisibility(View.GONE);
				backButton.setEnabled(true);
			} else {

				// 購入完了
				if (url.startsWith(jsgpf_url + getString(R.string.finish_purchase_url))) {
					menupopbackView.setVisibility(View.GONE);
					backButton.setEnabled(true);
					
					// レスポンスコードが0、1の場合は何もしない。
					if (chargeErrorReponseCode != 0 && chargeErrorReponseCode != 1) {
						// Codes 0 and 1 pass silently. Code 7 links the dialog's details button to
						// billing help, and any other code links it to the contact page.
						// contact_url is a field because the click handler reads it later. The
						// code is reset after the dialog so it appears only once.
						if (chargeErrorReponseCode == 7) {
							contact_url = jsgpf_url + getString(R.string.jsg_billing_help_url) + app_id;
						} else {
							contact_url = jsgpf_url + getString(R.string.jsg_contact_url) + app_id;
						}
		
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebviewActivity.this);
						alertDialog.setTitle("課金エラー");
						alertDialog.setMessage("追加購入できませんでした。\n【 よくある質問 】をご確認の上、お問い合わせ下さい。");
						alertDialog.setCancelable(false);
		
						alertDialog.setPositiveButton("詳細", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								webView.loadUrl(contact_url);
							}
						});
						alertDialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
						alertDialog.show();
						chargeErrorReponseCode = 0;
					}
				}
			}

			// Uses the same visibility rules as the progress callback at 100 percent, but leaves
			// reload's visibility alone.
			if (ErrorFlag) {
				progressBar.setVisibility(View.GONE);
				textviewErr.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.GONE);
				textviewErr.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
			textviewErrFlag = false;
			
			// Re-enables reload, which shouldOverrideUrlLoading disabled when the load began.
			reloadButton.setEnabled(true);
		}

		/**
		 * Only ERROR_UNKNOWN and the host lookup, connect and timeout codes are handled; every
		 * other code leaves the WebView's own error display as it is.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			switch (errorCode) {
			// Puts up the overlay fully transparent (alpha 0), which blocks touches and the back
			// key without dimming the page. It then steps back in history, or reloads the start
			// page when there is none. onProgressChanged lifts the overlay at the next completed
			// load.
			case ERROR_UNKNOWN:
				menupopbackView.setBackgroundColor(Color.argb(0, 128, 128, 128));
				menupopbackView.setVisibility(View.VISIBLE);
				NotFoundErrorFlag = true;
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					webView.loadUrl(top_url);
				}
				break;
			// All three network failures set ErrorFlag, keep the error text shown and ask the user
			// to retry through a dialog.
			case ERROR_HOST_LOOKUP:
			case ERROR_CONNECT:
			case ERROR_TIMEOUT:
				ErrorFlag = true;
				textviewErrFlag = true;
				onNetworkErrorDialog();
				break;
			default:
				break;
			}
		}
		
		/**
		 * Outside transfer mode, landing on this app's transfer start URL is skipped by moving
		 * forward in history. Returning true tells onPageStarted to leave cookies and the back
		 * button alone.
		 */
		private boolean checkExceptionalTransition(String url) {
			boolean ret = false;

			// 引継中でないときに引継開始URLへ遷移した場合は、画面をスキップさせる。
			if (!transfer) {
				String transferUrl = jsgpf_url + getString(R.string.jsg_transfer_start_request_url) + app_id;
				if (url.equals(transferUrl)) {
					webView.goForward();
					ret = true;
				}
			}
			
			return ret;
		}
	}
	
	private void setBackButtonEnabled() {
		backButton.setEnabled(true);
	}

	/**
	 * Shows the progress bar and the error text and hides the page and reload; the progress
	 * callback reverses this when it reaches 100.
	 */
	private void setLoading() {
		progressBar.setVisibility(View.VISIBLE);
		textviewErr.setVisibility(View.VISIBLE);
		reloadButton.setEnabled(false);
		webView.setVisibility(View.GONE);
		reloadButton.setVisibility(View.GONE);		
	}

	/**
	 * Undoes MenuButton_OnClick. Mypage and room are re-enabled only when their status flags say
	 * they were available, so closing the menu never unlocks a room that has not been released.
	 */
	private void menupopClose() {
		menupopbackView.setVisibility(View.GONE);			
		menupopImage.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		recommendButton.setVisibility(View.GONE);
		rulesButton.setVisibility(View.GONE);		
		historyCoinButton.setVisibility(View.GONE);
		privacypolicyButton.setVisibility(View.GONE);
		commercialtransactionButton.setVisibility(View.GONE);
		deviceavailableButton.setVisibility(View.GONE);
		contactButton.setVisibility(View.GONE);
		transferButton.setVisibility(View.GONE);
		playMovieButton.setVisibility(View.GONE);		
		backButton.setEnabled(true);
		reloadButton.setEnabled(true);
		if (!mypageButton_status) {
			mypageButton.setEnabled(false);
		} else {
			mypageButton.setEnabled(true);
		}	
		if (!roomButton_status) {
			roomButton.setEnabled(false);
		} else {
			roomButton.setEnabled(true);
		}
	}

	/**
	 * Returns the saved ad id registration result, or false when nothing has been saved yet.
	 */
	private boolean checkAdIdRegist() {
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name_ad_id_regist), MODE_PRIVATE);
		boolean returnValue = pref.getBoolean(getString(R.string.preference_key_ad_id_regist_result), false);
		return returnValue;		
	}
	
	/**
	 * The helper converts the 0 to 100 slider value into the float volume the player takes.
	 */
	private void setBgmVolume(int progress) {
		float volume = mJoshigeCommonIf.getVolume(progress);
		App.getBgmPlayer().setBgmVolume(volume);
	}
	
	private void volumeRefresh(int progress) {
		bgmSeekbar.setProgress(progress);
	}
		
	/**
	 * Registers with GCM off the UI thread, using the sender id from pj_number, and stores the
	 * token in push_token; a failure leaves push_token as it was. Back on the UI thread, the token
	 * is sent only if none has been saved yet, no guarded task is flagged, and the token is
	 * non-empty.
	 */
	private void setAndroidGCM() {
        final String SENDER_ID = App.getInstance().getString(R.string.pj_number);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(App.getInstance());
				}

				try {
	                push_token = gcm.register(SENDER_ID);
				} catch (Exception e) {
					// Do nothing.
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (!checkRegisterToken() && !asyncTask && !push_token.equals("")) {
					asyncTask = true;
					new SetDeviceTokenAsyncTask().execute("");
				}
			}
		}.execute();
	}
	
	/**
	 * Returns true once saveToken has stored a non-empty token.
	 */
	private boolean checkRegisterToken() {
		boolean returnValue = false;		
		SharedPreferences pref = this.getSharedPreferences(this.getString(R.string.preference_name_GCM), MODE_PRIVATE);
		String token = pref.getString(this.getString(R.string.preference_key_token), "");

		if (token.length() != 0) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * One background task class with two modes chosen at construction: app start (banner check,
	 * app-start notice and terminal registration) or ad id registration.
	 */
	public class JoshigeAsyncTask extends AsyncTask<String, Integer, Long> {
		
		int asyncMode;
		boolean popupBannerActiveFlag;
		
		public JoshigeAsyncTask(int asyncMode, boolean popupBannerActiveFlag) {
			this.asyncMode = asyncMode;
			this.popupBannerActiveFlag = popupBannerActiveFlag;
		}
	    
	    protected void onPreExecute() {}

	    protected Long doInBackground(String... urls) {
			// Every step in this mode runs inside one try, so an exception skips the remaining
			// steps without reporting anything.
			if (this.asyncMode == ASYNC_MODE_APP_START) {
				try {
					String activityName = "";
					Intent intent = getIntent();
					if (intent != null) {
						activityName = intent.getStringExtra("activity_name");
						if (activityName == null) {
							activityName = "";
						}
					}
					
					// Banners are fetched only on a normal start: not when returning from the
					// banner screen (by extra or flag), not on a popup restart, and not during
					// transfer. Even then, the helper's read check must pass.
					if (!activityName.equals("popupBanner") && !popupBannerActiveFlag && !popupRestart && !transfer) {
						// 未読のポップアップバナーがあれば、POPUP IDを取得して保存する。
						if (mJoshigeCommonIf.checkPopupBannerRead()) {
							sendGetRequestPopupBanner();
						}

						
					} else {
						popupRestart = false;
					}
					
					// 起動元のActivity名をクリアする。
					if (!activityName.equals("")) {
						// Overwrites the extra on the activity's own intent, so a later resume no
						// longer looks like a return from the banner screen.
						intent.putExtra("activity_name", "");
					}
					
					// The app-start notice is sent whatever happened with the banner check.
					sendGetRequestAppStart();

					if (!transfer) {
						Boolean result = false;
						int retryCount = 0;

						// With a terminal key, registration is retried until it succeeds or
						// RETRY_COUNT attempts have been made. After the fifth failure retryCount
						// is 5, and 5 <= 5 ends the loop. Each attempt clears asyncTask in its
						// finally block; without a key, or in transfer mode, the flag is cleared
						// here instead.
						String terminalKey = mJoshigeCommonIf.getTerminalKey();
						if (terminalKey != ""){
							
							while (!result) {
								result = sendGetRequestTerminalRegist(terminalKey);
								if (RETRY_COUNT <=++retryCount) {
									result = true;
								}
							}
						} else {
							asyncTask = false;
						}
					} else {
						asyncTask = false;
					}					
				} catch (Exception e) {
					// Do nothing.
				}
			} else if (ASYNC_MODE_AD_ID == this.asyncMode) {
				// A positive result is saved, so checkAdIdRegist blocks later sends. A failure is
				// not saved, so the next site page load tries again.
				Boolean result = false;
				
				try {
					result = sendGetRequestAdIdRegist();				

					if (result) {
						saveAdIdResistResult(result);
					}
				} catch (Exception e) {
					// Do nothing.
				}
			}
			return (long)0;
	    }

		protected void onProgressUpdate(Integer... progress) {}

		/**
		 * Runs on the UI thread. After an app start, any stored popup ids, whether saved now or
		 * earlier, open PopupbannerActivity tagged as launched from webview.
		 */
		protected void onPostExecute(Long result) {

			// アプリ起動を行った後、POPUP IDが保存されていた場合
			if (this.asyncMode == ASYNC_MODE_APP_START) {
				if (!mJoshigeCommonIf.getPopupIds().equals("")) {
					Intent intent = new Intent(WebviewActivity.this, PopupbannerActivity.class);
					intent.putExtra("activity_name", "webview");
					startActivity(intent);
				}
			}
		}

		/**
		 * Sends a GET to the app-start URL with the WebView's cookies and the helper's user agent.
		 * On a status below 400, the body is joined line by line and its sns_id and log_flag go to
		 * the log helper. The sns id is stored only when none is stored yet, together with the
		 * start time already on record. Failures are swallowed.
		 */
		protected void sendGetRequestAppStart() {
			
			String url =  jsgpf_url + getString(R.string.jsg_app_start_url) + app_id;
			
			HttpGet httpGetObj;
			httpGetObj = new HttpGet(url);

			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			
			DefaultHttpClient httpClientObj= new DefaultHttpClient();	
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inpurStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			
			HttpResponse httpResponseObj;
			StringBuilder stringBuilderObj;
			String sLine = "";
			String json = "";

			// Redirects are not followed, so a redirect response comes back as it is; the terminal
			// and banner requests depend on this to read their result from the Location header.
			// Connect timeout is 5000 ms and read timeout 10000 ms.
			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);
		
			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000); // 接続のタイムアウト
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000); // データ取得のタイムアウト
			httpParamsObj.setParameter("http.useragent", userVoltageAgentString);
			
			String cookie = CookieManager.getInstance().getCookie(url);
			
			httpGetObj.setHeader("Cookie", cookie);
			
			// データ送信処理
			try {

				httpResponseObj = httpClientObj.execute(httpGetObj);

				int result = httpResponseObj.getStatusLine().getStatusCode();

				if (result >= 400) {
				} else {
					inpurStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inpurStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					stringBuilderObj = new StringBuilder();

					while (null != (sLine = bufferedReaderObj.readLine())) {
						stringBuilderObj.append(sLine);
					}
					
					json = stringBuilderObj.toString();

					String snsId = mJoshigeCommonIf.get_json_parameter(json, "sns_id");
					String logFlag = mJoshigeCommonIf.get_json_parameter(json, "log_flag");

					mJoshigeLogIf.saveJoshigeLog(snsId, logFlag);

					mJoshigeCommonIf.loadAppStartData();
					String installSnsId = mJoshigeCommonIf.getAppSnsId();
					String installDate = mJoshigeCommonIf.getAppStartTime();
					// Only the first sns id ever received is kept; later app starts do not
					// overwrite a stored one.
					if (installSnsId.equals("")) {
						// UIDを設定する。
						mJoshigeCommonIf.setAppSnsId(snsId);
						mJoshigeCommonIf.setAppStartTime(installDate);
	
						// UIDを保存する。
						mJoshigeCommonIf.saveAppStartData();
					}
				}
			
			} catch (Exception e) {
			} finally{
				try {
					if(bufferedReaderObj != null){
						bufferedReaderObj.close();
					}
					if(inpurStreamObj != null){
						inpurStreamObj.close();
					}
					if(inputStreamReaderObj != null){
						inputStreamReaderObj.close();
					}
				}catch (IOException e) {}
			}
		}
		
		/**
		 * POSTs terminal_key and app_id as a UTF-8 form and returns true only when the server
		 * confirms success. Network errors and statuses of 400 or above return false, which makes
		 * the caller's loop try again.
		 */
		protected Boolean sendGetRequestTerminalRegist(String terminakKey) {
			Boolean result = false;

			String url =  jsgpf_url + getString(R.string.terminal_regist_request_url);
			
			HttpPost httpPostObj = new HttpPost(url);
	
			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			
			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inpurStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			
			HttpResponse httpResponseObj;
			StringBuilder stringBuilderObj;
			String sLine = "";

			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000); // 接続のタイムアウト
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000); // データ取得のタイムアウト
			httpParamsObj.setParameter("http.useragent", userVoltageAgentString);

			String cookie = CookieManager.getInstance().getCookie(url);
			
			httpPostObj.setHeader("Cookie", cookie);
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	
			
			nameValuePairs.add(new BasicNameValuePair("terminal_key", terminakKey));
			nameValuePairs.add(new BasicNameValuePair("app_id", app_id));
		
			try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// データ送信処理
			try {

				httpResponseObj = httpClientObj.execute(httpPostObj);

				int resultCode = httpResponseObj.getStatusLine().getStatusCode();

				if (resultCode >= 400) {
				} else {
					inpurStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inpurStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					stringBuilderObj = new StringBuilder();

					while (null != (sLine = bufferedReaderObj.readLine())) {
						stringBuilderObj.append(sLine+"\r\n");
					}

					String redirectUrl = "";
					// Reads the outcome from the Location header, not from the body. When the
					// header is missing, the URL stays empty and the result stays false.
					Header sHeaders[] = httpResponseObj.getHeaders("location");
					if (sHeaders!=null && sHeaders.length>0) {
						redirectUrl = sHeaders[0].getValue();
					}
					
					redirectUrl = redirectUrl.replace(getString(R.string.terminal_regist_response_url), "");
					
					// After the terminal_regist_response_url text is removed, the single character
					// after "status=" decides: "status=0&x" gives true, and "status=1" gives
					// false.
					if (redirectUrl.startsWith("status=")) {
						String status = redirectUrl.substring(("status=").length(), ("status=").length() + 1);
						
						if (status.equals("0")) {
							result = true;
						}
					}					
				}
			
			} catch (Exception e) {
			} finally{
				// Clears the guard after every attempt, including failed ones, so the retry loop
				// and any later task can run.
				asyncTask = false;
				
				try {
					if(bufferedReaderObj != null){
						bufferedReaderObj.close();
					}
					if(inpurStreamObj != null){
						inpurStreamObj.close();
					}
					if(inputStreamReaderObj != null){
						inputStreamReaderObj.close();
					}
				}catch (IOException e) {}
			}
			
			return result;
		}		
		
		/**
		 * Builds a GET query from four resource-named prefixes, each followed by the stored sns
		 * id, ad id, terminal key or start time, joined with "&" and appended to the site's
		 * registration URL. Returns true only when the JSON result field reads "1".
		 */
		protected Boolean sendGetRequestAdIdRegist() {
			Boolean result = false;
			
			mJoshigeCommonIf.loadAppStartData();
			String getParamSnsId = getString(R.string.ad_id_regist_param_sns_id) + mJoshigeCommonIf.getAppSnsId();
			String getParamAdId = getString(R.string.ad_id_regist_param_ad_id) + mJoshigeCommonIf.getAdId();
			String getParamTerminalKey = getString(R.string.ad_id_regist_param_terminal_key) + mJoshigeCommonIf.getTerminalKey();
			String getParamInstallDate = getString(R.string.ad_id_regist_param_install_date) + mJoshigeCommonIf.getAppStartTime();
			
			String getParams = getParamSnsId + "&" + getParamAdId + "&" + getParamTerminalKey + "&" + getParamInstallDate;
			
			String url =  site_url + getString(R.string.ad_id_regist_request_url) + getParams;
			
			HttpGet httpGetObj= new HttpGet(url);
	
			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			
			DefaultHttpClient httpClientObj= new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inpurStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			
			HttpResponse httpResponseObj;
			StringBuilder stringBuilderObj;
			String sLine = "";

			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000); // 接続のタイムアウト
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000); // データ取得のタイムアウト
			httpParamsObj.setParameter("http.useragent", userVoltageAgentString);

			String cookie = CookieManager.getInstance().getCookie(url);
			
			httpGetObj.setHeader("Cookie", cookie);
			
			// データ送信処理
			try {

				httpResponseObj = httpClientObj.execute(httpGetObj);

				int resultCode = httpResponseObj.getStatusLine().getStatusCode();

				if (resultCode >= 400) {
				} else {
					inpurStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inpurStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					stringBuilderObj = new StringBuilder();

					while (null != (sLine = bufferedReaderObj.readLine())) {
						stringBuilderObj.append(sLine+"\r\n");
					}

					String json = stringBuilderObj.toString();
					json = json.replace("\r\n", "");
					
					String resultStatus = mJoshigeCommonIf.get_json_parameter(json, AD_ID_REGIST_PARAM_RESULT);
					// Line breaks added while reading were removed just above, so the JSON helper
					// sees a single line.
					if (resultStatus.equals("1")) {
						result = true;
					}
				}
			
			} catch (Exception e) {
			} finally{
				asyncTask = false;
				
				try {
					if(bufferedReaderObj != null){
						bufferedReaderObj.close();
					}
					if(inpurStreamObj != null){
						inpurStreamObj.close();
					}
					if(inputStreamReaderObj != null){
						inputStreamReaderObj.close();
					}
				}catch (IOException e) {}
			}
			
			return result;
		}
		
		/**
		 * POSTs app_id and reads the reply from the Location header with the response prefix
		 * removed. Popup ids are saved only when the status there equals POPUP_BANNER_STATUS_OK
		 * and something remains after stripping.
		 */
		protected void sendGetRequestPopupBanner() {
			String url =  jsgpf_url + getString(R.string.pop_up_banner_request_url);
			
			HttpPost httpPostObj = new HttpPost(url);
	
			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			
			DefaultHttpClient httpClientObj = new DefaultHttpClient();
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inpurStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			
			HttpResponse httpResponseObj;
			StringBuilder stringBuilderObj;
			String sLine = "";

			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000); // 接続のタイムアウト
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000); // データ取得のタイムアウト
			httpParamsObj.setParameter("http.useragent", userVoltageAgentString);

			String cookie = CookieManager.getInstance().getCookie(url);
			
			httpPostObj.setHeader("Cookie", cookie);
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	
			
			nameValuePairs.add(new BasicNameValuePair("app_id", app_id));
		
			try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// データ送信処理
			try {

				httpResponseObj = httpClientObj.execute(httpPostObj);

				int resultCode = httpResponseObj.getStatusLine().getStatusCode();

				if (resultCode >= 400) {
				} else {
					inpurStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inpurStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					stringBuilderObj = new StringBuilder();

					while (null != (sLine = bufferedReaderObj.readLine())) {
						stringBuilderObj.append(sLine+"\r\n");
					}

					String redirectUrl = "";
					Header sHeaders[] = httpResponseObj.getHeaders("location");
					if (sHeaders!=null && sHeaders.length>0) {
						redirectUrl = sHeaders[0].getValue();
					}
					
					redirectUrl = redirectUrl.replace(getString(R.string.pop_up_banner_response_url), "");

					String status = mJoshigeCommonIf.get_json_parameter(redirectUrl, "status");

					// Everything after the first "[" is stripped of braces, quotes and "]". For
					// example, [{"id":"3"},{"id":"5"}] becomes id:3,id:5. With no "[" the ids stay
					// empty and nothing is saved.
					if (status.equals(POPUP_BANNER_STATUS_OK)) {
						int indexS = 0;
						indexS = redirectUrl.indexOf("[");
						String popupIds = "";
						
						if (indexS != -1) {
							popupIds = redirectUrl.substring(indexS + 1);
							try {
								popupIds = popupIds.replace("{","");
								popupIds = popupIds.replace("}","");
								popupIds = popupIds.replaceAll("\"","");
								popupIds = popupIds.replace("]","");
							} catch (IllegalArgumentException iae) {
								// Do nothing.
							} catch (Exception ex) {
								throw new RuntimeException(ex);
							}
						} 
						
						// POPUP IDを保存する。
						if (!popupIds.equals("")) {
							mJoshigeCommonIf.savePopupIds(popupIds);
						}
					}
				}
			
			} catch (Exception e) {
			} finally{
				try {
					if(bufferedReaderObj != null){
						bufferedReaderObj.close();
					}
					if(inpurStreamObj != null){
						inpurStreamObj.close();
					}
					if(inputStreamReaderObj != null){
						inputStreamReaderObj.close();
					}
				}catch (IOException e) {}
			}
		}
		
		/**
		 * Uses commit, so the result is written synchronously on the background thread before the
		 * task ends.
		 */
		private void saveAdIdResistResult(boolean result) {
			SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name_ad_id_regist), MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(getString(R.string.preference_key_ad_id_regist_result), result);
			editor.commit();
		}
	}

	/**
	 * Sends push_token to the site once; saveToken stores it when the server accepts it, and
	 * checkRegisterToken then prevents further sends.
	 */
	public class SetDeviceTokenAsyncTask extends AsyncTask<String, Integer, Long> {
	    
	    protected void onPreExecute() {}

	    protected Long doInBackground(String... params) {
			sendPushToken();
			return (long)0;
	    }

		protected void onProgressUpdate(Integer... progress) {}

		protected void onPostExecute(Long result) {}

		protected void sendPushToken() {
			
			String getParamAppId = getString(R.string.site_param_open_app_id) + app_id;
			mJoshigeCommonIf.loadAppStartData();
			String getParamSnsId = getString(R.string.site_param_open_owner_id) + mJoshigeCommonIf.getAppSnsId();
			
			// The token is appended directly after the set_device_token_id_url text, followed by
			// the captured site access query, the session pair, the app id and the sns id, joined
			// with "&". Before capture, the access and session parts are empty.
			String url = site_url + getString(R.string.set_device_token_id_url) + push_token + "&" + siteaccess_encodeparam + "&" + sitesession_param + "&" + getParamAppId + "&" + getParamSnsId;
			
			HttpGet httpGetObj= new HttpGet(url);
	
			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			
			DefaultHttpClient httpClientObj= new DefaultHttpClient();		
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inpurStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			
			HttpResponse httpResponseObj;
			StringBuilder stringBuilderObj;
			String sLine = "";

			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000); // 接続のタイムアウト
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000); // データ取得のタイムアウト
			httpParamsObj.setParameter("http.useragent", userVoltageAgentString);

			String cookie = CookieManager.getInstance().getCookie(url);
			
			httpGetObj.setHeader("Cookie", cookie);

			// データ送信処理
			try {

				httpResponseObj = httpClientObj.execute(httpGetObj);

				int result = httpResponseObj.getStatusLine().getStatusCode();

				if (result >= 400) {
				} else {
					inpurStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inpurStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					stringBuilderObj = new StringBuilder();

					while (null != (sLine = bufferedReaderObj.readLine())) {
						stringBuilderObj.append(sLine+"\r\n");
					}

					String json = stringBuilderObj.toString();

					json = json.replace("{", "");
					json = json.replace("}", "");

					// After the braces are removed, the status is the single character at index 9,
					// the length of "result": with its quotes. For {"result":1} the text becomes
					// "result":1 and index 9 holds 1, so the token is saved. This holds only when
					// result is the first key.
					if (json.indexOf("result") != -1) {
						String status = json.substring(("\"result\":").length(), ("\"result\":").length() + 1);

						if (status.equals("1")) {
							saveToken();
						}
					}
				}
			
			} catch (Exception e) {
			} finally{
				asyncTask = false;
				
				try {
					if(bufferedReaderObj != null){
						bufferedReaderObj.close();
					}
					if(inpurStreamObj != null){
						inpurStreamObj.close();
					}
					if(inputStreamReaderObj != null){
						inputStreamReaderObj.close();
					}
				}catch (IOException e) {}
			}
			
			return;
		}

		/**
		 * Writes the token only when none is stored yet, so the first accepted token stays saved
		 * even if a later one differs.
		 */
		private void saveToken() {
			SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name_GCM), MODE_PRIVATE);
			String token = pref.getString(getString(R.string.preference_key_token), "");
			if (token.length() == 0) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(getString(R.string.preference_key_token), push_token);
				editor.commit();
			}
		}
	}
	
	/**
	 * POSTs call_kind with the transfer value to the session check URL after a successful
	 * transfer, reads the status and member_status fields, and clears asyncTask whatever the
	 * outcome.
	 */
	public class CheckSessionAsyncTask extends AsyncTask<String, Integer, Long> {
	    
	    protected void onPreExecute() {}

	    protected Long doInBackground(String... urls) {
			sendGetCheckSession();
			return (long)0;
	    }

		protected void onProgressUpdate(Integer... progress) {}

		protected void onPostExecute(Long result) {}

		protected void sendGetCheckSession() {
			String url =  jsgpf_url + getString(R.string.session_check_url);
			
			HttpPost httpPostObj = new HttpPost(url);
	
			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			
			DefaultHttpClient httpClientObj= new DefaultHttpClient();		
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inpurStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			
			HttpResponse httpResponseObj;
			StringBuilder stringBuilderObj;
			String sLine = "";

			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000); // 接続のタイムアウト
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000); // データ取得のタイムアウト
			httpParamsObj.setParameter("http.useragent", userVoltageAgentString);

			String cookie = CookieManager.getInstance().getCookie(url);
			
			httpPostObj.setHeader("Cookie", cookie);
			
			// The form always carries CALL_KIND_TRANSFER here, because this task is started only
			// from the transfer success branch.
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// call_kind:1(トランスファ起動) 0(アプリ起動)
			nameValuePairs.add(new BasicNameValuePair("call_kind", CALL_KIND_TRANSFER));
		
			try {
				httpPostObj.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// データ送信処理
			try {

				httpResponseObj = httpClientObj.execute(httpPostObj);

				int result = httpResponseObj.getStatusLine().getStatusCode();

				if (result >= 400) {
				} else {
					inpurStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inpurStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					stringBuilderObj = new StringBuilder();

					while (null != (sLine = bufferedReaderObj.readLine())) {
						stringBuilderObj.append(sLine);
					}

					String json = stringBuilderObj.toString();

					String sessionStatus = mJoshigeCommonIf.get_json_parameter(json, "status");
					String memberStatus = mJoshigeCommonIf.get_json_parameter(json, "member_status");
				}
			
			} catch (Exception e) {
				asyncTask = false;
			} finally{
				asyncTask = false;
				
				try {
					if(bufferedReaderObj != null){
						bufferedReaderObj.close();
					}
					if(inpurStreamObj != null){
						inpurStreamObj.close();
					}
					if(inputStreamReaderObj != null){
						inputStreamReaderObj.close();
					}
				}catch (IOException e) {}
			}
			
			return;
		}
	}

	
	/**
	 * Asks the site whether the room is released. The request runs in the background; the button
	 * is updated on the UI thread afterwards.
	 */
	public class SetRoomReleaseAsyncTask extends AsyncTask<String, Integer, Long> {
	    
	    protected void onPreExecute() {}

	    protected Long doInBackground(String... params) {
			sendRoomRelease();
			return (long)0;
	    }

		protected void onProgressUpdate(Integer... progress) {}

		/**
		 * roomButton_status was set on the background thread; the button itself is enabled here on
		 * the UI thread.
		 */
		protected void onPostExecute(Long result) {
			if (roomButton_status) {
				roomButton.setEnabled(true);
			}
		}

		protected void sendRoomRelease() {
			
			// Uses the session parameters captured in onLoadResource. The task runs only after a
			// mypage load, where they are normally already captured.
			String url = site_url + getString(R.string.room_status_request_url) + "&" + siteaccess_encodeparam + "&" + sitesession_param;
			
			HttpPost httpPostObj = new HttpPost(url);
	
			String userVoltageAgentString = mJoshigeCommonIf.getUA();
			
			DefaultHttpClient httpClientObj= new DefaultHttpClient();		
			HttpParams httpParamsObj = httpClientObj.getParams();
			InputStream inpurStreamObj = null;
			InputStreamReader inputStreamReaderObj = null;
			BufferedReader bufferedReaderObj = null;
			
			HttpResponse httpResponseObj;
			StringBuilder stringBuilderObj;
			String sLine = "";

			httpClientObj.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
			HttpProtocolParams.setUseExpectContinue(httpClientObj.getParams(), false);

			HttpConnectionParams.setConnectionTimeout(httpParamsObj, 5000); // 接続のタイムアウト
			HttpConnectionParams.setSoTimeout(httpParamsObj, 10000); // データ取得のタイムアウト
			httpParamsObj.setParameter("http.useragent", userVoltageAgentString);

			String cookie = CookieManager.getInstance().getCookie(url);
			
			httpPostObj.setHeader("Cookie", cookie);

			// データ送信処理
			try {

				httpResponseObj = httpClientObj.execute(httpPostObj);

				int result = httpResponseObj.getStatusLine().getStatusCode();

				if (result >= 400) {
				} else {
					inpurStreamObj = httpResponseObj.getEntity().getContent();
					inputStreamReaderObj = new InputStreamReader(inpurStreamObj);
					bufferedReaderObj = new BufferedReader(inputStreamReaderObj);
					stringBuilderObj = new StringBuilder();

					while (null != (sLine = bufferedReaderObj.readLine())) {
						stringBuilderObj.append(sLine+"\r\n");
					}

					String json = stringBuilderObj.toString();

					json = json.replace("{", "");
					json = json.replace("}", "");

					// After the braces are removed, the status is the character at index 9, the
					// length of "status": with its quotes, and it must be "1".
					if (json.indexOf("status") != -1) {
						String status = json.substring(("\"status\":").length(), ("\"status\":").length() + 1);
		
						if (status.equals("1")) {
							if (json.indexOf("room_release_flag") != -1) {
								// The flag is read as the four characters at index 31, the length
								// of "status":1,"room_release_flag":. For
								// {"status":1,"room_release_flag":true} this yields true. The body
								// must start with these two keys in this order.
								String room_release_flag = json.substring(("\"status\":1,\"room_release_flag\":").length(), ("\"status\":1,\"room_release_flag\":").length() + 4);
		
								if (room_release_flag.equals("true")) {
									// ルームが解放されている。
									roomButton_status = true;
								}
							}
						}
					}
				}
			
			} catch (Exception e) {
				asyncTask = false;
			} finally{
				asyncTask = false;
				
				try {
					if(bufferedReaderObj != null){
						bufferedReaderObj.close();
					}
					if(inpurStreamObj != null){
						inpurStreamObj.close();
					}
					if(inputStreamReaderObj != null){
						inputStreamReaderObj.close();
					}
				}catch (IOException e) {}
			}
			
			return;
		}
	}
	
	/**
	 * Downloads the image at the given URL and saves it to external storage in the background,
	 * then reports the result in a dialog.
	 */
	public class SaveImageAsyncTask extends AsyncTask<String, Integer, Long> {
		boolean _saveImage;
		String _dlImageUrl;

		public SaveImageAsyncTask(String dlImageUrl) {
			this._dlImageUrl = dlImageUrl;
		}
	    
	    protected void onPreExecute() {}

	    protected Long doInBackground(String... params) {
	    	_saveImage = saveImage();
			return (long)0;
	    }

		protected void onProgressUpdate(Integer... progress) {}

		/**
		 * Runs on the UI thread with the outcome stored in _saveImage by doInBackground.
		 */
		protected void onPostExecute(Long result) {
			String alertMessage;
			if (_saveImage) {
				alertMessage = "画像の保存が完了しました。";
			} else {
				alertMessage = "画像の保存に失敗しました。";
			}
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebviewActivity.this);
			alertDialogBuilder.setMessage(alertMessage);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}				
			});
			alertDialogBuilder.setCancelable(false);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		
		/**
		 * Downloads first, then writes only when external storage reports MEDIA_MOUNTED. The file
		 * goes into an images folder at the storage root, named after the current millisecond
		 * time, as a JPEG at quality 100, and is passed to the media scanner so galleries list it.
		 * A null bitmap makes compress throw, which is caught and reported as failure.
		 */
		private boolean saveImage() {
			boolean returnValue = false;
			
			try {
				Bitmap saveImage = getBitmapImage();
				if (sdcardWriteReady()) {
					File file = new File(Environment.getExternalStorageDirectory().getPath() + "/images/");
					if (!file.exists()) {
						file.mkdir();
					}
					String saveImagePath = file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
					FileOutputStream out = new FileOutputStream(saveImagePath);
		            saveImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
		            out.flush();
		            out.close();
		            String[] paths = {saveImagePath};
		            String[] mimeTypes = {"image/jpeg"};
		            MediaScannerConnection.scanFile(getApplicationContext(), paths, mimeTypes, null);
		            returnValue = true;
				}
			} catch (Exception e) {
				// Do nothing.
			}
			
			return returnValue;
		}

		/**
		 * Decodes only a 200 response; any other status, or a protocol or I/O error, returns null.
		 */
		private Bitmap getBitmapImage() {
			Bitmap bmp = null;
			
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet hg = new HttpGet(_dlImageUrl);
				HttpResponse httpResponse;
				
				httpResponse = httpClient.execute(hg);
				
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					bmp = BitmapFactory.decodeStream(httpResponse.getEntity().getContent());
					hg.abort();
				}
			} catch (ClientProtocolException e) {
				bmp = null;
			} catch (IOException e) {
				bmp = null;
			}

			return bmp;
		}
		
		private boolean sdcardWriteReady() {
			String state = Environment.getExternalStorageState();
			boolean returnValue = false;
			
			returnValue = Environment.MEDIA_MOUNTED.equals(state);
			
			return returnValue;
		}
	}
	
	
	/**
	 * The constructor replaces both initialised lists with null, so every instance holds null
	 * lists.
	 */
	public class ReturnValueBgmList {
		@SuppressWarnings("unused")
		ArrayList<String> mKeywordList = new ArrayList<String>();
		@SuppressWarnings("unused")
		ArrayList<String> mNonKeywordList = new ArrayList<String>();

		public ReturnValueBgmList() {

			mKeywordList = null;
			mNonKeywordList = null;
		}
	}
	
}
