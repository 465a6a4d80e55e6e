/*
 * Checks that EncryptUtils.encoder picks between its character substitution and
 * CodeTableEncrypt.encodeByRule by the user.password.rule.sign property, which it reads through
 * the SpringContext holder, and that decoder reverses either form. It then checks the Base64
 * helpers, the reversal helpers and the password-strength rulers. The holder is static, so the
 * first test saves the previous context, installs its own context with a MockEnvironment, and
 * restores the saved one in finally.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.product.config.BaseConfiger;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.env.MockEnvironment;

class EncryptUtilsTest {

	@Test
	void encoderFollowsThePasswordRuleSwitch() {
		MockEnvironment env = new MockEnvironment();
		GenericApplicationContext ctx = new GenericApplicationContext();
		ctx.setEnvironment(env);
		// The context must be refreshed before it is installed, so that its environment can be
		// read through SpringContext.
		ctx.refresh();
		ApplicationContext saved = SpringContext.getContext();
		// A fresh instance can install the context because SpringContext.getContext reads it back
		// statically, so the holder keeps it in shared state.
		new SpringContext().setApplicationContext(ctx);
		try {
			String text = "Ab9z密码!";
			// old rule: letters and digits substituted, other characters kept
			assertThat(EncryptUtils.encoder(text)).isEqualTo("0pzK密码!");
			assertThat(EncryptUtils.decoder("0pzK密码!")).isEqualTo(text);
			// The property is changed after refresh, and the next encoder call already follows it,
			// so the switch is read on each call.
			env.setProperty("user.password.rule.sign", "true");
			String encoded = EncryptUtils.encoder("Ab9z!");
			assertThat(encoded).isEqualTo(CodeTableEncrypt.encodeByRule("Ab9z!"));
			assertThat(EncryptUtils.decoder(encoded)).isEqualTo("Ab9z!");
		} finally {
			new SpringContext().setApplicationContext(saved);
			ctx.close();
		}
		// "密码" is six UTF-8 bytes, which gives eight Base64 characters with no padding.
		assertThat(EncryptUtils.encoderBase64("密码")).isEqualTo("5a+G56CB");
		assertThat(EncryptUtils.decoderBase64("5a+G56CB")).isEqualTo("密码");
		assertThat(EncryptUtils.reverseByStack("abc")).isEqualTo("cba");
		// With a group size of 2, "abcdef" splits into ab, cd and ef; the groups come out in
		// reverse order with their own characters unchanged, giving "efcdab".
		assertThat(EncryptUtils.reverseEncoderByStack("abcdef", 2)).isEqualTo("efcdab");
	}

	@Test
	void passwordRulersRefuseWeakPasswords() throws Exception {
		// Loads the message source from which the rulers take their refusal texts.
		new BaseConfiger().onMessageSourceHelper();
		assertThat(EncryptUtils.ruler("Ab1!xY9@")).isTrue();
		assertThat(EncryptUtils.ruler("Ab1!xY9@", "zh_CN")).isTrue();
		// "xyz" is a run of three ascending lowercase letters, which the ruler refuses.
		assertThatThrownBy(() -> EncryptUtils.ruler("xyzD1!"))
				.hasMessage("校验规则:连续小写字符 连续增加:3 连续减少:1 连续重复:1");
		// a run that starts after another character of its class
		assertThatThrownBy(() -> EncryptUtils.ruler("Ab1!qxyz")).hasMessage("校验规则:连续小写字符 连续增加:3 连续减少:1 连续重复:1");
		// The run 777 repeats one digit and is refused; a null locale still yields a message.
		assertThatThrownBy(() -> EncryptUtils.ruler("Ab6777!x", null)).hasMessage("新密碼不能使用多於: 3 個 重複數字");
		// "Ab1!" has four characters, below the minimum of eight; the next case has 4 × 5 + 1 =
		// 21, above the maximum of twenty.
		assertThatThrownBy(() -> EncryptUtils.ruler("Ab1!", null)).hasMessage("校验规则:密码长度要求最少8位");
		assertThatThrownBy(() -> EncryptUtils.ruler("Ab1!Ab1!Ab1!Ab1!Ab1!x", null)).hasMessage("校验规则:密码长度不能多于20位");
		assertThatThrownBy(() -> EncryptUtils.ruler("aaab1!xy", null)).hasMessage("新密碼不能使用多於: 3 個 重複字母");
		// "abcdefgh" is also an ascending run, but the message reported is the one for missing
		// character classes.
		assertThatThrownBy(() -> EncryptUtils.ruler("abcdefgh", null)).hasMessage("校验规则:不满足同时包含(字母、数字、特殊字符)");
	}
}
