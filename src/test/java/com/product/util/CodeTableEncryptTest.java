package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class CodeTableEncryptTest {

	@Test
	void encodedTextDecodesToTheInput() {
		for (String text : new String[] { "a", "Ab9z!", "P@ssw0rd-2024_xyz+/?", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGH" }) {
			String encoded = CodeTableEncrypt.encodeByRule(text);
			// two characters per Base64 character, padded to 62, then the two-digit Base64 length
			assertThat(encoded).hasSizeGreaterThanOrEqualTo(64).matches("[0-9a-z]+");
			assertThat(CodeTableEncrypt.decodeByRule(encoded)).isEqualTo(text);
		}
	}
}
