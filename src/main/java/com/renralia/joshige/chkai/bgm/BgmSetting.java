/*
 * Holds the settings tied to one Bgm instance: the settings file name given at construction, three
 * keyword lists for playing, stopping and restoring music, and an error flag. The lists start
 * empty and setBgmList replaces all three together. The getters return the stored objects
 * themselves.
 */
package com.renralia.joshige.chkai.bgm;

import java.util.ArrayList;

public class BgmSetting {

	//エラーフラグ
	private boolean ErrFlag = false;

	// bgm再生キーワードリスト
	private ArrayList<String> playKeyWordList = new ArrayList<String>();
	// bgm停止キーワードリスト
	private ArrayList<String> stopKeyWordList = new ArrayList<String>();
	// bgm復元キーワードリスト
	private ArrayList<String> baseKeyWordList = new ArrayList<String>();

	// Bgmインスタンス
	private Bgm bgm;
	// bgm設定ファイル
	private String bgmSettingFileName;

	
	/**
	 * コンストラクタ
	 * 
	 * @param bgm
	 * @param bgmSettingFileName
	 */
	public BgmSetting(Bgm bgm, String bgmSettingFileName) {
		// BGMインスタンス
		this.bgm = bgm;
		// bgm設定ファイル
		this.bgmSettingFileName = bgmSettingFileName;

	}

	
	/**
	 * 
	 * BGM管理可能キーワードリストセット
	 * 
	 * @param playKeyWordList	bgm再生キーワードリスト
	 * @param stopKeyWordList	bgm停止キーワードリスト
	 * @param baseKeyWordList	bgm復元キーワードリスト
	 */
	public void setBgmList(ArrayList<String> playKeyWordList, ArrayList<String> stopKeyWordList, ArrayList<String> baseKeyWordList){
		// The lists are kept by reference, not copied, so later changes the caller makes to them
		// show through the getters.
		this.playKeyWordList = playKeyWordList;
		this.stopKeyWordList = stopKeyWordList;
		this.baseKeyWordList = baseKeyWordList;
	}	
	

	// ゲッター
	public Bgm getBgm() {
		return bgm;
	}
	public String getBgmSettingFileName() {
		return bgmSettingFileName;
	}
	public ArrayList<String> getPlayKeyWordList() {
		return playKeyWordList;
	}
	public ArrayList<String> getStopKeyWordList() {
		return stopKeyWordList;
	}
	public ArrayList<String> getBaseKeyWordList() {
		return baseKeyWordList;
	}
	public boolean isErrFlag() {
		return ErrFlag;
	}
	public void setErrFlag(boolean errFlag) {
		ErrFlag = errFlag;
	}
}
