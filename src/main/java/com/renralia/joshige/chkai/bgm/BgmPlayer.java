/*
 * Plays a looping BGM asset through a MediaPlayer. It follows the requested track (bgm) separately
 * from the one actually started (playingBgm). Music plays only while BaseActivity.isMe() is true
 * and the ringer is not silent or vibrate. A receiver stops the music when the screen turns off,
 * and starts or stops it when the ringer mode changes.
 */
package com.renralia.joshige.chkai.bgm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.renralia.joshige.chkai.App;
import com.renralia.joshige.chkai.BaseActivity;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BgmPlayer {
	/**
	 * The track last started. stopPlay resets it to NON so the next startPlay always restarts.
	 */
	private Bgm playingBgm = Bgm.NON;
	/**
	 * The track requested through setBgm; the ringer receiver restarts this one.
	 */
	private Bgm bgm =  Bgm.NON;
	private MediaPlayer player = new MediaPlayer();
	/**
	 * Kept so that each newly created player gets the same volume.
	 */
	private float volume = 1;
	private class EventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 // A ringer change re-evaluates isBgmPlay, so switching back from silent resumes the
			 // requested track.
			 if(intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)){
		        // サイレントモードの切り替え
	        	if(isBgmPlay()){
	   			//サイレントモードでないなら音楽再生
		        	App.getBgmPlayer().startPlay(bgm);
	        	}else{
		        	App.getBgmPlayer().stopPlay();
	        	}
	         }else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
        		// スリープON
	        	App.getBgmPlayer().stopPlay();
	         }
		}
	}


	/**
	 * Registers the receiver on the application context as soon as the player is constructed.
	 */
	public BgmPlayer(){
        // IntentFilter生成 必要なActionを付加
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Receiver登録
        App.getInstance().registerReceiver(new EventReceiver(), filter);

	}

	/**
	 * getter
	 *
	 */

	public Bgm getBgm(){
		return bgm;
	}


	/**
	 * setter
	 *
	 */

	public void setBgm(Bgm bgm){
		// ignoreの場合は処理しない
		if(bgm.equals(Bgm.IGNORE)){
			return;
		}
		this.bgm = bgm;
	}

	public void setBgmVolume(float volume){
		this.volume = volume;
		// The player may be null after stopPlay; the stored volume is still applied to the next
		// player startPlay creates.
		if (player != null){
			player.setVolume(volume, volume);
		}
	}

	public void startPlay(Bgm bgm) {
		// stopPlay leaves the player null, so it is recreated before isPlaying is called below.
		if(player == null){
			player  = new MediaPlayer();
		}
		AssetFileDescriptor afd = null ;
		// サイレントモードチェック
		if (isBgmPlay()) {
			// BGM再生なら
			if ((player.isPlaying() == false)
					|| (bgm.equals(playingBgm) == false)) {
				// Stops the current track before switching, which also resets playingBgm.
				if (player.isPlaying()) {
					this.stopPlay();
				}
				// NON only stops; no new player is started.
				if (bgm.equals(Bgm.NON) == false) {
					try {
						// 再生していないプレーヤーは解放してから作り直す
						if (player != null) {
							// Rebuilds the player from scratch instead of reusing it after stop.
							player.release();
						}
						player = new MediaPlayer();
						player.setLooping(true); // ループ
						afd = App.getInstance().getAssets()
								.openFd("bgm/" + bgm.getBgmFileName());
						player.setDataSource(
								afd.getFileDescriptor(),
								afd.getStartOffset(),
								afd.getLength());

						// Applied after setDataSource and before prepare, so the stored volume
						// holds for the new track.
						setBgmVolume(volume);
						player.prepare();
						player.start();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Log.e(getClass().getName(), e.getMessage());
					} catch (IOException e) {
						Log.e(getClass().getName(), e.getMessage());
					} catch (IllegalArgumentException e) {
						Log.e(getClass().getName(), e.getMessage());
					} catch (SecurityException e) {
						Log.e(getClass().getName(), e.getMessage());
					} catch (IllegalStateException e) {
						Log.e(getClass().getName(), e.getMessage());
					} finally {
						// Closing the descriptor after setDataSource returns is allowed by
						// MediaPlayer.
						if( afd != null ){
							try {
								afd.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					playingBgm = bgm;
				}
			}
		}
	}

	/**
	 * Leaves the player null; startPlay creates a new one.
	 */
	public void stopPlay() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
			playingBgm = Bgm.NON;
		}
	}

	//サイレントモードであるか
	private boolean isSilent(){
		boolean ret = false;
		// AudioManagerを取得する
		App.getInstance();
		AudioManager audioService = (AudioManager) App.getInstance().getSystemService(App.AUDIO_SERVICE);
		// サイレントモード判定
        int ringerMode = audioService.getRingerMode();
        // Vibrate mode is treated the same as silent.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
        	//サイレントもしくはバイブためBGM停止
        	ret = true;
        }
		return ret;
	}
	
	private boolean isBgmPlay(){
		boolean ret = false;
		// The ringer is checked only when BaseActivity.isMe() returns true; otherwise the result
		// is false.
		if(BaseActivity.isMe()){
			//画面最前面、もしくは複数画面(ﾃﾞｨｯｸﾞ含む)
			ret = !isSilent();
		}
		return ret;

	}
}
