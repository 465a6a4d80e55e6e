/*
 * Exercises FileProcessorUtils.parseFile on Excel sheets, delimited text and inline content, and
 * exportFile against a local HTTP server that plays a paged remote service. The server starts once
 * for the class on a free port, and every test builds its URLs from the shared base address. The
 * handler picks the rows of an answer by the page_no in the posted JSON, so an export that shows
 * all three rows must have asked for more than one page. Other paths return a tree of rows or a
 * failure code, which the tree and error checks rely on.
 */
package com.product.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.shiji.core.util.I18nUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** parseFile and exportFile, the pages served by a local HTTP server. */
@SpringBootTest(classes = com.example.ExampleApplication.class)
class FileProcessorUtilsTest {
	/**
	 * Shared by all tests of the class; startServer creates it and stopServer stops it.
	 */
	static HttpServer server;
	static String base;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Every request body is parsed as JSON, including on /err and /tree, where it is not
			// used.
			JSONObject req = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = ex.getRequestURI().getPath();
			String answer;
			if (path.equals("/err")) {
				// A non-zero returncode should make exportFile throw, with the data text as the
				// message.
				answer = "{\"returncode\":\"10000\",\"data\":\"remote failed\"}";
			} else if (path.equals("/tree")) {
				// P has the child C, which has the child G, and Q has no children; flattened with
				// each parent before its children, this gives P, C, G, Q.
				answer = "{\"returncode\":\"0\",\"data\":{\"rows\":[{\"code\":\"P\",\"kids\":[{\"code\":\"C\",\"kids\":[{\"code\":\"G\"}]}]},{\"code\":\"Q\"}]}}";
			} else {
				// page 1 holds two rows, page 2 one, page 3 none
				String rows = new String[]{"",
						"{\"code\":\"A\",\"name\":\"<b>&\",\"amount\":1.5,\"days\":[{\"day\":\"01-01\",\"qty\":1},{\"day\":\"01-02\",\"qty\":2}]},"
						+ "{\"code\":\"B\",\"name\":\"x\",\"amount\":2,\"days\":[{\"day\":\"01-01\",\"qty\":3},{\"day\":\"01-02\",\"qty\":4}]}",
						"{\"code\":\"C\",\"name\":\"y\",\"amount\":3,\"days\":[{\"day\":\"01-01\",\"qty\":5},{\"day\":\"01-02\",\"qty\":6}]}",
						""}[Math.min(req.getIntValue("page_no"), 3)];
				// page_no 1 returns A and B, page 2 returns C, page 3 and higher return nothing,
				// and a missing page_no reads as 0 and also returns nothing; total_results is
				// always 3.
				answer = "{\"returncode\":\"0\",\"data\":{\"rows\":[" + rows + "],\"total_results\":3}}";
			}
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			// The exact body length is declared so that the client reads a fixed-length response.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * Builds a title row and three data rows, each holding a string, a number, a date, a boolean,
	 * a blank cell and one extra cell, and returns the written bytes; the same builder serves both
	 * the .xls and the .xlsx workbook.
	 */
	private static byte[] sheetFile(Workbook wb) throws Exception {
		Sheet sheet = wb.createSheet();
		CellStyle dateStyle = wb.createCellStyle();
		// The date format makes the cell an Excel date, which parseFile should return as
		// yyyy-MM-dd HH:mm:ss text.
		dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
		sheet.createRow(0).createCell(0).setCellValue("title");
		for (int r = 1; r <= 3; r++) {
			Row row = sheet.createRow(r);
			row.createCell(0).setCellValue("name" + r);
			row.createCell(1).setCellValue(12.5 * r);
			// Row r gets second r, so row 1 holds 13:05:01.
			row.createCell(2).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 13:05:0" + r));
			row.getCell(2).setCellStyle(dateStyle);
			// Only row 1 is true, so the second parsed row has flag false.
			row.createCell(3).setCellValue(r == 1);
			row.createCell(4);
			row.createCell(5).setCellValue("skipped");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	@Test
	void parseFileReadsExcelTxtAndPlain() throws Exception {
		JSONObject excel = JSON.parseObject("{\"type\":\"excel\",\"cols\":\"name,num,when,flag,empty,<none>\",\"startRow\":1,\"endRow\":2}");
		for (Workbook wb : new Workbook[]{new HSSFWorkbook(), new XSSFWorkbook()}) {
			List<Map<String, Object>> rows = FileProcessorUtils.parseFile(excel, new ByteArrayInputStream(sheetFile(wb)));
			assertThat(rows).hasSize(2);
			assertThat(rows.get(0)).containsEntry("name", "name1").containsEntry("num", "12.5")
					.containsEntry("when", "2024-01-02 13:05:01").containsEntry("flag", true)
					.containsEntry("empty", "").doesNotContainKey("<none>");
			// Row 2 holds 12.5 × 2 = 25.0, which comes back as "25" without the trailing ".0",
			// while 12.5 keeps its fraction; booleans stay Boolean, and a blank cell gives "".
			assertThat(rows.get(1)).containsEntry("num", "25").containsEntry("flag", false);
		}

		// The bytes are GBK, so the txt type must decode them as GBK. The third line carries one
		// more field than the others.
		byte[] txt = "名称;数量\n甲;3\n乙;4;9\n丙;5".getBytes("GBK");
		List<Map<String, Object>> rows = FileProcessorUtils.parseFile(JSON.parseObject(
				"{\"type\":\"txt\",\"cols\":\"name,qty,extra\",\"separator\":\";\",\"startRow\":1,\"endRow\":2}"), new ByteArrayInputStream(txt));
		assertThat(rows).hasSize(2);
		// A line with fewer fields than cols maps the missing column to null; the longer second
		// line fills it with "9".
		assertThat(rows.get(0)).containsEntry("name", "甲").containsEntry("qty", "3").containsEntry("extra", null);
		assertThat(rows.get(1)).containsEntry("extra", "9");

		// The plain type reads its lines from "content", so no stream is passed; startRow 1 skips
		// the header line.
		JSONObject plain = JSON.parseObject("{\"type\":\"plain\",\"content\":\"name,qty\\nA,1\\nB,2\",\"separator\":\",\",\"startRow\":1}");
		assertThat(FileProcessorUtils.parseFile(plain, null)).hasSize(2).first()
				.isEqualTo(JSON.parseObject("{\"name\":\"A\",\"qty\":\"1\"}").getInnerMap());
		// After startRow is set to 0, the one-argument overload refuses the config with the
		// message for code 92003.
		plain.put("startRow", 0);
		assertThatThrownBy(() -> FileProcessorUtils.parseFile(plain)).hasMessage(I18nUtil.getMessage("92003"));
	}

	@Test
	void exportFileWritesExcelWithFooterAndTimeRangeHeader() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Columns are given as field=header pairs, and "amount|SUM" asks for a footer. The sheet
		// holds the title in row 0, the headers in row 1, A, B and C in rows 2 to 4 (gathered over
		// two pages), and the footer in row 5, where 1.5 + 2 + 3 = 6.5.
		FileProcessorUtils.exportFile("xls", base + "/page", "{}", "code=编号,amount=金额", "rows", "报表", "amount|SUM", null, null, out);
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
		assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("报表");
		assertThat(sheet.getRow(1).getCell(1).getStringCellValue()).isEqualTo("金额");
		assertThat(sheet.getRow(4).getCell(0).getStringCellValue()).isEqualTo("C");
		assertThat(sheet.getRow(5).getCell(0).getStringCellValue()).isEqualTo("合计:");
		assertThat(sheet.getRow(5).getCell(1).getNumericCellValue()).isEqualTo(6.5);

		out = new ByteArrayOutputStream();
		// "days.qty=#days.day" spreads the nested days list into one column per day, headed by the
		// day value and filled from qty. With two days, the columns are code, 01-01, 01-02,
		// amount, so row 3 (B) holds 4 under 01-02 and row 4 (C) holds amount 3.
		FileProcessorUtils.exportFile("xlsx", base + "/page", "{}", "code=编号,days.qty=#days.day,amount=金额", "rows", "报表", null, null, null, out);
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray()));
		assertThat(wb).isInstanceOf(XSSFWorkbook.class);
		sheet = wb.getSheetAt(0);
		assertThat(sheet.getRow(1).getCell(2).getStringCellValue()).isEqualTo("01-02");
		assertThat(sheet.getRow(1).getCell(3).getStringCellValue()).isEqualTo("金额");
		assertThat(sheet.getRow(2).getCell(0).getStringCellValue()).isEqualTo("A");
		assertThat(sheet.getRow(3).getCell(2).getNumericCellValue()).isEqualTo(4.0);
		assertThat(sheet.getRow(4).getCell(3).getNumericCellValue()).isEqualTo(3.0);
	}

	@Test
	void exportFileWritesTextFormatsTreesErrorsAndZip() throws Exception {
		String cols = "code=编号,name=名称";
		String[] outputs = new String[5];
		String[] types = {"txt", "json", "csv", "html", "xml"};
		for (int i = 0; i < types.length; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// This overload takes one argument fewer than the calls above. Output is read back as
			// GBK for csv, UTF-8 for html and the platform default otherwise, and each assertion
			// below depends on that choice.
			FileProcessorUtils.exportFile(types[i], base + "/page", "{}", cols, "rows", null, null, null, out);
			outputs[i] = new String(out.toByteArray(), types[i].equals("csv") ? "GBK" : types[i].equals("html") ? "UTF-8"
					: java.nio.charset.Charset.defaultCharset().name());
		}
		// txt separates fields with tabs, ends each line with CRLF and writes values without
		// escaping.
		assertThat(outputs[0]).isEqualTo("编号\t名称\r\nA\t<b>&\r\nB\tx\r\nC\ty\r\n");
		assertThat(JSON.parseArray(outputs[1])).extracting(o -> ((JSONObject) o).getString("code")).containsExactly("A", "B", "C");
		// csv ends each record with a single CR and adds a tab after every data value, but not
		// after the headers.
		assertThat(outputs[2]).startsWith("编号,名称\rA\t,<b>&\t\rB\t,x\t\r");
		// html escapes markup characters, so the raw "<b>&" never appears; xml escapes the same
		// way and uses the headers as element names.
		assertThat(outputs[3]).contains("<th>编号</th>", "<td>&lt;b&gt;&amp;</td>").doesNotContain("<b>&");
		assertThat(outputs[4]).contains("<rows>", "<编号>C</编号>", "<名称>&lt;b&gt;&amp;</名称>");
		ByteArrayOutputStream csv = new ByteArrayOutputStream();
		FileProcessorUtils.exportFile("csv", base + "/page", "{}", "code=编号,note=备注", "rows", null, null, null, csv);
		// A field missing from the rows gives an empty value that still carries its tab.
		assertThat(new String(csv.toByteArray(), "GBK")).startsWith("编号,备注\rA\t,\t\r");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With "1" and "kids" as the last two arguments, the nested rows come out flattened, each
		// parent before its children.
		FileProcessorUtils.exportFile("txt", base + "/tree", "{}", "code=编号", "rows", null, "1", "kids", out);
		assertThat(out.toString()).isEqualTo("编号\r\nP\r\nC\r\nG\r\nQ\r\n");

		// The remote returncode 10000 surfaces as an exception whose message is the remote data
		// text.
		assertThatThrownBy(() -> FileProcessorUtils.exportFile("txt", base + "/err", "{}", cols, "rows", null, null, null, new ByteArrayOutputStream()))
				.hasMessage("remote failed");

		out = new ByteArrayOutputStream();
		// zip writes one entry under the given name, holding the bytes of the stream.
		FileProcessorUtils.zip("a.txt", out, new ByteArrayInputStream("zipped".getBytes()));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		assertThat(zip.getNextEntry().getName()).isEqualTo("a.txt");
		assertThat(new String(zip.readAllBytes())).isEqualTo("zipped");
	}
}
