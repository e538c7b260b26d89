/*
 * Phases of Sha1PrngGenerator: unseeded, absorbing seed bytes, and producing output bytes.
 */
package util;

enum GeneratorState {
	Undefined,
	SetSeed,
	NextBytes;
}
