/*
 * Decides which BGM a loaded page URL should have. It uses keyword lists read from four config
 * files into one ordered list of BgmSetting. Only URLs on the current site change the choice. The
 * chosen Bgm is handed to the app's BgmPlayer through setBgm, which only records it; playback
 * itself starts from startPlay.
 */
package com.renralia.joshige.chkai.bgm;

import android.content.res.AssetManager;

import com.renralia.joshige.chkai.App;
import com.renralia.joshige.chkai.R;
import com.renralia.joshige.chkai.util.JsgCommonHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BgmHelper {
	/**
	 * Created eagerly when the class loads, so App.getInstance() must already return the
	 * application by then.
	 */
	private static BgmHelper instance = new BgmHelper();
	private ArrayList<BgmSetting> bgmSettingList = new ArrayList<BgmSetting>();

	/**
	 * The order here is the matching priority: getBgm stops at the first setting whose play list
	 * matches, so ignore wins over battle, battle over shop, and shop over stop.
	 */
	private BgmHelper() {
		//BgmSettingインスタンス生成時にﾌｧｲﾙからﾃﾞｰﾀを要素に設定
		//無視されるBGMリストを登録
		String ignoreFileName = App.getInstance().getString(R.string.ignore_conf_file);
		BgmSetting ignore = createBgmSetting(ignoreFileName,Bgm.IGNORE);
		bgmSettingList.add(ignore);
		//バトルで鳴るBGMリストを登録
		String battleFileName = App.getInstance().getString(R.string.battle_conf_file);
		BgmSetting battle = createBgmSetting(battleFileName,Bgm.BATTLE);
		bgmSettingList.add(battle);
		//再生するBGMリストを登録
		String shopFileName = App.getInstance().getString(R.string.shop_conf_file);
		BgmSetting shop = createBgmSetting(shopFileName,Bgm.SHOP);
		bgmSettingList.add(shop);
		//停止するBGMリストを登録
		String stopFileName = App.getInstance().getString(R.string.stop_conf_file);
		BgmSetting stop = createBgmSetting(stopFileName,Bgm.NON);
		bgmSettingList.add(stop);

	}

	public static BgmHelper getInstance(){
		return instance;
	}

	private BgmSetting createBgmSetting(String fileName,Bgm bgm){
		BgmSetting bgmSetting = new BgmSetting(bgm,fileName);
		bgmSetting = BgmConfFileRead(bgmSetting);
		// A null play list means neither the data directory nor the assets could be read. Such a
		// setting is flagged and skipped while matching.
		if(bgmSetting.getPlayKeyWordList() == null){
			//エラーのある要素は、リスト判定時に除外対象とする。
			bgmSetting.setErrFlag(true);
		}
		return bgmSetting;
	}

	/**
	 *
	 * @param url
	 * ロードするURL
	 * @return
	 */
	private boolean isPlayTarget(String url){
		String site_url ;
		if (App.getInstance().getString(R.string.debug_flag).equals("1")){
			//デバッグ
			site_url = App.getInstance().getString(R.string.site_test_url);
		}else{
			//本番
			site_url = App.getInstance().getString(R.string.site_url);
		}
		// Compares by prefix only; the keyword lists decide the actual track.
		if(url.startsWith(site_url)){
			//可能性あり
			return true;
		}else{
			return false;
		}
	}

	/**
	 * BGM設定(設定変更)
	 * @param url
	 * ロードするURL
	 */
	public void setBgmMode(String url){
		// URLs off the site leave the current choice unchanged.
		if(isPlayTarget(url)){
			Bgm bgm = getBgm(url,bgmSettingList);
			App.getBgmPlayer().setBgm(bgm);
		}
	}

	/**
	 * Returns the first setting's result found in list order, or BASE when no setting matches.
	 */
	private Bgm getBgm(String url,ArrayList<BgmSetting> bgmSettingList){
		Bgm bgm = null;
		if(!bgmSettingList.isEmpty()){
			//BGM設定リスト取得
			for (BgmSetting bgmSetting: bgmSettingList) {
				JsgCommonHelper mJoshigeCommonIf;
			    mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());

			    // 設定ﾌｧｲﾙ読み込みエラーがなければ、
		    	if(!bgmSetting.isErrFlag()){
		    		// Whether a list matches is decided by JsgCommonHelper.checkKeyWordList.
		    		if(mJoshigeCommonIf.checkKeyWordList(bgmSetting.getPlayKeyWordList(), url) ){
		    			//無視/停止ｷｰﾜｰﾄﾞﾁｪｯｸ
		    				if(mJoshigeCommonIf.checkKeyWordList(bgmSetting.getStopKeyWordList(), url)){
			    				// Stop keywords take priority over base keywords within the same
			    				// setting.
			    				bgm = Bgm.NON;
						    }else if(mJoshigeCommonIf.checkKeyWordList(bgmSetting.getBaseKeyWordList(), url)){
						    	bgm = Bgm.BASE;
		    			    }else{
		    				    // For the ignore setting this is IGNORE, which BgmPlayer.setBgm
		    				    // discards so the current track is kept.
		    				    bgm = bgmSetting.getBgm();
		    				}
		    			    // Stops at the first matching setting, so settings later in the list
		    			    // are not consulted.
		    			    break;
		    		}
		    	}
			}
		}else{
			// 設定リストが空なので鳴らないと判断.
			bgm = Bgm.NON;
		}

		// Example: a URL that matches no play list in any setting gets BASE.
		if(bgm == null ){
			//リスト照合せず、もしくは一つも該当しない場合は全域可能とみなす
			bgm = Bgm.BASE;
		}

		return bgm;
	}


	// BGM制御設定ﾌｧｲﾙ読み込み

	private BgmSetting BgmConfFileRead(BgmSetting bgmSetting) {
		// The lists stay null unless a file is read to the end without an IOException.
		ArrayList<String> playList = null;
		ArrayList<String> stopList = null;
		ArrayList<String> baseList = null;

		// dataのdirectory名取得
        File dir = new File(App.getInstance().getApplicationInfo().dataDir + File.separator);
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            // The copy in the app's data directory is tried first; the asset with the same name is
            // only a fallback.
            fis = new FileInputStream(new File(dir, bgmSetting.getBgmSettingFileName()));
            br = new BufferedReader(new  InputStreamReader(fis));

            playList = new ArrayList<String>();
            stopList = new ArrayList<String>();
            baseList = new ArrayList<String>();

            String line = br.readLine();
            String keywords;
            while (line != null) {
                // Lines without a colon are play keywords. Lines with a colon add the text after
                // the first colon to the stop or base list when they start with STOP or BASE;
                // other colon lines are dropped. For example, "STOP:abc" adds "abc" to the stop
                // list.
                int idx = line.indexOf(":");
                if(idx != -1 ){
                	if(line.startsWith("STOP")){
                		keywords = line.substring(idx+1);
                		stopList.add(keywords);
                	}else if(line.startsWith("BASE")){
                		keywords = line.substring(idx+1);
                		baseList.add(keywords);
                	}
                }else{
                	playList.add(line);
                }
                line = br.readLine();
            }

            // ファイルを閉じる
            br.close();

        } catch (IOException e) {
        	// Discards any partly read lists so the asset fallback starts fresh.
        	playList = null;
        	stopList = null;
        	baseList = null;
        }
    	// A null play list here means the data-directory read failed.
    	if(playList == null){
            InputStream is = null;
            InputStreamReader isr = null;
            try {
    	        // Parses the asset with the same rules as the data-directory file.
    	        AssetManager am = App.getInstance().getResources().getAssets();
    	        is = am.open(bgmSetting.getBgmSettingFileName());
    	        isr = new InputStreamReader(is);
    	        br = new BufferedReader(isr);

                playList = new ArrayList<String>();
                stopList = new ArrayList<String>();
                baseList = new ArrayList<String>();

        		String line = br.readLine();
                String keywords;
                while (line != null) {
                    int idx = line.indexOf(":");
                    if(idx != -1 ){
                    	if(line.startsWith("STOP")){
                    		keywords = line.substring(idx+1);
                    		stopList.add(keywords);
                    	}else if(line.startsWith("BASE")){
                    		keywords = line.substring(idx+1);
                    		baseList.add(keywords);
                    	}
                    }else{
                    	playList.add(line);
                    }
                    line = br.readLine();
                }
                // ファイルを閉じる
                br.close();
            } catch (IOException e) {
            	playList = null;
            	stopList = null;
            	baseList = null;
            }
    	}
        // All three lists are null if both sources failed, which createBgmSetting then flags.
        bgmSetting.setBgmList(playList, stopList, baseList);
		return bgmSetting;
	}

}
