/*
 * The game's stages, each with a number and a Roman numeral label. The constants are declared in
 * order with indexes 0 to 17, so a constant's ordinal equals its index. getStageByNum relies on
 * this when it looks a stage up by position.
 */
package com.obbevel.box.blocks.levels;

public enum Stage {
	STAGE_QUADRIS(0, "I"),
	STAGE_QUADRIS_QUAZZLE(1, "II"),
	STAGE_PENTAS(2, "III"),
	STAGE_PENTAS_QUAZZLE(3, "IV"),
	STAGE_QUADRIX(4, "V"),
	STAGE_QUADRIX_QUAZZLE(5, "VI"),
	STAGE_GRAVY_QUADRIS(6, "VII"),
	STAGE_GRAVY_QUADRIS_QUAZZLE(7, "VIII"),
	STAGE_GRAVY_PENTAS(8, "IX"),
	STAGE_GRAVY_PENTAS_QUAZZLE(9, "X"),
	STAGE_GRAVY_QUADRIX(10, "XI"),
	STAGE_GRAVY_QUADRIX_QUAZZLE(11, "XII"),
	
	STAGE_QUADRIS_QUESTION(12, "XIII"),
	STAGE_PENTAS_QUESTION(13, "XIV"),
	STAGE_QUADRIX_QUESTION(14, "XV"),
	STAGE_QUADRIS_QUAZZLE_QUESTION(15, "XVI"),
	STAGE_PENTAS_QUAZZLE_QUESTION(16, "XVII"),
	STAGE_QUADRIX_QUESTION_QUESTION(17, "XVIII");
	
	/**
	 * Holds the numeral label that getName returns; this is separate from the enum's name()
	 * method.
	 */
	String name;
	int index;
	
	public static int STAGES_AVAILABLE_NUMBER = 17;
	public static int UNLIM_STAGES_AVAILABLE_NUMBER = 6;
	
	private Stage(int index, String name) {
		this.name = name;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public int getNum() {
		return index;
	}
	
	/**
	 * A num outside 0 to 17 throws ArrayIndexOutOfBoundsException.
	 */
	public static Stage getStageByNum(int num) {
		return Stage.values()[num];
	}
}
