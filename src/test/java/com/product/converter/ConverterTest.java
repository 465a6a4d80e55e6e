/*
 * Checks AbstractConverter through Colors: lookups by code with and without an ERP code, the
 * "[code]name" export format, a forced reload through refreshapi and the once-a-day reload after
 * 05:00. Colors counts its refreshes, and the daily reload is exercised by setting the private
 * lastRefreshTime back a day. It also checks DictConverter over a svc_dict table read through
 * SvcMapService, restricted to dict code "color", keyed on itemCode and looked up with an
 * enterprise-7 session.
 */
package com.product.converter;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.example.ExampleApplication;
import com.product.component.SvcTestConfig;
import com.product.component.SvcTestConfig.SvcMapService;
import com.product.model.ServiceSession;
import com.product.storage.template.FMybatisTemplate;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/** AbstractConverter (names, export, refreshapi, the daily refresh) and DictConverter over a dict table. */
@SpringBootTest(classes = {ExampleApplication.class, SvcTestConfig.class})
class ConverterTest {
	@Autowired
	@Qualifier("StorageOperation")
	FMybatisTemplate template;
	@Autowired
	@Qualifier("JdbcTemplate")
	JdbcTemplate jdbc;
	ServiceSession session = SvcTestConfig.session();

	static class Colors extends AbstractConverter {
		int refreshed;

		@Override
		protected void refresh(ServiceSession session) {
			refreshed++;
			// The first rule has no ERP code; the second belongs to ERP code "E1".
			addConvRule("01", "Red");
			addConvRule("E1", "02", "Blue");
		}
	}

	@Test
	void abstractConverter() throws Exception {
		Colors colors = new Colors();
		// The first lookup triggers the first refresh, so refreshed is 1 afterwards.
		assertThat(colors.getName(session, "01")).isEqualTo("Red");
		// A blank ERP code still finds the rule added without one.
		assertThat(colors.getName(session, " ", "01")).isEqualTo("Red");
		assertThat(colors.export(session, "E1", "02")).isEqualTo("[02]Blue");
		// Code "09" has no rule, so the converter function only rewrites the code to "#09" and the
		// name part stays empty.
		assertThat(colors.export(session, "E1", "09", c -> "#" + c)).isEqualTo("[#09]");
		assertThat(colors.refreshed).isEqualTo(1);
		// refreshapi reloads even though data is loaded, taking refreshed to 2.
		assertThat(((JSONObject) colors.refreshapi(session, null).getData())).containsEntry("msg", "SUCCESS");
		assertThat(colors.refreshed).isEqualTo(2);
		Field last = AbstractConverter.class.getDeclaredField("lastRefreshTime");
		last.setAccessible(true);
		// With the last refresh set to yesterday, the next lookup reloads only once today's 05:00
		// has passed. At 06:00 the count goes to 3; at 04:30 it stays at 2. The second lookup
		// never reloads again.
		last.set(colors, LocalDateTime.now().minusDays(1));
		colors.getName(session, "01");
		boolean after5 = LocalDateTime.now().isAfter(LocalDateTime.of(LocalDate.now(), LocalTime.of(5, 0)));
		assertThat(colors.refreshed).isEqualTo(after5 ? 3 : 2);
		colors.getName(session, "01");
		assertThat(colors.refreshed).isEqualTo(after5 ? 3 : 2);
	}

	@Test
	void dictConverter() {
		jdbc.execute("DROP TABLE IF EXISTS svc_dict");
		jdbc.execute("CREATE TABLE svc_dict (id BIGINT PRIMARY KEY, entId BIGINT, dictCode VARCHAR(16), erpCode VARCHAR(16),"
				+ " itemCode VARCHAR(16), dictDatacnname VARCHAR(32))");
		// Row 4 belongs to enterprise 8 and row 3 to dict "size", so with enterprise 7 and dict
		// "color" only codes 01 and 02 resolve, and 03 gives an empty name.
		jdbc.execute("INSERT INTO svc_dict VALUES (1,7,'color','E1','01','Red'),(2,7,'color','E1','02','Blue'),"
				+ "(3,7,'size','E1','01','Big'),(4,8,'color','E1','03','Other')");
		DictConverter dict = new DictConverter(new SvcMapService(template, "svc_dict")) {
			@Override
			public String getDictCode() {
				return "color";
			}

			@Override
			protected String getKeyFieldName() {
				return "itemCode";
			}
		};
		assertThat(dict.getName(session, "E1", "01")).isEqualTo("Red");
		assertThat(dict.export(session, "E1", "02")).isEqualTo("[02]Blue");
		assertThat(dict.getName(session, "E1", "03")).isEmpty();
		// Drops the table so later tests start without it.
		jdbc.execute("DROP TABLE svc_dict");
	}
}
