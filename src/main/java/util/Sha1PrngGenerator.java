/*
 * Deterministic byte generator built on SHA-1 compression: setSeed absorbs seed bytes into a
 * 64-byte message block, and nextBytes pads that block and compresses it once per 20 output bytes
 * with a running counter inserted. The array state holds the block in words 0–15, its expanded
 * schedule in 16–79, the current block fill in 81 and the five chaining words in 82–86. savedState
 * keeps the chaining words from before output began, a second block and a parking spot for the
 * first. setSeed must come before nextBytes.
 */
package util;

import java.util.Locale;

public final class Sha1PrngGenerator {
	/**
	 * Indexed by byteInWord 0–3, these tables split the counter across three block words and place
	 * the 0x80 padding byte right after it.
	 */
	private static final long[] highMasks = {0x80000000L, 0x800000L, 0x8000L, 0x80L};
	private static final int[] highShifts = {0, 40, 48, 56};
	private static final int[] lowShifts = {0, 8, 16, 24};
	private static final int[] midShifts = {0, 24, 16, 8};
	private static final long[] lowMasks = {0xffffffffL, 0xffffffL, 0xffffL, 0xffL};

	private final int seedLength;
	private final int blockWords;
	private final int startIndex;
	private final int initialCount;
	private final int outputWords;
	private final int stateIndex;
	private final int finalIndex;

	private long[] state;
	private long byteCount;
	private long[] savedState;

	private byte[] buffer;
	private int bufferPos;
	private long counter;
	private GeneratorState status;

	public Sha1PrngGenerator() {
		seedLength = 20;
		blockWords = 16;
		startIndex = 0;
		initialCount = 0;
		outputWords = 5;
		stateIndex = 21;
		finalIndex = 48;

		state = new long[87];
		byteCount = 0;
		savedState = new long[37];
		buffer = new byte[seedLength];
		bufferPos = seedLength;
		counter = 0;
		status = GeneratorState.Undefined;

		//set the SHA-1 initial hash values
		state[82 - startIndex] = 0x67452301L;
		state[82 - startIndex + 1] = 0xEFCDAB89L;
		state[82 - startIndex + 2] = 0x98BADCFEL;
		state[82 - startIndex + 3] = 0x10325476L;
		state[82 - startIndex + 4] = 0xC3D2E1F0L;
	}

	/**
	 * SHA-1 compression on block words 0–15: expands them into 16–79, runs the 80 rounds with
	 * every value masked to 32 bits, and adds the result into the chaining words 82–86.
	 */
	private static void transform(final long[] block) {
		long a = block[82];
		long b = block[83];
		long c = block[84];
		long d = block[85];
		long e = block[86];
		for (int i = 16; i < 80; ++i) {
			final long w = block[i - 3] ^ block[i - 8] ^ block[i - 14] ^ block[i - 16];
			block[i] = ((w << 1 & 0xFFFFFFFFL) | w >> 31);
		}
		for (int i = 0; i < 20; ++i) {
			final long temp = 0xFFFFFFFFL & (e + ((a << 5 & 0xFFFFFFFFL) | a >> 27) + (b & c | (0xFFFFFFFFFFFFFFFFL ^ b) & d) + block[i] + 1518500249L);
			final long rotatedB = (b << 30 & 0xFFFFFFFFL) | b >> 2;
			e = d;
			d = c;
			c = rotatedB;
			b = a;
			a = temp;
		}
		for (int i = 20; i < 40; ++i) {
			final long temp = 0xFFFFFFFFL & (e + block[i] + 1859775393L + ((a << 5 & 0xFFFFFFFFL) | a >> 27) + (b ^ c ^ d));
			final long rotatedB = (b << 30 & 0xFFFFFFFFL) | b >> 2;
			e = d;
			d = c;
			c = rotatedB;
			b = a;
			a = temp;
		}
		for (int i = 40; i < 60; ++i) {
			final long temp = 0xFFFFFFFFL & (e + block[i] + -1894007588L + ((a << 5 & 0xFFFFFFFFL) | a >> 27) + (b & c | b & d | c & d));
			final long rotatedB = (b << 30 & 0xFFFFFFFFL) | b >> 2;
			e = d;
			d = c;
			c = rotatedB;
			b = a;
			a = temp;
		}
		for (int i = 60; i < 80; ++i) {
			final long temp = 0xFFFFFFFFL & (e + block[i] + -899497514L + ((a << 5 & 0xFFFFFFFFL) | a >> 27) + (b ^ c ^ d));
			final long rotatedB = (b << 30 & 0xFFFFFFFFL) | b >> 2;
			e = d;
			d = c;
			c = rotatedB;
			b = a;
			a = temp;
		}
		block[82] = 0xFFFFFFFFL & (a + block[82]);
		block[83] = 0xFFFFFFFFL & (b + block[83]);
		block[84] = 0xFFFFFFFFL & (c + block[84]);
		block[85] = 0xFFFFFFFFL & (d + block[85]);
		block[86] = 0xFFFFFFFFL & (e + block[86]);
	}

	private static void formatState(final long[] array) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i != array.length; ++i) {
			if (i != 0) {
				sb.append("-");
			}
			sb.append(String.format(Locale.US, "%08X", array[i]));
		}
	}

	/**
	 * Appends bytes big-endian, four per word, compressing whenever 16 words fill. Example: with 6
	 * bytes in the block, 5 new bytes finish word 1, the last three start word 2, and state[81]
	 * becomes 11.
	 */
	private void absorb(final byte[] array) {
		final int last = array.length - 1;
		int i = 0;
		final int blockBytes = (int) (state[81 - startIndex] & 0x3FL);
		int word = blockBytes >> 2;
		int byteInWord = blockBytes & 0x3;
		state[81 - startIndex] = ((0L + blockBytes + (last - i) + 1L) & 0x3FL);
		if (byteInWord != 0) {
			while (i <= last && byteInWord < 4) {
				state[word] |= ((array[i] & 0xFFL) << ((3 - byteInWord << 3) & 0xFFFFFFFFL
				)) & 0xFFFFFFFFL;
				++byteInWord;
				++i;
			}
			if (byteInWord == 4) {
				++word;
				if (word == blockWords) {
					transform(state);
					word = 0;
				}
			}
			if (i > last) {
				byteCount += array.length;
				return;

			}
		}
		for (int wholeWords = (last - i + 1) >> 2, k = 0; k < wholeWords; ++k) {
			state[word] = (((array[i] & 0xFFL) << 24 | ((array[i + 1] & 0xFFL) << 16) | ((array[i + 2] & 0xFFL) << 8)) & 0xFFFFFFFFL | (array[i + 3] & 0xFFL));
			i += 4;
			++word;
			if (word >= 16) {
				transform(state);
				word = 0;
			}
		}
		final int remaining = last - i + 1;
		if (remaining != 0) {
			long partialWord = (array[i] & 0xFFL) << 24 & 0xFFFFFFFFL;
			if (remaining != 1) {
				partialWord |= ((array[i + 1] & 0xFFL) << 16) & 0xFFFFFFFFL;
				if (remaining != 2) {
					partialWord |= ((array[i + 2] & 0xFFL) << 8);
				}
			}
			state[word] = partialWord;
		}
		byteCount += array.length;
	}

	/**
	 * A null seed throws unchecked; an empty one only marks the generator as seeded. Seeding again
	 * after nextBytes first restores the chaining words saved before output began, then absorbs
	 * the new bytes on top of the earlier seed.
	 */
	public final void setSeed(final byte[] array) {
		try {
			if (array == null) {
				throw new Exception("seed");
			}
			if (status == GeneratorState.NextBytes) {
				System.arraycopy(savedState, startIndex, state, 82, seedLength / 4);
			}
			status = GeneratorState.SetSeed;
			if (array.length != 0) {
				absorb(array);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Serves leftover buffer bytes first, then fills the rest 20 bytes per compression. Asking for
	 * 25 bytes with an empty buffer copies 20 then 5, leaving 15 for the next call. Calling before
	 * any setSeed throws.
	 */
	public final void nextBytes(byte[] array) {
		try {
			final int length = array.length;
			if (array == null) {
				throw new Exception("bytes");
			}
			// Example: 20 absorbed bytes give (20 + 7) >> 2 = 6, so the counter goes to words 6
			// and 7 and the padding word to 8.
			final long words = (state[81 - startIndex] == 0L) ? 0L : ((state[81 - startIndex] + 7L) >> 2);
			if (status == GeneratorState.Undefined) {
				throw new Exception();
			}
			// Only the first call after seeding saves the chaining words, clears the block past
			// the counter slots and writes the bit length; later calls skip this and reuse the
			// prepared block.
			if (status == GeneratorState.SetSeed) {
				System.arraycopy(state, 82, savedState, startIndex, seedLength / 4);
				for (int i = (int) words + 3; i < 18; ++i) {
					state[i] = 0L;
				}
				// 20 seed bytes give 20 × 8 + 64 = 224; with 48 or more block bytes used, the
				// length goes to the last two words of the second block in savedState.
				final long bitLength = (byteCount << 3) + 64L;
				if (state[81 - startIndex] < 48L) {
					state[14] = bitLength >> 32;
					state[15] = (bitLength & 0xFFFFFFFFFFFFFFFFL);
				} else {
					savedState[19] = bitLength >> 32;
					savedState[20] = (bitLength & 0xFFFFFFFFFFFFFFFFL);
				}
				bufferPos = seedLength;
			}
			status = GeneratorState.NextBytes;
			if (length != 0) {
				int copied = 0;
				int len = (seedLength - bufferPos < length) ? (seedLength - bufferPos) : length;
				if (len > 0) {
					System.arraycopy(buffer, bufferPos, array, 0, len);
					bufferPos += len;
					copied += len;
				}
				if (copied < length) {
					formatState(state);
					final int byteInWord = (int) (state[81 - startIndex] & 0x3L);
					while (true) {
						if (byteInWord == 0) {
							state[(int) words] = counter >> 32;
							state[(int) words + 1] = (counter & 0xFFFFFFFFFFFFFFFFL);
							state[(int) words + 2] = highMasks[0];
						} else {
							state[(int) words] |= ((counter >> highShifts[byteInWord]) & lowMasks[byteInWord]);
							state[(int) words + 1] = (counter >> lowShifts[byteInWord] & 0xFFFFFFFFFFFFFFFFL);
							state[(int) words + 2] = (((counter << midShifts[byteInWord] & 0xFFFFFFFFL) | highMasks[byteInWord]));
						}
						// Above 48 used bytes a second block is compressed too: it starts with
						// state[16] and state[17] copied just before compressing, and the first
						// block waits in savedState[21..36] meanwhile.
						if (state[81 - startIndex] > 48L) {
							savedState[5] = state[16];
							savedState[6] = state[17];
						}
						transform(state);
						if (state[81 - startIndex] > 48L) {
							System.arraycopy(state, 0, savedState, stateIndex, 16);
							System.arraycopy(savedState, 5, state, 0, 16);
							transform(state);
							System.arraycopy(savedState, stateIndex, state, 0, 16);
						}
						++counter;
						int pos = 0;
						for (int j = 0; j < outputWords; ++j) {
							final long outputWord = state[j + 82];
							buffer[pos] = (byte) (outputWord >> 24);
							buffer[pos + 1] = (byte) (outputWord >> 16);
							buffer[pos + 2] = (byte) (outputWord >> 8);
							buffer[pos + 3] = (byte) outputWord;
							pos += 4;
						}
						bufferPos = 0;
						final int len2 = (seedLength < length - copied) ? seedLength : (length - copied);
						if (len2 > 0) {
							System.arraycopy(buffer, 0, array, copied, len2);
							copied += len2;
							bufferPos += len2;
						}
						if (copied >= length) {
							break;
						}
					}
					formatState(state);
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Throws any Throwable, checked or not, without declaring it, since the type parameter is
	 * erased; the RuntimeException return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}
}
