/*
 * Page orientations that can be parsed from lowercase names or integer codes.
 */
package com.evtavel.enums;

import java.util.Locale;

public enum PageOrientation {
	Both(0),
    Landscape(1),
    Portrait(2),
    None(3);

	private final int value;

	private PageOrientation(int value){
		this.value = value;
	}

	/**
	 * Only exact lowercase "both" and "landscape" match; all other text, including "none", gives
	 * Portrait. A null value throws.
	 */
	public static PageOrientation getEnum(String value){
		if(value.equals(Both.name().toLowerCase(Locale.UK))) return Both;
		else if(value.equals(Landscape.name().toLowerCase(Locale.UK))) return Landscape;
		else return Portrait;
	}
	
	/**
	 * 0 gives Both and 1 gives Landscape; every other code, including None's 3, gives Portrait.
	 */
	public static PageOrientation getEnum(int value){
		if(value == Both.value) return Both;
        else if(value == Landscape.value) return Landscape;
		else return Portrait;
	}
}
