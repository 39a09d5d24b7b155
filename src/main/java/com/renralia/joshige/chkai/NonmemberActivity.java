/*
 * Shows a full-screen top image to a user who is not logged in and turns taps on fixed bands of
 * that image into chains of background HTTP calls. onCreate reads the stored recovery-confirm
 * state into confirmResult, which picks the image, the tap layout and later branches. A tap may
 * first run RecoveryConfirmAsynkTask to fetch that state again, then CheckJsgMaintenanceAsyncTask.
 * Depending on the mode it carries, that task goes on to NonmemberAsyncTask (game start), to
 * DataRecoveryAsyncTask (data recovery) after a dialog, or straight to WebviewActivity (transfer).
 * The shared flags asyncTask and isDisplayLock block new taps while a chain runs, and networkError
 * carries failures from background work to onPostExecute. Redirects are turned off in every POST,
 * so the server's answer is read from the Location header rather than the body.
 */
package com.renralia.joshige.chkai;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renralia.joshige.chkai.bgm.Bgm;
import com.renralia.joshige.chkai.util.JsgCommonHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 未ログイン時のトップ画面.<br>
 */
@SuppressWarnings("deprecation")
public class NonmemberActivity extends BaseActivity {

	/**
	 * Keys looked up in the stripped Location value (or in the JSON body, for the maintenance
	 * check) through the helper's get_json_parameter and get_parameter.
	 */
	private static final String SNS_ID = "sns_id";
	private static final String STATUS = "status";
	private static final String CONFIRM_STATUS = "confirm_status";
	private static final String RECOVERY_STATUS = "recovery_status";
	private static final String CALL_BACK = "call_back";
	/** 復旧データなし **/
	private static final int CONFIRM_RESULT_NODATA = 1;
	/** 復旧データあり **/
	private static final int CONFIRM_RESULT_RECOVERY = 2;
	/** 取得エラー **/
	private static final int CONFIRM_RESULT_ERROR = 3;
	/** データ確認リトライ回数 **/
	private static final int CONFIRM_RETRY_COUNT = 5;
	/** 復旧成功 **/
	private static final int RECOVERY_RESULT_SUCCESS = 1;
	/** 復旧データ無し **/
	private static final int RECOVERY_RESULT_NODATA = 2;
	/** 復旧失敗 **/
	private static final int RECOVERY_RESULT_ERROR = 3;

	/**
	 * Helper shared by every task: it loads and saves the stored recovery data, gives the terminal
	 * key, user agent and ad id, parses responses and stores the callback URL, cookie and app
	 * start data.
	 */
	private JsgCommonHelper mJoshigeCommonIf;
	
	
	private Bitmap bmpimg;

	/**
	 * Spinner dialog that Dialog() replaces on each call. DataRecoveryAsyncTask.onPostExecute
	 * cancels it without a null check, so each launch of that task is preceded by a Dialog() call.
	 */
	private ProgressDialog dialog;

	/**
	 * Base URL chosen in onCreate; every request URL is this base plus a string resource.
	 */
	private String jsgpf_url;
	private String app_id;
	/**
	 * Fallback callback URL saved after a successful data recovery whose response has no call_back
	 * value.
	 */
	private String top_url;
	/**
	 * Mode passed to the task constructors and compared by equality to choose what follows the
	 * maintenance check.
	 */
	private int ASYNC_MODE_GAME_START = 0;
	private int ASYNC_MODE_DATA_RECOVERY = 1;
	private int ASYNC_MODE_TRANSFER = 2;
	/**
	 * Maintenance levels from the status field of the maintenance check; in this class only the
	 * MAINTENANCE_LEVEL_ALL value marks maintenance.
	 */
	private String MAINTENANCE_LEVEL_NONE = "0";
	private String MAINTENANCE_LEVEL_ALL = "1";
	private String MAINTENANCE_LEVEL_WEB = "2";
	private String MAINTENANCE_LEVEL_CHARGE = "3";

	/**
	 * Failed confirm attempts. It is only ever incremented, so all confirm requests made by one
	 * activity instance share the CONFIRM_RETRY_COUNT budget: once it has passed 5, the next
	 * failed status gives CONFIRM_RESULT_ERROR with no retry.
	 */
	private int dataConfirmRequestCount = 0;

	/**
	 * Held so onDestroy can cancel any of these dialogs that is still open.
	 */
	private AlertDialog startAlertDialog;
	private AlertDialog resetCheckAlertDialog;
	private AlertDialog recoverySuccessAlertDialog;
	private AlertDialog recoveryCheckAlertDialog;
	private AlertDialog noDataAlertDialog;
	private AlertDialog errorAlertDialog;
	private AlertDialog dataErrorAlertDialog;

	/**
	 * True while a tap has started a chain of tasks. Each tap branch checks it, and it is cleared
	 * by the game-start and recovery finally blocks, by NO/OK buttons that end a chain, and on the
	 * transfer path.
	 */
	private boolean asyncTask = false;
	/**
	 * Shared by all tasks. It is cleared by the OK button of networkErrorDialog, or when the data
	 * recovery retry dialog takes its place.
	 */
	private boolean networkError = false;
	/**
	 * Copies of the stored recovery state. RecoveryConfirmAsynkTask overwrites and saves them, and
	 * recoverySnsId is shown as the ID in the recovery choice dialog.
	 */
	private String status = "";
	private String confirmStatus = "";
	private String recoverySnsId = "";
	/**
	 * Set only by DataRecoveryAsyncTask; its request resets it to RECOVERY_RESULT_ERROR first.
	 */
	private int recoveryResult = 0;
	/**
	 * One of the CONFIRM_RESULT_* values once onCreate has run; it picks the tap layout and the
	 * branches in onPostExecute.
	 */
	private int confirmResult = 0;
	


	/**
	 * Button bands in the 1280-pixel-high coordinates of the top image, scaled by display height /
	 * 1280. On a 1920-pixel-high display the rate is 1.5, so start covers y 1200 to 1342.5 and the
	 * lower band covers 1365 to 1500.
	 */
	final float START_TOP = 800;
	final float START_BOTTOM = 895;
	final float TRANSFER_TOP = 910;
	final float TRANSFER_BOTTOM = 1000;
	/**
	 * Pixel offset added to both edges of each band on tablets and on models with "Nexus" in their
	 * name: with rate 1.5 the start band becomes 1250 to 1392.5.
	 */
	private float tabletStatusBar = 50;


	/**
	 * Set when a tap starts a chain, so that further taps are ignored. Cleared by onResume, by
	 * finally blocks and by dialog buttons.
	 */
	private boolean isDisplayLock = false;

	/*
	 * onCreate.<br>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.getBgmPlayer().setBgm(Bgm.NON);
		// debug_flag "1" selects the test base URL and test app id; any other value selects the
		// production pair.
		jsgpf_url = getString(R.string.debug_flag).equals("1")?getString(R.string.joshige_test_url):getString(R.string.joshige_url);
		app_id = getString(R.string.debug_flag).equals("1")?getString(R.string.test_app_id):getString(R.string.app_id);
		
		top_url = jsgpf_url + getString(R.string.top_url);
		
		
		mJoshigeCommonIf = new JsgCommonHelper(this);
		
		// データ取得
		mJoshigeCommonIf.loadRecoveryData();
		// Values saved by an earlier confirm request; they decide confirmResult below before any
		// network call.
		status = mJoshigeCommonIf.getStatus();
		confirmStatus = mJoshigeCommonIf.getConfirmStatus();
		recoverySnsId = mJoshigeCommonIf.getRecoverySnsId();
		
		// 画面を初期化
		FrameLayout frameLayout = new FrameLayout(this);
		// The image view has no listener of its own, so taps fall through to this activity's
		// onTouchEvent.
		setContentView(frameLayout);
		
		Resources res = this.getResources();
		
		// status "0" means the stored confirm data is valid. confirm_status "1" means no recovery
		// data and "0" means recovery data exists. Any other confirm_status counts as an error,
		// like a failed status.
		if (status.equals("0") && (confirmStatus.equals("1") || confirmStatus.equals("0"))) {
			// statusが正常の場合
			if (confirmStatus.equals("1")) {
				// 復旧データなし
				confirmResult = CONFIRM_RESULT_NODATA;
				// This image has the single-button layout: start and transfer on separate bands,
				// with no recovery button.
				bmpimg = BitmapFactory.decodeResource(res, R.drawable.nodata_nonmember_top);
			} else if (confirmStatus.equals("0")) {
				// 復旧データあり
				confirmResult = CONFIRM_RESULT_RECOVERY;
				// This image has the two-button layout: the lower band is split into transfer
				// (left) and data recovery (right).
				bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top);
			}
		} else {
			// A failed stored status or an unknown confirm_status uses the normal top image, and a
			// tap re-requests the data.
			confirmResult = CONFIRM_RESULT_ERROR;
			bmpimg = BitmapFactory.decodeResource(res, R.drawable.nonmember_top);
		}
		
		ImageView image  = new ImageView(this);
		image.setImageBitmap(bmpimg);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// imageにビットマップを表示
		frameLayout.addView(image);
    }


	/*
	 * onResume.<br>
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Clears WebviewActivity's static startNotify flag each time this screen comes to the
		// foreground.
		WebviewActivity.startNotify = false;
		
		// Returning to the foreground re-enables taps; asyncTask keeps whatever value it had.
		isDisplayLock = false;
	}

	/*
	 * onDestroy.<br>
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each dialog still open is cancelled so none outlives the destroyed activity window.
		if (dialog != null) {
			dialog.cancel();
		}
		if (startAlertDialog != null) {
			startAlertDialog.cancel();
		}
		if (resetCheckAlertDialog != null) {
			resetCheckAlertDialog.cancel();
		}
		if (recoverySuccessAlertDialog != null) {
			recoverySuccessAlertDialog.cancel();
		}
		if (recoveryCheckAlertDialog != null) {
			recoveryCheckAlertDialog.cancel();
		}
		if (noDataAlertDialog != null) {
			noDataAlertDialog.cancel();
		}
		if (errorAlertDialog != null) {
			errorAlertDialog.cancel();
		}
		if (dataErrorAlertDialog != null) {
			dataErrorAlertDialog.cancel();
		}
	}

	/*
	 * onKeyDown.<br>
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the user cannot leave this screen with it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/*
	 * onTouchEvent.<br>
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is handled; every action still reaches super.onTouchEvent at the end.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (isDisplayLock) {
					break;
				}

				// Any value other than -1 means the model name contains "Nexus", which gets the
				// same offset as tablets.
				int nexusIndex = Build.MODEL.indexOf("Nexus");
				
				
				// Bitmap 画像のどの辺りをタッチしているかの調査 
				WindowManager windowManager = getWindowManager();
				Display display = windowManager.getDefaultDisplay();
				float displayHeight = display.getHeight();
				float displayWidth = display.getWidth();
				// Ratio from image coordinates to screen pixels; only height is used, so band
				// positions do not depend on display width.
				float pictureRate = displayHeight / 1280.0f;	//画面の高さと元画像の高さの比率

				// Only this state shows the single-button layout. Every other value, including 0,
				// uses the two-button layout below.
				if (CONFIRM_RESULT_NODATA == confirmResult) {
					// 復旧データなし：「ゲームはじめる」
					float pointTop = START_TOP * pictureRate;
					float pointBottom = START_BOTTOM * pictureRate;
					if (mJoshigeCommonIf.checkIsTablet() || nexusIndex != -1) {
						// タブレットもしくはNexus特殊処理
						pointTop = pointTop + tabletStatusBar;
						pointBottom = pointBottom + tabletStatusBar;
					}
					// Both ends are inclusive. A tap inside the start band breaks out even when a
					// task is already running, so it can never fall through to the transfer check.
					if (pointTop <= event.getY() && event.getY() <= pointBottom) {
						if (!asyncTask) {
							// Static flag read by WebviewActivity; set true only for transfer
							// taps.
							WebviewActivity.transfer = false;
							isDisplayLock = true;
							asyncTask = true;
							// In this layout confirmResult is NODATA, so after maintenance the
							// game-start request runs with no recovery dialog.
							new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_GAME_START).execute("");
						}
						break;
					}

					// 復旧データなし：「引継ぐ」
					pointTop = TRANSFER_TOP * pictureRate;
					pointBottom = TRANSFER_BOTTOM * pictureRate;
					if (mJoshigeCommonIf.checkIsTablet() || nexusIndex != -1) {
						// タブレットもしくはNexus特殊処理
						pointTop = pointTop + tabletStatusBar;
						pointBottom = pointBottom + tabletStatusBar;
					}
					if (pointTop <= event.getY() && event.getY() <= pointBottom) {
						if (!asyncTask) {
							WebviewActivity.transfer = true;
							isDisplayLock = true;
							asyncTask = true;
							new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_TRANSFER).execute("");
						}
					}
					break;
				}

				// その他の分岐（復旧データありまたは取得エラー） ========================

				// 「ゲームはじめる」
				float pointTop = START_TOP * pictureRate;
				float pointBottom = START_BOTTOM * pictureRate;
				if (mJoshigeCommonIf.checkIsTablet() || nexusIndex != -1) {
					// タブレットもしくはNexus特殊処理
					pointTop = pointTop + tabletStatusBar;
					pointBottom = pointBottom + tabletStatusBar;
				}
				// Splits the lower band: x at or left of the centre is transfer, anything to the
				// right is recovery. With width 1080 the centre is 540, and a tap at exactly 540
				// counts as transfer because that test comes first.
				float pointCenter = displayWidth / 2.0f;
				if (pointTop <= event.getY() && event.getY() <= pointBottom) {
					if (!asyncTask) {
						WebviewActivity.transfer = false;
						isDisplayLock = true;
						asyncTask = true;
						// An error state is fetched again before the maintenance check, so the
						// chain may still find recovery data.
						if (confirmResult == CONFIRM_RESULT_ERROR) {
							// データ再取得
							new RecoveryConfirmAsynkTask(ASYNC_MODE_GAME_START).execute("");
						} else {
							new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_GAME_START).execute("");
						}

					}
					break;
				}

				// 各ボタン
				pointTop = TRANSFER_TOP * pictureRate;
				pointBottom = TRANSFER_BOTTOM * pictureRate;
				if (mJoshigeCommonIf.checkIsTablet() || nexusIndex != -1) {
					// タブレットもしくはNexus特殊処理
					pointTop = pointTop + tabletStatusBar;
					pointBottom = pointBottom + tabletStatusBar;
				}
				if (pointTop <= event.getY() && event.getY() <= pointBottom) {
					if (!asyncTask) {
						if (event.getX() <= pointCenter) {
							// 引継ぎ
							WebviewActivity.transfer = true;
							isDisplayLock = true;
							asyncTask = true;
							new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_TRANSFER).execute("");
						} else if (pointCenter <= event.getX()) {
							// データ復旧
							WebviewActivity.transfer = false;
							isDisplayLock = true;
							asyncTask = true;
							// Same pattern as the start button: an error state is confirmed again
							// first, in DATA_RECOVERY mode.
							if (confirmResult == CONFIRM_RESULT_ERROR) {
								// データ再取得
								new RecoveryConfirmAsynkTask(ASYNC_MODE_DATA_RECOVERY).execute("");
							} else {
								new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_DATA_RECOVERY).execute("");
							}
						}
					}
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}


	/*
	 * Dialogの作成<br>
	 */
	private void Dialog(String string) {
		// A new dialog is made on each call and stored in the field; it cannot be cancelled by the
		// user, so the code that started it must cancel it.
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(string);
		dialog.show();
		dialog.setCancelable(false);
	}

	/**
	 * ネットワークエラーダイアログ.<br>
	 */
	private void networkErrorDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setIcon(R.drawable.icon_push);
		alertDialog.setTitle("通信エラー");
		alertDialog.setMessage("通信エラーが発生しました。\n" + "電波の良い所で再度試してください。");
		alertDialog.setCancelable(false);
		// Ends a failed chain: clearing all three flags lets the next tap start a new chain.
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isDisplayLock = false;
				asyncTask = false;
				networkError = false;
			}
		});
		alertDialog.show();
	}

	
	/*
	 * 復旧データ進行状況確認API<br>
	 */
	public class RecoveryConfirmAsynkTask extends AsyncTask<String, Integer, Long> {
		
		/**
		 * Mode of the tap that started this task, passed on to the maintenance check.
		 */
		int asyncMode;
		
		public RecoveryConfirmAsynkTask(int _asyncMode) {
			this.asyncMode = _asyncMode;
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Long doInBackground(String... params) {
			// Runs the blocking request off the UI thread; the result travels through
			// confirmResult, not the returned value.
			sendRecoveryConfirmRequest();
			return (long) 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			// Still an error after the new request: in game-start mode the user is asked to start
			// a fresh game; in recovery mode the chain continues to the recovery confirm dialog.
			if (CONFIRM_RESULT_ERROR == confirmResult) {
				if (ASYNC_MODE_GAME_START == asyncMode) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
					alertDialogBuilder.setMessage("過去のプレイデータが取得できませんでした。\n初期化され新しくゲームが始まります。");
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// confirmResult is still ERROR here, so the maintenance task
									// goes straight to the game-start request without asking
									// again.
									new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_GAME_START).execute("");
								}
							});
					alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining ends the chain, so taps are re-enabled.
							asyncTask = false;
							isDisplayLock = false;
						}
					});
					dataErrorAlertDialog = alertDialogBuilder.create();
					dataErrorAlertDialog.show();

				} else if (ASYNC_MODE_DATA_RECOVERY == asyncMode) {
					// メンテナンス確認処理
					new CheckJsgMaintenanceAsyncTask(ASYNC_MODE_DATA_RECOVERY).execute("");
				}
			} else {
				// メンテナンス確認処理
				new CheckJsgMaintenanceAsyncTask(asyncMode).execute("");
			}

		}

		/**
		 * リクエストの送信（復旧データ進行状況確認API）.<br>
		 */
		protected void sendRecoveryConfirmRequest(){
			// リクエストURL
			String restURL = jsgpf_url + getString(R.string.recovery_confirm_request_url);
			
			// Form POST with the terminal key and app id; the answer comes back as a redirect.
			HttpPost httpPost = new HttpPost(restURL);

			String terminalKey = mJoshigeCommonIf.getTerminalKey();
			String useragent = mJoshigeCommonIf.getUA();

			HttpClient client = new DefaultHttpClient();

			HttpParams params = client.getParams();
			InputStream in = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			// With redirects not followed, the Location header of the 3xx response stays readable
			// below.
			client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
			HttpProtocolParams.setUseExpectContinue(client.getParams(), false);
			// 5-second connect timeout and 10-second read timeout; a timeout throws and ends in
			// the catch as an error.
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			params.setParameter(CoreProtocolPNames.USER_AGENT, useragent);

			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("phone_identifier_key", terminalKey));
			paramList.add(new BasicNameValuePair("app_id", app_id));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				HttpResponse res = client.execute(httpPost);
				// ステータスコードのチェック
				int statusCode = res.getStatusLine().getStatusCode();
				// This task starts only when confirmResult is CONFIRM_RESULT_ERROR, so this early
				// return leaves it at that value.
				if (statusCode >= 400) {
					// エラーの場合
					return;
				}
				in = res.getEntity().getContent();
				isr = new InputStreamReader(in);
				br = new BufferedReader(isr);
				StringBuilder buf = new StringBuilder();
				String str = "";

				while ((str = br.readLine()) != null) {
					buf.append(str + "\r\n");
				}

				String url = "";
				// A missing header leaves url empty; the helper then finds no values, and status
				// is not "0".
				Header[] locationHeader = res.getHeaders("location");
				if (locationHeader != null && locationHeader.length > 0) {
					url = locationHeader[0].getValue();
				}
				// Removes the known response prefix so that only the parameter part is parsed.
				url = url.replace(getString(R.string.recovery_confirm_response_url), "");

				// The fields are overwritten and saved before status is checked, so a failed
				// answer is stored too and is read by the next onCreate.
				status = mJoshigeCommonIf.get_json_parameter(url, STATUS);
				confirmStatus = mJoshigeCommonIf.get_json_parameter(url, CONFIRM_STATUS);
				recoverySnsId = mJoshigeCommonIf.get_json_parameter(url, SNS_ID);
				
				
				// データ保存
				mJoshigeCommonIf.setStatus(status);
				mJoshigeCommonIf.setConfirmStatus(confirmStatus);
				mJoshigeCommonIf.setRecoverySnsId(recoverySnsId);
				
				mJoshigeCommonIf.saveRecoveryData();
				
				// A status of "0" with a confirm_status other than "0" or "1" changes nothing, so
				// confirmResult stays ERROR.
				if (status.equals("0")) {
					// statusが正常の場合
					if (confirmStatus.equals("1")) {
						// 復旧データなし
						confirmResult = CONFIRM_RESULT_NODATA;
					} else if (confirmStatus.equals("0")) {
						// 復旧データあり
						confirmResult = CONFIRM_RESULT_RECOVERY;
					}
				} else {
					// 取得できない場合
					// リクエスト回数を加算する
					dataConfirmRequestCount++;
					// Retries by recursion on this thread. From a count of 0, the first failure
					// makes 1 and retries, and so on up to 5; the sixth failure makes 6 and sets
					// ERROR. That is six requests at most.
					if (CONFIRM_RETRY_COUNT >= dataConfirmRequestCount) {
						// 回数までは再度リクエストを呼ぶ
						sendRecoveryConfirmRequest();
					} else {
						// エラーに至る
						confirmResult = CONFIRM_RESULT_ERROR;
					}
				}
			} catch (Exception e) {
				// Any exception, including a parse failure inside the helper, ends as an error
				// with no retry.
				confirmResult = CONFIRM_RESULT_ERROR;
			} finally {
				try {
					if(br!=null) br.close();
					if(in!=null) in.close();
					if(isr!=null) isr.close();
				} catch (IOException e) {
					// An error while closing also sets ERROR, even after the status was parsed.
					confirmResult = CONFIRM_RESULT_ERROR;
				}
			}
		}
	}

	
	/*
	 * データ復旧API（アプリ data_recovery）<br>
	 */
	public class DataRecoveryAsyncTask extends AsyncTask<String, Integer, Long> {
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Long doInBackground(String... params) {
			sendRecoveryRequest();
			return (long) 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			// Stops the spinner that each launcher of this task shows just before starting it.
			dialog.cancel();
			if (RECOVERY_RESULT_SUCCESS == recoveryResult) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
				alertDialogBuilder.setMessage("データが正常に復旧しました。");
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which){
						// 復旧成功の場合
						// Webviewを呼ぶ
						Intent intent = new Intent(NonmemberActivity.this,WebviewActivity.class);
						// Only the OK button of the success dialog opens the web view and closes
						// this screen.
						startActivity(intent);
						finish();
					}
				});
				recoverySuccessAlertDialog = alertDialogBuilder.create();
				recoverySuccessAlertDialog.show();
			} else if (RECOVERY_RESULT_NODATA == recoveryResult) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
				alertDialogBuilder.setMessage("復旧するデータは\n"+"ありませんでした。");
				alertDialogBuilder.setCancelable(false);
				// The chain has already ended: the finally block of the request cleared asyncTask
				// and isDisplayLock.
				alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				noDataAlertDialog = alertDialogBuilder.create();
				noDataAlertDialog.show();
			} else {
				// An error status or exception leaves recoveryResult at its reset value. This retry
				// dialog stands for a network error too, so the flag is cleared.
				networkError = false;
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
				alertDialogBuilder.setMessage("エラーが発生しました。\n再度復旧処理を行いますか？");
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Shows the spinner again first, because onPostExecute cancels it.
						Dialog("データ復旧中・・・");
						asyncTask = true;
						new DataRecoveryAsyncTask().execute("");
						
					}
				});
				// The flags were cleared in the request's finally block, so doing nothing here is
				// enough to end the chain.
				alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				errorAlertDialog = alertDialogBuilder.create();
				errorAlertDialog.show();
			}
		}

		/**
		 * # リクエストの送信
		 */
		protected void sendRecoveryRequest(){
			// 前回の結果をリセット
			recoveryResult = RECOVERY_RESULT_ERROR;
			// リクエストURL
			String restURL = jsgpf_url + getString(R.string.data_recovery_request_url);
						
			// Form POST with the same terminal key and app id as the confirm request, to the
			// recovery endpoint.
			HttpPost httpPost = new HttpPost(restURL);

			String terminalKey = mJoshigeCommonIf.getTerminalKey();
			String useragent = mJoshigeCommonIf.getUA();

			HttpClient client = new DefaultHttpClient();

			HttpParams params = client.getParams();
			InputStream in = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			// Redirects are not followed, so the result can be read from the Location header.
			client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
			HttpProtocolParams.setUseExpectContinue(client.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			params.setParameter(CoreProtocolPNames.USER_AGENT, useragent);

			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("phone_identifier_key", terminalKey));
			paramList.add(new BasicNameValuePair("app_id", app_id));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				HttpResponse res = client.execute(httpPost);
				// ステータスコードのチェック
				int statusCode = res.getStatusLine().getStatusCode();
				// recoveryResult stays RECOVERY_RESULT_ERROR, so the retry dialog appears; the
				// finally block still clears the flags.
				if (statusCode >= 400) {
					return;
				}
				in = res.getEntity().getContent();
				isr = new InputStreamReader(in);
				br = new BufferedReader(isr);
				StringBuilder buf = new StringBuilder();
				String str = "";

				while ((str = br.readLine()) != null) {
					buf.append(str + "\r\n");
				}

				String url = "";
				Header[] locationHeader = res.getHeaders("location");
				if (locationHeader != null && locationHeader.length > 0) {
					url = locationHeader[0].getValue();
				}
				// Removes the known response prefix so that only the parameter part is parsed.
				url = url.replace(getString(R.string.data_recovery_response_url), "");
				
				String status = mJoshigeCommonIf.get_json_parameter(url, STATUS);
				String recoveryStatus = mJoshigeCommonIf.get_json_parameter(url, RECOVERY_STATUS);
				String callBackUrl = mJoshigeCommonIf.get_json_parameter(url, CALL_BACK);
				String snsId = mJoshigeCommonIf.get_json_parameter(url, SNS_ID);

				// Inside status "0", recovery_status "1" means success and any other value counts
				// as no data.
				if (status.equals("0")) {
					// statusが正常の場合
					if (recoveryStatus.equals("1")) {
						// 復旧成功の場合
						// callBackUrlを保存する
						if (callBackUrl.length() > 0) {
							// callback_urlがある場合
							String tmp = URLDecoder.decode(callBackUrl,"UTF-8");
							mJoshigeCommonIf.saveCallbackUrl(tmp);
						} else {
							// callback_urlがない場合
							mJoshigeCommonIf.saveCallbackUrl(top_url);
						}

						// Cookieを保存する
						List<Cookie> cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();
						String cookie = "";
						if (cookies != null) {
							for (int i = 0; i < cookies.size(); i++) {
								Cookie _cookie = cookies.get(i);
								if (cookie.equals("")) {
									cookie = _cookie.getName() + "=" + _cookie.getValue();
								} else {
									cookie += "; " + _cookie.getName() + "=" + _cookie.getValue();
								}
							}
						}
						mJoshigeCommonIf.saveCookie(cookie);

						// アプリ開始時のデータをセットする
						String appStartTime = "";
						mJoshigeCommonIf.setAppSnsId(snsId);
						mJoshigeCommonIf.setAppStartTime(appStartTime);
						mJoshigeCommonIf.saveAppStartData();

						recoveryResult = RECOVERY_RESULT_SUCCESS;
					} else {
						// 復旧データなし
						recoveryResult = RECOVERY_RESULT_NODATA;
					}
				} else {
					// 復旧失敗
					recoveryResult = RECOVERY_RESULT_ERROR;
				}
			} catch (Exception e) {
				// onPostExecute shows the retry dialog instead of the network error dialog.
				networkError = true;
			} finally {
				// Runs on every path, early returns included, before onPostExecute shows its
				// result dialog.
				asyncTask = false;
				isDisplayLock = false;

				try {
					if(br!=null) br.close();
					if(in!=null) in.close();
					if(isr!=null) isr.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/*
	 * アプリ開始API（アプリ game_start）<br>
	 */
	public class NonmemberAsyncTask extends AsyncTask<String, Integer, Long> {
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected Long doInBackground(String... params) {
			sendGetRequestGameStart();
			return (long) 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		@Override
		protected void onPostExecute(Long result) {
			// A successful request has already opened the web view, so only failures need handling
			// here.
			if (networkError) {
				networkErrorDialog();
			}
		}

		/**
		 * リクエストの送信（アプリ開始API）.<br>
		 */
		protected void sendGetRequestGameStart() {
			// リクエストURL
			String restURL = jsgpf_url + getString(R.string.jsg_game_start_url);

			// Form POST with app id, ad id and terminal key.
			HttpPost httpPost = new HttpPost(restURL);

			String useragent = mJoshigeCommonIf.getUA();

			HttpClient client = new DefaultHttpClient();

			HttpParams params = client.getParams();
			InputStream in = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
			HttpProtocolParams.setUseExpectContinue(client.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			params.setParameter(CoreProtocolPNames.USER_AGENT, useragent);

			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("app_id", app_id));
			paramList.add(new BasicNameValuePair("ad_id", mJoshigeCommonIf.getAdId()));
			paramList.add(new BasicNameValuePair("phone_identifier_key", mJoshigeCommonIf.getTerminalKey()));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(paramList, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			try {
				// HttpPostクエリを実行
				HttpResponse res = client.execute(httpPost);
				// ステータスコードのチェック
				int status = res.getStatusLine().getStatusCode();
				// Unlike the confirm and recovery requests, an HTTP error here is reported through
				// the network error dialog.
				if (status >= 400) {
					networkError = true;
					return;
				}		
				
				in = res.getEntity().getContent();
				isr = new InputStreamReader(in);
				br = new BufferedReader(isr);
				StringBuilder buf = new StringBuilder();
				String str = "";

				while ((str = br.readLine()) != null) {
					buf.append(str + "\r\n");
				}

				String url = "";
				Header[] locationHeader = res.getHeaders("location");
				if (locationHeader != null && locationHeader.length > 0) {
					url = locationHeader[0].getValue();
				}
				// Removes the game-start response prefix so that only the query part remains.
				url = url.replace(getString(R.string.jsg_game_start_response_url), "");
				
				// After stripping, the value must begin with "?status=" and contain "call_back=";
				// anything else is treated as a network error.
				if ( !(url.startsWith("?status=") && url.indexOf("call_back=") != -1) ) {
					networkError = true;
					return;
				}

				// This response is parsed with get_parameter, the query-style lookup, and not with
				// get_json_parameter.
				String _status = mJoshigeCommonIf.get_parameter(url, STATUS);
				String callBackUrl = mJoshigeCommonIf.get_parameter(url, CALL_BACK);
				String snsId = mJoshigeCommonIf.get_parameter(url, SNS_ID);
				
				// Success needs status "0" and a non-empty call_back; otherwise the network error
				// dialog appears.
				if ( !(_status.equals("0") && callBackUrl.length() > 0) ){
					networkError = true;
					return;
				}

				// callback_urlがある場合
				String tmp = URLDecoder.decode(callBackUrl, "UTF-8");
				// The decoded callback is what the web view gets through the helper.
				mJoshigeCommonIf.saveCallbackUrl(tmp);
				
				// Cookieを保存する
				List<Cookie> cookies = ((AbstractHttpClient) client).getCookieStore().getCookies();
				String cookie = "";
				if (cookies != null) {
					for (int i = 0; i < cookies.size(); i++) {
						Cookie _cookie = cookies.get(i);
						if (cookie.equals("")) {
							cookie = _cookie.getName() + "=" + _cookie.getValue();
						} else {
							cookie += "; " + _cookie.getName() + "=" + _cookie.getValue();
						}
					}
				}
				mJoshigeCommonIf.saveCookie(cookie);

				// 現在時刻を「yyyy-MM-ddHH:mm:ss」の形でフォーマットする
				Date date = new Date();
				// The quoted literals give a fixed layout, with the day digits followed straight
				// by the hour digits and no separator between them.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'ddHH':'mm':'ss");
				String appStartTime = sdf.format(date);
				
				
				// アプリ開始時のデータをセットする
				mJoshigeCommonIf.setAppSnsId(snsId);
				mJoshigeCommonIf.setAppStartTime(appStartTime);
				mJoshigeCommonIf.saveAppStartData();

				// Webviewを呼ぶ
				Intent intent = new Intent(NonmemberActivity.this,WebviewActivity.class);
				// The web view is opened and this activity finished from the background method
				// itself, so onPostExecute has no success branch.
				startActivity(intent);
				finish();
				
			} catch (Exception e) {
				networkError = true;
			} finally {
				// Clears the flags on every path, so after the network error dialog a tap can
				// start a new chain.
				asyncTask = false;
				isDisplayLock = false;

				try {
					if(br!=null) br.close();
					if(in!=null) in.close();
					if(isr!=null) isr.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/*
	 * メンテナンスチェックAPI <br>
	 */
	public class CheckJsgMaintenanceAsyncTask extends AsyncTask<String, Integer, Long> {
		
		/**
		 * Chooses what happens when the check passes: game start, recovery confirmation or
		 * transfer.
		 */
		int asyncMode;
		
		public CheckJsgMaintenanceAsyncTask(int _asyncMode) {
			this.asyncMode = _asyncMode;
		}
		
		/** 共通部分のメンテナンス状態 */
		boolean jsgMaintenance = false;
		/** 共通部分のメンテナンスメッセージ **/
		String jsgMaintenanceMessage = "";

		@Override
		protected void onPreExecute() { }

		@Override
		protected Long doInBackground(String... params) {
			sendGetRequestCheckJsgMaintenance();
			return (long) 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		@Override
		protected void onPostExecute(Long result) {
			// A network error takes precedence over the maintenance state and the selected mode.
			if (networkError) {
				networkErrorDialog();
			} else {
				if (jsgMaintenance) {
					// メンテナンス中の場合
					if (jsgMaintenanceMessage.equals("")) {
						// Default text used when the server sends maintenance with an empty
						// message.
						jsgMaintenanceMessage = "只今メンテナンス中です。\n" + "しばらく時間をおいてから再度お試しください。";
					}

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(NonmemberActivity.this);
					alertDialog.setIcon(R.drawable.icon_push);
					alertDialog.setTitle("メンテナンスのお知らせ");
					alertDialog.setMessage(jsgMaintenanceMessage);
					alertDialog.setCancelable(false);
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK ends the chain and re-enables taps.
							isDisplayLock = false;
							asyncTask = false;
						}
					});
					alertDialog.show();
				} else if (ASYNC_MODE_GAME_START == asyncMode) {
					// 正常の場合
					if (CONFIRM_RESULT_NODATA == confirmResult) {
						// ゲーム開始リクエストを呼ぶ
						new NonmemberAsyncTask().execute("");
					} else {
						Dialog("ゲーム開始中・・・");
						if (CONFIRM_RESULT_ERROR == confirmResult) {
							// ERROR can reach here only after the user accepted a fresh start in
							// the confirm-task dialog, so the game starts without a further
							// question.
							dialog.cancel();
							// ゲーム開始リクエストを呼ぶ
							new NonmemberAsyncTask().execute("");
						} else if (CONFIRM_RESULT_RECOVERY == confirmResult) {
							// Recovery data exists: the user chooses between a fresh start, with a
							// second confirmation, and recovering the data.
							dialog.cancel();
							// ダイアログ表示する
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
							alertDialogBuilder.setMessage("アプリの再インストールもしくは通信エラー等の影響により、アプリのデータが初期化されました。"
									+ "\nデータを復旧してプレイを継続する場合はデータ復旧ボタンを押してください。"
									+ "\n\n【注意】\n初めからスタートした場合、プレイ履歴、残ダイヤ等全て削除されます。" + "\n(ID:"+ recoverySnsId + ")");
							alertDialogBuilder.setPositiveButton("初めからスタート", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// 初期化の確認ダイアログを表示する
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
									alertDialogBuilder.setMessage("データが初期化されます。\n" + "本当によろしいですか？");
									alertDialogBuilder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which){
											// ゲーム開始リクエストを呼ぶ
											new NonmemberAsyncTask().execute("");
										}
									});
									alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Declining the reset ends the chain and re-enables
											// taps.
											asyncTask = false;
											isDisplayLock = false;
										}
									});
									alertDialogBuilder.setCancelable(false);
									resetCheckAlertDialog = alertDialogBuilder.create();
									resetCheckAlertDialog.show();
								}
							});
							alertDialogBuilder.setNegativeButton("データ復旧",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which){
									// Spinner first, because DataRecoveryAsyncTask.onPostExecute
									// cancels it.
									Dialog("データ復旧中・・・");
									new DataRecoveryAsyncTask().execute("");
								}
							});
							alertDialogBuilder.setCancelable(false);
							startAlertDialog = alertDialogBuilder.create();
							startAlertDialog.show();
						}
					}
				} else if (ASYNC_MODE_DATA_RECOVERY == asyncMode) {
					// ダイアログ表示する
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NonmemberActivity.this);
					alertDialogBuilder.setMessage("データを復旧します。よろしいですか？");
					alertDialogBuilder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Dialog("データ復旧中・・・");
							new DataRecoveryAsyncTask().execute("");
						}
					});
					alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							asyncTask = false;
							isDisplayLock = false;
						}
					});
					alertDialogBuilder.setCancelable(false);
					recoveryCheckAlertDialog = alertDialogBuilder.create();
					recoveryCheckAlertDialog.show();
				} else if (ASYNC_MODE_TRANSFER == asyncMode) {
					// Transfer has no request of its own: after the maintenance check the web view
					// opens and this screen finishes.
					asyncTask = false;
					
					// Webviewを呼ぶ
					Intent intent = new Intent(NonmemberActivity.this,WebviewActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}

		/**
		 * リクエストの送信（メンテナンスチェックAPI）.<br>
		 */
		protected boolean sendGetRequestCheckJsgMaintenance() {
			// リクエストURL
			String restURL = jsgpf_url + getString(R.string.jsg_maintenance_check_url);

			// A plain GET with no parameters, unlike the other requests.
			HttpGet httpPost = new HttpGet(restURL);

			String useragent = mJoshigeCommonIf.getUA();

			HttpClient client = new DefaultHttpClient();

			HttpParams params = client.getParams();
			InputStream in = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			// Redirects are turned off here as well, but the answer is read from the JSON body.
			client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
			HttpProtocolParams.setUseExpectContinue(client.getParams(), false);
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			params.setParameter(CoreProtocolPNames.USER_AGENT, useragent);

			try {
				// HttpGetクエリを実行
				HttpResponse res = client.execute(httpPost);
				// ステータスコードのチェック
				int status = res.getStatusLine().getStatusCode();
				// Returns without touching networkError or jsgMaintenance, so onPostExecute goes
				// on with the selected mode.
				if (status >= 400) {
					return true;
				}
				in = res.getEntity().getContent();
				isr = new InputStreamReader(in);
				br = new BufferedReader(isr);
				StringBuilder buf = new StringBuilder();
				String str = "";

				while ((str = br.readLine()) != null) {
					buf.append(str + "\r\n");
				}

				// JSONテキストをパース
				String maintenanceInfo = buf.toString();
				String _status = mJoshigeCommonIf.get_json_parameter(maintenanceInfo, STATUS);
				jsgMaintenanceMessage = mJoshigeCommonIf.get_json_parameter(maintenanceInfo, "message");
				// Removes the CRLFs that the read loop appended and turns literal backslash-n
				// pairs into real newlines. A message holding A, backslash, n, B becomes "A" and
				// "B" on two lines.
				jsgMaintenanceMessage = jsgMaintenanceMessage.replace("\r\n", "");
				jsgMaintenanceMessage = jsgMaintenanceMessage.replace("\\n", "\n");

				// パースしたJSONテキストよりメンテナンス情報を取得
				if (_status.equals(MAINTENANCE_LEVEL_ALL)) {
					jsgMaintenance = true;
				} else if ( _status.equals("") ) {
					networkError = true;
				} 
			} catch (Exception e) {
				networkError = true;
			} finally {
				try {
					if(br!=null) br.close();
					if(in!=null) in.close();
					if(isr!=null) isr.close();
				} catch (IOException e) {
				}
			}

			// The value is ignored by doInBackground; results travel only through the flags.
			return true;
		}
	}
}
