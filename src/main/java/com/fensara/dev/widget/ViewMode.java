package com.fensara.dev.widget;

/**
 * The widget's screens. getValue() is what the providers store under "viewMode" and read back as
 * an index into values(), so it is the ordinal.
 */
public enum ViewMode {
	/**
	 * Saved modes store the ordinal, so reordering or inserting constants misreads stored modes.
	 */
	Normal,
	Leitner,
	Encourage,
	Score;

	public int getValue() {
		return ordinal();
	}
}
