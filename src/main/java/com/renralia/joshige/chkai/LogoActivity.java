/*
 * Shows a logo splash at launch, checks the server session and the setting-file versions,
 * downloads the BGM setting files that need it, then fades the logo out and opens
 * AttentionActivity. onCreate picks URLs by a debug flag and starts either CheckSessionAsyncTask,
 * whose onPostExecute starts DownloadVersionAsyncTask, or DownloadVersionAsyncTask directly.
 * DownloadVersionAsyncTask puts the fetched versions in activity fields and, from its
 * onPostExecute, either fades out at once or starts AsyncFileDownload, which fades out when it
 * finishes. The tasks share the helper, the version fields, the two progress dialogs and the
 * download directory. copyLocal fills in bundled asset copies of setting files that are still
 * missing. Pausing or stopping the screen cancels a running download.
 */
package com.renralia.joshige.chkai;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renralia.joshige.chkai.bgm.Bgm;
import com.renralia.joshige.chkai.util.JsgCommonHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.adstore.tracking.android.AdStoreConnector;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class LogoActivity extends BaseActivity {

	// 共通処理機能関連
	private JsgCommonHelper mJoshigeCommonIf;
	/**
	 * Spinner made by Dialog(). Both startup paths create it before AsyncFileDownload.onPreExecute
	 * dismisses it, so that dismiss finds it set.
	 */
	private ProgressDialog dialog; // Dialog設定
	/**
	 * Base of the session-check and version-request URLs. It is the test or live value, chosen by
	 * debug_flag.
	 */
	private String jsgpf_url;
	/**
	 * Base that download_url is built on, chosen by debug_flag like the other two.
	 */
	private String site_url;
	/**
	 * Posted as "app_id" in the version request.
	 */
	private String app_id;
	/**
	 * Completed per file with bgm_conf/ and a file name, for example site_url +
	 * "/files/appli_downloads/androidapp/settings/bgm_conf/ignore_url.txt".
	 */
	private String download_url;						// データダウンロードURL
	/**
	 * App data directory with a trailing separator. Temporary download names and final
	 * setting-file names both live here, and the existence checks look here.
	 */
	private String downloadDirectory;					// ファイルダウンロード用ディレクトリ
	/**
	 * Kept so onPause and onStop can cancel the download. It stays null until the version check
	 * starts a download.
	 */
	private AsyncFileDownload asyncFileDownloding;		// ダウンロード処理用非同期処理変数
	/**
	 * Final local names that downloaded files are renamed to. They are also the asset names that
	 * copyLocal copies when a file is missing.
	 */
	private String battle_file_name;					// BGM設定(バトル)ファイル名
	private String shop_file_name;						// BGM設定(ショップ)ファイル名
	private String stop_file_name;						// BGM設定(停止)ファイル名
	private String ignore_file_name;					// BGM設定(無視するメニュー)ファイル名

	// ダウンロード関連
	private static final String DOWNLOAD_VERSION = "download_file_version";						// ダウンロードバージョン用キー
	/**
	 * Keys looked up in the version response. Each fetched value is compared with the stored
	 * version of the same file.
	 */
	private static final String BATTLE_KEYWORDS_VERSION = "battle_bgm_conf_file_version";		// BGM設定(バトル)ファイルバージョン確認用キー
	private static final String SHOP_KEYWORDS_VERSION = "shop_bgm_conf_file_version";			// BGM設定(ショップ)ファイルバージョン確認用キー
	private static final String STOP_KEYWORDS_VERSION = "stop_bgm_conf_file_version";			// BGM設定(停止)ファイルバージョン確認用キー
	private static final String IGNORE_KEYWORDS_VERSION = "ignore_bgm_conf_file_version";		// BGM設定(無視するメニュー)ファイルバージョン確認用キー
	/**
	 * Appended to site_url. BGM_CONF_FILES_DOWNLOAD_URL and a download file name follow it.
	 */
	private static final String SETTING_FILES_DOWNLOAD_URL = "/files/appli_downloads/androidapp/settings/";			//ダウンロードURL
	private static final String BGM_CONF_FILES_DOWNLOAD_URL = "bgm_conf/";
	/**
	 * These names serve both as the server path and as the temporary local name before the rename
	 * to the configured name.
	 */
	private static final String BATTLE_DOWNLOAD_FILE_NAME = "battlemusic_play_url.txt";			//戦闘音楽用
	private static final String SHOP_DOWNLOAD_FILE_NAME = "shopmusic_play_url.txt";				//ショップ音楽用
	private static final String STOP_DOWNLOAD_FILE_NAME = "music_stop_url.txt";					//音楽停止用
	private static final String IGNORE_DOWNLOAD_FILE_NAME = "ignore_url.txt";					//キーワード無視用
	/**
	 * Filled on a background thread by sendDownloadVersionRequest and read later on the UI thread
	 * and in AsyncFileDownload. They keep their earlier values, empty at first, when the request
	 * fails before parsing.
	 */
	private String downloadVersion = "";				// ダウンロード対象バージョン
	private String battleBgmVersion = "";			// BGM設定(バトル)ファイルバージョン
	private String shopBgmVersion = "";				// BGM設定(ショップ)ファイルバージョン
	private String stopBgmVersion = "";				// BGM設定(停止)ファイルバージョン
	private String ignoreBgmVersion = "";			// BGM設定(無視するメニュー)ファイルバージョン
	/**
	 * Both flags are reset for each file. The finally block saves a version and renames the file
	 * only when complete is true and cancel is false.
	 */
	private boolean downloadComplete = false;		// 完了フラグ:true
	private boolean downloadCancel = false;			// 中断フラグ:true

	/**
	 * Receives the fade-out animation that leads to AttentionActivity.
	 */
	private ImageView image; // Logo画像
	/**
	 * Horizontal bar shown during AsyncFileDownload and dismissed on its end or cancel.
	 */
	private ProgressDialog downloadDialog;					// ダウンロード実行時のダイアログ
	/**
	 * Appended to in AsyncFileDownload.doInBackground with the task's own File objects. The HEAD
	 * loop picks URLs by identity (==) against those same objects.
	 */
	private ArrayList<File> downloadFileList = new ArrayList<File>();		// ダウンロード対象ファイルリスト
	/**
	 * openFileOutput writes to the app files directory; copyLocal expects this path to match it
	 * when it renames a copy into downloadDirectory.
	 */
	private String copyDirectory = "";							// 同梱ファイルコピー作業ディレクトリ

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BGMが鳴ってたら止める
		App.getBgmPlayer().setBgm(Bgm.NON);
		// The helper must exist before the intent handling and session check below, which both
		// call it.
		mJoshigeCommonIf = new JsgCommonHelper(this);		// 宣言
		/* AD STORE Connector */
		if (getString(R.string.advertisement_flag).equals("0")) {
			// Tracking runs only when advertisement_flag is "0" and advertisement_type is "0" or
			// "1".
			if(getString(R.string.advertisement_type).equals("0") || getString(R.string.advertisement_type).equals("1")) {
				AdStoreConnector.track(getApplicationContext());
			}
		}

		// A VIEW launch may carry an ad id in the query of its data URI.
		Intent intent = getIntent();
		String action = intent.getAction();
		if(Intent.ACTION_VIEW.equals(action)) {
			String uriString = intent.getData().toString();
			// For data ending in "?accd=123", parameter is "?accd=123", and get_parameter is asked
			// for "accd".
			int parameter_idx = uriString.indexOf("?");
			if(parameter_idx != -1) {
				String parameter = uriString.substring( parameter_idx );
				String accd = mJoshigeCommonIf.get_parameter(parameter, "accd");
				// The ad id is saved only when get_parameter returns a non-empty value.
				if(!accd.equals("")) {
					mJoshigeCommonIf.saveAdId(accd);
				}
			}
		}

		// テスト環境デバッグ用
		jsgpf_url = getString(R.string.debug_flag).equals("1") ?
				getString(R.string.joshige_test_url) :  getString(R.string.joshige_url);
		// debug_flag "1" selects the test values for all three settings. Any other value selects
		// the live ones.
		site_url = getString(R.string.debug_flag).equals("1") ?
				getString(R.string.site_test_url) :  getString(R.string.site_url);
		app_id = getString(R.string.debug_flag).equals("1") ?
				getString(R.string.test_app_id) :  getString(R.string.app_id);

		// Only the names are read here. Files with these names are checked, copied or replaced
		// later in downloadDirectory.
		battle_file_name = getString(R.string.battle_conf_file);
		shop_file_name = getString(R.string.shop_conf_file);
		stop_file_name = getString(R.string.stop_conf_file);
		ignore_file_name = getString(R.string.ignore_conf_file);
		// データダウンロード対象ファイルURL
		download_url = site_url + SETTING_FILES_DOWNLOAD_URL;

		// ダウンロード処理用ディレクトリ
		downloadDirectory = getApplicationInfo().dataDir + File.separator;
		// 同梱ファイルコピー作業ディレクトリ
		copyDirectory = downloadDirectory + "/files/";

		// Setup Content View
		FrameLayout frameLayout = new FrameLayout(this);
		// The layout holds only the logo image, which the fade animation later hides.
		setContentView(frameLayout);
		// load logo picture data as a Bitmap instance
		Bitmap bmpimg = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		// Create ImageView Component
		image = new ImageView(this);
		// Set Bitmap data to ImageView
		image.setImageBitmap(bmpimg);
		// White background fills the area the bitmap does not cover.
		image.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
		// Add ImageView Component to FrameLayout
		frameLayout.addView(image);

		// アプリケーション起動時データセッション確認
		mJoshigeCommonIf.loadAppStartData();
		// A stored SNS id means the session is checked first and the version check follows from
		// that task's onPostExecute. Otherwise the version check starts at once.
		if(!"".equals(mJoshigeCommonIf.getAppSnsId())) {
			// セッションチェック
			CookieSyncManager.createInstance(this);
			// Cookie syncing is started before the session task reads CookieManager cookies for
			// its request.
			CookieSyncManager.getInstance().startSync();
			AsyncTask<String, Integer, Long> task = new CheckSessionAsyncTask();
			task.execute("");
		}
		else {
			// Dialog is created right after execute. This is fine because the task's onPostExecute
			// runs on this thread only after onCreate returns.
			AsyncTask<String, Integer, Long> task = new DownloadVersionAsyncTask();
			task.execute("");
			Dialog("データ取得中・・・");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// 一時停止イベントを捕らえるメソッド
	@Override
	public void onPause() {
		// Cancelling here and in onStop means AsyncFileDownload calls onCancelled instead of
		// onPostExecute. The move to AttentionActivity then does not happen from that task.
		super.onPause();

		// ダウンロード処理中の場合は、処理を中断する
		cancelLoad();
	}

	// 停止イベントを捕らえるメソッド
	@Override
	public void onStop() {
		super.onStop();

		// ダウンロード処理中の場合は、処理を中断する
		cancelLoad();
	}

	/* ダウンロード処理中止 */
	private void cancelLoad(){
		// cancel(false) does not interrupt the thread. The write loop sees the cancel through
		// isCancelled after each buffer.
		if (asyncFileDownloding != null){
			asyncFileDownloding.cancel(false);
		}
	}
	// ローカルファイルコピー
	private void copyLocal(String name){
		// Copies an asset into the app files directory and then renames it into downloadDirectory.
		// Any I/O failure, such as a missing asset, is swallowed and leaves the file absent.
		try {
			AssetManager as = getResources().getAssets();
			InputStream in = as.open(name);

			// MODE_PRIVATE replaces any existing file of that name in the files directory.
			FileOutputStream out = openFileOutput(name, MODE_PRIVATE);
			final int DEFAULT_BUFFER_SIZE = 1024 * 4;
			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			// The file just written sits under copyDirectory. The rename moves it to where the
			// existence checks look. A failed rename is ignored.
			File copyFileName = new File(copyDirectory, name);
			File fileName = new File(downloadDirectory, name);
			copyFileName.renameTo(fileName);

		}catch (FileNotFoundException fe){
		}catch (IOException e){
		}
	}

	/**
	 * 処理中ダイアログ表示
	 * */
	private void Dialog(String data) {
		// Replaces the dialog field each call. setCancelable(false) keeps the back button from
		// hiding it while the tasks run.
		dialog = new ProgressDialog(LogoActivity.this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //クルクル
		dialog.setMessage(data); //クルクル表示文字をセット
		dialog.show(); //表示
		dialog.setCancelable(false);
	}

	/**
	 * Runs the session check off the UI thread and then always chains to the version check.
	 */
	public class CheckSessionAsyncTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected void onPreExecute() {

		}

		/* バックグランド処理 */
		@Override
		protected Long doInBackground(String... params) {
			/** セッションチェック実行 */
			sendGetCheckSession();
			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs whatever the session check returned, because sendGetCheckSession swallows its
		 * errors.
		 */
		@Override
		protected void onPostExecute(Long result) {
			/** ダウンロードバージョンチェック実行 */
			Dialog("データ取得中・・・");
			AsyncTask<String, Integer, Long> task = new DownloadVersionAsyncTask();
			task.execute("");
		}

		/*
		 * セッション確認リクエスト送信
		 */
		protected void sendGetCheckSession() {
			// データ送信先URL
			String _url = jsgpf_url + getString(R.string.session_check_url);
			// POSTs call_kind with the WebView cookies for this URL and reads a JSON-like body.
			// When it reports both status and member_status as "0", it clears all cookies and
			// twelve preference sets.
			HttpPost obj = new HttpPost(_url);
			String _ua = mJoshigeCommonIf.getUA();
			// HttpClientオブジェクト作成
			HttpClient client = new DefaultHttpClient();

			// requestの設定
			HttpParams httpParameters = client.getParams();
			InputStream in = null;
			InputStreamReader isr = null;
			BufferedReader br = null;

			// Redirects are not followed, so a 3xx reply is handled here as it stands.
			client.getParams().setBooleanParameter("http.protocol.handle-redirects",
					false);
			HttpProtocolParams.setUseExpectContinue(client.getParams(), false);

			// タイムアウト設定
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			// The connect timeout is 5 s and the socket read timeout is 10 s.
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			// UA設定
			httpParameters.setParameter("http.useragent", _ua);

			// Sends the cookies CookieManager holds for this URL, so the server can tell which
			// session is checked.
			String cookie = CookieManager.getInstance().getCookie(_url);
			obj.setHeader("Cookie",cookie);

			// Postデータ作成
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>(); // ArrayList作成
            // CALL_KIND_APP_START marks this call as the app-start session check.
            nvps.add(new BasicNameValuePair("call_kind", WebviewActivity.CALL_KIND_APP_START));

            try{
            	obj.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
            }catch(UnsupportedEncodingException e){
            	e.printStackTrace();
            }

			try {
				// HttpResponseで受け取り
 				HttpResponse res = client.execute(obj);
 				// Any code below 400, including 3xx, has its body read and parsed.
 				int code = res.getStatusLine().getStatusCode();
 				if(code < 400) {
 					in = res.getEntity().getContent();
 					isr = new InputStreamReader(in);
 					br = new BufferedReader(isr);

 					StringBuilder builder = new StringBuilder();
 					String line;
 					while ((line = br.readLine()) != null) {
 						builder.append(line);
 					}

 					String response = builder.toString();
 					String status = mJoshigeCommonIf.get_json_parameter( response, "status" );
 					String memberStatus = mJoshigeCommonIf.get_json_parameter( response, "member_status" );
 					// Data is cleared only when both values are "0". Any other value, or a failed
 					// parse, leaves cookies and preferences alone.
 					if(status.equals("0")) {
 						// ステータスとメンバーステータスが0だったら、クッキーと保存データを削除
 						if(memberStatus.equals("0")) {
 							// クッキー削除
 	 						CookieManager cookie_manager = CookieManager.getInstance();
 	 						cookie_manager.removeAllCookie();
							// Among the twelve sets cleared is preference_name_download.
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_app_start_data) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_recovery) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_login) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_charge) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_joshigelog) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_kpi) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_popup_bannaer) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_download) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_ad_id_regist) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_adstore) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_GCM) );
							mJoshigeCommonIf.clearPreferences( getString(R.string.preference_name_bgm) );
 	 					}
 					}
 				}
			} catch (Exception e) {
				// エラー処理
			} finally {
				// Closes the reader first, then the raw stream and the InputStreamReader. An
				// IOException stops the remaining closes and is ignored.
				try {
					if (br != null) {
						br.close();
						br = null;
					}
					if (in != null) {
						in.close();
						in = null;
					}
					if (isr != null) {
						isr.close();
						isr = null;
					}
				} catch (IOException e) {

				}
			}
			return;
		}
	}

	/* データダウンロード処理 */
	public class AsyncFileDownload extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * These counters are instance fields. fileSize is set again for each file from its own
		 * HEAD size.
		 */
		int fileSizeCount = 0;		// ファイルの途中で中断した場合の、続きからダウンロードするためのサイズカウント用
		/**
		 * Sum of HEAD sizes of files to fetch. The skip branch below adds matched sizes once more.
		 * It is used as the progress maximum.
		 */
		int totalFileSizeCount = 0;	// ダウンロードするファイルの合計
		/**
		 * Bytes of files already finished in this run. Added to fileSizeCount to give overall
		 * progress.
		 */
		int progressFileSizeCount = 0;// 途中でダウンロードが完了したファイルのサイズカウント用
		/**
		 * Reused: during HEAD it holds each reported length, and in the download loop it holds the
		 * current file's stored HEAD size or -1.
		 */
		long fileSize = 0;			// 1ファイルのサイズ用
		@Override
		protected void onPreExecute() {
			// Replaces the spinner with a horizontal progress bar for the byte count.
			dialog.dismiss();

			downloadDialog = new ProgressDialog(LogoActivity.this);
			downloadDialog.setIcon(R.drawable.icon_push);
			downloadDialog.setTitle("Downloading...");
			downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDialog.setProgress(0);
			downloadDialog.setCancelable(false);		// 戻るボタンでダイアログ非表示を不可設定
			downloadDialog.show();
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// 端末に保存されているバージョンを再取得
			mJoshigeCommonIf.loadDownloadVersion();
			// Versions are reloaded here so the per-file comparison uses what is stored now.
			String preferenceDownloadVersion = mJoshigeCommonIf.getDownloadVersion();
			String preferenceBgmBattleVersion = mJoshigeCommonIf.getBattleBgmVersion();
			String preferenceBgmShopVersion = mJoshigeCommonIf.getShopBgmVersion();
			String preferenceBgmStopVersion = mJoshigeCommonIf.getStopBgmVersion();
			String preferenceBgmIgnoreVersion = mJoshigeCommonIf.getIgnoreBgmVersion();

			// ダウンロード対象ファイル
			File mBgmBattleFile;
			File mBgmShopFile;
			File mBgmStopFile;
			File mBgmIgnoreFile;
			// Relative File objects holding only the download names. They are combined with
			// downloadDirectory later.
			mBgmBattleFile = new File(BATTLE_DOWNLOAD_FILE_NAME);
			mBgmShopFile = new File(SHOP_DOWNLOAD_FILE_NAME);
			mBgmStopFile = new File(STOP_DOWNLOAD_FILE_NAME);
			mBgmIgnoreFile = new File(IGNORE_DOWNLOAD_FILE_NAME);

			// ダウンロードバージョンの有無で処理を変える
			//　モバイルにバージョンが存在しない場合は、全て対象とする
			if(preferenceDownloadVersion.equals("")){
				// With no stored download version, every setting file is fetched whatever its
				// stored per-file version.
				downloadFileList.add(mBgmBattleFile);
				downloadFileList.add(mBgmShopFile);
				downloadFileList.add(mBgmStopFile);
				downloadFileList.add(mBgmIgnoreFile);
			} else {
				// 取得された各バージョンが異なる場合、そのファイルをダウンロード対象とする
				// バトル用BGM設定ファイル
				if(!battleBgmVersion.equals(preferenceBgmBattleVersion))
					downloadFileList.add(mBgmBattleFile);
				// ショップ用BGM設定ファイル
				if(!shopBgmVersion.equals(preferenceBgmShopVersion))
					downloadFileList.add(mBgmShopFile);
				// 音楽停止用設定ファイル
				if(!stopBgmVersion.equals(preferenceBgmStopVersion))
					downloadFileList.add(mBgmStopFile);
				// 音楽無視メニュー用設定ファイル
				if(!ignoreBgmVersion.equals(preferenceBgmIgnoreVersion))
					downloadFileList.add(mBgmIgnoreFile);
			}

			URL downloadURL = null;
			HttpURLConnection sizeConnection = null;
			// Only files whose HEAD returned 200 get an entry. The download loop treats a missing
			// entry as -1.
			HashMap<File, Long> fileSizes = new HashMap<File, Long>();	// ファイル毎のサイズ
			// 全てのダウンロード対象ファイルの合計サイズを取得
			for(File file : downloadFileList){
				try {
					// ダウンロード対象ファイル毎のURLを作成
					if(file == mBgmBattleFile)
						downloadURL = new URL(download_url + BGM_CONF_FILES_DOWNLOAD_URL + BATTLE_DOWNLOAD_FILE_NAME);
					else if(file == mBgmShopFile)
						downloadURL = new URL(download_url + BGM_CONF_FILES_DOWNLOAD_URL + SHOP_DOWNLOAD_FILE_NAME);
					else if(file == mBgmStopFile)
						downloadURL = new URL(download_url + BGM_CONF_FILES_DOWNLOAD_URL + STOP_DOWNLOAD_FILE_NAME);
					else if(file == mBgmIgnoreFile)
						downloadURL = new URL(download_url + BGM_CONF_FILES_DOWNLOAD_URL + IGNORE_DOWNLOAD_FILE_NAME);

					// A HEAD request gives the length without the body. A failure on one file is
					// swallowed and the loop moves on.
					sizeConnection = (HttpURLConnection)downloadURL.openConnection();// ダウンロードURL接続
					sizeConnection.setRequestMethod("HEAD");
					sizeConnection.connect();	// 対象コンテンツにHEADリクエストを送信し、接続
					// ダウンロード対象ファイル存在の有無を判定
					if(sizeConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
						// ファイルサイズを取得し、加算
						fileSize = sizeConnection.getContentLength();
						// getContentLength gives -1 when the length is unknown, and that value is
						// added as is. Each file's size is kept for its own download below.
						totalFileSizeCount = totalFileSizeCount + (int)fileSize;
						fileSizes.put(file, fileSize);
					}
					// Only reached when no exception was thrown before it.
					sizeConnection.disconnect();
				} catch(MalformedURLException e){
				} catch(ProtocolException e){
					// プロトコル準拠してない？
				} catch (IOException e) {

				}
			}

			// Each file is downloaded in turn, resuming from any bytes already on disk under its
			// download name.
			for(File file : downloadFileList){
				// ダウンロード開始時に、毎回初期化
				downloadComplete = false;// ダウンロード処理の完了フラグ用。（true:完了）
				downloadCancel = false;	// ダウンロード処理のキャンセルフラグ用。（true:中断）

				// Download name inside downloadDirectory, for example dataDir/ +
				// "shopmusic_play_url.txt".
				File resultFile = new File( downloadDirectory + file.toString() );
				// 既にダウンロードファイルが存在する場合は、ファイルのサイズを取得し、サイズが同じならダウンロード処理を実行しない
				fileSizeCount = 0;
				// A file left from an earlier interrupted run gives the starting byte count.
				if(resultFile.exists()) {
					fileSizeCount = (int)resultFile.length();
				}
				// Each file is compared with its own HEAD size (-1 when HEAD failed). On a match
				// the download is skipped and the size is added to the total again.
				fileSize = fileSizes.containsKey(file) ? fileSizes.get(file) : -1;
				// For example, 2048 bytes on disk and a HEAD size of 2048 skip the file. With no
				// HEAD entry, -1 never matches a length, so the download is tried.
				if(fileSizeCount == (int)fileSize) {
					totalFileSizeCount = totalFileSizeCount + (int)fileSize;
					// continue skips the try and its finally, so a skipped file's version is not
					// saved and the file is not renamed.
					continue;
				}

				/* ダウンロードデータをローカルに書き出し */
				// 対象ファイルのローカル保存先を作成：一旦情報ファイル名変数に文字列型の情報ファイル名を格納し、ファイルを生成
				String file_path = "";
				// Each name is found inside its own resultFile path, so file_path equals the
				// download name and localFile names the same path as resultFile.
				if (resultFile.toString().indexOf(mBgmBattleFile.toString()) != -1)
					file_path = BATTLE_DOWNLOAD_FILE_NAME;
				else if (resultFile.toString().indexOf(mBgmShopFile.toString()) != -1)
					file_path = SHOP_DOWNLOAD_FILE_NAME;
				else if (resultFile.toString().indexOf(mBgmStopFile.toString()) != -1)
					file_path = STOP_DOWNLOAD_FILE_NAME;
				else if (resultFile.toString().indexOf(mBgmIgnoreFile.toString()) != -1)
					file_path = IGNORE_DOWNLOAD_FILE_NAME;
				File localFile = new File( downloadDirectory + file_path );

				// ローカルにすでに情報ファイルが存在する場合は、そのサイズから続けて書き込む
				if(localFile.exists()) {
					// Resumes from the current length. This count is also the Range start below.
					fileSizeCount = (int)localFile.length();
				} else {
					// ローカルの保存先ファイルを生成（空ファイル）
					fileSizeCount = 0;
					try {
						// A failure sets downloadCancel, so this file's version is not saved and
						// the file is not renamed.
						localFile.createNewFile();
					} catch (IOException e) {
						// 保存ファイルが作れなかったとき
						downloadCancel = true;
					}
				}

				try {
					// 通信路作成
					URL url = null;
					// Same per-file URL choice as in the HEAD loop, made here by name instead of
					// identity.
					if (resultFile.toString().indexOf(mBgmBattleFile.toString()) != -1)
						url = new URL(download_url + BGM_CONF_FILES_DOWNLOAD_URL + BATTLE_DOWNLOAD_FILE_NAME);
					else if (resultFile.toString().indexOf(mBgmShopFile.toString()) != -1)
						url = new URL(download_url + BGM_CONF_FILES_DOWNLOAD_URL +  SHOP_DOWNLOAD_FILE_NAME);
					else if (resultFile.toString().indexOf(mBgmStopFile.toString()) != -1)
						url = new URL(download_url + BGM_CONF_FILES_DOWNLOAD_URL + STOP_DOWNLOAD_FILE_NAME);
					else if (resultFile.toString().indexOf(mBgmIgnoreFile.toString()) != -1)
						url = new URL(download_url + BGM_CONF_FILES_DOWNLOAD_URL + IGNORE_DOWNLOAD_FILE_NAME);
					// ダウンロードURL接続
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();// 同じURLを開く
					// Two connections to the same URL: the first body is read as text to check it,
					// and the second body is streamed into the file.
					HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
					// 内容確認用の接続（レンジ指定）
					connection.setRequestMethod("GET");
					// Asks for the bytes from fileSizeCount to the end. For example, with 1200 bytes
					// already on disk, the header value is "bytes=1200-".
					connection.setRequestProperty("Range", String.format("bytes=%d-", fileSizeCount));
					connection.connect();	// 対象コンテンツにGETリクエストを送信し、接続
                    // ファイル書き込み用の接続（レンジ指定）
					urlConnection.setRequestMethod("GET");
					urlConnection.setRequestProperty("Range", String.format("bytes=%d-", fileSizeCount));
					urlConnection.connect();	// 対象コンテンツにGETリクエストを送信し、接続

					// Only 200 and 206 bodies are examined, written and counted as downloaded. Other
					// codes fall through without writing anything.
					switch (connection.getResponseCode()) {
					// Both cases share the same handling. Any other response code leaves both
					// flags false, so nothing is saved or renamed.
					case HttpURLConnection.HTTP_OK:				// コンテンツ存在
					case HttpURLConnection.HTTP_PARTIAL:		// コンテンツ途中存在
						// ダウンロード対象ファイルの内容を確認
						InputStream inputStream = connection.getInputStream();
						// Buffer for copying the second stream. Each read writes up to 4096 bytes.
						byte[] buffer = new byte[4096];
						String str;
						ArrayList<String> aStr = new ArrayList<String>();
						// Reads the whole first body into lines only to inspect its first line.
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
						// ダウンロードファイルを1行ずつ読み込む
						while ((str = reader.readLine()) != null)
							aStr.add(str);
						reader.close();	//	バッファを閉じる

						// 空でなく、先頭行にエラー文字列（ｴﾗｰ）が含まれていなければファイルに書き込む
						if (!aStr.isEmpty() && aStr.get(0).indexOf("\uff74\uff97\uff70") == -1) {
							// Appends to localFile, so resumed bytes follow the bytes already on
							// disk.
							InputStream st = urlConnection.getInputStream();
							FileOutputStream out = new FileOutputStream( localFile, true);
							// ファイルに書き込み
							int siz = st.read(buffer);
							while ((siz != -1) )  {
								// 書き込み処理
								out.write(buffer, 0, siz);
								// ファイルサイズカウントアップ
								fileSizeCount = fileSizeCount + siz;
								// 進捗をProgressBarに通知
								publishProgress(progressFileSizeCount + fileSizeCount);
								// キャンセルされていなければ、続けて読み込む
								if(!isCancelled())
									siz = st.read(buffer);
								else {
									// キャンセルされたら中断フラグを立てる
									downloadCancel = true;
									// Leaves the loop with downloadCancel set. The stream is still
									// closed below, and the partial file stays for the next run to
									// resume.
									break;
								}
							}
							// ファイル書き込みストリーム終了
							out.close();
						}
						else {
							// ダウンロードファイルが空か、エラー文字列が含まれる場合：ダウンロード中断扱い
							// 中断フラグ：True
							downloadCancel = true;
						}
						// Set for every 200 or 206 reply, even a rejected body. downloadCancel is
						// what stops the save in that case.
						downloadComplete = true;
						break;
					}
					// Reached only when no exception was thrown. An exception skips both
					// disconnects.
					connection.disconnect();
					urlConnection.disconnect();
				} catch (MalformedURLException e) {
					// ダウンロードURL取得時に例外：ダウンロードの中断（対象がないと判断）
					// 完了フラグ：False、　中断フラグ：True
					downloadCancel = true;
				} catch (ProtocolException e) {
					// ダウンロードURLへのアクセス時に例外：ダウンロードの中断（対象がないと判断）
					// 完了フラグ：False、　中断フラグ：True
					downloadCancel = true;
				} catch (IOException e) {
					// ダウンロードURLからの読み込み時に例外：ダウンロードの中断（対象がないと判断）
					// 完了フラグ：False、　中断フラグ：True
					downloadCancel = true;
				} finally {
				    // ダウンロードが完了したら、バージョンを保存してファイルを差し替える
				    if(downloadComplete && !downloadCancel) {
				    	// 各処理の完了後に、Cancel操作用に今の進捗状況を格納
						progressFileSizeCount = progressFileSizeCount + fileSizeCount;
						// 各種設定変更処理。Preferenceの中身を破壊しないよう、1ファイルごとに処理する。
						if(resultFile.toString().indexOf(mBgmBattleFile.toString()) != -1){
							// Records this file's new version in the helper and renames the
							// download to the configured name. A failed rename is ignored.
							mJoshigeCommonIf.setBattleBgmVersion(battleBgmVersion);
							localFile.renameTo(new File(downloadDirectory + battle_file_name));
						}
						else if(resultFile.toString().indexOf(mBgmShopFile.toString()) != -1){
							mJoshigeCommonIf.setShopBgmVersion(shopBgmVersion);
							localFile.renameTo(new File(downloadDirectory + shop_file_name));
						}
						else if(resultFile.toString().indexOf(mBgmStopFile.toString()) != -1){
							mJoshigeCommonIf.setStopBgmVersion(stopBgmVersion);
							localFile.renameTo(new File(downloadDirectory + stop_file_name));
						}
						else if(resultFile.toString().indexOf(mBgmIgnoreFile.toString()) != -1){
							mJoshigeCommonIf.setIgnoreBgmVersion(ignoreBgmVersion);
							localFile.renameTo(new File(downloadDirectory + ignore_file_name));
						}
				    }
				}
			}
			// 各種BGM設定バージョンが同じであれば、DownloadVersionも保存
			if(mJoshigeCommonIf.getBattleBgmVersion().equals(battleBgmVersion) &&
			   mJoshigeCommonIf.getShopBgmVersion().equals(shopBgmVersion) &&
			   mJoshigeCommonIf.getStopBgmVersion().equals(stopBgmVersion) &&
			   mJoshigeCommonIf.getIgnoreBgmVersion().equals(ignoreBgmVersion)){
				// 全てのデータのダウンロードが完了している場合のみDownloadVersionを保存
				mJoshigeCommonIf.setDownloadVersion(downloadVersion);
				// Saves all versions only when the helper reports every per-file version equal to
				// the fetched one. Otherwise the next launch compares against the old download
				// version again.
				mJoshigeCommonIf.saveDownloadVersion();
			}
			//一つでもデータの取得が出来ていない場合同梱データをユーザーデータにコピーする。
			else{
				// When some version did not match, any setting file still missing is copied from
				// the bundled assets, so every file exists locally in some form.
				File battleFile = new File( downloadDirectory + battle_file_name );
				File shopFile = new File( downloadDirectory + shop_file_name );
				File stopFile = new File( downloadDirectory + stop_file_name );
				File ignoreFile = new File( downloadDirectory+ ignore_file_name );

				boolean battleIsExists = battleFile.exists();
				boolean shopIsExists = shopFile.exists();
				boolean stopIsExists = stopFile.exists();
				boolean ignoreIsExists = ignoreFile.exists();

				if(!battleIsExists){
					copyLocal(battle_file_name);
				}

				if(!shopIsExists){
					copyLocal(shop_file_name);
				}

				if(!stopIsExists){
					copyLocal(stop_file_name);
				}

				if(!ignoreIsExists){
					copyLocal(ignore_file_name);
				}
			}

			// The return value is unused. onPostExecute does the fade in any case.
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// ProgressBarをアップデート
			downloadDialog.setMax(totalFileSizeCount);
			// Ignores the published value and reads the fields directly. The maximum is reset each
			// time because the skip branch can raise the total during the loop.
			downloadDialog.setProgress(progressFileSizeCount + fileSizeCount);
		}

		// ダウンロード処理中断用
		@Override
		protected void onCancelled(){
			// After a cancel, AsyncTask calls this instead of onPostExecute, so no fade or move to
			// AttentionActivity happens from this task.
			if (downloadDialog != null) {
				downloadDialog.dismiss();
				downloadDialog = null;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// アニメーションとタイマーを追加する
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			// When the fade ends, AttentionActivity is started and this screen is closed so Back
			// does not return here.
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// 遷移先の設定
					Intent intent = new Intent(LogoActivity.this,AttentionActivity.class);
					startActivity(intent);
					// このActivityは終了しておく
					finish();
				}
			});
			// ダウンロードダイアログの終了
			if (downloadDialog != null) {
				downloadDialog.dismiss();
				downloadDialog = null;
			}
			// The fade waits 1 s and lasts 2 s, so AttentionActivity opens about 3 s after the
			// download ends. Fill-after keeps the logo hidden.
			anim.setStartOffset(1000);
			anim.setDuration(2000);
			anim.setFillAfter(true);
			anim.setFillEnabled(true);
			image.startAnimation(anim);
		}
	}

	/** ダウンロードバージョンチェック **/
	public class DownloadVersionAsyncTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected void onPreExecute() {
		}

		/* バックグランド処理 */
		@Override
		protected Long doInBackground(String... params) {
			// ダウンロードバージョンチェック実行
			sendDownloadVersionRequest();
			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			// 現在のダウンロードバージョン
			mJoshigeCommonIf.loadDownloadVersion();
			// The stored download version is read again here on the UI thread, after the fetch has
			// finished.
			String preferenceDownloadVersion = mJoshigeCommonIf.getDownloadVersion();

			/* ローカルデータの存在チェック */
			File battleFile = new File( downloadDirectory + battle_file_name );
			// Existence is checked once, before any copy, under the final setting-file names.
			File shopFile = new File( downloadDirectory+ shop_file_name );
			File stopFile = new File( downloadDirectory+ stop_file_name );
			File ignoreFile = new File( downloadDirectory+ ignore_file_name );

			boolean battleIsExists = battleFile.exists();
			boolean shopIsExists = shopFile.exists();
			boolean stopIsExists = stopFile.exists();
			boolean ignoreIsExists = ignoreFile.exists();

			// With no stored version and none fetched, bundled files are copied and the app moves
			// on. If a version was fetched, every file downloads. If both versions exist, a
			// download runs only when they differ; with none fetched, the stored files stay.
			if(preferenceDownloadVersion.equals("")) {
				// No stored version and none fetched, for example on a first launch with no
				// network. Only bundled copies are used.
				if(downloadVersion.equals("")){
					if(!battleIsExists){
						copyLocal(battle_file_name);
					}

					if(!shopIsExists){
						copyLocal(shop_file_name);
					}

					if(!stopIsExists){
						copyLocal(stop_file_name);
					}

					if(!ignoreIsExists){
						copyLocal(ignore_file_name);
					}

					// アニメーションとタイマーを追加する
					AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// 遷移先の設定
							Intent intent = new Intent(LogoActivity.this,AttentionActivity.class);
							startActivity(intent);
							// このActivityは終了しておく
							finish();
						}
					});

					// ダイアログの終了
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					anim.setStartOffset(1000);
					anim.setDuration(2000);
					anim.setFillAfter(true);
					anim.setFillEnabled(true);
					image.startAnimation(anim);
				}else {
					// ダウンロード処理の開始
					asyncFileDownloding = new AsyncFileDownload();
					asyncFileDownloding.execute();
				}

			}else {

				// 比較
				if(!downloadVersion.equals("") && !downloadVersion.equals(preferenceDownloadVersion)){
					// バージョンが異なっている場合は、ダウンロード処理を実行
					asyncFileDownloding = new AsyncFileDownload();
					// Runs only when a version was fetched and it differs from the stored one.
					asyncFileDownloding.execute(); 	// ダウンロード処理の開始
				}else{

					// アニメーションとタイマーを追加する
					AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// 遷移先の設定
							Intent intent = new Intent(LogoActivity.this,AttentionActivity.class);
							startActivity(intent);
							// このActivityは終了しておく
							finish();
						}
					});

					// ダイアログの終了
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					anim.setStartOffset(1000);
					anim.setDuration(2000);
					anim.setFillAfter(true);
					anim.setFillEnabled(true);
					image.startAnimation(anim);
				}
			}
		}


		/* ダウンロードバージョンチェックリクエスト送信 */
		protected void sendDownloadVersionRequest() {
			// データ送信先URL
			String _url = jsgpf_url + getString(R.string.download_version_request_url);
			// POSTs app_id and reads the versions from the redirect's location header, not from
			// the body.
			HttpPost obj = new HttpPost(_url);
			String _ua = mJoshigeCommonIf.getUA();
			// HttpClientオブジェクト作成
			HttpClient client = new DefaultHttpClient();

			// requestの設定
			HttpParams httpParameters = client.getParams();
			InputStream in = null;
			InputStreamReader isr = null;
			BufferedReader br = null;

			// Redirect handling is off so the location header is available on the response.
			client.getParams().setBooleanParameter("http.protocol.handle-redirects",
					false);
			HttpProtocolParams.setUseExpectContinue(client.getParams(), false);

			// タイムアウト設定
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			// UA設定
			httpParameters.setParameter("http.useragent", _ua);

			// Postデータ作成
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>(); // ArrayList作成
            // The version reply depends on which app id is sent, test or live.
            nvps.add(new BasicNameValuePair("app_id", app_id));

            try{
            	obj.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
            }catch(UnsupportedEncodingException e){
            	e.printStackTrace();
            }

			try {
				// HttpResponseで受け取り
 				HttpResponse res = client.execute(obj);
 				int code = res.getStatusLine().getStatusCode();
 				if(code < 400) {
					in = res.getEntity().getContent();
					isr = new InputStreamReader(in);
					br = new BufferedReader(isr);

					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						// The body is read fully but not used for the versions.
						builder.append(line + "\r\n");
					}

					// バージョン情報はリダイレクト先URLから取得する
					String response = "";
					// Only the first location header is used. Without one, response stays empty
					// and every lookup runs on an empty string.
					Header[] header_list = res.getHeaders("location");
					if(header_list != null && 0 < header_list.length) {
						response = header_list[0].getValue();
					}
					// Strips the configured prefix so only the parameter part is passed to
					// get_json_parameter.
					response = response.replace(getString(R.string.download_version_response_url), "");

					// Each key is looked up separately. A missing key yields whatever
					// get_json_parameter returns for it.
					downloadVersion = mJoshigeCommonIf.get_json_parameter( response, DOWNLOAD_VERSION );
					battleBgmVersion = mJoshigeCommonIf.get_json_parameter( response, BATTLE_KEYWORDS_VERSION );
					shopBgmVersion = mJoshigeCommonIf.get_json_parameter( response, SHOP_KEYWORDS_VERSION );
					stopBgmVersion = mJoshigeCommonIf.get_json_parameter( response, STOP_KEYWORDS_VERSION );
					ignoreBgmVersion = mJoshigeCommonIf.get_json_parameter( response, IGNORE_KEYWORDS_VERSION );
 				}
			} catch (Exception e) {
				// エラー処理
			} finally {
				// Same close order as the session check. A failure while closing is ignored.
				try {
					if (br != null) {
						br.close();
						br = null;
					}
					if (in != null) {
						in.close();
						in = null;
					}
					if (isr != null) {
						isr.close();
						isr = null;
					}
				} catch (IOException e) {

				}
			}
			return;
		}
	}
}
