package com.product.converter;

import com.product.model.ServiceSession;
import com.product.util.LocalDateFormatterUtil;
import com.product.util.ServiceAssert;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConverter implements Converter {
	private static Logger logger = LoggerFactory.getLogger(AbstractConverter.class);
	/**
	 * 上次刷新时间，无则为MIN
	 */
	private LocalDateTime lastRefreshTime = LocalDateTime.MIN;
	/**
	 * 编码转换规则
	 */
	protected Map<String, String> convRuleMap =new HashMap<String, String>();
	/**
	 * 编码为空的规则key
	 */
	public String NULLERPCODE = "ERP";

	/**
	 * 获得默认值.
	 * 
	 * @param erpCode erpCode
	 * @param code    code
	 * @return 默认值
	 */
	protected String getDefaultValue(String erpCode, String code) {
		return "";
	}

	/**
	 * 增加一条对照关系.
	 * 
	 * @param erpCode erp编码
	 * @param code    编码
	 * @param value   编码名称
	 */
	protected void addConvRule(String erpCode, String code, String value) {
		String key = String.format("%s-%s", erpCode, code);
		convRuleMap.put(key, value);
	}

	/**
	 * 增加一条对照关系.
	 * 
	 * @param code  编码
	 * @param value 编码名称
	 */
	protected void addConvRule(String code, String value) {
		addConvRule(NULLERPCODE, code, value);
	}

	/**
	 * 获得erp编码和编码的名称.
	 * 
	 * @param session 服务会话
	 * @param erpCode erp编码
	 * @param code    编码
	 * @return 编码名称
	 */
	@Override
	public String getName(ServiceSession session, String erpCode, String code) {
		LocalDateTime now = LocalDateTime.now();
		// The cut-off is 05:00 today. A last refresh at 23:00 yesterday with now at 06:00 triggers
		// one reload, while at 04:00 it does not, so reloads happen at most once a day after 5.
		LocalDateTime flagTime = LocalDateTime.of(LocalDate.now(), LocalTime.of(5, 0, 0));
		// 规则为空，或上次刷新在当天5点前且现在已过5点时重新刷新
		if (convRuleMap.isEmpty() || (lastRefreshTime.isBefore(flagTime) && now.isAfter(flagTime))) {
			refreshRule(session);
		}
		// A blank erpCode falls back to NULLERPCODE, matching rules added with the two-argument
		// addConvRule.
		erpCode = ServiceAssert.emptyStr(erpCode) ? NULLERPCODE : erpCode;
		String convCode = String.format("%s-%s", erpCode, code);
		// The default is used only when the key is absent; a rule stored with a null value returns
		// null.
		String resultValue = getDefaultValue(erpCode, code);
		if (convRuleMap.containsKey(convCode)) {
			resultValue = convRuleMap.get(convCode);
		}
		return resultValue;
	}

	/**
	 * 不是按照本地code编码规则的统一方法
	 * 
	 * @param session 服务会话
	 * @param code    编码
	 * @return 编码名称
	 */
	public String getName(ServiceSession session, String code) {
		return getName(session, NULLERPCODE, code);
	}

	/**
	 * 刷新对照规则
	 * 
	 * @param session 服务会话
	 */
	@Override
	public void refreshRule(ServiceSession session) {
		logger.info(String.format("[%s]上次刷新时间：%s", this.getClass().getSimpleName(),
				LocalDateFormatterUtil.toDateTime(lastRefreshTime)));
		if (!convRuleMap.isEmpty()) {
			convRuleMap.clear();
		}
		refresh(session);
		// This is set only after refresh returns; if refresh throws, the map stays empty and the
		// next getName retries.
		lastRefreshTime = LocalDateTime.now();
		logger.info(String.format("[%s]最新刷新时间：%s", this.getClass().getSimpleName(),
				LocalDateFormatterUtil.toDateTime(lastRefreshTime)));
	}

	/**
	 * 刷新.
	 * 
	 * @param session 服务会话
	 */
	protected abstract void refresh(ServiceSession session);

}
