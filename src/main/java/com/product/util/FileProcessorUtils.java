package com.product.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.shiji.core.util.I18nUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.springframework.util.StringUtils;

public class FileProcessorUtils {

	/**
	 * 处理上传的文件
	 * @param jsonparam 解析参数
	 * @param in 文件输入流
	 * @return
	 * @throws Exception 
	 */
	public static List<Map<String,Object>> parseFile(JSONObject jsonparam,InputStream in) throws Exception{
		// type selects the parser; a missing type throws NullPointerException at the first equals
		// below.
		String type = jsonparam.getString("type");
		String cols = jsonparam.getString("cols");//要解析的字段
		// getIntValue yields 0 when the key is absent, so by default parsing starts at the first
		// row.
		int sheetIndex = jsonparam.getIntValue("sheetIndex");//要解析的sheet索引，从0开始
		int startRow = jsonparam.getIntValue("startRow");//从哪一行开始解析，从0开始
		// Kept as Integer so that an absent key stays null, which each parser reads as "no last
		// row"; when present, the bound is inclusive.
		Integer endRow = jsonparam.getInteger("endRow");//到哪一行结束解析，从0开始
		// The separator is passed to String.split, so it is read as a regular expression: a
		// separator such as "|" must arrive escaped as "\\|".
		String separator = jsonparam.getString("separator") == null ? "\t" : jsonparam.getString("separator");//文本文本内容分隔符
		String content = jsonparam.getString("content");//文本文本内容
		
		// Stays null when type matches none of the three values, so callers get null rather than
		// an empty list.
		List<Map<String,Object>> result = null;
		if(type.equals("excel")){result = parseExcel(cols,sheetIndex,startRow,endRow,in);}	//excel解析
		if(type.equals("txt")){result = parseTxt(cols,separator,startRow,endRow,in);}		//txt解析
		if(type.equals("plain")){result = parsePlain(content,separator,startRow,endRow);}	//直接解析文本内容
		
		return result;
	}
	
	/**
	 * Shortcut for pasted text: it has no stream and always goes to parsePlain, whose first line
	 * supplies the field names. Because startRow defaults to 0 when absent and parsePlain rejects
	 * 0, the caller must send a startRow of at least 1.
	 */
	public static List<Map<String,Object>> parseFile(JSONObject jsonparam) throws Exception{
		int startRow = jsonparam.getIntValue("startRow");//从哪一行开始解析，从0开始
		Integer endRow = jsonparam.getInteger("endRow");//到哪一行结束解析，从0开始
		String separator = jsonparam.getString("separator") == null ? "\t" : jsonparam.getString("separator");//文本文本内容分隔符
		String content = jsonparam.getString("content");//文本文本内容
		
		return parsePlain(content,separator,startRow,endRow);	//直接解析文本内容
	}
	
	/**
	 * Reads one sheet through WorkbookFactory, so both .xls and .xlsx input are accepted, and maps
	 * cell i of each row to the i-th name in cols. Rows that were never created in the sheet are
	 * skipped rather than turned into empty maps, so a list index does not always equal the sheet
	 * row number.
	 */
	private static List<Map<String,Object>> parseExcel(String cols,int sheetIndex,int startRow,Integer endRow,InputStream in) throws Exception{
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		
		try{
			Workbook wb = WorkbookFactory.create(in);
	        Sheet sheet = wb.getSheetAt(sheetIndex);
	        String[] fieldArr = cols.split(",");//excel字段标签数组
	        
			Map<String,Object> dataMap = null;
			Row row = null;
	        Cell cell = null;
	        
	        int lastRowNum = sheet.getLastRowNum();//最后一行的行号
	        // Counting from 0 rather than from startRow keeps both bounds in sheet row numbers;
	        // startRow 1 with endRow 3 yields sheet rows 1, 2 and 3.
	        for(int currentRowNum = 0;currentRowNum <= lastRowNum;currentRowNum++){
	        	if(currentRowNum < startRow) continue;//从第几行开始解析
	        	if(endRow != null && currentRowNum > endRow) return result;//解析的行数
	        	
	        	row = sheet.getRow(currentRowNum);
	        	
	        	if(row != null){
	        		// Only true when cols consists of commas alone, because split drops trailing
	        		// empty strings; then nothing is parsed.
	        		if(fieldArr.length == 0) return result;
	        		
	        		dataMap = new HashMap<String, Object>();
	    			for(int i = 0;i < fieldArr.length;i++){
	    				if(fieldArr[i].equals("<none>")) continue;//<none>代表该列不需要导出
	            		
	    				// getLastCellNum is one past the last cell index, so an index below it can
	    				// still hit a gap, which gives a null cell; keys at or beyond it get null.
	    				if(i < row.getLastCellNum()){
	    					cell = row.getCell(i);
	    					Object value = null;
	    					
	    					if(cell == null){//没有内容
	    						dataMap.put(fieldArr[i], value);
	    					}else{
		    					// Formula cells fall to the default branch and become empty
		    					// strings; their cached result is not read.
		    					switch(cell.getCellType()) {
		    			            case Cell.CELL_TYPE_NUMERIC: // 数字
		    			            	// Dates are recognised by the cell's number format, not by
		    			            	// the value, and are converted with the JVM default time
		    			            	// zone before formatting.
		    			            	if (DateUtil.isCellDateFormatted(cell)) {
		    			            		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    			            		value = sdf.format(DateUtil.getJavaDate(cell.getNumericCellValue())).toString();
		    			            	}else{
		    			            		// Up to four decimals, no grouping and no trailing
		    			            		// zeros: 12.0 becomes "12" and 3.14159 becomes
		    			            		// "3.1416".
		    			            		DecimalFormat df = new DecimalFormat("#.####");
		    			            		value = df.format(cell.getNumericCellValue());
		    			            	}
		    			                break;
		    			                
		    			                
		    			            case Cell.CELL_TYPE_STRING:  // 字符串
		    			                value = cell.getStringCellValue();
		    			                break;
		    			                
		    			            case Cell.CELL_TYPE_BLANK:// 空值
		    			                value = "";
		    			                break;
		    			                
		    			            case Cell.CELL_TYPE_BOOLEAN: // Boolean
		    			                // Booleans stay Boolean objects; every other branch yields
		    			                // a String.
		    			                value = cell.getBooleanCellValue();
		    			                break;
		    			                
		    			            case Cell.CELL_TYPE_ERROR: // 故障
		    			                // Error cells get a fixed placeholder text instead of
		    			                // their error code.
		    			                value = "非法字符";
		    			                break;
		    			                
		    			            default:// 公式等其他类型
		    			            	value = "";
		    			        }
		    					
		    					dataMap.put(fieldArr[i], value);
	    					}
	    				}else{
	    					dataMap.put(fieldArr[i], null);
	    				}
	        		}
	        		// A map is added for every present row, even when all of its cells are blank.
	        		result.add(dataMap);
	        	}
	        }
	        
		}catch(Exception e){
			// Wraps every failure, including a bad sheetIndex, in a plain Exception whose text
			// comes from I18nUtil with the original message as its argument; the original
			// exception is not attached as the cause.
			throw new Exception(I18nUtil.getMessage("92001", new Object[]{e.getMessage()}));
		}
        
		return result;
	}
	
	/**
	 * Reads the stream as GBK text line by line and splits each line by the separator, mapping
	 * positions to the names in cols as parseExcel does, except that every value stays a String.
	 * An empty line gives the first key "" and every later key null.
	 */
	private static List<Map<String,Object>> parseTxt(String cols,String separator,int startRow,Integer endRow,InputStream in) throws Exception{
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		BufferedReader reader = null;
		
		// The input must be GBK-encoded; the encoding is not detected.
		String charset = "gbk";
		Map<String,Object> dataMap = null;
		try{
			reader = new BufferedReader(new InputStreamReader(in,charset));
			
			String lineStr = null;
			int currentRow = -1;
			while ((lineStr = reader.readLine()) != null) {
            	// currentRow starts at -1 and is pre-incremented, so the first line is row 0,
            	// which matches parseExcel's numbering.
            	if(++currentRow < startRow) continue;//从第几行开始解析
            	if(endRow != null && currentRow > endRow) return result;//解析的行数
            	
            	// cols is split again on every line; the result is the same each time.
            	String[] fieldArr = cols.split(",");//excel字段标签数组
            	// split drops trailing empty strings, so "a\tb\t\t" gives two values and the later
            	// fields get null rather than "".
            	String[] valueArr = lineStr.split(separator);
            	
	    		if(fieldArr.length == 0) return result;
	    		
	    		dataMap = new HashMap<String, Object>();

	    		for (int i = 0; i < fieldArr.length; i++) {
	    			
					if(fieldArr[i].equals("<none>")) continue;//<none>代表该列不需要导出
					
					if(i > valueArr.length-1){
						//字段数多余值的个数
						dataMap.put(fieldArr[i], null);
					}else{
						dataMap.put(fieldArr[i], valueArr[i]);
					}
	    		}
	    		
	    		result.add(dataMap);
            }
        }catch(Exception e){
			// Same wrapping as in parseExcel, with its own message code.
			throw new Exception(I18nUtil.getMessage("92002", new Object[]{e.getMessage()}));
		}finally{
			// Closing the reader also closes the caller's stream.
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Parses text sent in the request. The first line always supplies the field names, split by
	 * the same separator, and data rows are mapped to them by position, as in parseTxt. If reading
	 * or splitting fails partway, the rows collected so far are returned.
	 */
	private static List<Map<String,Object>> parsePlain(String content,String separator,int startRow,Integer endRow) throws Exception{
		// Row 0 is the header line, so with startRow 1 the data starts on the second line. content
		// must be non-null, because getBytes below runs outside the try.
		if(startRow == 0) throw new Exception(I18nUtil.getMessage("92003"));
		
		String charset = "gbk";//utf-8,gbk
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		
		// The text is round-tripped through GBK bytes so that BufferedReader.readLine can split it
		// on \n, \r or \r\n; characters that GBK cannot encode become '?'.
		InputStream in = new ByteArrayInputStream(content.getBytes(charset));
		
		BufferedReader reader = null;
		Map<String,Object> dataMap = null;
		try{
			reader = new BufferedReader(new InputStreamReader(in,charset));
			
			String[] fieldArr = null;
			String lineStr = null;
			int currentRow = -1;
			boolean isHeadLine = false;
			
			while ((lineStr = reader.readLine()) != null) {
				currentRow ++;
            	// The header is captured before the range checks, so it is read even though
            	// startRow skips it; endRow therefore counts the header as row 0.
            	if(!isHeadLine){
            		isHeadLine = true;
            		fieldArr = lineStr.split(separator);//首行作为字段标签数组
            	}
            	if(currentRow < startRow) continue;//从第几行开始解析
            	if(endRow != null && currentRow > endRow) return result;//解析的行数
            	
            	String[] valueArr = lineStr.split(separator);
            	
	    		// fieldArr comes from the header line; it is empty only when that line consists of
	    		// separators alone.
	    		if(fieldArr.length == 0) return result;
	    		
	    		dataMap = new HashMap<String, Object>();

	    		for (int i = 0; i < fieldArr.length; i++) {
	    			
					if(fieldArr[i].equals("<none>")) continue;//<none>代表该列不需要导出
					
					if(i > valueArr.length-1){
						//字段数多余值的个数
						dataMap.put(fieldArr[i], null);
					}else{
						dataMap.put(fieldArr[i], valueArr[i]);
					}
	    		}
	    		
	    		result.add(dataMap);
            }
        }catch(Exception e){
        	//解析出错时返回已解析的数据
        }finally{
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 处理数据导出
	 * @param type excel|txt|json|csv|html|xml
	 * @param url 接口基础地址
	 * @param jsonparam 接口参数
	 * @param cols 导出字段,格式:code=模板字段名称,code=模板字段名称 例 channelcode=渠道编号
	 * @param tname 对应的json对象名称
	 * @param header 头部标题
	 * @param istree 是否为树形结构
	 * @param childname 树形子节点名称
	 * @param os 文件输出流
	 * @throws Exception 
	 */
	public static void exportFile(String type,String url,String jsonparam,String cols,String tname,String header,String istree,String childname,OutputStream os) throws Exception {
		//分页读取接口数据生成文件内容
		exportFile(type, url, jsonparam, cols, tname, header, null, istree, childname, os);
	}
	
	/**
	 * 支持表尾合计
	 * @param type
	 * @param url
	 * @param jsonparam
	 * @param cols
	 * @param tname
	 * @param header
	 * @param footer 尾部合计，固定：合计，格式：fieldlabel|function,fieldlabel|function 例 res_number|SUM,res_number|AVERAGE 说明fieldlabel为字段标签，function 是函数 SUM|AVERAGE|MAX|MIN
	 * @param istree
	 * @param childname
	 * @param os
	 * @throws Exception 
	 */
	public static void exportFile(String type,String url,String jsonparam,String cols,String tname,String header,String footer,String istree,String childname,OutputStream os) throws Exception {
		//分页读取接口数据生成文件内容
		JSONObject jsonParam = JSONObject.parseObject(jsonparam);
		
		// pageNo starts at 1 and pageSize is fixed at 10000 rows per request; the tree branch
		// ignores both and makes a single call.
		int pageNo = 1;
		int pageSize = 10000;
		
		// Rows from every page, or every tree node, are gathered before any writing starts, so the
		// whole export is held in memory.
		JSONArray allDataList = new JSONArray();
		boolean hasNext = true;
		
		//分页请求接口数据
		if(istree != null && istree.equals("1")){
			//树形结构
			String response = RestBaseUtils.onHttpPost(url, null, jsonparam, String.class);
			// The response must be a JSON object with data and returncode. A non-zero returncode
			// turns data, cast to String, into the exception text; an absent returncode counts as
			// success.
			JSONObject result = JSONObject.parseObject(response);
			Object data = result.get("data");
			String returncode = result.getString("returncode");
			if(returncode != null && !returncode.equals("0")){
				throw new Exception((String)data);
			}
			
			// tname names the array inside data; with tname "channels", data.channels is read.
			JSONArray dataList = ((JSONObject)data).getJSONArray(tname);
			
			//递归添加数据到list
			fillTreeDataToList(dataList, childname, allDataList);
		}else{
			//普通列表结构
			while(hasNext){
				// page_no and page_size are written into the caller's parameters on each round, so
				// any values the caller sent are overridden.
				jsonParam.put("page_no", pageNo);
				jsonParam.put("page_size", pageSize);
				jsonparam = jsonParam.toJSONString();
				
				String response = RestBaseUtils.onHttpPost(url, null, jsonparam, String.class);
				JSONObject result = JSONObject.parseObject(response);
				
				Object data = result.get("data");
				String returncode = result.getString("returncode");
				if(returncode != null && !returncode.equals("0")){
					throw new Exception((String)data);
				}
				
				JSONArray dataList = ((JSONObject)data).getJSONArray(tname);
				// Only whether total_results is present matters, not its value: present means ask
				// for the next page, absent means stop after this one. The loop also stops at the
				// first empty or missing page; 25000 rows with total_results present take pages 1,
				// 2 and 3 plus a fourth request that comes back empty.
				Object total_results = ((JSONObject)data).get("total_results");
				if(dataList == null || dataList.isEmpty()){
					hasNext = false;
				}else{
					allDataList.addAll(dataList);
					
					if(total_results == null){
						hasNext = false;
					}else{
						//存在下一页
						pageNo++;
					}
				}
			}
		}
		
		//excel格式需要单独处理，其他格式忽视掉头部标题和尾部合计
		if(type.equals("xls") || type.equals("xlsx")){
			// The type values here are "xls" and "xlsx", unlike parseFile's "excel".
			exportExcel(type,cols,header,footer,allDataList,os);
		}else{
			// An unknown type falls through every branch: nothing is written and os stays open.
			if(type.equals("txt")){exportTxt(cols,allDataList,os);}					//txt格式
			else if(type.equals("json")){exportJson(allDataList,os);}			//json格式
			else if(type.equals("csv")){exportCsv(cols,allDataList,os);}			//csv格式
			else if(type.equals("html")){exportHtml(cols,allDataList,os);}				//html格式
			else if(type.equals("xml")){exportXml(cols,tname,allDataList,os);}			//xml格式
		}
	}
	
	/**
	 * Flattens a tree depth-first in pre-order, adding each node before its children, so parent A
	 * with children B and C, followed by sibling D, yields A, B, C, D. Nodes keep their own child
	 * arrays, and a node without childname ends the recursion because getJSONArray returns null
	 * for it.
	 */
	private static void fillTreeDataToList(JSONArray dataList,String childname,JSONArray allDataList) {
		if(dataList != null){
			for (Object obj : dataList) {
				JSONObject jsonobj = (JSONObject)obj;
				JSONArray children = jsonobj.getJSONArray(childname);
				
				allDataList.add(jsonobj);
				
				fillTreeDataToList(children,childname,allDataList);
			}
		}
	}

	/**
	 * 导出excel
	 * @param type
	 * @param cols
	 * @param header
	 * @param footer
	 * @param result
	 * @param os
	 * @throws IOException
	 */
	public static void exportExcel(String type,String cols,String header,String footer,JSONArray result,OutputStream os) throws IOException{
		//初始化工作簿
		Workbook wb = null;
		// HSSF produces .xls, limited to 65536 rows per sheet, and XSSF produces .xlsx; any other
		// type throws before anything is written.
		if(type.equals("xls")){wb = new HSSFWorkbook();}
		else if(type.equals("xlsx")){wb = new XSSFWorkbook();}
		else throw new IOException(I18nUtil.getMessage("92004"));
		
		//处理数据
		writeExcel(wb,result,cols,header,footer);
		
		try {
			// os is flushed and closed even when writing fails.
			wb.write(os);
		} finally{
			os.flush();
			os.close();
		}
	}
	
	/**
	 * Writes tab-separated text: a first line of display names from cols, then one line per record
	 * with values in cols order, each line ending in CRLF. Every cols entry must have the
	 * "code=name" form, or reading index 1 throws.
	 */
	private static void exportTxt(String cols,JSONArray result,OutputStream os) throws IOException {
		StringBuffer buf = new StringBuffer();//new line:\r\n
		
		String[] headArr = cols.split(",");
		int totalColsNum = headArr.length;
		String[] codeArr = new String[totalColsNum];
		String[] nameArr = new String[totalColsNum];
		
		//写文字头部字段标签
		boolean isAppend = false;
		for(int j = 0;j < totalColsNum;j++){
			// "channelcode=Code" gives channelcode for the lookup and Code for the title; a name
			// containing "=" is cut off at that sign.
			String[] codeNameArr = headArr[j].split("=");
			codeArr[j] = codeNameArr[0];//设置数据列的对应的code
			nameArr[j] = codeNameArr[1];//设置数据列的名称
			
			// isAppend puts a tab before every column except the first, so no tab trails a line.
			if(isAppend){
				buf.append("\t");
			}else{
				isAppend = true;
			}
			buf.append(nameArr[j]);
		}
		buf.append("\r\n");
		
		//写入数据循环
		if(result != null && !result.isEmpty()){
			for (Object o : result) {
				isAppend = false;
				JSONObject jo = (JSONObject)o;
				//添加数据到各列
				for(int i = 0;i < totalColsNum;i++){
					Object value = jo.get(codeArr[i]);
					
					if(isAppend){
						buf.append("\t");
					}else{
						isAppend = true;
					}
					
					if(value != null){
						// Non-string values go through String.valueOf, so nested objects appear as
						// their JSON text.
						buf.append(value);
					}else{
						buf.append("");
					}
				}
				buf.append("\r\n");
			}
		}
		
		try {
			// getBytes without a charset uses the platform default encoding.
			os.write(buf.toString().getBytes());
		} finally {
			os.flush();
			os.close();
		}
	}
	
	/**
	 * A null or empty result writes zero bytes rather than "[]".
	 */
	private static void exportJson(JSONArray result,OutputStream os) throws IOException {
		StringBuffer buf = new StringBuffer();
		
		if(result != null && !result.isEmpty()){
			buf.append(result.toJSONString());
		}
		
		try {
			os.write(buf.toString().getBytes());
		} finally {
			os.flush();
			os.close();
		}
	}
	
	/**
	 * Writes comma-separated GBK text: a line of header names, then one line per record, each line
	 * ending in a lone carriage return.
	 */
	private static void exportCsv(String cols,JSONArray result,OutputStream os) throws IOException {
		String charset = "gbk";
		
		String[] headArr = cols.split(",");
		int totalColsNum = headArr.length;
		String[] codeArr = new String[totalColsNum];
		String[] nameArr = new String[totalColsNum];
		
		BufferedWriter writer = null;
		try{
			writer = new BufferedWriter(new OutputStreamWriter(os, charset), 1024);
    		
			//写文字头部字段标签
			boolean isAppend = false;
			for(int j = 0;j < totalColsNum;j++){
				String[] codeNameArr = headArr[j].split("=");
				codeArr[j] = codeNameArr[0];//设置数据列的对应的code
				nameArr[j] = codeNameArr[1];//设置数据列的名称
				
				if(isAppend){
					writer.append(",");
				}else{
					isAppend = true;
				}
				writer.append(nameArr[j]);
				
			}
			writer.append("\r");
			
			//写入数据循环
			if(result != null && !result.isEmpty()){
				for (Object o : result) {
					JSONObject jo = (JSONObject)o;
					isAppend = false;
					//添加数据到各列
					for(int i = 0;i < totalColsNum;i++){
						String value = jo.getString(codeArr[i]);// getString将数字自动转成了字符串
						
						if(isAppend){
							writer.append(",");
						}else{
							isAppend = true;
						}
						// Every value is followed by a tab: a record with 12 and "abc" becomes
						// "12\t,abc\t". Values are not quoted.
						writer.append(value == null ? "" : value).append("\t");
					}
					writer.append("\r");
				}
			}
		}finally{
			// writer is null only when the GBK writer could not be created; in that case os is
			// still flushed and closed below.
			if(writer != null){
				writer.flush();
				writer.close();
			}
			os.flush();
			os.close();
		}
	}
	
	/**
	 * Builds a complete HTML page holding one table, with header cells from the names in cols and
	 * one row per record, then writes it as UTF-8 to match the meta tag. Numbers are
	 * right-aligned, strings whose start parses as a "yyyy-MM-dd hh:mm:ss" date are centred, and
	 * all text passes through escapeHtml.
	 */
	private static void exportHtml(String cols,JSONArray result,OutputStream os) throws IOException {
		StringBuffer buf = new StringBuffer();//new line:\r\n
		buf.append("<html>").append("\r\n");
		buf.append("\t<head>").append("\r\n");
		buf.append("\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">").append("\r\n");
		buf.append("\t\t<title>导出内容</title>").append("\r\n");
		buf.append("\t</head>").append("\r\n");
		buf.append("\t<body>").append("\r\n");
		buf.append("\t\t<table border=\"1\" align=\"center\" cellpadding=\"4\" cellspacing=\"0\" style=\"font-size:13px\">").append("\r\n");
		
		String[] headArr = cols.split(",");
		int totalColsNum = headArr.length;
		String[] codeArr = new String[totalColsNum];
		String[] nameArr = new String[totalColsNum];
		
		//写文字头部字段标签
		buf.append("\t\t\t<tr>").append("\r\n");
		for(int j = 0;j < totalColsNum;j++){
			String[] codeNameArr = headArr[j].split("=");
			codeArr[j] = codeNameArr[0];//设置数据列的对应的code
			nameArr[j] = codeNameArr[1];//设置数据列的名称
			
			buf.append("\t\t\t\t<th>").append(escapeHtml(nameArr[j])).append("</th>").append("\r\n");
		}
		buf.append("\t\t\t</tr>").append("\r\n");
	
		//写入数据循环
		if(result != null && !result.isEmpty()){
			for (Object o : result) {
				
				JSONObject jo = (JSONObject)o;
				
				buf.append("\t\t\t<tr>").append("\r\n");
				//添加数据到各列
				for(int i = 0;i < totalColsNum;i++){
					Object value = jo.get(codeArr[i]);
					
					if(value instanceof Number){
						// Numbers are appended unescaped, since their text holds no markup
						// characters.
						buf.append("\t\t\t\t<td align=\"right\">").append(value);
					}else if(value instanceof String){
						// parse reads only from the start of the string and the format is lenient,
						// so trailing text after a matching prefix still counts; the parsed value
						// is discarded and only chooses the alignment.
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
						try{
							df.parse((String)value);
							buf.append("\t\t\t\t<td align=\"center\">").append(escapeHtml(value));
						}catch (Exception ex) {
							buf.append("\t\t\t\t<td>").append(escapeHtml(value));
						}
					}else if(value != null) {
						buf.append("\t\t\t\t<td>").append(escapeHtml(value));
					}else{
						buf.append("\t\t\t\t<td>").append("");
					}
					buf.append("</td>").append("\r\n");
				}
				buf.append("\t\t\t</tr>").append("\r\n");
			}
		}
		buf.append("\t\t</table>").append("\r\n");
		buf.append("\t</body>").append("\r\n");
		buf.append("</html>");
		
		PrintStream ps = null;
		try {
			ps = new PrintStream(os, false, "UTF-8");
			// println adds a line separator after the closing html tag.
			ps.println(buf);
		} finally {
			os.flush();
			os.close();
		}
	}
	
	/**
	 * Replaces the five characters that are special in HTML text and attribute values with
	 * entities, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null value yields the text
	 * "null" through String.valueOf.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds a dom4j document with root data, one child named tname per record, and under it one
	 * element per column, named by the display name from cols and holding the value as text, or
	 * empty text when the value is missing. Because display names become element names, they must
	 * be valid XML names.
	 */
	private static void exportXml(String cols,String tname,JSONArray result,OutputStream os) throws IOException {
    	//初始化
        Document doc = DocumentHelper.createDocument();//创建根节点
        Element rootEle =doc.addElement("data");
        
        Element childEle = null;
        Element sonEle = null;
    	
		String[] headArr = cols.split(",");
		int totalColsNum = headArr.length;
		String[] codeArr = new String[totalColsNum];
		String[] nameArr = new String[totalColsNum];
		
		//获取数据的字段属性名称
		for(int j = 0;j < totalColsNum;j++){
			String[] codeNameArr = headArr[j].split("=");
			codeArr[j] = codeNameArr[0];//设置数据列的对应的code
			nameArr[j] = codeNameArr[1];//设置数据列的名称
		}
       
		//写入数据循环
		if(result != null && !result.isEmpty()){
			for (Object o : result) {
				JSONObject jo = (JSONObject)o;
				//根据数据名称创建该元素的子元素
				childEle = rootEle.addElement(tname);
				
				//添加数据到各列
				for(int i = 0;i < totalColsNum;i++){
					// getString turns numbers and nested objects into text.
					String value = jo.getString(codeArr[i]);
					
					sonEle = childEle.addElement(nameArr[i]);
					if(value != null) {
						sonEle.setText(value);
					}else{
						sonEle.setText("");
					}
				}
			}
		}
		
		XMLWriter writer = null;
		try {
			/** 将document中的内容写入输出流中 */
			writer = new XMLWriter(os, OutputFormat.createPrettyPrint());
			writer.setEscapeText(true);// 设置是否转义，默认使用转义字符
			writer.write(doc);
		} finally {
			if(writer != null){
				writer.flush();
				writer.close();
			}
			os.flush();
			os.close();
		}
	}
	
	/**
	 * Writes all of in into os as a ZIP archive holding one entry named filename, copying 2048
	 * bytes at a time. On success both streams are closed, and closing zipOut finishes the archive
	 * and closes os.
	 */
	public static void zip(String filename,OutputStream os,InputStream in) throws IOException{
		BufferedInputStream bis = new BufferedInputStream(in);
		
		// 创建zip压缩输出流
		ZipOutputStream zipOut = new ZipOutputStream(os);
		
		ZipEntry entry = new ZipEntry(filename);
		zipOut.putNextEntry(entry);
		
		int size;//每次循环读取的字节长度  
		byte[] buff = new byte[2048];//每次读取出来的内容存放的临时变量  
		
		// 开始读取文件中的字节并将其写入压缩输出流中  
		while ((size = bis.read(buff, 0, buff.length)) != -1) {
			zipOut.write(buff, 0, size);
		}
		bis.close();  
		zipOut.flush();  
		zipOut.closeEntry();// 完成zip压缩包  
		zipOut.close();
	}
	
	/**
	 * Lays out Sheet1 as an optional title row, the label row or rows, the data rows, then an
	 * optional footer of formulas. A cols spec containing @, #, | or . selects the custom layout,
	 * where labels can span several rows and one entry can expand into many columns; otherwise
	 * each code=name entry is one column. A label such as "Qty." alone is enough to switch
	 * layouts.
	 */
	private static void writeExcel(Workbook wb,JSONArray result,String cols,String header,String footer){
		int sheetNo = 1;
		Sheet sheet = wb.createSheet("Sheet"+sheetNo);
		sheet.setDefaultColumnWidth(15);//设置该表的全部列默认宽度
		
		//创建字体
		Font headFont = wb.createFont();
		headFont.setBoldweight(Font.BOLDWEIGHT_BOLD);//粗体显示
		headFont.setFontHeightInPoints((short) 16);//设置字体大小
		
		Font titleFont = wb.createFont();
		titleFont.setBoldweight(Font.BOLDWEIGHT_BOLD);//粗体显示
		
		//定义数据的 字段对应code 字段对应名称
		String[] headArr = cols.split(",");
		String[] fields = new String[headArr.length];
		String[] titles = new String[headArr.length];
		for (int j = 0; j < headArr.length; j++) {
			String[] codeNameArr = headArr[j].split("=");
			fields[j] = codeNameArr[0];//设置数据列的对应的code
			// fields keeps the codes for the footer lookup; here an entry without "=" gets an
			// empty title.
			titles[j] = codeNameArr.length == 1 ? "" : codeNameArr[1];//设置数据列的名称
		}

		//写入数据
		int startRow = 0;
		
		//创建头部标题式样
		CellStyle headStyle = wb.createCellStyle();
		headStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);//垂直居中
		headStyle.setFont(headFont);
		CellStyle titleStyle = wb.createCellStyle();
		titleStyle.setAlignment(CellStyle.ALIGN_CENTER);
		titleStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);//垂直居中
		titleStyle.setFont(titleFont);
		
		// calcStartRow is the 0-based index of the first data row under a single label row;
		// writeFootLine adds 1 to it to get the 1-based row number used in formulas.
		int calcStartRow = 0;
		
		if(cols.contains("@") || cols.contains("#") || cols.contains("|") || cols.contains(".")){
			//写入自定义时间范围表头标题
			startRow = writeCustomHeadLine(header,sheet,headArr,startRow,headStyle);
			calcStartRow = startRow + 1;
			//写入自定义时间范围表头字段标签及数据
			writeCustomTimeRangeDataLine(wb,result,sheetNo,sheet,headArr,startRow,titleStyle,header);
		}else{
			//写入表头标题
			startRow = writeHeadLine(header,sheet,headArr,startRow,headStyle);
			calcStartRow = startRow + 1;
			//写入表头字段标签及数据
			writeDataLine(wb,result,sheetNo,sheet,headArr,startRow,titleStyle);
		}
		
		//写入尾部合计
		if(!StringUtils.isEmpty(footer)) {
			// The footer names columns by code, and those codes are looked up in fields.
			writeFootLine(wb,sheet,footer,fields,calcStartRow);
		}
	}
	
	/**
	 * 写入表头标题
	 * @param header
	 * @param sheet
	 * @param headArr
	 * @param startRow
	 * @param headStyle
	 * @return
	 */
	private static int writeHeadLine(String header,Sheet sheet,String[] headArr,
			int startRow,final CellStyle headStyle){
		// The title goes in row startRow and is merged across every column of cols; 5 columns with
		// startRow 0 merge A1:E1.
		if(!StringUtils.isEmpty(header)) {
			//创建头部标题
			Row row = sheet.createRow(startRow);
			Cell cell = row.createCell(0);
			
			cell.setCellValue(header);
			cell.setCellStyle(headStyle);
			CellRangeAddress mergedRegion = new CellRangeAddress(startRow, startRow, 0, headArr.length-1);
			sheet.addMergedRegion(mergedRegion);
			
			startRow++;//标题之后的下一行
		}
		// Returns the row for the labels: unchanged without a title, one lower with one.
		return startRow;
	}
	
	/**
	 * 写入尾部合计
	 * @param sheet
	 * @param footer fieldlabel|function,fieldlabel|function，
	 * 例：fieldlabel标签|计算函数 = SUM|AVERAGE(平均数)|COUNT|MAX|MIN
	 * 例：sum(res_number|SUM)
	 * @param heads
	 */
	private static void writeFootLine(Workbook wb,Sheet sheet,String footer,String[] heads,Integer startRowNum) {
		// The footer row goes directly below the sheet's last row. Each "code|FUNC" pair puts FUNC
		// over that column's data; res_number|sum in the third column, with data at indexes 2 to
		// 9, yields SUM(C3:C10) in row index 10.
		if(!StringUtils.isEmpty(footer)) {
			int lastRowNum = sheet.getLastRowNum();//最后一行的行号
			Row row = sheet.createRow(lastRowNum + 1);
			Cell cell = row.createCell(0);
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cell.setCellValue("合计:");
			
			String[] fields = footer.split(",");
			for (String str : fields) {
				// An entry without "|" throws ArrayIndexOutOfBoundsException on the next line.
				String field = str.split("\\|")[0];
				String funcMethod = str.split("\\|")[1];
				
				int colNumber = getCalcCellColNumber(field,heads);
				// Codes that are not in cols are skipped without notice.
				if(colNumber >= 0) {
					String colName = getColumnName(colNumber + 1);
					Cell calcCell = row.createCell(colNumber);
					calcCell.setCellType(Cell.CELL_TYPE_NUMERIC);
					// The function name is upper-cased, so "sum" and "SUM" act the same; the range
					// runs from the first data row to the last row above the footer.
					String func = String.format("%1$s(%2$s:%3$s)", funcMethod.toUpperCase(), colName + (startRowNum+1), colName  + (lastRowNum+1));
					calcCell.setCellFormula(func); // Sum a column: sum(A4:A6)

					FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
					new CellReference(calcCell.getRowIndex(), calcCell.getColumnIndex());
					// evaluateInCell replaces the formula with its computed value, so the saved
					// cell holds a number, not a live formula.
					Cell evaluatedCell = evaluator.evaluateInCell(calcCell);

	        	    System.out.println("Sum result is " + evaluatedCell.getNumericCellValue());
				}
			}
		}
	}
	
	/**
	 * Returns the index of the first exact, case-sensitive match, or -1.
	 */
	private static int getCalcCellColNumber(String field,String[] fields){
		for (int i = 0; i < fields.length; i++) {
			if(fields[i].equals(field)) return i;
		}
		return -1;
	}
	
	/**
	 * Converts a 1-based column number to Excel letters in bijective base 26. For 28, modulo 1
	 * gives "B" and the dividend becomes (28-1)/26 = 1; then modulo 0 gives "A", so the result is
	 * "AB". Zero or a negative number gives an empty string.
	 */
	public static String getColumnName(int columnNumber) {
		String columnName = "";
	 
		int dividend = columnNumber;
		int modulo;
	 
		while (dividend > 0) {
			modulo = (dividend - 1) % 26;
			columnName = Character.toString((char) (65 + modulo)) + columnName;
			dividend = (dividend - modulo) / 26;    
		}
	 
		return columnName;
	}
	
	private static String getFirstCell(){
		return null;
	}
	
	private static String getLastCell(){
		return null;
	}
	
	/**
	 * 写入表头字段标签及数据
	 * @param wb
	 * @param result
	 * @param sheetNo
	 * @param sheet
	 * @param headArr 定义数据的 字段对应code 字段对应名称
	 * @param startRow
	 * @param titleStyle
	 */
	private static void writeDataLine(Workbook wb,JSONArray result,int sheetNo,Sheet sheet,String[] headArr,int startRow,final CellStyle titleStyle){
		Cell cell = null;
		
		// Writes one label row at startRow, then one row per record below it, keeping value types
		// through setCell. When the running row index reaches a multiple of 65536, a new sheet
		// (Sheet2, Sheet3 and so on) is started at row 0 without labels, which keeps .xls output
		// within its row limit.
		int totalColsNum = headArr.length;
		//创建一个列标签行
		Row row = sheet.createRow(startRow);
		
		String[] codeArr = new String[totalColsNum];
		//写入字段名称标签
		for(int j = 0;j < totalColsNum;j++){
			cell = row.createCell(j);//创建一个列标签单元格
			
			String[] codeNameArr = headArr[j].split("=");
			codeArr[j] = codeNameArr[0];//设置数据列的对应的code
			// Requires the code=name form; an entry without "=" fails here.
			cell.setCellValue(codeNameArr[1]);//设置数据列的名称
			
			cell.setCellStyle(titleStyle);//定义单元格样式
		}
		
		//写入数据
        int maxnum = 65536;
		if(result != null && !result.isEmpty()){
			startRow++;
			for (Object o : result) {
				JSONObject jo = (JSONObject)o;
				
				//创建一个新的数据行
				row = sheet.createRow(startRow);
				
				//添加数据到各列
				for(int i = 0;i < totalColsNum;i++){
					cell = row.createCell(i);//创建一个数据单元格
					
					Object value = jo.get(codeArr[i]);
					
					setCell(cell,value);
					
				}
				
				startRow++;
				// With a title in row 0 and labels in row 1, data fills rows 2 to 65535 of Sheet1,
				// and the next record goes to row 0 of Sheet2.
				if (startRow > 0 && startRow % maxnum == 0){
                    sheetNo++;
                    sheet = wb.createSheet("Sheet"+sheetNo);
                    sheet.setDefaultColumnWidth(15);
                    startRow = 0;
                }
				
			}
		}
	}
	
	/**
	 * 写入自定义表头标题
	 * @param header
	 * @param sheet
	 * @param headArr
	 * @param startRow
	 * @param headStyle
	 * @return
	 */
	private static int writeCustomHeadLine(String header,Sheet sheet,String[] headArr,
			int startRow,final CellStyle headStyle){
		// Same as writeHeadLine except that the title is not merged here;
		// writeCustomTimeRangeDataLine merges it later, once the expanded column count is known.
		if(!StringUtils.isEmpty(header)) {
			//创建头部标题
			Row row = sheet.createRow(startRow);
			Cell cell = row.createCell(0);
			
			cell.setCellValue(header);
			cell.setCellStyle(headStyle);
			
			startRow++;//标题之后的下一行
		}
		
		return startRow;
	}
	
	/**
	 * 写入自定义时间范围表头字段标签及数据
	 * @param wb
	 * @param result
	 * @param sheetNo
	 * @param sheet
	 * @param headArr
	 * @param startRow
	 */
	private static void writeCustomTimeRangeDataLine(Workbook wb,JSONArray result,int sheetNo,Sheet sheet,String[] headArr,int startRow,final CellStyle titleStyle,String header){
		// Writes nothing, not even labels, when result is null or empty, because the labels for
		// "#list.prop" entries are read from the first record's list.
		if(result != null && !result.isEmpty()){
			Row row = null;
			Cell cell = null;
			
			int totalColsNum = headArr.length;
			//创建一个列标签行
			row = sheet.createRow(startRow);
			
			String[] codeArr = new String[totalColsNum];
			int oldStartRow = startRow;
			//写入字段名称标签
			int timeRangeFieldCount = 0;//自定义时间范围字段个数，动态的，需要处理掉
			
			int startCol = 0;
			List<Integer> colIndexList = new ArrayList<Integer>();
			//定义合并行数
			int mergedTitleRowCount = 1;
			
			for(int j = 0;j < totalColsNum;j++){
				String[] codeNameArr = headArr[j].split("=");
				codeArr[j] = codeNameArr[0];//设置数据列的对应的code
				
				//恢复原始值
				startRow = oldStartRow;
				
				// A name with "@" stacks its parts in successive rows of one column starting at
				// oldStartRow, so "Sales@Qty" puts Sales above Qty; mergedTitleRowCount keeps the
				// deepest stack.
				if(codeNameArr[1].contains("@")) {// 返回的自定义时间范围字段标题
					String[] splitColNameArr = codeNameArr[1].split("@");
					if(mergedTitleRowCount < splitColNameArr.length) {
						mergedTitleRowCount = splitColNameArr.length;
					}
					for (String colName : splitColNameArr) {
						if(sheet.getRow(startRow) == null){
							row = sheet.createRow(startRow);
						}else{
							row = sheet.getRow(startRow);
						}
						
						// A part with "|" places several labels side by side in that row; a
						// "#list.prop" piece expands into one label per element of the first
						// record's list, taken from each element's prop.
						if(colName.contains("|")){ // 表头标题辅助
							String[] colNameArr = colName.split("\\|");
							JSONArray propDataArr = null;
							for(int p = 0;p < colNameArr.length;p++){ 
								if(colNameArr[p].startsWith("#")){
									String col = colNameArr[p].substring(1);
									
									if(col.contains(".")){
										//循环对象
										JSONObject resultData = result.getJSONObject(0);
										
										String[] propArr = col.split("\\.");
										Object propData = resultData.get(propArr[0]);
										
										if(propData != null && propData instanceof JSONArray){
											propDataArr = resultData.getJSONArray(propArr[0]);
											
											if(propDataArr != null){
												for (Object obj : propDataArr) {
													JSONObject o = (JSONObject)obj;
													timeRangeFieldCount++;
													
													cell = row.createCell(startCol);
													cell.setCellValue(o.getString(propArr[1]));
													cell.setCellStyle(titleStyle);
													
													startCol++;
												} 
											} 
										}
									}
								}else{
									cell = row.createCell(startCol);
									cell.setCellValue(colNameArr[p]);
									cell.setCellStyle(titleStyle);
								}
								
							}
							
							//合并第一行支持的自定义时间标签标题							
							//合并行
							if(propDataArr != null && propDataArr.size()>0){
								// Merges the top label row over the columns that were just
								// expanded from the list.
								CellRangeAddress mergedRegion = new CellRangeAddress(oldStartRow, oldStartRow, startCol-propDataArr.size(), startCol);
								sheet.addMergedRegion(mergedRegion);
							}
						}else{
							//表头后续正常显示标题
							cell = row.createCell(startCol);
							cell.setCellValue(colName);
							cell.setCellStyle(titleStyle);
						}
						startRow++;
					}
				} else if (codeNameArr[1].startsWith("#")) { // 自定义时间范围字段标题
					// A name starting with "#" on its own expands into one label per element of
					// the first record's list, all in the current label row.
					String col = codeNameArr[1].substring(1);
					if(col.contains(".")){
						//循环对象
						JSONObject resultData = result.getJSONObject(0);
						
						JSONArray propDataArr = null;
						String[] propArr = col.split("\\.");
						Object propData = resultData.get(propArr[0]);
						
						if(propData != null && propData instanceof JSONArray){
							propDataArr = resultData.getJSONArray(propArr[0]);
							
							if(propDataArr != null){
								for (Object obj : propDataArr) {
									JSONObject o = (JSONObject)obj;
									timeRangeFieldCount++;
									
									cell = row.createCell(startCol);
									cell.setCellValue(o.getString(propArr[1]));
									cell.setCellStyle(titleStyle);
									
									startCol++;
								} 
							} 
						}
					}
					// startCol ends one past the last expanded label; stepping back cancels the
					// startCol++ at the end of the loop, so the next entry starts right after
					// them. With an empty list, the entry takes no column at all.
					startCol--;//标签列之后不留空列，与数据列对齐
					startRow++;
				} else {
					cell = row.createCell(startCol);
					cell.setCellValue(codeNameArr[1]);
					cell.setCellStyle(titleStyle);
					// Plain labels are remembered so they can be merged down through every label
					// row.
					colIndexList.add(startCol);
				}
				startCol++;
			}
			
			// With mergedTitleRowCount 2 and labels starting in row 1, each plain label is merged
			// over rows 1 and 2, and the title in row 0 is merged across all columns, expanded
			// ones included.
			if(mergedTitleRowCount > 1) {
				CellRangeAddress mergedRegion = null;
				for (Integer colIndex : colIndexList) {
					mergedRegion = new CellRangeAddress(oldStartRow, oldStartRow+mergedTitleRowCount-1, colIndex, colIndex);
					sheet.addMergedRegion(mergedRegion);
				}
				
				if(!StringUtils.isEmpty(header)) {
					// headArr.length + timeRangeFieldCount - 1 adds the expanded labels to the one
					// column counted per entry.
					mergedRegion = new CellRangeAddress(oldStartRow-1, oldStartRow-1, 0, headArr.length+timeRangeFieldCount-1);
					sheet.addMergedRegion(mergedRegion);
				}
			}
			
			//写入数据
			startRow = oldStartRow + mergedTitleRowCount;
	        final int MAX_ROW_NUM = 65536;
			if(result != null && !result.isEmpty()){
				for (Object o : result) {
					startCol = 0;
					JSONObject jo = (JSONObject)o;
					
					//创建一个新的数据行
					row = sheet.createRow(startRow);
					Object value = null;
					
					//添加数据到各列
					for(int i = 0;i < totalColsNum;i++){
						// Data codes follow the label syntax: "|" joins several codes into
						// consecutive columns, and "list.prop" writes one cell per list element of
						// the current record, so later column positions depend on each record's
						// list length.
						if(codeArr[i].contains("|")){
							String[] codes = codeArr[i].split("\\|");
							for(int p = 0;p < codes.length;p++){ 
								if(codes[p].contains(".")){
									String[] propArr = codes[p].split("\\.");
									Object propData = jo.get(propArr[0]);
									
									if(propData != null && propData instanceof JSONArray){
										JSONArray propDataArr = (JSONArray)propData;
										
										for (Object obj : propDataArr) {
											JSONObject jsonobj = (JSONObject)obj;
											
											value = jsonobj.get(propArr[1]);
											cell = row.createCell(startCol);//创建一个数据单元格
											setCell(cell,value);
											startCol++;
										}
									}
								}else{
									value = jo.get(codes[p]);
									
									cell = row.createCell(startCol);//创建一个数据单元格
									setCell(cell,value);
									startCol++;
								}
							}
						}else if(codeArr[i].contains(".")) {
							//循环对象
							String[] propArr = codeArr[i].split("\\.");
							Object propData = jo.get(propArr[0]);
							
							if(propData != null && propData instanceof JSONArray){
								JSONArray propDataArr = (JSONArray)propData;
								
								for (Object obj : propDataArr) {
									JSONObject jsonobj = (JSONObject)obj;
									
									value = jsonobj.get(propArr[1]);
									cell = row.createCell(startCol);//创建一个数据单元格
									setCell(cell,value);
									startCol++;
								}
							}
						}else{
							value = jo.get(codeArr[i]);
							
							cell = row.createCell(startCol);//创建一个数据单元格
							setCell(cell,value);
							startCol++;
						}
					}
					
					startRow++;
					// Same sheet rollover as in writeDataLine.
					if (startRow > 0 && startRow % MAX_ROW_NUM == 0){
	                    sheetNo++;
	                    sheet = wb.createSheet("Sheet"+sheetNo);
	                    sheet.setDefaultColumnWidth(15);
	                    startRow = 0;
	                }
					
				}
				
				startCol++;
			}
		}
	}

	/**
	 * Numbers are written as doubles, strings as text, and Date as text formatted with 12-hour
	 * "hh" hours and no AM/PM marker. Null and any type other than Number, Date, String and
	 * Boolean leave the cell empty, since no branch matches them.
	 */
	private static void setCell(Cell cell,Object value) {
		if (value instanceof Number) {
			cell.setCellValue(((Number)value).doubleValue());
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
		}
		
		if (value instanceof Date) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			String date = df.format((Date)value);
			cell.setCellValue(date);
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
		}

		if (value instanceof String) {
			cell.setCellValue((String)value);
			cell.setCellType(Cell.CELL_TYPE_STRING);
		}

		if (value instanceof Boolean) {
			cell.setCellValue(((Boolean)value).toString());
			cell.setCellType(Cell.CELL_TYPE_BOOLEAN);
		}
	}
	
	public static void main(String[] args) {
		int a = 5000;
		
		a = add(a);
		System.out.println(a);
	}
	
	public static int add(int a) {
		a ++;
		System.out.println(a);
		return a;
	}
}
