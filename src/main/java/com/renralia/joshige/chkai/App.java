/*
 * Sets up process-wide state at launch: the constructor stores the Application object statically,
 * and onCreate builds a shared BgmPlayer and may start Adjust tracking in production mode; static
 * getters expose both.
 */
package com.renralia.joshige.chkai;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.renralia.joshige.chkai.bgm.BgmPlayer;

public class App extends Application
{

	private static App instance;
	private static BgmPlayer bgmPlayer;

	@Override
	public void onCreate()
	{
		super.onCreate();
		bgmPlayer = new BgmPlayer();

		// Tracking starts only when the flag string is exactly "0".
		if (this.getString(R.string.advertisement_flag).equals("0"))
		{
			String appToken = this.getString(R.string.adjust_app_token);
			String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;

			AdjustConfig config = new AdjustConfig(this, appToken, environment);
			config.setLogLevel(LogLevel.INFO);
			Adjust.onCreate(config);
		}
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

	public App()
	{
		instance = this;
	}

	public static App getInstance()
	{
		return instance;
	}

	public static BgmPlayer getBgmPlayer()
	{
		return bgmPlayer;
	}

	/**
	 * Fails with NullPointerException if called before the constructor sets instance.
	 */
	public static String getStringFromId(int id) {
		return instance.getString(id);
	}

}
