/*
 * Plays the bundled opening movie on a black background and starts playback as soon as the video
 * is prepared. The static playMode, set before launch, decides what happens when playback ends:
 * the nonmember mode opens NonmemberActivity, the member mode just closes, and any other value
 * leaves the screen open. Background music is stopped on every resume.
 */
package com.renralia.joshige.chkai;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

@SuppressWarnings("deprecation")
public class MoviePlayerActivity extends BaseActivity {
	VideoView video;
	/**
	 * Static, so it keeps its value across launches until a caller assigns it again.
	 */
	public static String playMode = "";

	@Override
	public void onCreate(Bundle savedInstanceState){
 		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_movieplayer);
		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.moviePlayer);
		relativeLayout.setBackgroundColor(Color.BLACK);
		video = (VideoView) findViewById(R.id.videoView);

		// The resource URI is built from the application's package name and the movie's id.
		String mVideoPath = "android.resource://" + getPackageName() + "/" + R.raw.chkai_opmv;

		Uri pathToVideo = Uri.parse(mVideoPath);
		video.setVideoURI(pathToVideo);
		// Playback controls appear only in member mode or when debug_flag is "1".
		if(playMode.equals(getString(R.string.playmode_member))||getString(R.string.debug_flag).equals("1")){
			video.setMediaController(new MediaController(this));
		}



       video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
           @Override
           public void onPrepared(MediaPlayer mp) {
        	   mp.start();
           }
       });

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
             @Override
             public void onCompletion(MediaPlayer mp) {
            	 // For a playMode matching neither resource, completion does nothing and the
            	 // activity stays open.
            	 if(playMode.equals(getString(R.string.playmode_nonmember))){
		             Intent intent = new Intent(MoviePlayerActivity.this, NonmemberActivity.class);
		             startActivity(intent);
		             finish();
            	 }else if(playMode.equals(getString(R.string.playmode_member))){
            		 finish();
            	 }
             }
        });



	}

	@Override
	public void onResume(){
		super.onResume();

		//音の停止
		App.getBgmPlayer().stopPlay();
		WebviewActivity.startNotify = false;
	}
}
