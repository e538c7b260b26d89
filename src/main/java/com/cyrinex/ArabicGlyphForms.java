package com.cyrinex;

/**
 * One letter's presentation forms: final, initial, medial and isolated.
 */
final class ArabicGlyphForms {
	final char finalForm, initialForm, medialForm, isolatedForm;

	ArabicGlyphForms(char finalForm, char initialForm, char medialForm, char isolatedForm) {
		this.finalForm = finalForm;
		this.initialForm = initialForm;
		this.medialForm = medialForm;
		this.isolatedForm = isolatedForm;
	}
}
