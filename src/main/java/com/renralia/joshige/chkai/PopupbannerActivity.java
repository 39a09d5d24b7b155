/*
 * Shows the popup banner page in a WebView, with a progress bar until a page finishes, and closes
 * by the button or Back. The URL joins the base URL and app id chosen by the debug flag with the
 * popup ids held by JsgCommonHelper. close saves the read time and empties the ids through that
 * helper, then sets a static flag on WebviewActivity before finishing.
 */
package com.renralia.joshige.chkai;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.renralia.joshige.chkai.util.JsgCommonHelper;

/**
 * ポップアップバナー画面.<br>
 * Shows the platform's page for the popup ids that the app-start notify stored. Closing records the
 * read date, so checkPopupBannerRead hides banners until the next reset hour, and clears the ids.
 */
public class PopupbannerActivity extends BaseActivity {

	private JsgCommonHelper mJoshigeCommonIf;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popupbanner);

		// debug_flag "1" selects the test base URL and any other value the live one; the next line
		// makes the same test for the app id, so the two always match.
		String jsgpf_url = getString(R.string.debug_flag).equals("1") ? getString(R.string.joshige_test_url) : getString(R.string.joshige_url);
		String app_id = getString(R.string.debug_flag).equals("1") ? getString(R.string.test_app_id) : getString(R.string.app_id);

		mJoshigeCommonIf = new JsgCommonHelper(this);

		progressBar = (ProgressBar) findViewById(R.id.popupBannerProgressBar);

		WebView webView = (WebView) findViewById(R.id.popupBannerWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// onPageFinished can run again for later pages or redirects; hiding an already
				// hidden bar changes nothing, so it stays gone.
				progressBar.setVisibility(View.GONE);
			}
		});
		// The query is display param + stored ids + "&" + app id param + app id; the ids are
		// inserted exactly as JsgCommonHelper returns them.
		webView.loadUrl(jsgpf_url + getString(R.string.pop_up_banner_display_url) + "?" + getString(R.string.pop_up_banner_display_param)
				+ mJoshigeCommonIf.getPopupIds() + "&" + getString(R.string.jsg_access_param_app_id) + app_id);

		Button closeButton = (Button) findViewById(R.id.popupBannerCloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the banner in the same way as the close button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 閉じる.<br>
	 */
	private void close() {
		// 既読日時を保存し、表示したPOPUP IDを消す
		mJoshigeCommonIf.savePopupReadDate(String.valueOf(System.currentTimeMillis()));
		mJoshigeCommonIf.savePopupIds("");
		// ゲーム画面に戻ったときはバナーの取得を行わない
		WebviewActivity.popupBannerActive = true;
		finish();
	}
}
