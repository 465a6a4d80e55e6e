/*
 * Static helpers that transform text and check password strength. The transforms come in
 * encode/decode pairs: stack-based reversal, substitution between the sSource and sTarget
 * alphabets (or CodeTableEncrypt when the user.password.rule.sign setting is "true"), and Base64
 * over UTF-8 bytes. The two ruler overloads scan a password against fixed character-class strings.
 * They track runs of repeated, ascending or descending positions, reject a password by throwing an
 * Exception whose message names the rule, and otherwise return true. No method keeps mutable state
 * between calls.
 */
package com.product.util;

import com.alibaba.druid.util.StringUtils;
import com.product.language.MessageSourceHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptUtils {

	private static final Logger loggerEncrypt = LoggerFactory.getLogger("encryptUtilsLogger");
	/**
	 * One commons-codec Base64 instance is shared by encoderBase64 and decoderBase64.
	 */
	private static final Base64 base64 = new Base64();
	
	/**
	 * Run length at which ruler rejects a password: three equal, ascending or descending rule
	 * positions in a row.
	 */
	private static final int sequenceCount = 3;
	/**
	 * Minimum number of character classes for ruler(String); ruler(String,String) requires one
	 * more, so three.
	 */
	private static final int crossCount = 2;
	
	/**
	 * Substitution alphabets for the default encoder and decoder: the character at index k of
	 * sSource maps to index k of sTarget, so 'A' (index 0) encodes to '0' and 'B' to '1'.
	 */
	private static final String sSource = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final String sTarget = "012WXhi73ABCDEYZabcdOPQRSTopqrjklmn56stu4UVefgFGHIJKLMN89vwxyz";

	/**
	 * Stack翻转字符串
	 * @param encoderText
	 * @return
	 */
	public static String reverseByStack(String encoderText){
		// Pushes every character, then pops them back into the same array, so "abc" becomes "cba";
		// null and empty input are returned unchanged.
		if (encoderText==null || encoderText.length()==0){
			return encoderText;
		}
		
		Stack<Character> strStack = new Stack<Character>();
		char[] chArray = encoderText.toCharArray();
		for (Character ch : chArray){		
			strStack.push(ch);
		}
		
		int len = encoderText.length();
		for (int i = 0; i<len;i++){
			chArray[i] = strStack.pop();
		}
		
		return new String(chArray);
	}
	
	/**
	 * Stack翻转字符串 加密算法
	 * @param encoderText
	 * @return
	 */
	public static String reverseEncoderByStack(String encoderText,final int enCoderLen){
		if (encoderText==null || encoderText.length()==0){
			return encoderText;
		}
		
		Stack<Character> stackAll = new Stack<Character>();
		List<Stack<Character>> stackList = new ArrayList<>();
		
		// enCoderLen sets how many stacks the characters are dealt into; a value above the text
		// length, or below 1, falls back to a single stack.
		int loopSize = enCoderLen;
		if (enCoderLen > encoderText.length()){
			loopSize = -1;
		}
		if (loopSize < 1){
			loopSize = 1;
		}
		
		for (int i = 0;i< loopSize;i++){
			stackList.add(new Stack<Character>());
		}
		
		char[] chArray = encoderText.toCharArray();
		int length = chArray.length;
		
		// Characters are dealt round-robin: position i goes to stack i % n, or to stackAll when
		// enCoderLen is not positive.
		for (int i = 0; i < length; i++ ){
			Character ch = chArray[i];
			
			Stack<Character> stack = stackAll;
			if (enCoderLen > 0){
				int index = i % stackList.size();
				stack = stackList.get(index);
			}
			
			stack.push(ch);
		}
		
		// Reading back uses the same round-robin order, so each stack returns its characters
		// last-in first-out; "abcdef" with enCoderLen 2 fills stacks a,c,e and b,d,f and yields
		// "efcdab", and with one stack the whole text is reversed.
		if (enCoderLen > 0){
			for (int i = 0; i < length; i++ ){
				int index = i % stackList.size();
				Stack<Character> stack = stackList.get(index);
				chArray[i] = stack.pop();
			}
		}
		else{
			for (int i = 0; i < length; i++ ){
				chArray[i] = stackAll.pop();
			}
		}
		
		return new String(chArray);
	}
	
	/**
	 * 字符串加密
	 * @param encodeText
	 * @param source
	 * @param target
	 * @return
	 */
	public static String encoder(String encodeText,String source,String target,boolean bitChange){
		// Builds the result one character at a time; characters absent from source are copied
		// through as they are, and without bitChange the character at index k of source becomes
		// the one at index k of target.
		String response = "";
		for (int i =0;i<encodeText.length();i++){
			// 1.按顺序取得每个字符
			String indexChr = encodeText.substring(i,i+1);
			// 2.按顺序取得每个字符在字符串source中的位置
			Integer indexPos = source.indexOf(indexChr);
			// 3.假如字符不在source中，没办法加密，直接拼接进响应文本
			if (indexPos < 0){
				response = response.concat(indexChr);
				continue;
			}
			
			// 4.结合多个特征值来决策如何选取加密字符:目前比较简单，用预置的某个特征值(如小标;或逻辑)来取得对应索引位置的字符
			if (bitChange){
				// The index moves only when indexPos + i + 2 exceeds target's length, and then
				// becomes indexPos + i - length + 1; with length 62, indexPos 61 at i 1 gives
				// newPos 62 and index 1, while indexPos 10 at i 0 stays 10.
				int newPos = indexPos + i; //new position
				if (newPos + 2 > target.length()){
					indexPos = newPos - target.length() + 1;
				}
			}
			response = response.concat(target.substring(indexPos,indexPos+1));
		}
		
		return response;
	}
	
	/**
	 * Plain table substitution with no position shift.
	 */
	public static String encoder(String encodeText,String source,String target){
		return encoder(encodeText,source,target,false);
	}
	
	/**
	 * 字符串解密
	 * @param encodedText
	 * @param source
	 * @param target
	 * @return
	 */
	public static String decoder(String encodedText,String source,String target,boolean bitChange){
		// Mirror of encoder: looks each character up in target and emits the character at the same
		// index of source, with the bitChange shift computed against source's length; unknown
		// characters pass through unchanged.
		String response = "";
		for (int i =0;i<encodedText.length();i++){
			// 1.按顺序取得每个字符
			String indexChr = encodedText.substring(i,i+1);
			// 2.按顺序取得每个字符在字符串target中的位置
			Integer indexPos = target.indexOf(indexChr);
			// 3.假如字符不在target中，没办法解密，直接拼接进响应文本
			if (indexPos < 0){
				response = response.concat(indexChr);
				continue;
			}
			
			// 4.结合多个特征值来决策如何选取解密字符:目前比较简单，用预置的某个特征值(如小标;或逻辑)来取得对应索引位置的字符
			if (bitChange){
				int newPos = indexPos + i; //new position
				if (newPos + 2 > source.length()){
					indexPos = newPos - source.length() + 1;
				}
			}
			response = response.concat(source.substring(indexPos,indexPos+1));
		}
		
		return response;
	}
	
	public static String decoder(String encodedText,String source,String target){
		return decoder(encodedText,source,target,false);
	}
	
	/**
	 * 字符串解密
	 * @param source
	 * @return
	 */
	public static String decoder(String source){
		// 计算加密规则 配置
		if ("true".equals(SpringContext.getEnvironmentVar("user.password.rule.sign"))){ // 配置开关--新加密规则  
			// Taken only when user.password.rule.sign reads exactly "true"; any other value falls
			// to the sSource/sTarget table below.
			String decodedText = CodeTableEncrypt.decodeByRule(source);    
			return decodedText;
		}
		else{
			// 原加密规则
			String decodedText = decoder(source,sSource,sTarget);
			return decodedText;
		}
	}
	
	/**
	 * 字符串加密
	 * @param source
	 * @return
	 */
	public static String encoder(String source){
		// Same switch as decoder(String), read on every call, so text encoded under one setting is
		// decoded by the other algorithm if the setting changes in between.
		if ("true".equals(SpringContext.getEnvironmentVar("user.password.rule.sign"))){ // 配置开关--新加密规则
			String encodedText = CodeTableEncrypt.encodeByRule(source); 						
			return encodedText;
		}
		else{
			// 原加密规则
			String encodedText = encoder(source,sSource,sTarget);
			return encodedText;
		}
	}
	
	/**
	 * Base64 加密
	 * @param source
	 * @return
	 */
	public static String encoderBase64(String source){
		String encodedText = "";
		try {
			// Text is turned into UTF-8 bytes first; if that charset is reported unsupported, the
			// raw text is returned behind the "*#06#_" marker instead of Base64.
			byte[] textByte = source.getBytes("UTF-8");
			encodedText = base64.encodeAsString(textByte);
		} catch (UnsupportedEncodingException uee) {
			encodedText = String.format("*#06#_%1$s",source);
		}
		return encodedText;
	}
	
	/**
	 * Base64 解密
	 * @param source
	 * @return
	 */
	public static String decoderBase64(String source){
		try {	
			// Decodes the Base64 input and reads the resulting bytes as UTF-8.
			byte[] textByte = base64.decode(source);
			String decodedText = new String(textByte,"UTF-8");
			return decodedText;
		} catch (UnsupportedEncodingException uee) {
			// Handles the marker that encoderBase64 writes in its fallback; any other input is
			// returned untouched.
			if (source.startsWith("*#06#_")){
				return source.substring(5);
			}
			return source;
		}	
	}
	
	
	/**
	 * 密码校验【英文大写、小写、数字、符号中至少用到两类】
	 * @param source
	 * @return
	 */
	public static boolean ruler(String source) throws Exception{
		// Null or empty passwords pass without any checks.
		if (StringUtils.isEmpty(source) ) {
			return true;
		}
		// Six rule strings, each paired by index with a label in tagList for the exception text;
		// rules 3 and 4 follow keyboard rows and columns and count only for runs, not for the
		// class tally.
		List<String> ruleList = Arrays.asList("ABCDEFGHIJKLMNOPQRSTUVWXYZ", // 0
											  "abcdefghijklmnopqrstuvwxyz", // 1
											  "0123456789",  // 2
											  "qwertyuiopasdfghjklzxcvbnm", // 3. 键盘连续
											  "qazwsxedcrfvtgbyhnujmikolp", // 4. 键盘连续
											  "!@#$%^&*()-=_+,./<>?;:{}[]"  // 5.
											  );
		List<String> tagList = Arrays.asList("连续大写字符","连续小写字符","连续数字","键盘横向连续字符","键盘纵向连续字符","键盘连续特殊字符");
		
		// Records, per rule index, whether any password character occurs in that rule string.
		Map<Integer, Boolean> crossMap = new HashMap<Integer, Boolean>();
		for (int i = 0; i< ruleList.size();i++){
			crossMap.put(i, false);
			String ruleText = ruleList.get(i);
			String tagName = tagList.get(i);
			// 初始
			Integer lastPos = -1;
			AtomicInteger inCrement = new AtomicInteger(0);
			AtomicInteger deCrement = new AtomicInteger(0);
			AtomicInteger duCrement = new AtomicInteger(0);
			
			// 1.按顺序取得密码字符串每个字符
			for (int j =0 ;j< source.length(); j++){
				String indexChr = source.substring(j,j+1);
				// 2.取得每个字符在规则字符串中的位置
				Integer indexPos = ruleText.indexOf(indexChr);
				// 3.判断字符串否存在于规则中
				if (indexPos >= 0){ //有存在
					crossMap.put(i, true); // 出现过就为对等，不管是什么规则，按index映射对应
				}
				// 3.根据规则集中的位置的变化来判断 是否存在跨区连续
				if (lastPos < 0){
					lastPos = indexPos;
					inCrement.addAndGet(-inCrement.get() + 1);
					deCrement.addAndGet(-deCrement.get() + 1);
					duCrement.addAndGet(-duCrement.get() + 1);
				}
				else {
					if (lastPos.equals(indexPos)){ //同相邻字符
						duCrement.incrementAndGet();
						inCrement.addAndGet(-inCrement.get() + 1);
						deCrement.addAndGet(-deCrement.get() + 1);
						lastPos = indexPos;
					}
					else if (lastPos.equals(indexPos - 1)){ //规则递增
						inCrement.incrementAndGet();
						deCrement.addAndGet(-deCrement.get() + 1);
						duCrement.addAndGet(-duCrement.get() + 1);
						lastPos = indexPos;
					}
					else if (indexPos >= 0 && lastPos.equals(indexPos + 1)){ // 规则递减
						deCrement.incrementAndGet();
						inCrement.addAndGet(-inCrement.get() + 1);
						duCrement.addAndGet(-duCrement.get() + 1);
						lastPos = indexPos;
					}
					else{ //不连续
						inCrement.addAndGet(-inCrement.get() + 1);
						deCrement.addAndGet(-deCrement.get() + 1);
						duCrement.addAndGet(-duCrement.get() + 1);
						lastPos = indexPos;
					}
				}
				// 4.规则 校验
				if (inCrement.get() >= sequenceCount || deCrement.get() >= sequenceCount || duCrement.get() >= sequenceCount){
					throw new Exception(String.format("校验规则:%1$s 连续增加:%2$d 连续减少:%3$d 连续重复:%4$d",tagName,inCrement.get(),deCrement.get(),duCrement.get()));
				}	
			}
		}
		
		// 4.至少包含两类字符(不计键盘连续规则)
		AtomicInteger crossInteger = new AtomicInteger(0);
		// Counts the classes seen among upper case, lower case, digits and symbols, skipping
		// keyboard rules 3 and 4; "Ab9" gives 3 and passes, while "abd" gives 1 and fails.
		crossMap.forEach((key,value) -> {
			
			if (key != 3 && key != 4 && value){
				crossInteger.getAndIncrement();
			}
		});
		
		if(crossInteger.get() < EncryptUtils.crossCount){
			throw new Exception("校验规则:不满足同时包含(大写、小写、数字、特殊字符)");
		}
		
		return true;
	}
	
	/**
	 * 密码校验
	 * @param source
	 * @return
	 */
	public static boolean ruler(String source,String lang) throws Exception{
		if (StringUtils.isEmpty(source) ) {
			return true;
		}
		
		loggerEncrypt.debug("ruler lang:{}",lang);
		// Length must be 8 to 20 characters, checked before any character scan.
		if(source.length() < 8){
			loggerEncrypt.debug("ruler Exception:{}","EncryptUtils50005");
			String message = MessageSourceHelper.getMessageWithDefault("EncryptUtils50005", "校验规则:密码长度要求最少8位", lang, new Object[] {});
			throw new Exception(message);
		}
		
		if(source.length() > 20){
			loggerEncrypt.debug("ruler Exception:{}","EncryptUtils500011");
			String message = MessageSourceHelper.getMessageWithDefault("EncryptUtils500011", "校验规则:密码长度不能多于20位", lang, new Object[] {});
			throw new Exception(message);
		}
		
		// Three classes: letters of either case in one string, digits, and symbols; a character
		// outside all three belongs to no class.
		List<String> ruleList = Arrays.asList("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", // 0
											  "0123456789",  // 1
											  "!@#$%^&*()-=_+,./<>?;:{}[]"  // 2.
											  );
		// Labels are localized for lang and fill placeholder {0} of the repeat message, with the
		// run length as {1}.
		List<String> tagList = Arrays.asList(MessageSourceHelper.getMessageWithDefault("EncryptUtils50006", "重複字母", lang, new Object[] {}),
											 MessageSourceHelper.getMessageWithDefault("EncryptUtils50007", "重複數字", lang, new Object[] {}),
											 MessageSourceHelper.getMessageWithDefault("EncryptUtils50008", "重複符號", lang, new Object[] {}));
		
		Map<Integer, Boolean> crossMap = new HashMap<Integer, Boolean>();
		for (int i = 0; i< ruleList.size();i++){
			crossMap.put(i, false);
			String ruleText = ruleList.get(i);
			String tagName = tagList.get(i);
			// 初始
			Integer lastPos = -1;
			AtomicInteger inCrement = new AtomicInteger(0);
			AtomicInteger deCrement = new AtomicInteger(0);
			AtomicInteger duCrement = new AtomicInteger(0);
			
			// 1.按顺序取得密码字符串每个字符
			for (int j =0 ;j< source.length(); j++){
				String indexChr = source.substring(j,j+1);
				// 2.取得每个字符在规则字符串中的位置
				Integer indexPos = ruleText.indexOf(indexChr);
				// 3.判断字符串否存在于规则中
				if (indexPos >= 0){ //有存在
					crossMap.put(i, true); // 出现过就为对等，不管是什么规则，按index映射对应
				}
				// 3.根据规则集中的位置的变化来判断 是否存在跨区连续
				if (lastPos < 0){
					lastPos = indexPos;
					inCrement.addAndGet(-inCrement.get() + 1);
					deCrement.addAndGet(-deCrement.get() + 1);
					duCrement.addAndGet(-duCrement.get() + 1);
				}
				else {
					if (lastPos.equals(indexPos)){ //同相邻字符
						duCrement.incrementAndGet();
						inCrement.addAndGet(-inCrement.get() + 1);
						deCrement.addAndGet(-deCrement.get() + 1);
						lastPos = indexPos;
					}
					else if (lastPos.equals(indexPos - 1)){ //规则递增
						inCrement.incrementAndGet();
						deCrement.addAndGet(-deCrement.get() + 1);
						duCrement.addAndGet(-duCrement.get() + 1);
						lastPos = indexPos;
					}
					else if (lastPos.equals(indexPos + 1)){ // 规则递减
						deCrement.incrementAndGet();
						inCrement.addAndGet(-inCrement.get() + 1);
						duCrement.addAndGet(-duCrement.get() + 1);
						lastPos = indexPos;
					}
					else{ //不连续
						inCrement.addAndGet(-inCrement.get() + 1);
						deCrement.addAndGet(-deCrement.get() + 1);
						duCrement.addAndGet(-duCrement.get() + 1);
						lastPos = indexPos;
					}
				}
				// 4.规则 校验
				if (duCrement.get() >= sequenceCount){
					String message = MessageSourceHelper.getMessageWithDefault("EncryptUtils50009", "新密碼不能使用多於: {1} 個 {0}", lang, new Object[] {tagName,duCrement.get()});
					throw new Exception(message);
				}	
			}
		}
		
		// 4.每个类型都要有字符
		AtomicInteger crossInteger = new AtomicInteger(0);
		crossMap.forEach((key,value) -> {
			if (value){
				crossInteger.getAndIncrement();
			}
		});
		
		// Every class must appear, since crossCount + 1 is 3: "Passw0rd!" passes, while
		// "Password1" lacks a symbol and fails.
		if(crossInteger.get() < (EncryptUtils.crossCount + 1)){
			String message = MessageSourceHelper.getMessageWithDefault("EncryptUtils50010", "校验规则:不满足同时包含(字母、数字、特殊字符)", lang, new Object[] {});
			throw new Exception(message);
		}
		
		return true;
	}
	/**
	 * Prints the default decoding of a sample string, which reads the rule switch through
	 * SpringContext as decoder(String) does.
	 */
	public static void main(String[] args){
		System.out.println(decoder("xzyL"));
		
	}
}
