/*
 * Drives a purchase handshake with a web page, carried through two special URLs. A chargeRequest
 * URL moves the saved state from WAIT to REQUEST, or straight to RESPONSE when its parameters fail
 * the checks. A coinChargeCompNotify URL is accepted only in RESPONSE and moves the state to
 * NOTICE, COMPLETE or back to WAIT. The state, last URL, item type, purchase data and signature
 * live in a private SharedPreferences file, which the constructor reloads and each accepted
 * transition saves. returnParam builds the reply query string while the state is RESPONSE.
 */
package com.renralia.joshige.chkai.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.renralia.joshige.chkai.App;
import com.renralia.joshige.chkai.R;
import com.renralia.joshige.chkai.WebviewActivity;
import com.renralia.joshige.chkai.adv.AdvHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class JsgChargeHelper {

	/** 絵スク側処理ステータス */
	public static final int JSG_ACTION_CHARGE_WAIT = 0;
	public static final int JSG_ACTION_CHARGE_REQUEST = 1;
	public static final int JSG_ACTION_CHARGE_RESPONSE = 2;
	public static final int JSG_ACTION_CHARGE_NOTICE = 3;
	public static final int JSG_ACTION_CHARGE_COMPLETE = 4;
	
	/** 絵スク側処理ステータス */
	public static final int JSG_HANDLING_SUCCESS = 1;
	public static final int JSG_HANDLING_ERROR = 2;
	public static final int JSG_HANDLING_RESTART = 3;

	/** 処理結果 */
	public static final int JSG_RESULT_SUCCESS = 1;
	public static final int JSG_RESULT_ERROR_SIGNATURE = 2;
	public static final int JSG_RESULT_ERROR_PARAM = 3;
	public static final int JSG_RESULT_ERROR_SYSTEM = 4;
	public static final int JSG_RESULT_ERROR_APPLE = 5;
	public static final int JSG_RESULT_HAVING_ITEM = 6;
	
	/** URL */
	public static final String JSG_URL_CHARGE_REQUEST = "http://joshige/chargeRequest";
	public static final String JSG_URL_CHARGE_NOTICE = "http://joshige/coinChargeCompNotify";

	/** リクエストパラメータ(共通) */
	public static final String JSG_PARAM_CHAREG_INFO_ID = "u_charge_info_id=";
	public static final String JSG_PARAM_SNS_ID = "sns_id=";
	public static final String JSG_PARAM_LIST_ID = "list_id=";
	public static final String JSG_PARAM_CALL_BACK = "call_back=";
	public static final String JSG_PARAM_RESULT = "result=";

	/** リクエストパラメータ(消費型商品) */
	public static final String JSG_PARAM_PURCHASE = "signed_data=";
	public static final String JSG_PARAM_SIGNATURE = "signature_data=";	
	public static final String JSG_PARAM_APP_ID = "app_id=";
	
	/**
	 * mUrl through mResult hold the current URL and the values parsed from it. Only mUrl is saved;
	 * loadData rebuilds the rest by parsing the saved URL again.
	 */
	private String mUrl = "";
	private String mChargeInfoId = "";
	private String mSnsId = "";
	private int mListId = 0;
	private String mCallBackUrl = "";
	private int mResult = 0;
	
	/**
	 * Saved under "Action". Within handlingJsgUrl a request URL moves WAIT to REQUEST, or to
	 * RESPONSE on bad parameters, and a notice URL moves RESPONSE to NOTICE, COMPLETE or WAIT. Any
	 * other change goes through setAction.
	 */
	private int mAction = JSG_ACTION_CHARGE_WAIT;
	/**
	 * Saved separately under "ResponseCode", and init leaves it unchanged. returnParam takes the
	 * charge info id from the purchase data only when this is 0.
	 */
	private int mResponseCode = 0;
	private String mItemType = "";
	private String mItemId = "";
	private String mPurchaseData = "";
	private String mSignatureData = "";
	private String app_id = "";
	
    Context mContext;

	/**
	 * Restores the saved state and then the response code, so a new helper picks up the saved
	 * step.
	 */
	public JsgChargeHelper(Context context,String _appid) {
		mContext = context;

		// リクエストデータロード
		loadData();
		
		// レスポンスデータのロード
		loadResponseData();
		
		//アプリID 
		app_id = _appid;
		
	}
	

	/**
	 * URLチェック
	 * 
	 * @param url
	 * @return true:課金URLならtrue、それ以外ならfalse
	 */
	public boolean checkJsgUrl(String url) {
		// Only the start of the URL is matched, so any query after the base URL is allowed.
		boolean ret = false;
		if ((url.startsWith(JSG_URL_CHARGE_REQUEST) == true) || 
				(url.startsWith(JSG_URL_CHARGE_NOTICE) == true)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * JSG処理
	 * 
	 * @param url
	 * @return 1:成功　2:パラメータ不正　3:既にデータがある
	 */
	public int handlingJsgUrl(String url) {
		// Returns SUCCESS (1) when the URL fits the current state, or RESTART (3) when it does
		// not, after reloading saved data, or on a retry. It returns ERROR (2) when notice
		// parameters fail the checks.
		int ret = JSG_HANDLING_SUCCESS;
		
		if (url.startsWith(JSG_URL_CHARGE_REQUEST) == true) {
			// 絵スクからの課金リクエスト
			
			// リクエストURLの保存
			saveRequestUrl(url);
			
			// A new request during a purchase is not applied: the saved state is reloaded,
			// dropping any unsaved changes in this object.
			if (getAction() != JSG_ACTION_CHARGE_WAIT) {
				loadData();
				ret = JSG_HANDLING_RESTART;
			} else  {
				// 課金処理のステータス初期化
				init();
				
				// 受信したリクエストURLから取得したパラメータを変数にセットする
				mUrl = url;
				// Because init ran first, any parameter missing from the new URL ends up empty or
				// 0 rather than keeping an old value. A request with bad parameters skips REQUEST
				// and goes straight to RESPONSE.
				splitUrlParam();
				
				// パラメータ内容チェック
				if (checkErrorParam() == true) {
					// パラメータ不正時
					setAction(JSG_ACTION_CHARGE_RESPONSE);
				} else {
					// 正常なURLであれば状態を課金リクエスト状態へ
					setAction(JSG_ACTION_CHARGE_REQUEST);
				}
				// リクエストURLと課金処理状態を保存
				saveData();
			}
			
		} else if (url.startsWith(JSG_URL_CHARGE_NOTICE) == true) {
			// 絵スクからの課金完了通知
			
			// 現状態が課金レスポンス状態でない場合
		    if (JSG_ACTION_CHARGE_RESPONSE != getAction()) {
		    	// A notice outside the RESPONSE state is ignored: saved data is reloaded and
		    	// RESTART is returned.
		    	loadData();
		    	ret = JSG_HANDLING_RESTART;
		    } else {

		    	// 受信したリクエストURLから取得したパラメータを変数にセットする
			    mUrl = url;
			    // There is no init here, so any field the notice URL lacks, such as list_id, keeps
			    // the value loaded earlier from the saved URL.
			    splitUrlParam();
			    
				// パラメータ内容チェック
			    if (checkErrorParam() == true) {
					// パラメータ不正時
			    	loadData();
					// Bad notice parameters reload the saved state, undoing what splitUrlParam
					// just parsed, and leave the action at RESPONSE.
					ret = JSG_HANDLING_ERROR;
			    } else if ((JSG_RESULT_SUCCESS != getResult()) &&
			    		(JSG_RESULT_HAVING_ITEM != getResult())) {
			    	// 決済エラーの場合は折り返さない
			    	if (true == WebviewActivity.incompleteSettlementing) {
			    		// For a failed result, the static WebviewActivity flags pick what comes
			    		// next. The incomplete-settlement flag returns to WAIT, the retry flag
			    		// returns RESTART without saving, and otherwise the state ends in
			    		// COMPLETE. Each flag is cleared once it is used.
			    		WebviewActivity.incompleteSettlementing = false;
			    		setAction(JSG_ACTION_CHARGE_WAIT);
			    	} else if (true == WebviewActivity.retryProcess) {
			    		WebviewActivity.retryProcess  = false;
			    		WebviewActivity.retryMessage  = false;
			    		// リトライ時は状態を保存せずに戻る
			    		return JSG_HANDLING_RESTART;
			    	} else {
			    		setAction(JSG_ACTION_CHARGE_COMPLETE);
			    	}
			    } else {
			    	// SUCCESS or HAVING_ITEM ends in NOTICE; getItemId(mListId) also re-derives
			    	// mItemId from the current list id.
			    	setAction(JSG_ACTION_CHARGE_NOTICE);
			        AdvHelper adv = new AdvHelper();
			        adv.registerPurchace(getItemId(mListId));
			    }
				// リクエストURLと課金処理状態を保存
				saveData();

		    }
		}

		return ret;
	}




	/**
	 * データ初期化
	 */
	private void init() {
		// Resets every field except mResponseCode and app_id.
		mUrl = "";
		mChargeInfoId = "";
		mSnsId = "";
		mListId = 0;
		mCallBackUrl = "";
		mResult = 0;
		mAction = JSG_ACTION_CHARGE_WAIT;
		mItemType = "";
		mItemId = ""; 
		mPurchaseData = "";
		mSignatureData = "";
	}

	
	
	
	/**
	 * リクエストURLの分解
	 */
	private void splitUrlParam() {

		String url = mUrl;
		String param = "";
		String[] param_split = null;

		if (-1 != url.indexOf('?')) {
			// パラメータを分解
			param = url.substring(url.indexOf('?') + 1);
			if (-1 != param.indexOf('&')) {
				// 2つ以上のパラメータが存在する場合
				param_split = param.split("&");
				// Fragments with unknown prefixes are ignored. A non-numeric list_id or result
				// makes Integer.parseInt throw NumberFormatException out of this method.
				for (int i = 0; i < param_split.length; i++) {
					if (param_split[i].startsWith(JSG_PARAM_CHAREG_INFO_ID)) {
						mChargeInfoId = param_split[i].substring(
								JSG_PARAM_CHAREG_INFO_ID.length());
					} else if (param_split[i].startsWith(JSG_PARAM_SNS_ID)) {
						mSnsId = param_split[i].substring(
								JSG_PARAM_SNS_ID.length());
					} else if (param_split[i].startsWith(JSG_PARAM_LIST_ID)) {
						mListId = Integer.parseInt(param_split[i]
								.substring(JSG_PARAM_LIST_ID.length()));
						setItemId();
					} else if (param_split[i].startsWith(JSG_PARAM_CALL_BACK)) {
						try {
							mCallBackUrl = URLDecoder.decode((param_split[i])
									.substring(JSG_PARAM_CALL_BACK.length()),
									"utf-8");
						} catch (UnsupportedEncodingException e) {
							// utf-8は常にサポートされている
						}
					} else if (param_split[i].startsWith(JSG_PARAM_RESULT)) {
						mResult = Integer.parseInt(param_split[i]
								.substring(JSG_PARAM_RESULT.length()));
					}
				}
			} else {
				// 1つしかパラメータがない
				if (param.startsWith(JSG_PARAM_CHAREG_INFO_ID)) {
					mChargeInfoId = param.substring(JSG_PARAM_CHAREG_INFO_ID
							.length());
				} else if (param.startsWith(JSG_PARAM_SNS_ID)) {
					mSnsId = param.substring(JSG_PARAM_SNS_ID.length());
				} else if (param.startsWith(JSG_PARAM_LIST_ID)) {
					mListId = Integer.parseInt(param
							.substring(JSG_PARAM_LIST_ID.length()));
					setItemId();
				} else if (param.startsWith(JSG_PARAM_CALL_BACK)) {
					// In this single-parameter branch, call_back is stored without URL decoding.
					mCallBackUrl = param.substring(JSG_PARAM_CALL_BACK
							.length());
				} else if (param.startsWith(JSG_PARAM_RESULT)) {
					mResult = Integer.parseInt(param
							.substring(JSG_PARAM_RESULT.length()));
				}
			}
		}
	}


	/**
	 * アイテムIDの取得
	 * @param	listId	アイテムリストID
	 * @return	アイテムID
	 */
	public String getItemId(int listId) {
		// This changes this object's mListId and mItemId as well as returning the id; an unmapped
		// list id yields "".
		mListId = listId;
		setItemId();
		return mItemId;
	}
	
	
	/**
	 * アイテムIDの設定
	 */
	private void setItemId() {
		// List ids 1 to 5 map to product_id_1 to product_id_5, 23 maps to product_id_6 and 24 to
		// product_id_7. Any other id, including the 0 left by init, sets mItemId to "".
		switch (mListId) {
		case 1:
			mItemId = App.getStringFromId(R.string.product_id_1);
			break;
		case 2:
			mItemId = App.getStringFromId(R.string.product_id_2);
			break;
		case 3:
			mItemId = App.getStringFromId(R.string.product_id_3);
			break;
		case 4:
			mItemId = App.getStringFromId(R.string.product_id_4);
			break;
		case 5:
			mItemId = App.getStringFromId(R.string.product_id_5);
			break;
		case 23:
			mItemId = App.getStringFromId(R.string.product_id_6);
			break;
		case 24:
			mItemId = App.getStringFromId(R.string.product_id_7);
			break;
		default:
			mItemId = "";
			break;

		}
	}
	

	/**
	 * パラメータエラーチェック
	 * 
	 * @return true:パラメータ不正
	 */
	private boolean checkErrorParam() {
		// A request needs a charge info id, an sns id, a mapped item id and a callback. A notice
		// needs the charge info id, sns id and callback, plus a result that fits the purchase data
		// and signature. Those two values come from setters or saved preferences, not from the
		// URL. A URL of neither kind passes.
		boolean bRet = false;
		
		if (mUrl.startsWith(JSG_URL_CHARGE_REQUEST) == true) {
			if ((getChargeInfoId().length() == 0) ||
					(getSnsId().length() == 0) ||
					(getItemId().length() == 0) ||
					(getCallBackUrl().length() == 0)) {
				bRet = true;
			}
		} else if (mUrl.startsWith(JSG_URL_CHARGE_NOTICE) == true) {
			if ((getChargeInfoId().length() == 0) ||
					(getSnsId().length() == 0) ||
					(getCallBackUrl().length() == 0)) {
				bRet = true;
			} else {
				// SUCCESS and HAVING_ITEM need both purchase data and a signature. The signature
				// and parameter errors (2 and 3) fail only when both are present. SYSTEM (4),
				// APPLE (5) and any other value always fail.
				switch(getResult()){
					case (JSG_RESULT_SUCCESS):
						if ((getPurchaseDate().length() == 0)||
								(getSignatureData().length() == 0)) {
								bRet = true;
							}
						break;
					case (JSG_RESULT_ERROR_SIGNATURE):
						if ((getPurchaseDate().length() != 0) &&
								(getSignatureData().length() != 0)) {
								bRet = true;
							}
						break;
					case (JSG_RESULT_ERROR_PARAM):
						if ((getPurchaseDate().length() != 0) &&
								(getSignatureData().length() != 0)) {
								bRet = true;
							}
						break;
					case (JSG_RESULT_HAVING_ITEM):
						if ((getPurchaseDate().length() == 0)||
								(getSignatureData().length() == 0)) {
								bRet = true;
							}
						break;
					default:
						bRet = true;
						break;
				}
			}
		}
		return bRet;
	}

	
	
	/**************************
	 * ゲッター
	 **************************/
	
	public String getUrl() { return mUrl; }
	public String getChargeInfoId() { return mChargeInfoId; }
	public String getSnsId() { return mSnsId; }
	public int getListId() { return mListId; }
	public String getCallBackUrl() { return mCallBackUrl; }
	public int getResult() { return mResult; }
	public int getAction() { return mAction; }
	public String getItemType() { return mItemType; }
	public String getItemId() { return mItemId; }
	public String getPurchaseDate() { return mPurchaseData; }
	public String getSignatureData() { return mSignatureData; }
	public int getResponseCode() { return mResponseCode; }
	
	/**************************
	 * セッター
	 **************************/
	
	public void setAction(int action) { mAction = action; }
	public void setItemType(String itemType) { mItemType = itemType; }
	public void setPurchaseDate(String purchaseData) { mPurchaseData = purchaseData; }
	public void setSignatureData(String SignatureData) { mSignatureData = SignatureData; }
	public void setResponseCode(int responseCode) { mResponseCode = responseCode; }
	

	/**************************
	 * メソッド
	 **************************/
	
	public String returnParam () {
		// Only the RESPONSE state produces text; every other state returns "". The response code
		// is reloaded first so that a value stored through saveResponseData is seen.
		String param = "";
		
		// レスポンスデータのロード
		loadResponseData();
		
		switch (getAction()) {
		case JSG_ACTION_CHARGE_RESPONSE:
			
			// With response code 0, the developerPayload field read from the purchase data JSON
			// replaces the charge info id; otherwise the id from the request URL is kept. The
			// result reads u_charge_info_id=abc&sns_id=9&signed_data=P&signature_data=S&app_id=A,
			// with P, S and A the purchase data, signature and app id.
			if (mResponseCode == 0) {
				// JSON解析
				JsgCommonHelper mJoshigeCommonIf = new JsgCommonHelper(mContext);
				String developerPayload = mJoshigeCommonIf.get_json_parameter(getPurchaseDate(), "developerPayload");
				param = JsgChargeHelper.JSG_PARAM_CHAREG_INFO_ID + developerPayload;
			} else {
				// レスポンスコードが0以外の場合は最初に渡されたinfoIDで返す
				param = JsgChargeHelper.JSG_PARAM_CHAREG_INFO_ID + getChargeInfoId();
			}
			
			param = param + "&" + JsgChargeHelper.JSG_PARAM_SNS_ID + getSnsId();
			param = param + "&" + JsgChargeHelper.JSG_PARAM_PURCHASE + getPurchaseDate();
			param = param + "&" + JsgChargeHelper.JSG_PARAM_SIGNATURE + getSignatureData();

			// アプリID
			param = param + "&" + JsgChargeHelper.JSG_PARAM_APP_ID + app_id;
			
			break;
		default:
			/*NOP*/
			break;
		}
		
		return param;
	}
	

	/**
	 * データ保存
	 */
	public void saveData() {
		// Writes the state keys into the same preference file that holds ResponseCode and
		// RequestUrl, which stay untouched. commit writes synchronously.
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString("Url", getUrl());
		editor.putInt("Action", getAction());
		editor.putString("ItemType", getItemType());
		editor.putString("PurchaseDate", getPurchaseDate());
		editor.putString("Signature", getSignatureData());
		
		editor.commit();
	}
	
	/**
	 * データロード
	 */
	public void loadData() {
		
		// init runs first, so fields not found in the saved URL are reset rather than kept.
		// Missing keys fall back to "" and WAIT.
		init();

		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		
		mUrl = pref.getString("Url", "");
		mAction = pref.getInt("Action", JSG_ACTION_CHARGE_WAIT);
		mItemType = pref.getString("ItemType", "");
		mPurchaseData = pref.getString("PurchaseDate", "");
		mSignatureData = pref.getString("Signature", "");
		
		// 受信したリクエストURLから取得したパラメータを変数にセットする
		splitUrlParam();
		setItemId();

	}
	
	/**
	 * レスポンスデータ保存
	 */
	public void saveResponseData() {
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt("ResponseCode", mResponseCode);
		
		editor.commit();
	}
	
	/**
	 * レスポンスデータロード
	 */
	public void loadResponseData() {
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		
		// -1 marks a code that was never saved; in that case the current mResponseCode is kept,
		// which is 0 on a new object.
		int responseCode = pref.getInt("ResponseCode", -1);
		if( responseCode != -1 ){
			mResponseCode = responseCode;
		}
	}

	/**
	 * リクエストURLの保存
	 */
	public void saveRequestUrl(String url) {
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString("RequestUrl", url);
		
		editor.commit();
	}
	
	/**
	 * リクエストURLのロード
	 */
	public String loadRequestUrl() {
		SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
		
		// Returns "" if no request URL has been saved.
		return pref.getString("RequestUrl", "");
	}
	
}
