/*
 * Turns a string into a reversible text code. Its Base64 form without '=' is rewritten character
 * by character into two-character codes from four fixed tables, padded up to 62 characters with
 * the codes of a second Base64 pass, and suffixed with the Base64 length as two digits.
 * decodeByRule uses that suffix to read back only the meaningful codes, maps each one through
 * getDecodedChar, and Base64-decodes the result, so the padding is never read. Both directions use
 * the platform default charset, so a round trip relies on the same charset on both sides.
 */
package com.product.util;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class CodeTableEncrypt {

	// Base64 字符到双字符编码的映射表
	private static final int FIXED_LENGTH = 62;
	private static final String CHAR_POOL = "abcdefghijklmnopqrstuvwxyz";
	private static final String NUM_POOL = "0123456789";

	/**
	 * The four tables hold 26 + 26 + 10 + 2 = 64 keys, covering the standard Base64 alphabet, so
	 * every character the encoder emits has a code.
	 */
	private static final Map<Character, String> UPPERCASE_MAP = new HashMap<>();
	private static final Map<Character, String> LOWERCASE_MAP = new HashMap<>();
	private static final Map<Character, String> NUMBER_MAP = new HashMap<>();
	private static final Map<Character, String> SPECIAL_CHAR_MAP = new HashMap<>();

	static {
		// 初始化大写字母映射
		UPPERCASE_MAP.put('A', "a1");
		UPPERCASE_MAP.put('B', "12");
		UPPERCASE_MAP.put('C', "c3");
		UPPERCASE_MAP.put('D', "24");
		UPPERCASE_MAP.put('E', "e5");
		UPPERCASE_MAP.put('F', "36");
		UPPERCASE_MAP.put('G', "g7");
		UPPERCASE_MAP.put('H', "48");
		UPPERCASE_MAP.put('I', "i9");
		UPPERCASE_MAP.put('J', "51");
		UPPERCASE_MAP.put('K', "k2");
		UPPERCASE_MAP.put('L', "73");
		UPPERCASE_MAP.put('M', "m4");
		UPPERCASE_MAP.put('N', "85");
		UPPERCASE_MAP.put('O', "o6");
		UPPERCASE_MAP.put('P', "97");
		UPPERCASE_MAP.put('Q', "q8");
		UPPERCASE_MAP.put('R', "89");
		UPPERCASE_MAP.put('S', "s1");
		UPPERCASE_MAP.put('T', "72");
		UPPERCASE_MAP.put('U', "u3");
		UPPERCASE_MAP.put('V', "64");
		UPPERCASE_MAP.put('W', "w5");
		UPPERCASE_MAP.put('X', "56");
		UPPERCASE_MAP.put('Y', "y7");
		UPPERCASE_MAP.put('Z', "28");

		// 初始化小写字母映射
		LOWERCASE_MAP.put('a', "1z"); 
		LOWERCASE_MAP.put('b', "2y");
		LOWERCASE_MAP.put('c', "3x");
		LOWERCASE_MAP.put('d', "4w");
		LOWERCASE_MAP.put('e', "5v");
		LOWERCASE_MAP.put('f', "6u");
		LOWERCASE_MAP.put('g', "7t");
		LOWERCASE_MAP.put('h', "8s");
		LOWERCASE_MAP.put('i', "9r");
		LOWERCASE_MAP.put('j', "1q");
		LOWERCASE_MAP.put('k', "2p");
		LOWERCASE_MAP.put('l', "3o");
		LOWERCASE_MAP.put('m', "4n");
		LOWERCASE_MAP.put('n', "5m");
		LOWERCASE_MAP.put('o', "6l");
		LOWERCASE_MAP.put('p', "7k");
		LOWERCASE_MAP.put('q', "8j");
		LOWERCASE_MAP.put('r', "9i");
		LOWERCASE_MAP.put('s', "1h");
		LOWERCASE_MAP.put('t', "2g");
		LOWERCASE_MAP.put('u', "3f");
		LOWERCASE_MAP.put('v', "4e");
		LOWERCASE_MAP.put('w', "5d");
		LOWERCASE_MAP.put('x', "6c");
		LOWERCASE_MAP.put('y', "7b");
		LOWERCASE_MAP.put('z', "8a");

		// 初始化数字映射
		NUMBER_MAP.put('0', "z1");
		NUMBER_MAP.put('1', "y2");
		NUMBER_MAP.put('2', "x3");
		NUMBER_MAP.put('3', "w4");
		NUMBER_MAP.put('4', "v5");
		NUMBER_MAP.put('5', "u6");
		NUMBER_MAP.put('6', "t7");
		NUMBER_MAP.put('7', "s8");
		NUMBER_MAP.put('8', "r9");
		NUMBER_MAP.put('9', "q0");

		// 初始化特殊字符映射
		SPECIAL_CHAR_MAP.put('+', "98");
		SPECIAL_CHAR_MAP.put('/', "99");
	}

	/**
	 * 将字符串先转换为 Base64 编码，然后根据规则映射成混合编码
	 *
	 * @param input
	 *            要转换的字符串
	 * @return 混合编码后的字符串
	 */
	public static String encodeByRule(String input) {
		// 1. 将输入字符串转换为 Base64 编码
		String base64Encoded = Base64.getEncoder().encodeToString(input.getBytes()).replace("=", ""); // 去掉结尾的 '='
																										// 填充字符

		// 记录 Base64 编码后的长度（去掉 '='）
		int inputLength = base64Encoded.length();

		// 2. 对 Base64 编码后的字符串按规则进行映射
		StringBuilder mixedString = new StringBuilder();
		// Every Base64 character falls into exactly one branch, so this part is always twice the
		// Base64 length.
		for (int i = 0; i < base64Encoded.length(); i++) {
			char c = base64Encoded.charAt(i);
			if (Character.isUpperCase(c)) {
				mixedString.append(UPPERCASE_MAP.get(c));
			} else if (Character.isLowerCase(c)) {
				mixedString.append(LOWERCASE_MAP.get(c));
			} else if (Character.isDigit(c)) {
				mixedString.append(NUMBER_MAP.get(c));
			} else if (SPECIAL_CHAR_MAP.containsKey(c)) {
				mixedString.append(SPECIAL_CHAR_MAP.get(c));
			}
		}

		// 3. 如果长度不足 62，用原 Base64 编码再次 Base64 编码后的字符映射填充
		int twiceEncodedLength = mixedString.length();
		// Example with "123456": Base64 "MTIzNDU2" gives 16 characters. Its own Base64 has 11
		// characters after dropping '=', which adds 22 and reaches 38. A second pass reaches 60,
		// and one more code makes 62. The filler is the same on every pass, and if the first part
		// already has 62 or more characters nothing is added.
		while (twiceEncodedLength < FIXED_LENGTH) {
			String fillerBase64Encoded = Base64.getEncoder().encodeToString(base64Encoded.getBytes()).replace("=", ""); 
			// 空输入没有可用的填充字符
			if (fillerBase64Encoded.isEmpty()) {
				// For empty input the filler never grows the result, so encodeByRule("") returns
				// just "00".
				break;
			}

			for (int i = 0; i < fillerBase64Encoded.length() && twiceEncodedLength < FIXED_LENGTH; i++) {
				char c = fillerBase64Encoded.charAt(i);
				if (Character.isUpperCase(c)) {
					mixedString.append(UPPERCASE_MAP.get(c));
				} else if (Character.isLowerCase(c)) {
					mixedString.append(LOWERCASE_MAP.get(c));
				} else if (Character.isDigit(c)) {
					mixedString.append(NUMBER_MAP.get(c));
				} else if (SPECIAL_CHAR_MAP.containsKey(c)) {
					mixedString.append(SPECIAL_CHAR_MAP.get(c));
				}
				// Refreshed after every character, so filling stops exactly at 62 even in the
				// middle of a filler string; since codes are two characters and 62 is even, it
				// never overshoots.
				twiceEncodedLength = mixedString.length();
			}

		}

		// 4. 将 Base64 编码后的长度转换为两位字符，添加到编码结果末尾
		String lengthStr = String.format("%02d", inputLength); // 长度，固定两位字符表示
		// For "123456" this appends "08", giving a 64-character result.
		mixedString.append(lengthStr);

		return mixedString.toString(); // 返回最终结果
	}

	/**
	 * 将规则映射后的混合编码的字符串先还原为 Base64 编码，然后再解码 Base64 回 原始字符串
	 *
	 * @param mixedString
	 *            规则映射后的混合编码的字符串
	 * @return 原始字符串
	 */
	public static String decodeByRule(String mixedString) {
		// 1. 先从结尾取出两位字符获取 Base64 编码的长度（去掉 '=' 后）
		String lengthStr = mixedString.substring(mixedString.length() - 2);
		// A suffix that is not two digits throws NumberFormatException, and input shorter than two
		// characters throws StringIndexOutOfBoundsException.
		int originalLength = Integer.parseInt(lengthStr);

		// 2. 根据长度从混合编码的字符串每两位还原一个 Base64 字符
		int encodedPartLength = originalLength * 2;
		StringBuilder base64Encoded = new StringBuilder();

		// Only the first 2 × length characters are read, so the filler and the suffix are ignored;
		// "00" yields an empty Base64 string and an empty result.
		for (int i = 0; i < encodedPartLength; i += 2) {
			String segment = mixedString.substring(i, i + 2);
			char decodedChar = getDecodedChar(segment);
			base64Encoded.append(decodedChar);
		}

		// 3. 解码 Base64 回原始字符串
		byte[] decodedBytes = Base64.getDecoder().decode(base64Encoded.toString());
		// The basic Java decoder accepts the '=' padding that encodeByRule stripped.
		return new String(decodedBytes);
	}

	/**
	 * 根据映射关系从混合编码的双字符解码对应的原始字符
	 * 
	 * @param segment
	 *            双字符编码
	 * @return 原始字符
	 */
	private static char getDecodedChar(String segment) {
		// Tables are searched in the order upper, lower, digit, special, each by a linear scan of
		// its entries; the first table holding the segment decides the character.
		if (UPPERCASE_MAP.containsValue(segment)) {
			for (Map.Entry<Character, String> entry : UPPERCASE_MAP.entrySet()) {
				if (entry.getValue().equals(segment)) {
					return entry.getKey();
				}
			}
		} else if (LOWERCASE_MAP.containsValue(segment)) {
			for (Map.Entry<Character, String> entry : LOWERCASE_MAP.entrySet()) {
				if (entry.getValue().equals(segment)) {
					return entry.getKey();
				}
			}
		} else if (NUMBER_MAP.containsValue(segment)) {
			for (Map.Entry<Character, String> entry : NUMBER_MAP.entrySet()) {
				if (entry.getValue().equals(segment)) {
					return entry.getKey();
				}
			}
		} else if (SPECIAL_CHAR_MAP.containsValue(segment)) {
			for (Map.Entry<Character, String> entry : SPECIAL_CHAR_MAP.entrySet()) {
				if (entry.getValue().equals(segment)) {
					return entry.getKey();
				}
			}
		}
		// Any pair of characters found in no table stops decoding here.
		throw new IllegalArgumentException("Invalid encoded segment: " + segment);
	}

	/**
	 * Prints the input and its Base64 form, then round-trips it through both methods.
	 */
	public static void main(String[] args) {
		String input = "123456"; // 测试字符串
		String encodedStr = Base64.getEncoder().encodeToString(input.getBytes());
		System.out.println("Original: " + input + ", Original length: " + input.length());
		System.out.println("Base64 Encoded: " + encodedStr + ", Base64 length: " + encodedStr.length());
		String encoded = encodeByRule(input); // 调用静态方法encodeByRule，并将结果存储到encoded变量中
	    String decoded = decodeByRule(encoded); // 调用静态方法decodeByRule，并将结果存储到decoded变量中

	    System.out.println("Encoded: " + encoded + ", Encoded length: " + encoded.length());
	    System.out.println("Decoded: " + decoded);
	}

}
