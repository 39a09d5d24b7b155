/*
 * Notice screen: agreeing moves on and finishes this activity, so Back cannot return to it.
 * checkFirstLogin on the JsgCommonHelper made in onCreate chooses between the movie screen and the
 * web view screen. The movie's play mode travels in a static field rather than in the Intent, so
 * it must be set before startActivity.
 */
package com.renralia.joshige.chkai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renralia.joshige.chkai.util.JsgCommonHelper;

/**
 * 注意事項画面.<br>
 * Opened by LogoActivity. Agreeing plays the opening movie in non-member mode on the first login,
 * and opens the game screen for a returning member.
 */
public class AttentionActivity extends BaseActivity {

	private JsgCommonHelper mJoshigeCommonIf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attention);

		mJoshigeCommonIf = new JsgCommonHelper(this);
	}

	/*
	 * 同意ボタン（activity_attentionのonClick）.<br>
	 */
	public void onAgreeClick(View view) {
		Intent intent;
		if (mJoshigeCommonIf.checkFirstLogin()) {
			// 初回ログイン：オープニングムービー（非会員モード）
			MoviePlayerActivity.playMode = getString(R.string.playmode_nonmember);
			intent = new Intent(AttentionActivity.this, MoviePlayerActivity.class);
		} else {
			// Webviewを呼ぶ
			intent = new Intent(AttentionActivity.this, WebviewActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
