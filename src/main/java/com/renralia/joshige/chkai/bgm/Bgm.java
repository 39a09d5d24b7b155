/*
 * Lists the BGM tracks and control values. Each track's asset file name is its name plus its
 * extension; IGNORE, NON and ERROR have empty names and file names.
 */
package com.renralia.joshige.chkai.bgm;

public enum Bgm {
	BASE("base", ".wav"),
	BATTLE("battle", ".wav"),
	SHOP("shop_play",".wav"),
	IGNORE("",""),
	NON("",""),
	ERROR("","");

	private final String bgmFileName;
	private final String bgmName;

	Bgm(String bgmName, String bgmFileExtension) {
		bgmFileName = bgmName + bgmFileExtension;
		this.bgmName = bgmName;
	}

	public String getBgmFileName() {
		return bgmFileName;
	}

	private String getBgmName() {
		return bgmName;
	}

	/**
	 * Returns the first constant, in declaration order, whose name matches the input ignoring
	 * case. "Battle" gives BATTLE, an empty string gives IGNORE because it comes before NON and
	 * ERROR, and an unknown name gives ERROR. A null input throws NullPointerException.
	 */
	public static final Bgm getEnum(String str) {
		for(Bgm bgm: values()) {

			if(str.equalsIgnoreCase(bgm.getBgmName())){
				return bgm;
			}

		}
		return Bgm.ERROR;
	}

}
