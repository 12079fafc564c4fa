/*
 * Signs a string by appending spaces until the total space count modulo 64 equals a CRC of the
 * non-space characters, and checks that signature on decode. Decode strips the trailing spaces and
 * recounts every space. It returns the stripped string on a match, and null on a mismatch or empty
 * data.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.utils.compression.CRC;

/* Appends trailing spaces so the space count matches a CRC of the other characters */
public class LolCrypto {
	private static int MAX_SIZE = 64;

	public static byte[] encode(String s) {
		int spaces = 0;
		CRC crc = new CRC();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == ' ')
				spaces++;
			else
				crc.UpdateByte(s.charAt(i));
		}
		int d = crc.GetDigest();
		// d % 64 lies in -63..63, so the abs gives a target in 0..63.
		int expectedSpaces = Math.abs(d % MAX_SIZE);
		String padding = "";
		// Ends within 64 steps. Example: 2 spaces and a target of 5 appends 3 spaces.
		while (spaces % MAX_SIZE != expectedSpaces) {
			padding += " ";
			spaces++;
		}

		return (s + padding).getBytes();
	}

	public static String decode(byte[] data) {
		String s = null;

		s = new String(data);
		String padding = "";
		if (data.length != 0) {
			// Only trailing spaces count as padding; interior spaces go back into the count below,
			// mirroring encode.
			if (s.charAt(s.length() - 1) == ' ') {
				int paddingStart = s.length() - 1;
				// Need to pull off the padding:
				for (int i = s.length() - 1; i >= 0; i--) {
					if (s.charAt(i) != ' ') {
						paddingStart = i + 1;
						break;
					}
				}

				padding = s.substring(paddingStart);
				s = s.substring(0, paddingStart);
			}

			int spaces = padding.length();
			CRC crc = new CRC();
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == ' ')
					spaces++;
				else
					crc.UpdateByte(s.charAt(i));
			}
			int d = crc.GetDigest();
			int expectedSpaces = Math.abs(d % MAX_SIZE);
			// A changed non-space character or an altered space count almost always breaks this
			// match.
			if (spaces % MAX_SIZE != expectedSpaces)
				return null;
		} else {
			return null;
		}
		return s;
	}
}
