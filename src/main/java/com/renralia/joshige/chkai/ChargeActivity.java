/*
 * Runs one in-app billing step and then closes, returning RESULT_OK or RESULT_CANCELED to its
 * caller. onCreate picks the test or live URL and app id, and the first onResume sets up billing
 * under a spinner and a 10-second timeout. When setup finishes, the stored action selects the
 * step: 1 starts a purchase, 3 consumes a saved purchase, and any other value just closes. The
 * outcome is saved through JsgChargeHelper as an action code plus purchase data: 2 after a
 * purchase response, 4 after a consume, 0 after a cancel or timeout. Static fields of
 * WebviewActivity carry retry and error state between screens.
 */
package com.renralia.joshige.chkai;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.renralia.joshige.chkai.util.IabHelper;
import com.renralia.joshige.chkai.util.IabPurchase;
import com.renralia.joshige.chkai.util.IabResult;
import com.renralia.joshige.chkai.util.JsgChargeHelper;
import com.renralia.joshige.chkai.util.JsgLogHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ChargeActivity extends BaseActivity {

    /**
     * Of these codes, only RESPONSE_RESULT_OK is referenced in this class.
     */
    public static final int RESPONSE_RESULT_BLANK                  = -1;
    public static final int RESPONSE_RESULT_OK                     = 0;
    public static final int RESPONSE_RESULT_USER_CANCELED          = 1;
    public static final int RESPONSE_RESULT_SERVICE_UNAVAILABLE    = 2;
    public static final int RESPONSE_RESULT_BILLING_UNAVAILABLE    = 3;
    public static final int RESPONSE_RESULT_ITEM_UNAVAILABLE       = 4;
    public static final int RESPONSE_RESULT_DEVELOPER_ERROR        = 5;
    public static final int RESPONSE_RESULT_ERROR                  = 6;
    public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED     = 7;
    public static final int RESPONSE_RESULT_ITEM_NOT_OWNED         = 8;

    private ProgressDialog dialog;

    private IabHelper mBillingHelper;
    /**
     * Set once a purchase response arrives in onActivityResult; together with mSetUpFlag it keeps
     * onResume from starting setup again when the activity comes back from the purchase screen.
     */
    private boolean mResponseFlag;
    private boolean mSetUpFlag;

    private JsgChargeHelper mJoshigeChargeIf;
    private JsgLogHelper mJoshigeLogIf;

    /**
     * setupBilling schedules this task on this timer, and setup completion cancels the timer.
     */
    ChargeTimerTask chargeTimer = new ChargeTimerTask();
    Timer timer = new Timer();



    class ChargeTimerTask extends TimerTask{
        /**
         * Runs on the Timer's background thread. It reports the timeout with the charge info id,
         * clears the retry state and the saved request URL, stores action 0 and closes with
         * RESULT_CANCELED.
         */
        @Override
        public void run() {
         //セットアップが時間内に終わらなかった場合はエラーとして終了する
         mJoshigeLogIf.StartHelperTimer();
         WebviewActivity.chargeErrorMessage = "エラーが発生しました。(-" + mJoshigeChargeIf.getChargeInfoId() + ")";
         WebviewActivity.incompleteSettlementing = false;
         mJoshigeChargeIf.saveRequestUrl("");
         mJoshigeChargeIf.setAction(0);
         mJoshigeChargeIf.saveData();
         setResult(RESULT_CANCELED, null);
         finish();
        }
    }

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabPurchase purchase, IabResult result) {
            // Returns once tearDownBilling has nulled the helper; nothing else acts on the result
            // here.
            if (mBillingHelper == null)
                return;

            if (result.isFailure()) {

            } else {

            }
        }
    };

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(IabPurchase purchase, IabResult result) {

            // Success and failure both close the activity; only success records action 4.
            if (result.isFailure()) {
                setResult(RESULT_CANCELED, null);
            } else {
                mJoshigeChargeIf.setAction(4);
                mJoshigeChargeIf.saveData();
                setResult(RESULT_OK, null);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);

        String jsgpf_url ="";
        // A debug_flag of "1" selects both the test URL and the test app id; any other value
        // selects the live ones.
        if(getString(R.string.debug_flag).equals("1")){
            jsgpf_url = getString(R.string.joshige_test_url);
        }else{
            jsgpf_url = getString(R.string.joshige_url);
        }

        String appId = "";
        if(getString(R.string.debug_flag).equals("1")){
            appId = getString(R.string.test_app_id);
        }else{
            appId = getString(R.string.app_id);
        }

        mSetUpFlag = false;
        mResponseFlag = false;
        mJoshigeChargeIf = new JsgChargeHelper(this, appId);
        mJoshigeLogIf = new JsgLogHelper(this, jsgpf_url, appId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags start false in onCreate, so setup runs on the first resume and is skipped
        // after setup completes or a purchase response arrives.
        if (!mSetUpFlag && !mResponseFlag) {
            setupBilling();
        }
        WebviewActivity.startNotify = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tearDownBilling();
    }


    private void setupBilling() {

        //progress dialogの作成
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("処理中・・・");
        dialog.show();

        //10秒後に応答が無ければエラー処理
        timer.schedule(chargeTimer, 10000);

        mBillingHelper = new IabHelper(this);

        mBillingHelper.setHelperStepProgress("new IabHelper");

        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                mBillingHelper.setHelperStepProgress("onIabSetupFinished");

                // Stops the timeout so it cannot close the activity with an error after a
                // successful setup.
                timer.cancel();
                mSetUpFlag = true;

                dialog.cancel();

                // The action comes from data saved earlier through JsgChargeHelper, so the same
                // activity either buys or consumes depending on the caller's stored state.
                switch (mJoshigeChargeIf.getAction()) {
                    default:
                        finish();
                        break;
                    case 1:
                        startBuyFlow();
                        break;
                    case 3:
                        startConsumeFlow();
                        break;
                }
            }
        });
    }

    private void tearDownBilling() {
        // Nulling the helper also makes mPurchaseFinishedListener return early.
        if (mBillingHelper != null)
            mBillingHelper.dispose();
        mBillingHelper = null;
    }

    protected void startBuyFlow() {
        //失敗済み購入が無いかの確認
        IabPurchase purchase = mBillingHelper.checkPurchasedItem(mJoshigeChargeIf.getItemId());
        //上から失敗済み購入を探して最初に見つかった所から購買データを復元(更新)する

        // 失敗済み購入が見つかった
        if(purchase != null){

            //購買がすでに成立しているのかの判別
            if(!purchase.getPurchaseData().equalsIgnoreCase("")){

                //購買は成立している＝応答コードは正常扱いにする
                mJoshigeChargeIf.setResponseCode(RESPONSE_RESULT_OK);
                mJoshigeChargeIf.saveResponseData();

            }

            //消費に進むアクションを設定
            mJoshigeChargeIf.setAction(2);
            mJoshigeChargeIf.setItemType("inapp");
            mJoshigeChargeIf.setPurchaseDate(purchase.getPurchaseData());
            mJoshigeChargeIf.setSignatureData(purchase.getSignatureData());
            mJoshigeChargeIf.saveData();

            //次に再開されるのは開始部の「応答待ち」と順序が入れ替わったので応答コードだけ即時返す
            setResult(RESULT_OK, null);
            finish();

        } else {

            //リトライ待ち中である
            if (WebviewActivity.incompleteSettlementing) {

                //リトライボタンの動作であるならメッセージを出す
                if (WebviewActivity.retryMessage){

                    Toast toast = Toast.makeText(
                            getApplicationContext(),
                            "処理がキャンセルされました。",
                            Toast.LENGTH_LONG
                    );
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                //次購入からはリトライメッセージを消す
                WebviewActivity.incompleteSettlementing = false;

                //Webviewを終了
                mJoshigeChargeIf.saveRequestUrl("");
                mJoshigeChargeIf.setAction(0);
                mJoshigeChargeIf.saveData();
                setResult(RESULT_CANCELED, null);
                finish();
                return;

            }
            else{// リトライ待機中でないのにリトライボタンが押された場合はjsgpfにログを送る

                mJoshigeLogIf.ChargeStartHistory();
            }

        }

        // 購入画面を開くのは全ての処理をこなしてからで
        // ◆ 応答処理
        //    購買応答
        //       Activityは復帰するがまだ処理中な可能性が高く
        //       再開待ち⇔購入待ち
        //    完了応答
        //       Activityが完全復帰する
        //            Webviewに応答コードが渡る前に開始している処理を終わらせる
        //            ＝2重の応答処理が出来ない

        //リトライメッセージ表示のタイミングを示すフラグを「リトライ＝する」に変更
        WebviewActivity.retryMessage = true;

        //購入画面を開く
        mBillingHelper.startBuyFlow(
                this,
                mJoshigeChargeIf.getItemId(),
                "inapp",
                1,
                mPurchaseFinishedListener,
                mJoshigeChargeIf.getChargeInfoId()
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode){
            // When the RESPONSE_CODE extra is missing, this defaults to 0, which equals
            // RESPONSE_RESULT_OK.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            mJoshigeChargeIf.setResponseCode(responseCode);
            mJoshigeChargeIf.saveResponseData();

            //エラー応答を保持
            WebviewActivity.chargeErrorReponseCode = responseCode;

            //購入応答を受けた為メッセージを表示しない
            mResponseFlag = true;

            mJoshigeChargeIf.setAction(2);
            mJoshigeChargeIf.setItemType(data.getStringExtra("inapp"));
            mJoshigeChargeIf.setPurchaseDate(data.getStringExtra("INAPP_PURCHASE_DATA"));
            mJoshigeChargeIf.setSignatureData(data.getStringExtra("INAPP_DATA_SIGNATURE"));
            mJoshigeChargeIf.saveData();

            // RESULT_OK is returned for every response code; an error code reaches the caller only
            // through the saved response data and chargeErrorReponseCode.
            setResult(RESULT_OK, null);
            finish();
        }
    }

    protected void startConsumeFlow() {
        IabPurchase purchase = null;
        try {
            // Rebuilds the purchase from the data and signature that an earlier action-2 step
            // saved; a JSONException cancels and closes the activity.
            purchase = new IabPurchase("inapp", mJoshigeChargeIf.getPurchaseDate(), mJoshigeChargeIf.getSignatureData());
            purchase.getItemId();
        } catch (JSONException e) {
            setResult(RESULT_CANCELED, null);
            finish();
        }

        // mConsumeFinishedListener records the result and closes the activity.
        mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }
}
