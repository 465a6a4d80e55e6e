/*
 * Checks that LicenseGenerate issues enterprise, module, shop, terminal and partner licences, and
 * that each decoder accepts a licence only for the enterprise code and name it was issued for. A
 * decoder returns dates and details, or an error text taken from the message source loaded once in
 * messages(). Grant decoders append the codes a licence carries to the caller's list, so one list
 * gathers codes across several decodes. Shop, terminal and partner licences carry an identify
 * field, and a decoder refuses a licence whose identify belongs to another kind or that has none.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.product.config.BaseConfiger;
import com.product.model.ExpertReponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

class LicenseGenerateTest {
	/**
	 * SimpleDateFormat keeps parse state, so it is kept per test instance; JUnit creates a new
	 * instance for each test method by default.
	 */
	private final SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");

	@BeforeAll
	static void messages() {
		new BaseConfiger().onMessageSourceHelper();
	}

	@Test
	void enterpriseLicenceVerifiesOnlyForItsEnterprise() throws Exception {
		Date start = day.parse("20240101"), end = day.parse("20251231");
		String licence = LicenseGenerate.onEncoderEnterpriseLicense("E1", "Ent", start, end).getValue();
		// For an enterprise licence, the start date comes back in code and the end date in value.
		ExpertReponse<Date, Date> r = LicenseGenerate.onDecoderEnterpriseLicense("E1", "Ent", licence);
		assertThat(r.getCode()).isEqualTo(start);
		assertThat(r.getValue()).isEqualTo(end);
		assertThat(r.getLastError()).isNull();
		// The same licence checked against another enterprise code gives no value and a fixed
		// error.
		r = LicenseGenerate.onDecoderEnterpriseLicense("E2", "Ent", licence, "zh_CN");
		assertThat(r.getValue()).isNull();
		assertThat(r.getLastError()).isEqualTo("许可证不正确!");
		// The three empty or null required fields are reported together in one message, joined by
		// commas.
		assertThat(LicenseGenerate.onDecoderEnterpriseLicense("", null, "", "zh_CN").getLastError())
				.isEqualTo("校验许可证:企业编码不允许为空,企业名称不允许为空,许可证号不允许为空 异常");
		assertThat(LicenseGenerate.onEncoderEnterpriseLicense("E1", "", start, end, "zh_CN").getLastError())
				.isEqualTo("生成许可证:企业名称不允许为空");
		// a licence of the right enterprise whose date part is no date (built under the old rule)
		ApplicationContext saved = SpringContext.getContext();
		// With no context installed, encoder uses its substitution path, so the hand-built licence
		// below is in the form the decoder undoes.
		new SpringContext().setApplicationContext(null);
		try {
			// The licence text is an eight-character start, an eight-character end and the MD5 of
			// "E1#Ent", encoded and then reversed in groups of two. "2024XX01" keeps the identity
			// check passing but is no date, so the error is about the format, not about the
			// identity.
			String bad = EncryptUtils.reverseEncoderByStack(
					EncryptUtils.encoder("2024XX0120251231" + MD5Util.getInstance().md5("E1#Ent")), 2);
			assertThat(LicenseGenerate.onDecoderEnterpriseLicense("E1", "Ent", bad, "zh_CN").getLastError())
					.isEqualTo("许可证格式不正确!");
		} finally {
			// Puts back the saved context so that later tests see it.
			new SpringContext().setApplicationContext(saved);
		}
	}

	@Test
	void grantLicencesCarryTheirListsAndIdentify() throws Exception {
		Date start = day.parse("20240101"), end = day.parse("20251231");
		List<String> codes = Arrays.asList("M1", "M2");
		String module = LicenseGenerate.onEncoderModuleLicense("E1", "Ent", "c1", "P1", "Prod", 1, codes, start, end, "zh_CN").getValue();
		// The shop licence is given a null end date, which decodes as 3000-01-01, as checked
		// below.
		String shop = LicenseGenerate.onEncoderShopLicense("E1", "Ent", "P1", "001", 1, Arrays.asList("S1"), start, null).getValue();
		String terminal = LicenseGenerate.onEncoderTerminalLicense("E1", "Ent", "P1", "001", 0, Arrays.asList("T1"), null, end, "zh_CN").getValue();
		String partner = LicenseGenerate.onEncoderPartnerLicense("E1", "Ent", "P1", Arrays.asList("PA"), start, end).getValue();
		List<String> grants = new ArrayList<>();
		// The granted codes go into grants, so the returned map carries productCode, contno and
		// the dates but no grantList.
		ExpertReponse<Boolean, Map<String, Object>> r = LicenseGenerate.onDecoderModuleLicense("E1", "Ent", module, grants, "zh_CN");
		assertThat(r.isSuccessful()).isTrue();
		assertThat(r.getValue()).containsEntry("productCode", "P1").containsEntry("contno", "c1")
				.containsEntry("startDate", start).containsEntry("endDate", end).doesNotContainKey("grantList");
		r = LicenseGenerate.onDecoderShopLicense("E1", "Ent", shop, grants);
		assertThat(r.isSuccessful()).isTrue();
		// A shop licence decodes with identify "market".
		assertThat(r.getValue()).containsEntry("identify", "market").containsEntry("endDate", day.parse("30000101"));
		assertThat(LicenseGenerate.onDecoderTerminalLicense("E1", "Ent", terminal, grants).isSuccessful()).isTrue();
		assertThat(LicenseGenerate.onDecoderPartnerLicense("E1", "Ent", partner, grants, "zh_CN").isSuccessful()).isTrue();
		// Each decode appends to the same list, so the codes follow the order of the decodes.
		assertThat(grants).containsExactly("M1", "M2", "S1", "T1", "PA");
		// refusals: another kind's identify, no identify (module licence), wrong enterprise, empty fields
		r = LicenseGenerate.onDecoderShopLicense("E1", "Ent", terminal, grants, "zh_CN");
		assertThat(r.isSuccessful()).isFalse();
		assertThat(r.getLastError()).isEqualTo("许可证格式不正确!");
		// A module licence has no identify, which the terminal decoder reports with a message
		// asking for a licence of the newer kind.
		r = LicenseGenerate.onDecoderTerminalLicense("E1", "Ent", module, grants, "zh_CN");
		assertThat(r.isSuccessful()).isFalse();
		assertThat(r.getLastError()).isEqualTo("许可证格式不正确，请使用新版许可证!");
		r = LicenseGenerate.onDecoderPartnerLicense("E9", "Ent", partner, grants);
		assertThat(r.isSuccessful()).isFalse();
		assertThat(r.getLastError()).isEqualTo("许可证不正确!");
		// The empty enterprise code and the null product code are both reported in one message.
		assertThat(LicenseGenerate.onEncoderShopLicense("", "Ent", null, "001", 0, codes, start, end, "zh_CN").getLastError())
				.isEqualTo("生成许可证:企业编码不允许为空,产品代码不允许为空");
	}
}
