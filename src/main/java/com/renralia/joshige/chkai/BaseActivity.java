/*
 * Keeps background music running while the user moves between screens of the app and stops it once
 * none of them is in front. Every activity extending this class shares the static isMyActivity
 * flag: onResume sets it and restarts the current track, and onPause clears it. Android resumes
 * the next activity before the previous one stops, so onStop only stops the music when no other
 * screen has set the flag again. Adjust session hooks run only when advertisement_flag is "0".
 */
package com.renralia.joshige.chkai;

import android.app.Activity;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.renralia.joshige.chkai.bgm.Bgm;

public class BaseActivity extends Activity {

	/**
	 * Static, so it is shared by all subclasses; it is true while any of them is resumed.
	 */
	private static boolean isMyActivity = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isMyActivity = true;

		Bgm bgm = App.getBgmPlayer().getBgm();
		App.getBgmPlayer().startPlay(bgm);

		if(getString(R.string.advertisement_flag).equals("0")) {
			Adjust.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!isMe()) {
			App.getBgmPlayer().stopPlay();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag is still true here because it is cleared only after this check, so pausing
		// alone never stops the music.
		if (!isMe()) {
			App.getBgmPlayer().stopPlay();
		}

		if(getString(R.string.advertisement_flag).equals("0")) {
			Adjust.onPause();
		}

		isMyActivity = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This is the check that usually stops the music, because by now the flag holds false
		// unless another activity's onResume has run.
		if (!isMe()) {
			App.getBgmPlayer().stopPlay();
		}
	}


	public static boolean isMe() {
		return isMyActivity;
	}

}
