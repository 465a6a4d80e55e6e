/*
 * Builds and checks license strings that tie a validity window and a payload to an enterprise code
 * and name. Each onEncoder method validates its inputs and hashes "entCode#entName" with MD5Util.
 * Most of them then wrap that hash in a JSON payload with grant data, and all pass the result to
 * encoder. encoder prefixes two yyyyMMdd dates, then runs a table substitution and a reordering
 * step from EncryptUtils. Each onDecoder method recomputes the same hash and calls decoder, which
 * undoes those steps in reverse order, compares the stored hash and returns the dates plus any
 * grant fields. Every public entry point has a twin taking a locale, which only changes how
 * messages are produced.
 */
package com.product.util;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ExpertReponse;
import com.shiji.core.util.I18nUtil;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and share the logger, the two substitution tables and one date formatter.
 * Generation and verification stay consistent only while these stay unchanged.
 */
public class LicenseGenerate {

    /**
     * Logs under a fixed name rather than by class, so its level is configured under that name. At
     * debug level, encoder and decoder write the text before and after each transformation step.
     */
    private static final Logger loggerLicense = LoggerFactory.getLogger("encryptUtilsLogger");

    /**
     * Source alphabet passed together with sTarget to EncryptUtils.encoder and
     * EncryptUtils.decoder. Both directions pass the same pair, so editing either string makes
     * licenses issued before the edit fail to verify.
     */
    private final static String sSource = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final static String sTarget = "012WXhi73ABCDEYZabcdOPQRSTopqrjklmn56stu4UVefgFGHIJKLMN89vwxyz";
    /**
     * Fixed eight-character date pattern. decoder slices the plaintext at offsets 8 and 16, so
     * this pattern's length fixes that layout. One instance is shared by every call.
     */
    private static final DateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");

    /**
     * 生成证书
     *
     * @param encoderText
     * @param isBase64
     * @param startDate
     * @param endDate
     * @return
     */
    public static ExpertReponse<Boolean, String> encoder(String encoderText, boolean isBase64, Date startDate, Date endDate) {
        // Produces the license string. The plaintext is startDate then endDate (each eight digits,
        // or 00000000 when null) followed by the payload, which is optionally Base64-encoded
        // first. That plaintext is substituted through sSource/sTarget and then passed through
        // reverseEncoderByStack with argument 2. Example: with both dates null and a payload P of
        // n characters, the plaintext is sixteen zeros followed by P, n+16 characters long. The
        // result code is always true and the license is in the value.
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        //组装加密明文
        StringBuffer buffer = new StringBuffer();
        //生成日期
        if (startDate != null) {
            // The dates must stay first and fixed-width, because decoder reads start and end by
            // position rather than by a delimiter.
            buffer.append(dateFormatter.format(startDate));
        } else {
            // Placeholder for an open start; decoder turns it into the day of verification.
            buffer.append("00000000");
        }
        if (endDate != null) {
            buffer.append(dateFormatter.format(endDate));
        } else {
            // Placeholder for an open end; decoder replaces it with a fixed far-future date.
            buffer.append("00000000");
        }
        // Base64 is applied to the payload only, not to the date prefix. decoder must therefore be
        // called with the same isBase64 flag, or the payload it extracts will not match.
        if (isBase64) {
            encoderText = EncryptUtils.encoderBase64(encoderText);
        }
        buffer.append(encoderText);
        //加密前
        String encodeBefore = buffer.toString();
        //开始加密
        String encodeAfter = EncryptUtils.encoder(encodeBefore, sSource, sTarget, false);
        // The debug line records the full plaintext, including the payload, next to its
        // substituted form.
        loggerLicense.debug(String.format("加密前:%1$s 加密后:%2$s", encodeBefore, encodeAfter));
        // The reordering step runs after substitution. decoder makes the same call with the same
        // argument first, before reversing the substitution, so the order of these two steps must
        // match on both sides.
        String responseText = EncryptUtils.reverseEncoderByStack(encodeAfter, 2);
        loggerLicense.debug(String.format("换位前:%1$s 换位后:%2$s", encodeAfter, responseText));
        response.setCode(true);
        response.setValue(responseText);
        return response;
    }

    /**
     * Reverses encoder and checks the license against encodeAfter, the hash the caller expects.
     * With withGrant false, the whole decoded payload is the value compared. With withGrant true,
     * the payload is parsed as JSON, every field is copied into the caller's grantMap, and
     * encoderKey names the field whose string value is compared. On a match, licenseMap gets
     * startDate and endDate as Date objects and the response is marked successful. On a mismatch
     * only an error is set, though grantMap and licenseMap may already hold payload fields.
     */
    public static ExpertReponse<Boolean, Map<String, Object>> decoder(String license, String encodeAfter, String encoderKey, boolean isBase64, boolean withGrant, Map<String, Object> grantMap) throws ParseException, UnsupportedEncodingException {
        ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
        Map<String, Object> licenseMap = new HashMap<>();
        // licenseMap is attached before decoding, so callers see the same map instance whether or
        // not the check passes.
        response.setValue(licenseMap);
        //解密
        String encodedText = EncryptUtils.reverseEncoderByStack(license, 2);
        loggerLicense.debug(String.format("换位前:%1$s 换位后:%2$s", license, encodedText));
        // The substitution is undone only after the reordering step, mirroring encoder in reverse
        // order.
        String originalText = EncryptUtils.decoder(encodedText, sSource, sTarget, false);
        loggerLicense.debug(String.format("解密前:%1$s 解密后:%2$s", encodedText, originalText));
        // The plaintext must be at least 16 characters; a shorter one makes substring throw
        // StringIndexOutOfBoundsException, which this method does not catch. The first eight
        // characters are the start date and the next eight the end date.
        String sStartDate = originalText.substring(0, 8);
        String sEndDate = originalText.substring(8, 16);
        // Everything after offset 16 is the payload, Base64-encoded when the issuing side passed
        // isBase64 true.
        String encoderText = originalText.substring(16);
        if (isBase64) {
            encoderText = EncryptUtils.decoderBase64(encoderText);
        }
        if (withGrant) {
            // fastjson throws a runtime exception when the payload is not valid JSON. Only the
            // terminal verifiers below catch it; the other callers let it propagate.
            JSONObject paramsMap = JSON.parseObject(encoderText);
            // grantMap is filled before the hash comparison, so it holds the payload fields even
            // when verification fails. The onDecoder methods read grantList and identify from it.
            grantMap.putAll(paramsMap);
            // Example: with encoderKey "encodeText" and payload {"encodeText":"abc",...},
            // encoderKey becomes "abc" and is compared with encodeAfter below. If the field is
            // absent, the literal name "encodeText" is compared instead.
            if (paramsMap.containsKey(encoderKey)) {
                encoderKey = paramsMap.getString(encoderKey);
            }
            // Keys equal to "grantList" or to encoderKey, as it stands after the lookup above, are
            // kept out of licenseMap. The grant list reaches callers through grantMap instead.
            List<String> skipList = Arrays.asList("grantList", encoderKey);
            // The loop walks all of grantMap, not just the parsed payload, so entries the caller
            // put there beforehand are copied into licenseMap too.
            grantMap.forEach((key, val) -> {
                if (!skipList.contains(key)) {
                    licenseMap.put(key, val);
                }
            });
        } else {
            // Without grant parsing, the payload itself must equal encodeAfter and the encoderKey
            // passed in is ignored, which is why the enterprise verifiers pass null.
            encoderKey = encoderText;
        }
        // encodeAfter must not be null because equals is called on it. A match is what ties the
        // license to the entCode#entName pair the caller hashed.
        if (encodeAfter.equals(encoderKey)) {
            // An open start becomes the day of verification, so for such licenses the returned
            // startDate moves with each call.
            if ("00000000".equals(sStartDate)) {
                sStartDate = dateFormatter.format(new Date());
            }
            if ("00000000".equals(sEndDate)) {
                sEndDate = "30000101";
            }
            // Parsing uses the shared formatter. A date slice it cannot parse throws
            // ParseException to the caller, and the onDecoder methods turn that into a format
            // error.
            Date startDate = dateFormatter.parse(sStartDate);
            Date endDate = dateFormatter.parse(sEndDate);
            licenseMap.put("startDate", startDate);
            licenseMap.put("endDate", endDate);
            response.setSuccessful(true);
        } else {
            // On a mismatch the response is not marked successful. The debug line records both
            // date slices and the whole decoded plaintext.
            response.setError("许可证不正确!");
            loggerLicense.debug(String.format("start:%1$s end:%2$s check:%3$s", sStartDate, sEndDate, originalText));
        }
        return response;
    }

    /**
     * Same steps and results as the six-argument decoder; only the mismatch message differs, being
     * looked up through I18nUtil under a message key for the given locale. The localized onDecoder
     * twins rely on the two decoders behaving alike, so any change to one flow belongs in both.
     */
    public static ExpertReponse<Boolean, Map<String, Object>> decoder(String license, String encodeAfter, String encoderKey, boolean isBase64, boolean withGrant, Map<String, Object> grantMap, String locale) throws ParseException, UnsupportedEncodingException {
        ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
        Map<String, Object> licenseMap = new HashMap<>();
        response.setValue(licenseMap);
        //解密
        String encodedText = EncryptUtils.reverseEncoderByStack(license, 2);
        loggerLicense.debug(String.format("换位前:%1$s 换位后:%2$s", license, encodedText));
        String originalText = EncryptUtils.decoder(encodedText, sSource, sTarget, false);
        loggerLicense.debug(String.format("解密前:%1$s 解密后:%2$s", encodedText, originalText));
        String sStartDate = originalText.substring(0, 8);
        String sEndDate = originalText.substring(8, 16);
        String encoderText = originalText.substring(16);
        if (isBase64) {
            encoderText = EncryptUtils.decoderBase64(encoderText);
        }
        if (withGrant) {
            JSONObject paramsMap = JSON.parseObject(encoderText);
            grantMap.putAll(paramsMap);
            if (paramsMap.containsKey(encoderKey)) {
                encoderKey = paramsMap.getString(encoderKey);
            }
            List<String> skipList = Arrays.asList("grantList", encoderKey);
            grantMap.forEach((key, val) -> {
                if (!skipList.contains(key)) {
                    licenseMap.put(key, val);
                }
            });
        } else {
            encoderKey = encoderText;
        }
        if (encodeAfter.equals(encoderKey)) {
            if ("00000000".equals(sStartDate)) {
                sStartDate = dateFormatter.format(new Date());
            }
            if ("00000000".equals(sEndDate)) {
                sEndDate = "30000101";
            }
            Date startDate = dateFormatter.parse(sStartDate);
            Date endDate = dateFormatter.parse(sEndDate);
            licenseMap.put("startDate", startDate);
            licenseMap.put("endDate", endDate);
            response.setSuccessful(true);
        } else {
            // The message is resolved by key and locale, with no format arguments.
            response.setError(I18nUtil.getMessage("lic000001", null, locale));
            loggerLicense.debug(String.format("start:%1$s end:%2$s check:%3$s", sStartDate, sEndDate, originalText));
        }
        return response;
    }

    /**
     * 品牌企业证书生成
     *
     * @param entCode
     * @param entName
     * @param startDate
     * @param endDate
     * @return
     */
    public static ExpertReponse<Boolean, String> onEncoderEnterpriseLicense(String entCode, String entName, Date startDate, Date endDate) {
        // Issues a license whose payload is only the hash of entCode#entName, without Base64
        // wrapping. Each missing name adds a message, and all messages are joined with commas into
        // one error, so the caller sees every problem at once. No hash is computed when validation
        // fails.
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        List<String> dataList = new ArrayList<>();
        // Druid's StringUtils.isEmpty is true for null or zero length, so a string of spaces
        // passes this check.
        if (StringUtils.isEmpty(entCode)) {
            dataList.add("企业编码不允许为空");
        }
        if (StringUtils.isEmpty(entName)) {
            dataList.add("企业名称不允许为空");
        }
        // Example: with both fields empty, the error lists the two messages separated by a comma
        // inside the summary text.
        if (dataList.size() > 0) {
            response.setError(String.format("生成许可证:%1$s", String.join(",", dataList)));
            return response;
        }
        // The '#' joins code and name, and every verifier builds the same string, so changing the
        // separator or the order invalidates issued licenses. Example: code A1 and name Shop give
        // "A1#Shop" before hashing.
        String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
        String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
        // The response built above is replaced by encoder's, so on success the caller only
        // receives encoder's fields.
        response = encoder(encodeAfter, false, startDate, endDate);
        return response;
    }

    /**
     * Locale twin of the method above: same checks and payload, with messages resolved by key. The
     * joined list fills the single format argument of the summary message.
     */
    public static ExpertReponse<Boolean, String> onEncoderEnterpriseLicense(String entCode, String entName, Date startDate, Date endDate, String locale) {
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        List<String> dataList = new ArrayList<>();
        if (StringUtils.isEmpty(entCode)) {
            dataList.add(I18nUtil.getMessage("lic000002", null, locale));
        }
        if (StringUtils.isEmpty(entName)) {
            dataList.add(I18nUtil.getMessage("lic000003", null, locale));
        }
        if (dataList.size() > 0) {
            response.setError(I18nUtil.getMessage("lic000004", new Object[]{String.join(",", dataList)}, locale));
            return response;
        }
        String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
        String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
        response = encoder(encodeAfter, false, startDate, endDate);
        return response;
    }

    /**
     * 品牌企业证书验证
     *
     * @param entCode
     * @param entName
     * @param license
     * @return
     */
    public static ExpertReponse<Date, Date> onDecoderEnterpriseLicense(String entCode, String entName, String license) throws UnsupportedEncodingException {
        // Checks a license from onEncoderEnterpriseLicense. On success the response code holds the
        // start date and the value holds the end date, both Date objects taken from decoder.
        // isBase64 false and withGrant false match how that generator built the payload. A JSON
        // payload from the other generators is compared whole against the hash here.
        ExpertReponse<Date, Date> response = new ExpertReponse<>();
        try {
            List<String> dataList = new ArrayList<>();
            if (StringUtils.isEmpty(entCode)) {
                dataList.add("企业编码不允许为空");
            }
            if (StringUtils.isEmpty(entName)) {
                dataList.add("企业名称不允许为空");
            }
            // The license text is required too; all three checks run before any message is
            // reported.
            if (StringUtils.isEmpty(license)) {
                dataList.add("许可证号不允许为空");
            }
            if (dataList.size() > 0) {
                response.setError(String.format("校验许可证:%1$s 异常", String.join(",", dataList)));
                return response;
            }
            String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
            String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
            // grantMap can be null because withGrant is false, and on that path decoder never
            // touches it.
            ExpertReponse<Boolean, Map<String, Object>> decoderMap = decoder(license, encodeAfter, null, false, false, null);
            // isSuccessful reflects decoder's hash comparison, and a mismatch's message is passed
            // on through getLastError.
            if (decoderMap.isSuccessful()) {
                //startDate
                response.setCode((Date) decoderMap.getValue().get("startDate"));
                //endDate
                response.setValue((Date) decoderMap.getValue().get("endDate"));
            } else {
                response.setError(decoderMap.getLastError());
            }
        } catch (ParseException pe) {
            // Only ParseException from the date slices is mapped to a format error; runtime
            // exceptions, such as one from a too-short plaintext, still propagate.
            response.setError("产品许可证格式不正确!");
        }
        return response;
    }

    /**
     * Locale twin of the enterprise check: same flow, calling the locale decoder, with every
     * message resolved by key.
     */
    public static ExpertReponse<Date, Date> onDecoderEnterpriseLicense(String entCode, String entName, String license, String locale) throws UnsupportedEncodingException {
        ExpertReponse<Date, Date> response = new ExpertReponse<>();
        try {
            List<String> dataList = new ArrayList<>();
            if (StringUtils.isEmpty(entCode)) {
                dataList.add(I18nUtil.getMessage("lic000002", null, locale));
            }
            if (StringUtils.isEmpty(entName)) {
                dataList.add(I18nUtil.getMessage("lic000003", null, locale));
            }
            if (StringUtils.isEmpty(license)) {
                dataList.add(I18nUtil.getMessage("lic000005", null, locale));
            }
            if (dataList.size() > 0) {
                response.setError(I18nUtil.getMessage("lic000006", new Object[]{String.join(",", dataList)}, locale));
                return response;
            }
            String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
            String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
            ExpertReponse<Boolean, Map<String, Object>> decoderMap = decoder(license, encodeAfter, null, false, false, null, locale);
            if (decoderMap.isSuccessful()) {
                //startDate
                response.setCode((Date) decoderMap.getValue().get("startDate"));
                //endDate
                response.setValue((Date) decoderMap.getValue().get("endDate"));
            } else {
                response.setError(decoderMap.getLastError());
            }
        } catch (ParseException pe) {
            response.setError(I18nUtil.getMessage("lic000007", null, locale));
        }
        return response;
    }

    /**
     * 产品模块证书生成
     *
     * @param entCode
     * @param entName
     * @param productCode
     * @param productName
     * @param <T>
     * @return
     */
    public static <T> ExpertReponse<Boolean, String> onEncoderModuleLicense(String entCode, String entName, String contNo, String productCode, String productName, Integer licenseType, List<T> moduleCodeList, Date startDate, Date endDate) {
        // Issues a module license. After checking four required fields, it builds a JSON payload
        // with licenseType, contno, productCode, productName, the module list under grantList and
        // the entCode#entName hash under encodeText. encoder Base64-wraps this payload, and
        // onDecoderModuleLicense names encodeText as the field to compare.
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        List<String> dataList = new ArrayList<>();
        if (StringUtils.isEmpty(entCode)) {
            dataList.add("企业编码不允许为空");
        }
        if (StringUtils.isEmpty(entName)) {
            dataList.add("企业名称不允许为空");
        }
        // Unlike the shop, terminal and partner generators, this one also requires productName.
        if (StringUtils.isEmpty(productCode)) {
            dataList.add("产品代码不允许为空");
        }
        if (StringUtils.isEmpty(productName)) {
            dataList.add("产品名称不允许为空");
        }
        if (dataList.size() > 0) {
            response.setError(String.format("生成许可证:%1$s", String.join(",", dataList)));
            return response;
        }
        String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
        String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("licenseType", licenseType);
        paramsMap.put("contno", contNo);
        paramsMap.put("productCode", productCode);
        paramsMap.put("productName", productName);
        // grantList is serialized as a JSON array; after verification its elements are read back
        // as whatever fastjson parses them into.
        paramsMap.put("grantList", moduleCodeList);
        // This key name must match the encoderKey "encodeText" that the verifiers pass to decoder.
        paramsMap.put("encodeText", encodeAfter);
        buffer.append(JSON.toJSONString(paramsMap));
        // true makes encoder Base64-encode the JSON before the date prefix is added.
        response = encoder(buffer.toString(), true, startDate, endDate);
        return response;
    }

    /**
     * Locale twin of the module generator, producing the same payload; validation messages come
     * from I18nUtil.
     */
    public static <T> ExpertReponse<Boolean, String> onEncoderModuleLicense(String entCode, String entName, String contNo, String productCode, String productName, Integer licenseType, List<T> moduleCodeList, Date startDate, Date endDate, String locale) {
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        List<String> dataList = new ArrayList<>();
        if (StringUtils.isEmpty(entCode)) {
            dataList.add(I18nUtil.getMessage("lic000002", null, locale));
        }
        if (StringUtils.isEmpty(entName)) {
            dataList.add(I18nUtil.getMessage("lic000003", null, locale));
        }
        if (StringUtils.isEmpty(productCode)) {
            dataList.add(I18nUtil.getMessage("lic000008", null, locale));
        }
        if (StringUtils.isEmpty(productName)) {
            dataList.add(I18nUtil.getMessage("lic000009", null, locale));
        }
        if (dataList.size() > 0) {
            response.setError(I18nUtil.getMessage("lic000004", new Object[]{String.join(",", dataList)}, locale));
            return response;
        }
        String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
        String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("licenseType", licenseType);
        paramsMap.put("contno", contNo);
        paramsMap.put("productCode", productCode);
        paramsMap.put("productName", productName);
        paramsMap.put("grantList", moduleCodeList);
        paramsMap.put("encodeText", encodeAfter);
        buffer.append(JSON.toJSONString(paramsMap));
        response = encoder(buffer.toString(), true, startDate, endDate);
        return response;
    }

    /**
     * 产品模块证书验证
     *
     * @param entCode
     * @param entName
     * @param license
     * @param grantList
     * @param <T>
     * @return
     */
    public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderModuleLicense(String entCode, String entName, String license, List<T> grantList) throws UnsupportedEncodingException {
        // Verifies a module license and, on success, appends the decoded grant entries to the
        // caller's grantList. decoder is asked to compare the encodeText field and to copy all
        // payload fields into the local grantMap. The returned value map holds the other payload
        // fields plus startDate and endDate.
        ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
        try {
            List<String> dataList = new ArrayList<>();
            if (StringUtils.isEmpty(entCode)) {
                dataList.add("企业编码不允许为空");
            }
            if (StringUtils.isEmpty(entName)) {
                dataList.add("企业名称不允许为空");
            }
            if (StringUtils.isEmpty(license)) {
                dataList.add("许可证号不允许为空");
            }
            if (dataList.size() > 0) {
                response.setError(String.format("校验许可证:%1$s 异常", String.join(",", dataList)));
                return response;
            }
            String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
            String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
            Map<String, Object> grantMap = new HashMap<>();
            // The response from decoder replaces the one created above, so on success it carries
            // decoder's value map.
            response = decoder(license, encodeAfter, "encodeText", true, true, grantMap);
            if (response.isSuccessful()) {
                // The unchecked cast takes the grantList field as parsed by fastjson, and its
                // elements are appended in that form.
                grantList.addAll((List<T>) grantMap.get("grantList"));
            }
        } catch (ParseException pe) {
            // Only ParseException is caught here; JSON errors raised inside decoder propagate to
            // the caller.
            response.setError("产品许可证格式不正确!");
        }
        return response;
    }

    /**
     * Locale twin of the module check, calling the locale decoder and resolving messages by key.
     */
    public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderModuleLicense(String entCode, String entName, String license, List<T> grantList, String locale) throws UnsupportedEncodingException {
        ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
        try {
            List<String> dataList = new ArrayList<>();
            if (StringUtils.isEmpty(entCode)) {
                dataList.add(I18nUtil.getMessage("lic000002", null, locale));
            }
            if (StringUtils.isEmpty(entName)) {
                dataList.add(I18nUtil.getMessage("lic000003", null, locale));
            }
            if (StringUtils.isEmpty(license)) {
                dataList.add(I18nUtil.getMessage("lic000005", null, locale));
            }
            if (dataList.size() > 0) {
                response.setError(I18nUtil.getMessage("lic000006", new Object[]{String.join(",", dataList)}, locale));
                return response;
            }
            String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
            String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
            Map<String, Object> grantMap = new HashMap<>();
            response = decoder(license, encodeAfter, "encodeText", true, true, grantMap, locale);
            if (response.isSuccessful()) {
                grantList.addAll((List<T>) grantMap.get("grantList"));
            }
        } catch (ParseException pe) {
            response.setError(I18nUtil.getMessage("lic000007", null, locale));
        }
        return response;
    }

    /**
     * 品牌vi证书生成
     *
     * @param entCode
     * @param entName
     * @param productCode
     * @param licenseType
     * @param shopCodeList
     * @param startDate
     * @param endDate
     * @param <T>
     * @return
     */
    public static <T> ExpertReponse<Boolean, String> onEncoderShopLicense(String entCode, String entName, String productCode, String erpCode, Integer licenseType, List<T> shopCodeList, Date startDate, Date endDate) {
        // Issues a shop license. entCode, entName and productCode are required, and no product
        // name is taken. The payload tags itself with identify "market", which
        // onDecoderShopLicense requires, and carries erpCode, licenseType, the shop list as
        // grantList and the hash as encodeText.
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        List<String> dataList = new ArrayList<>();
        if (StringUtils.isEmpty(entCode)) {
            dataList.add("企业编码不允许为空");
        }
        if (StringUtils.isEmpty(entName)) {
            dataList.add("企业名称不允许为空");
        }
        if (StringUtils.isEmpty(productCode)) {
            dataList.add("产品代码不允许为空");
        }
        if (dataList.size() > 0) {
            response.setError(String.format("生成许可证:%1$s", String.join(",", dataList)));
            return response;
        }
        String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
        String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("productCode", productCode);
        // onDecoderShopLicense compares this tag value exactly.
        paramsMap.put("identify", "market");
        paramsMap.put("erpCode", erpCode);
        paramsMap.put("licenseType", licenseType);
        paramsMap.put("grantList", shopCodeList);
        paramsMap.put("encodeText", encodeAfter);
        // For licenseType 1 a random UUID is added, so two licenses issued with identical inputs
        // differ. For other types, identical inputs give identical plaintext.
        if (licenseType == 1) {
            paramsMap.put("encodeGuid", UUID.randomUUID());
        }
        buffer.append(JSON.toJSONString(paramsMap));
        response = encoder(buffer.toString(), true, startDate, endDate);
        return response;
    }

    /**
     * Locale twin of the shop generator; same payload, including the conditional random
     * encodeGuid.
     */
    public static <T> ExpertReponse<Boolean, String> onEncoderShopLicense(String entCode, String entName, String productCode, String erpCode, Integer licenseType, List<T> shopCodeList, Date startDate, Date endDate, String locale) {
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        List<String> dataList = new ArrayList<>();
        if (StringUtils.isEmpty(entCode)) {
            dataList.add(I18nUtil.getMessage("lic000002", null, locale));
        }
        if (StringUtils.isEmpty(entName)) {
            dataList.add(I18nUtil.getMessage("lic000003", null, locale));
        }
        if (StringUtils.isEmpty(productCode)) {
            dataList.add(I18nUtil.getMessage("lic000008", null, locale));
        }
        if (dataList.size() > 0) {
            response.setError(I18nUtil.getMessage("lic000004", new Object[]{String.join(",", dataList)}, locale));
            return response;
        }
        String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
        String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("productCode", productCode);
        paramsMap.put("identify", "market");
        paramsMap.put("erpCode", erpCode);
        paramsMap.put("licenseType", licenseType);
        paramsMap.put("grantList", shopCodeList);
        paramsMap.put("encodeText", encodeAfter);
        if (licenseType == 1) {
            paramsMap.put("encodeGuid", UUID.randomUUID());
        }
        buffer.append(JSON.toJSONString(paramsMap));
        response = encoder(buffer.toString(), true, startDate, endDate);
        return response;
    }

    /**
     * 品牌vi证书验证
     *
     * @param entCode
     * @param entName
     * @param license
     * @param grantList
     * @param <T>
     * @return
     */
    public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderShopLicense(String entCode, String entName, String license, List<T> grantList) throws UnsupportedEncodingException {
        // Verifies like the module check, then requires identify to be "market". A payload without
        // identify gets a message asking for a newer-format license, and any other identify value
        // gets a format error. grantList is already filled before these checks, so a caller must
        // test the response, not the list.
        ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
        try {
            List<String> dataList = new ArrayList<>();
            if (StringUtils.isEmpty(entCode)) {
                dataList.add("企业编码不允许为空");
            }
            if (StringUtils.isEmpty(entName)) {
                dataList.add("企业名称不允许为空");
            }
            if (StringUtils.isEmpty(license)) {
                dataList.add("许可证号不允许为空");
            }
            if (dataList.size() > 0) {
                response.setError(String.format("校验许可证:%1$s 异常", String.join(",", dataList)));
                return response;
            }
            String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
            String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
            Map<String, Object> grantMap = new HashMap<>();
            response = decoder(license, encodeAfter, "encodeText", true, true, grantMap);
            if (response.isSuccessful()) {
                // Grant entries are appended before the identify check runs.
                grantList.addAll((List<T>) grantMap.get("grantList"));
                if (!grantMap.containsKey("identify")) {
                    response.setError("许可证格式不正确，请使用新版许可证!");
                } else if (!"market".equals(grantMap.get("identify"))) {
                    response.setError("许可证格式不正确!");
                }
            }
        } catch (ParseException pe) {
            response.setError("许可证格式不正确!");
        }
        return response;
    }

    /**
     * Locale twin of the shop check, resolving the missing-identify and format messages by key.
     */
    public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderShopLicense(String entCode, String entName, String license, List<T> grantList, String locale) throws UnsupportedEncodingException {
        ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
        try {
            List<String> dataList = new ArrayList<>();
            if (StringUtils.isEmpty(entCode)) {
                dataList.add(I18nUtil.getMessage("lic000002", null, locale));
            }
            if (StringUtils.isEmpty(entName)) {
                dataList.add(I18nUtil.getMessage("lic000003", null, locale));
            }
            if (StringUtils.isEmpty(license)) {
                dataList.add(I18nUtil.getMessage("lic000005", null, locale));
            }
            if (dataList.size() > 0) {
                response.setError(I18nUtil.getMessage("lic000006", new Object[]{String.join(",", dataList)}, locale));
                return response;
            }
            String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
            String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
            Map<String, Object> grantMap = new HashMap<>();
            response = decoder(license, encodeAfter, "encodeText", true, true, grantMap, locale);
            if (response.isSuccessful()) {
                grantList.addAll((List<T>) grantMap.get("grantList"));
                if (!grantMap.containsKey("identify")) {
                    response.setError(I18nUtil.getMessage("lic000010", null, locale));
                } else if (!"market".equals(grantMap.get("identify"))) {
                    response.setError(I18nUtil.getMessage("lic000007", null, locale));
                }
            }
        } catch (ParseException pe) {
            response.setError(I18nUtil.getMessage("lic000007", null, locale));
        }
        return response;
    }

    /**
     * 终端证书生成
     *
     * @param entCode
     * @param entName
     * @param productCode
     * @param erpCode
     * @param licenseType
     * @param terminalCodeList
     * @param startDate
     * @param endDate
     * @param <T>
     * @return
     */
    public static <T> ExpertReponse<Boolean, String> onEncoderTerminalLicense(String entCode, String entName, String productCode, String erpCode, Integer licenseType, List<T> terminalCodeList, Date startDate, Date endDate) {
        // Same payload shape as the shop license, but identify is "terminal" and a random
        // encodeGuid is always added. Every call therefore yields a different license, even for
        // identical inputs.
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        List<String> dataList = new ArrayList<>();
        if (StringUtils.isEmpty(entCode)) {
            dataList.add("企业编码不允许为空");
        }
        if (StringUtils.isEmpty(entName)) {
            dataList.add("企业名称不允许为空");
        }
        if (StringUtils.isEmpty(productCode)) {
            dataList.add("产品代码不允许为空");
        }
        if (dataList.size() > 0) {
            response.setError(String.format("生成许可证:%1$s", String.join(",", dataList)));
            return response;
        }
        String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
        String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("productCode", productCode);
        paramsMap.put("identify", "terminal");
        paramsMap.put("erpCode", erpCode);
        paramsMap.put("licenseType", licenseType);
        paramsMap.put("grantList", terminalCodeList);
        paramsMap.put("encodeText", encodeAfter);
        paramsMap.put("encodeGuid", UUID.randomUUID());
        buffer.append(JSON.toJSONString(paramsMap));
        response = encoder(buffer.toString(), true, startDate, endDate);
        return response;
    }

    /**
     * Locale twin of the terminal generator, with the same always-random encodeGuid.
     */
    public static <T> ExpertReponse<Boolean, String> onEncoderTerminalLicense(String entCode, String entName, String productCode, String erpCode, Integer licenseType, List<T> terminalCodeList, Date startDate, Date endDate, String locale) {
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        List<String> dataList = new ArrayList<>();
        if (StringUtils.isEmpty(entCode)) {
            dataList.add(I18nUtil.getMessage("lic000002", null, locale));
        }
        if (StringUtils.isEmpty(entName)) {
            dataList.add(I18nUtil.getMessage("lic000003", null, locale));
        }
        if (StringUtils.isEmpty(productCode)) {
            dataList.add(I18nUtil.getMessage("lic000008", null, locale));
        }
        if (dataList.size() > 0) {
            response.setError(I18nUtil.getMessage("lic000004", new Object[]{String.join(",", dataList)}, locale));
            return response;
        }
        String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
        String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("productCode", productCode);
        paramsMap.put("identify", "terminal");
        paramsMap.put("erpCode", erpCode);
        paramsMap.put("licenseType", licenseType);
        paramsMap.put("grantList", terminalCodeList);
        paramsMap.put("encodeText", encodeAfter);
        paramsMap.put("encodeGuid", UUID.randomUUID());
        buffer.append(JSON.toJSONString(paramsMap));
        response = encoder(buffer.toString(), true, startDate, endDate);
        return response;
    }

    /**
     * 终端证书验证
     *
     * @param entCode
     * @param entName
     * @param license
     * @param grantList
     * @param <T>
     * @return
     */
    public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderTerminalLicense(String entCode, String entName, String license, List<T> grantList) throws UnsupportedEncodingException {
        // Verifies like the shop check, but with identify "terminal". It also catches any
        // Exception, such as a JSON parse failure or a too-short plaintext. It logs the exception
        // at info level and reports a format error instead of propagating it.
        ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
        try {
            List<String> dataList = new ArrayList<>();
            if (StringUtils.isEmpty(entCode)) {
                dataList.add("企业编码不允许为空");
            }
            if (StringUtils.isEmpty(entName)) {
                dataList.add("企业名称不允许为空");
            }
            if (StringUtils.isEmpty(license)) {
                dataList.add("许可证号不允许为空");
            }
            if (dataList.size() > 0) {
                response.setError(String.format("校验许可证:%1$s 异常", String.join(",", dataList)));
                return response;
            }
            String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
            String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
            Map<String, Object> grantMap = new HashMap<>();
            response = decoder(license, encodeAfter, "encodeText", true, true, grantMap);
            if (response.isSuccessful()) {
                grantList.addAll((List<T>) grantMap.get("grantList"));
                if (!grantMap.containsKey("identify")) {
                    response.setError("许可证格式不正确，请使用新版许可证!");
                } else if (!"terminal".equals(grantMap.get("identify"))) {
                    response.setError("许可证格式不正确!");
                }
            }
        } catch (ParseException pe) {
            // The exception is the last argument, so SLF4J logs its stack trace as well as filling
            // the placeholder with the message.
            loggerLicense.info("解析许可证失败:{}", pe.getMessage(), pe);
            response.setError("许可证格式不正确!");
        } catch (Exception e) {
            loggerLicense.info("解析许可证异常:{}", e.getMessage(), e);
            response.setError("许可证格式不正确!");
        }
        return response;
    }

    /**
     * Locale twin of the terminal check, with the same broad catch; every failure maps to one
     * localized format message.
     */
    public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderTerminalLicense(String entCode, String entName, String license, List<T> grantList, String locale) throws UnsupportedEncodingException {
        ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
        try {
            List<String> dataList = new ArrayList<>();
            if (StringUtils.isEmpty(entCode)) {
                dataList.add(I18nUtil.getMessage("lic000002", null, locale));
            }
            if (StringUtils.isEmpty(entName)) {
                dataList.add(I18nUtil.getMessage("lic000003", null, locale));
            }
            if (StringUtils.isEmpty(license)) {
                dataList.add(I18nUtil.getMessage("lic000005", null, locale));
            }
            if (dataList.size() > 0) {
                response.setError(I18nUtil.getMessage("lic000006", new Object[]{String.join(",", dataList)}, locale));
                return response;
            }
            String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
            String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
            Map<String, Object> grantMap = new HashMap<>();
            response = decoder(license, encodeAfter, "encodeText", true, true, grantMap, locale);
            if (response.isSuccessful()) {
                grantList.addAll((List<T>) grantMap.get("grantList"));
                if (!grantMap.containsKey("identify")) {
                    response.setError(I18nUtil.getMessage("lic000010", null, locale));
                } else if (!"terminal".equals(grantMap.get("identify"))) {
                    response.setError(I18nUtil.getMessage("lic000007", null, locale));
                }
            }
        } catch (ParseException pe) {
            loggerLicense.info("解析许可证失败:{}", pe.getMessage(), pe);
            response.setError(I18nUtil.getMessage("lic000007", null, locale));
        } catch (Exception e) {
            loggerLicense.info("解析许可证异常:{}", e.getMessage(), e);
            response.setError(I18nUtil.getMessage("lic000007", null, locale));
        }
        return response;
    }

    /**
     * 品牌供应商证书生成
     *
     * @param entCode
     * @param entName
     * @param productCode
     * @param partnerList
     * @param startDate
     * @param endDate
     * @param <T>
     * @return
     */
    public static <T> ExpertReponse<Boolean, String> onEncoderPartnerLicense(String entCode, String entName, String productCode, List<T> partnerList, Date startDate, Date endDate) {
        // Partner licenses carry only productCode, the partner list as grantList, and the hash
        // under encodeText. They have no identify field, so the shop and terminal verifiers would
        // set an error on them.
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        List<String> dataList = new ArrayList<>();
        if (StringUtils.isEmpty(entCode)) {
            dataList.add("企业编码不允许为空");
        }
        if (StringUtils.isEmpty(entName)) {
            dataList.add("企业名称不允许为空");
        }
        if (StringUtils.isEmpty(productCode)) {
            dataList.add("产品代码不允许为空");
        }
        if (dataList.size() > 0) {
            response.setError(String.format("生成许可证:%1$s", String.join(",", dataList)));
            return response;
        }
        String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
        String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("productCode", productCode);
        paramsMap.put("grantList", partnerList);
        paramsMap.put("encodeText", encodeAfter);
        buffer.append(JSON.toJSONString(paramsMap));
        response = encoder(buffer.toString(), true, startDate, endDate);
        return response;
    }

    /**
     * Locale twin of the partner generator; the payload is the same three fields.
     */
    public static <T> ExpertReponse<Boolean, String> onEncoderPartnerLicense(String entCode, String entName, String productCode, List<T> partnerList, Date startDate, Date endDate, String locale) {
        ExpertReponse<Boolean, String> response = new ExpertReponse<>();
        List<String> dataList = new ArrayList<>();
        if (StringUtils.isEmpty(entCode)) {
            dataList.add(I18nUtil.getMessage("lic000002", null, locale));
        }
        if (StringUtils.isEmpty(entName)) {
            dataList.add(I18nUtil.getMessage("lic000003", null, locale));
        }
        if (StringUtils.isEmpty(productCode)) {
            dataList.add(I18nUtil.getMessage("lic000008", null, locale));
        }
        if (dataList.size() > 0) {
            response.setError(I18nUtil.getMessage("lic000004", new Object[]{String.join(",", dataList)}, locale));
            return response;
        }
        String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
        String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("productCode", productCode);
        paramsMap.put("grantList", partnerList);
        paramsMap.put("encodeText", encodeAfter);
        buffer.append(JSON.toJSONString(paramsMap));
        response = encoder(buffer.toString(), true, startDate, endDate);
        return response;
    }

    /**
     * 品牌供应商证书验证
     *
     * @param entCode
     * @param entName
     * @param license
     * @param grantList
     * @param <T>
     * @return
     */
    public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderPartnerLicense(String entCode, String entName, String license, List<T> grantList) throws UnsupportedEncodingException {
        // Verifies like onDecoderModuleLicense and makes no identify check. The payload only needs
        // an encodeText field matching the hash and a grantList field.
        ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
        try {
            List<String> dataList = new ArrayList<>();
            if (StringUtils.isEmpty(entCode)) {
                dataList.add("企业编码不允许为空");
            }
            if (StringUtils.isEmpty(entName)) {
                dataList.add("企业名称不允许为空");
            }
            if (StringUtils.isEmpty(license)) {
                dataList.add("许可证号不允许为空");
            }
            if (dataList.size() > 0) {
                response.setError(String.format("校验许可证:%1$s 异常", String.join(",", dataList)));
                return response;
            }
            String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
            String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
            Map<String, Object> grantMap = new HashMap<>();
            response = decoder(license, encodeAfter, "encodeText", true, true, grantMap);
            if (response.isSuccessful()) {
                grantList.addAll((List<T>) grantMap.get("grantList"));
            }
        } catch (ParseException pe) {
            response.setError("许可证格式不正确!");
        }
        return response;
    }

    /**
     * Locale twin of the partner check, calling the locale decoder and resolving messages by key.
     */
    public static <T> ExpertReponse<Boolean, Map<String, Object>> onDecoderPartnerLicense(String entCode, String entName, String license, List<T> grantList, String locale) throws UnsupportedEncodingException {
        ExpertReponse<Boolean, Map<String, Object>> response = new ExpertReponse<>();
        try {
            List<String> dataList = new ArrayList<>();
            if (StringUtils.isEmpty(entCode)) {
                dataList.add(I18nUtil.getMessage("lic000002", null, locale));
            }
            if (StringUtils.isEmpty(entName)) {
                dataList.add(I18nUtil.getMessage("lic000003", null, locale));
            }
            if (StringUtils.isEmpty(license)) {
                dataList.add(I18nUtil.getMessage("lic000005", null, locale));
            }
            if (dataList.size() > 0) {
                response.setError(I18nUtil.getMessage("lic000006", new Object[]{String.join(",", dataList)}, locale));
                return response;
            }
            String encodeBefore = String.format("%1$s#%2$s", entCode, entName);
            String encodeAfter = MD5Util.getInstance().md5(encodeBefore);
            Map<String, Object> grantMap = new HashMap<>();
            response = decoder(license, encodeAfter, "encodeText", true, true, grantMap, locale);
            if (response.isSuccessful()) {
                grantList.addAll((List<T>) grantMap.get("grantList"));
            }
        } catch (ParseException pe) {
            response.setError(I18nUtil.getMessage("lic000007", null, locale));
        }
        return response;
    }

}
