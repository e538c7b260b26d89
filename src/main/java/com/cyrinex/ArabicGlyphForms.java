package com.cyrinex;

/**
 * One letter's presentation forms: a final, b initial, c medial, d isolated.
 */
final class ArabicGlyphForms {
	final char a, b, c, d;

	ArabicGlyphForms(char a, char b, char c, char d) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}
}
