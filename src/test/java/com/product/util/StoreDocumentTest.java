/*
 * Checks StoreDocument's lookup by code. of returns the constant whose code matches the text
 * exactly and throws for unknown or empty codes, while isERPDocument answers false for codes it
 * does not accept instead of throwing.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class StoreDocumentTest {

	@Test
	void documentsAreFoundByExactCode() {
		assertThat(StoreDocument.of("102")).isSameAs(StoreDocument.S102);
		assertThat(StoreDocument.S102.getDocumentName()).isEqualTo("商品售价定价单");
		assertThat(StoreDocument.isERPDocument("102")).isTrue();
		assertThat(StoreDocument.isERPDocument("SJ01")).isFalse();
		assertThat(StoreDocument.isERPDocument("nope")).isFalse();
		assertThatThrownBy(() -> StoreDocument.of("18a")).hasMessage("门店作业单据没有此编码");
		assertThatThrownBy(() -> StoreDocument.of("")).hasMessage("参数不为空");
	}
}
