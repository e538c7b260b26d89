/*
 * Converts between byte arrays and Base-64 text using the standard alphabet with '=' padding.
 * encode turns each three bytes into four characters through encodeToChars; decode reverses this
 * with DECODE_TABLE and skips characters outside the alphabet. Both only read static tables that
 * are filled once at class load.
 */
package com.cyrinex;

import java.util.Arrays;

/**
 * This class implements a simple Base-64 encoder and decoder. It is
 * thread-safe, in that encoding and decoding can both happen concurrently.
 */
public final class ByteCodec {
	private static final char[] ALPHABET;
	private static final int[] DECODE_TABLE;

	static {
		ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
				.toCharArray();

		// Indexed by any char value; entries stay -1 for characters that decode skips, and '='
		// maps to 0 so padding counts as a group symbol.
		DECODE_TABLE = new int[Character.MAX_VALUE + 1];
		Arrays.fill(DECODE_TABLE, -1);
		for (int i = 0; i < ALPHABET.length; i++) {
			DECODE_TABLE[ALPHABET[i]] = i;
		}
		DECODE_TABLE['='] = 0;
	}

	public static final String encode(byte[] bArr) {
		return new String(encodeToChars(bArr));
	}

	public static final byte[] decode(String str) {
		int strLen = str == null ? 0 : str.length();
		if (strLen == 0) {
			return new byte[0];
		}
		int pos = 0, outPos = 0;
		int i;
		int ignoreCount = 0;
		for (i = 0; i < strLen; i++) {
			if (DECODE_TABLE[str.charAt(i)] < 0) {
				ignoreCount++;
			}
		}
		// Returns null unless the counted characters form whole four-character groups.
		if ((strLen - ignoreCount) % 4 != 0) {
			return null;
		}
		int padPos = strLen;
		int paddingCount = 0;
		// Walks back from the end, counting '=' until a character with a positive table value.
		while (padPos-- > 1) {
			if (DECODE_TABLE[str.charAt(padPos)] > 0) {
				break;
			}
			if (str.charAt(padPos) == '=') {
				++paddingCount;
			}
		}
		// Each character carries 6 bits, less the padding: "QQ==" gives 4*6>>3 = 3, minus 2, so 1
		// byte.
		int length = ((strLen - ignoreCount) * 6 >> 3) - paddingCount;
		byte[] bArr = new byte[length];
		while (outPos < length) {
			int j, bits = 0;
			for (j = 0; j < 4; j++) {
				int bitBuf = DECODE_TABLE[str.charAt(pos++)];
				if (bitBuf >= 0) {
					bits |= bitBuf << 18 - j * 6;
				} else {
					// Repeats this slot so a skipped character does not use up a group position.
					j--;
				}
			}
			bArr[outPos++] = (byte) (bits >> 16);
			if (outPos < length) {
				bArr[outPos++] = (byte) (bits >> 8);
				if (outPos < length) {
					bArr[outPos++] = (byte) bits;
				}
			}
		}
		return bArr;
	}

	private static char[] encodeToChars(byte[] data) {
		int dataLen = data == null ? 0 : data.length;
		if (dataLen == 0) {
			return new char[0];
		}
		int grpAlignedDataLen = dataLen / 3 * 3;
		// Rounds up to whole four-character groups: 5 bytes give ((4/3)+1)<<2 = 8 characters.
		int currLen = ((dataLen - 1) / 3 + 1) << 2;
		char[] out = new char[currLen];
		int outPos = 0;
		int dataPos = 0;
		while (dataPos < grpAlignedDataLen) {
			int k = (data[dataPos++] & 255) << 16 | (data[dataPos++] & 255) << 8 | (data[dataPos++] & 255);
			out[outPos++] = ALPHABET[k >>> 18 & 63];
			out[outPos++] = ALPHABET[k >>> 12 & 63];
			out[outPos++] = ALPHABET[k >>> 6 & 63];
			out[outPos++] = ALPHABET[k & 63];
		}

		int remBytes = dataLen - grpAlignedDataLen;
		if (remBytes > 0) {
			// Packs the one or two leftover bytes into an 18-bit value whose 6-bit fields fill two
			// or three characters, with '=' for the rest.
			int k = (data[grpAlignedDataLen] & 255) << 10;
			int i = 0;
			if (remBytes == 2) {
				i = (data[dataLen - 1] & 255) << 2;
			}
			k |= i;
			out[currLen - 4] = ALPHABET[k >> 12];
			out[currLen - 3] = ALPHABET[k >>> 6 & 63];
			out[currLen - 2] = remBytes == 2 ? ALPHABET[k & 63] : '=';
			out[currLen - 1] = '=';
		}
		return out;
	}
}
