/*
 * Unit tests of BaseServiceImpl without Spring, using Item and Sub with public fields and
 * ItemService to fix the generic type. They cover parsing JSON text or objects into a bean, where
 * dotted keys fill nested beans, and onTypeConvert from strings to numbers, booleans and dates.
 * They also cover the onAssist helpers that copy map or bean values into a Mongo Update or a
 * JSONObject.
 */
package com.product.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Update;

/** BaseServiceImpl: bean parsing with dotted keys, type conversion, the onAssist helpers. */
class BaseServiceImplTest {
	public static class Sub {
		public int n;
		public String s;
	}

	public static class Item {
		public long qty;
		public boolean on;
		public Date day;
		public Sub sub;
		public String name;
	}

	static class ItemService extends BaseServiceImpl<Item> {
	}

	ItemService svc = new ItemService();

	@Test
	void parseAndConvert() throws Exception {
		StringBuffer out = new StringBuffer();
		// Strings become field types: '12' to long, 'Y' to true, a yyyy-MM-dd text to a Date, and
		// sub.n and sub.s build the Sub; with the last flag true the converted object is written
		// to out, where sub.n appears nested as the number 3.
		Item item = svc.baseParseBeanObject("{'qty':'12','on':'Y','day':'2024-01-02','sub.n':'3','sub.s':'x'}", Item.class, out, true);
		assertThat(item.qty).isEqualTo(12);
		assertThat(item.on).isTrue();
		assertThat(item.day).isEqualTo(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-02"));
		assertThat(item.sub.n).isEqualTo(3);
		assertThat(item.sub.s).isEqualTo("x");
		assertThat(JSON.parseObject(out.toString()).getJSONObject("sub")).containsEntry("n", 3);
		JSONObject flat = JSON.parseObject("{'sub.n':'4'}");
		// Given a JSONObject, a null buffer and false, the object itself is converted: its dotted
		// key stays flat but its value becomes the number 4.
		svc.baseParseBeanObject(flat, Item.class, null, false);
		assertThat(flat).containsEntry("sub.n", 4);

		// Empty text converts to zero, type names match in any case as full or short names, text
		// that fails to parse comes back unchanged, and 'n' reads as false.
		assertThat(svc.onTypeConvert("", "long")).isEqualTo(0L);
		assertThat(svc.onTypeConvert("5", "java.lang.integer")).isEqualTo(5);
		assertThat(svc.onTypeConvert("bad", "int")).isEqualTo("bad");
		assertThat(svc.onTypeConvert("n", "boolean")).isEqualTo(false);
		// A string of digits is read as epoch milliseconds, and a slashed date with T and Z is
		// parsed in the local time zone.
		assertThat(svc.onTypeConvert("1700000000000", "date")).isEqualTo(new Date(1700000000000L));
		assertThat(svc.onTypeConvert("2024/01/02T03:04:05Z", "date"))
				.isEqualTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05"));
	}

	@Test
	void assist() {
		Map<String, Object> map = new HashMap<>();
		map.put("qty", "7");
		map.put("name", "");
		map.put("on", "Y");
		Update update = new Update();
		// With no flags the value goes to $set converted to 7L, matching the long field qty.
		svc.onAssistMap(update, map, "qty");
		// The assertions fix the flag effects: the empty name with true,false lands in $unset, on
		// with true lands in $setOnInsert as true, and an absent key adds nothing.
		svc.onAssistMap(update, map, "name", true, false);
		svc.onAssistMap(update, map, "on", true);
		svc.onAssistMap(update, map, "absent");
		Item item = new Item();
		item.qty = 3;
		// The bean's qty, 3, lands in $set under the given target name q2.
		svc.onAssist(item, update, "x.qty", "q2", false, false);
		// The bean's null name also goes to $unset, under the same key as the map's empty name.
		svc.onAssist(item, update, "name", true, false);
		Document doc = update.getUpdateObject();
		assertThat((Document) doc.get("$set")).containsOnly(Map.entry("qty", 7L), Map.entry("q2", 3L));
		assertThat(((Document) doc.get("$unset")).keySet()).containsExactly("name");
		assertThat((Document) doc.get("$setOnInsert")).containsOnly(Map.entry("on", true));
		JSONObject row = new JSONObject();
		map.put("amount", "8");
		// Copying into a JSONObject renames amount to qty and stores "8" as 8L.
		svc.onAssistMap(row, map, "amount", "qty");
		assertThat(row).containsOnly(Map.entry("qty", 8L));
	}
}
