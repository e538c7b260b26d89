package util;

// The presentation forms of one Arabic letter, as ArabicTextUtil's table holds them.
final class ArabicGlyphForms {
	final char finalForm;
	final char initialForm;
	final char medialForm;
	final char isolatedForm;

	/**
	 * Constructor arguments come in the order final, initial, medial, isolated, not isolated
	 * first.
	 */
	ArabicGlyphForms(char finalForm, char initialForm, char medialForm, char isolatedForm) {
		this.finalForm = finalForm;
		this.initialForm = initialForm;
		this.medialForm = medialForm;
		this.isolatedForm = isolatedForm;
	}
}
