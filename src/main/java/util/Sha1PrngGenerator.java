package util;

import java.util.Locale;

public final class Sha1PrngGenerator {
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
		state[82 - startIndex + 0] = 0x67452301L;
		state[82 - startIndex + 1] = 0xEFCDAB89L;
		state[82 - startIndex + 2] = 0x98BADCFEL;
		state[82 - startIndex + 3] = 0x10325476L;
		state[82 - startIndex + 4] = 0xC3D2E1F0L;
	}

	private static void transform(final long[] block) {
		final long[] array = block;
		final long n = block[82];
		final long n2 = block[83];
		final long n3 = block[84];
		final long n4 = block[85];
		final long n5 = block[86];
		long n6 = n;
		long n7 = n2;
		long n8 = n3;
		long n9 = n4;
		long n10 = n5;
		for (int i = 16; i < 80; ++i) {
			final long n11 = array[i - 3] ^ array[i - 8] ^ array[i - 14] ^ array[i - 16];
			array[i] = ((n11 << 1 & 0xFFFFFFFFL) | n11 >> 31);
		}
		for (int j = 0; j < 20; ++j) {
			final long n12 = 0xFFFFFFFFL & (n10 + ((n6 << 5 & 0xFFFFFFFFL) | n6 >> 27) + (n7 & n8 | (0xFFFFFFFFFFFFFFFFL ^ n7) & n9) + array[j] + 1518500249L);
			final long n13 = (n7 << 30 & 0xFFFFFFFFL) | n7 >> 2;
			n10 = n9;
			n9 = n8;
			n8 = n13;
			n7 = n6;
			n6 = n12;
		}
		for (int k = 20; k < 40; ++k) {
			final long n14 = 0xFFFFFFFFL & (n10 + array[k] + 1859775393L + ((n6 << 5 & 0xFFFFFFFFL) | n6 >> 27) + (n7 ^ n8 ^ n9));
			final long n15 = (n7 << 30 & 0xFFFFFFFFL) | n7 >> 2;
			n10 = n9;
			n9 = n8;
			n8 = n15;
			n7 = n6;
			n6 = n14;
		}
		for (int l = 40; l < 60; ++l) {
			final long n16 = 0xFFFFFFFFL & (n10 + array[l] + -1894007588L + ((n6 << 5 & 0xFFFFFFFFL) | n6 >> 27) + (n7 & n8 | n7 & n9 | n8 & n9));
			final long n17 = (n7 << 30 & 0xFFFFFFFFL) | n7 >> 2;
			n10 = n9;
			n9 = n8;
			n8 = n17;
			n7 = n6;
			n6 = n16;
		}
		for (int n18 = 60; n18 < 80; ++n18) {
			final long n19 = 0xFFFFFFFFL & (n10 + array[n18] + -899497514L + ((n6 << 5 & 0xFFFFFFFFL) | n6 >> 27) + (n7 ^ n8 ^ n9));
			final long n20 = (n7 << 30 & 0xFFFFFFFFL) | n7 >> 2;
			n10 = n9;
			n9 = n8;
			n8 = n20;
			n7 = n6;
			n6 = n19;
		}
		array[82] = 0xFFFFFFFFL & (n6 + array[82]);
		array[83] = 0xFFFFFFFFL & (n7 + array[83]);
		array[84] = 0xFFFFFFFFL & (n8 + array[84]);
		array[85] = 0xFFFFFFFFL & (n9 + array[85]);
		array[86] = 0xFFFFFFFFL & (n10 + array[86]);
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

	private void absorb(final byte[] array) {
		final long[] state = this.state;
		final int n = array.length - 1;
		int i = 0;
		final int n2 = (int) (state[81 - startIndex] & 0x3FL);
		int j = n2 >> 2;
		int n3 = n2 & 0x3;
		state[81 - startIndex] = ((0L + n2 + (n - i) + 1L) & 0x3FL);
		if (n3 != 0) {
			while (i <= n && n3 < 4) {
				final long[] array2 = state;
				final int n4 = j;
				array2[n4] |= ((array[i] & 0xFFL) << ((3 - n3 << 3) & 0xFFFFFFFFL
				)) & 0xFFFFFFFFL;
				++n3;
				++i;
			}
			if (n3 == 4) {
				++j;
				if (j == blockWords) {
					transform(state);
					j = 0;
				}
			}
			if (i > n) {
				byteCount += array.length;
				return;

			}
		}
		for (int n5 = (n - i + 1) >> 2, k = 0; k < n5; ++k) {
			final long[] array3 = state;
			final int n6 = j;
			array3[n6] = (((array[i] & 0xFFL) << 24 | ((array[i + 1] & 0xFFL) << 16) | ((array[i + 2] & 0xFFL) << 8)) & 0xFFFFFFFFL | (array[i + 3] & 0xFFL));
			i += 4;
			++j;
			if (j >= 16) {
				transform(state);
				j = 0;
			}
		}
		final int n7 = n - i + 1;
		if (n7 != 0) {
			long n8 = (array[i] & 0xFFL) << 24 & 0xFFFFFFFFL;
			if (n7 != 1) {
				n8 |= ((array[i + 1] & 0xFFL) << 16) & 0xFFFFFFFFL;
				if (n7 != 2) {
					n8 |= ((array[i + 2] & 0xFFL) << 8);
				}
			}
			state[j] = n8;
		}
		byteCount += array.length;
	}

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

	public final void nextBytes(byte[] array) {
		try {
			final int length = array.length;
			if (array == null) {
				throw new Exception("bytes");
			}
			final long n = (state[81 - startIndex] == 0L) ? 0L : ((state[81 - startIndex] + 7L) >> 2);
			if (status == GeneratorState.Undefined) {
				throw new Exception();
			}
			if (status == GeneratorState.SetSeed) {
				System.arraycopy(state, 82, savedState, startIndex, seedLength / 4);
				for (int i = (int) n + 3; i < 18; ++i) {
					state[i] = 0L;
				}
				final long n2 = (byteCount << 3) + 64L;
				if (state[81 - startIndex] < 48L) {
					state[14] = n2 >> 32;
					state[15] = (n2 & 0xFFFFFFFFFFFFFFFFL);
				} else {
					savedState[19] = n2 >> 32;
					savedState[20] = (n2 & 0xFFFFFFFFFFFFFFFFL);
				}
				bufferPos = seedLength;
			}
			status = GeneratorState.NextBytes;
			if (length != 0) {
				int n3 = 0;
				int len = (seedLength - bufferPos < length + 0) ? (seedLength - bufferPos) : (length + 0);
				if (len > 0) {
					System.arraycopy(buffer, bufferPos, array, 0, len);
					bufferPos += len;
					n3 += len;
				}
				if (n3 < length) {
					formatState(state);
					final int n4 = (int) (state[81 - startIndex] & 0x3L);
					while (true) {
						if (n4 == 0) {
							state[(int) n] = counter >> 32;
							state[(int) n + 1] = (counter & 0xFFFFFFFFFFFFFFFFL);
							state[(int) n + 2] = highMasks[0];
						} else {
							state[(int) n] |= ((counter >> highShifts[n4]) & lowMasks[n4]);
							state[(int) n + 1] = (counter >> lowShifts[n4] & 0xFFFFFFFFFFFFFFFFL);
							state[(int) n + 2] = (((counter << midShifts[n4] & 0xFFFFFFFFL) | highMasks[n4]));
						}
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
						int n6 = 0;
						for (int j = 0; j < outputWords; ++j) {
							final long n7 = state[j + 82];
							buffer[n6] = (byte) (n7 >> 24);
							buffer[n6 + 1] = (byte) (n7 >> 16);
							buffer[n6 + 2] = (byte) (n7 >> 8);
							buffer[n6 + 3] = (byte) n7;
							n6 += 4;
						}
						bufferPos = 0;
						final int len2 = (seedLength < length - n3) ? seedLength : (length - n3);
						if (len2 > 0) {
							System.arraycopy(buffer, 0, array, n3 + 0, len2);
							n3 += len2;
							bufferPos += len2;
						}
						if (n3 >= length) {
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

	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}
}
