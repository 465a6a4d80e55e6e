/*
 * Generic base for services over entity type T. It reshapes incoming JSON parameters so their
 * values match the declared field types of a bean class, with convertBeanJSON calling
 * convertBeanField, which calls onTypeConvert. With key conversion on, dotted "parent.child" keys
 * are folded into nested objects. The onAssist and onAssistMap overloads build MongoDB Update
 * operations from a map or a bean's fields, each shorter overload filling defaults and passing to
 * the next. Each instance also keeps its last error code, error message and warning.
 */
package com.product.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.language.MessageSourceHelper;
import com.product.model.AbstractEntityBean;
import com.product.util.SpringContext;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.GenericTypeResolver;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

/**
 * @Description: 公共服务
 */
public abstract class BaseServiceImpl<T> {
    /**
     * Last error text, warning text and code are per service instance; the formatted
     * setLastErrMessage also sets the code to -1.
     */
    private String lastErrMessage = "";
    private String lastWarMessage = "";
    private int lastErrCode = 0;
    //泛型参数
    final Class<T> beanClass = (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), BaseServiceImpl.class);

    /**
     * Resolved from the subclass's type argument for T; Spring's resolver yields null when the
     * subclass does not bind T to a concrete class.
     */
    protected Class<T> getBeanClass() {
        return this.beanClass;
    }

    /**
     * Keys that conversion leaves untouched: the paging, sorting and field-list names, matched
     * case-insensitively, and any key with a colon after its first character, such as "a:b".
     */
    private boolean isSpecialParamKey(String key) {
        if (key.equalsIgnoreCase("fields")) {
            return true;
        } else if (key.equalsIgnoreCase("page_no")) {
            return true;
        } else if (key.equalsIgnoreCase("page_size")) {
            return true;
        } else if (key.equalsIgnoreCase("order_field")) {
            return true;
        } else if (key.equalsIgnoreCase("order_direction")) {
            return true;
        } else if (key.indexOf(":") > 0) {
            return true;
        } else {
            return false;
        }
    }

    public <X> X baseParseBeanObject(String text, Class<X> clazz, StringBuffer newParam, boolean needConvertKey) {
        JSONObject json = JSON.parseObject(text);
        return baseParseBeanObject(json, clazz, newParam, needConvertKey);
    }

    /**
     * The converted JSON text is appended to newParam when one is given, so callers can see the
     * parameters after type conversion.
     */
    public <X> X baseParseBeanObject(JSONObject json, Class<X> clazz, StringBuffer newParam, boolean needConvertKey) {
        json = convertBeanJSON(json, clazz, needConvertKey);
        if (newParam != null) {
            newParam.append(json.toJSONString());
        }
        return JSON.toJavaObject(json, clazz);
    }


    /**
     * 转换JSON格式，将字段转换为对象
     *
     * @param needConvertKey 转换高级子查询KEY键
     */
    private JSONObject convertBeanJSON(JSONObject jsonparam, Class<?> cl, boolean needConvertKey) {
        try {
            // Dotted keys to add and remove are only recorded during the loop and applied after
            // it, so the key set is not changed while it is being iterated. Plain keys are only
            // overwritten in place.
            Set<String> keys = jsonparam.keySet();
            List<String> needRemove = new ArrayList<>();
            List<Map<String, JSONObject>> needAddObjList = new ArrayList<>();
            for (String key : keys) {
                if (isSpecialParamKey(key)) {
                    continue;
                }
                // For "shop.code": the field "shop" is looked up on cl, and the value is converted
                // against the type of that field using "code". A key with two or more dots, such
                // as "a.b.c", is skipped.
                if (key.contains(".")) {
                    int pointIndex = key.indexOf(".");
                    String parentKey = key.substring(0, pointIndex);
                    String childKey = key.substring(pointIndex + 1);
                    if (key.substring(pointIndex + 1).contains(".")) {//子Key还包含.则不处理
                        continue;
                    }
                    Map<String, JSONObject> parentKeyMap = new HashMap<>();
                    // A parent name not declared directly on cl throws NoSuchFieldException. The
                    // outer catch then stops the loop, leaves pending adds and removals unapplied,
                    // and returns the object partly converted.
                    Field parentKeyField = cl.getDeclaredField(parentKey);
                    parentKeyField.setAccessible(true);
                    Class<?> childClass = parentKeyField.getType();
                    Object formatedValue = convertBeanField(jsonparam.get(key), childClass, childKey);
                    JSONObject tempJSONObject = new JSONObject();
                    tempJSONObject.put(childKey, formatedValue);
                    // With key conversion on, "shop.code" is removed and re-added as
                    // {"shop":{"code":v}}. With it off, the flat key stays and only its value is
                    // converted.
                    if (needConvertKey) {
                        parentKeyMap.put(parentKey, tempJSONObject);
                        needAddObjList.add(parentKeyMap);
                        needRemove.add(key);
                    } else {
                        jsonparam.put(key, formatedValue);
                    }
                } else {
                    Object o = jsonparam.get(key);
                    if (o != null) {
                        Object converted = convertBeanField(o, cl, key);
                        // The converted value is kept only when it differs from the original and
                        // the original is not a Map, so nested JSON objects pass through
                        // unchanged.
                        if (!o.equals(converted) && !(o instanceof Map)) {//字段转化不正常或者sql对象Map跳过
                            jsonparam.put(key, converted);
                        }
                    }
                }
            }
            for (Map<String, JSONObject> parentKeyMap : needAddObjList) {
                for (Map.Entry<String, JSONObject> entry : parentKeyMap.entrySet()) {
                    String parentKey = entry.getKey();
                    JSONObject childObject = entry.getValue();
                    // An existing parent object is merged with the new child entries rather than
                    // replaced; otherwise the child object becomes the parent's value.
                    if (jsonparam.get(parentKey) != null) {
                        Set<String> childKeys = childObject.keySet();
                        for (String childKey : childKeys) {
                            Object o = childObject.get(childKey);
                            ((JSONObject) jsonparam.get(parentKey)).put(childKey, o);
                        }
                    } else {
                        jsonparam.put(parentKey, childObject);
                    }
                }
            }
            for (String delkey : needRemove) {
                jsonparam.remove(delkey);
            }
        } catch (Exception ex) {
            // Any failure is printed, and whatever conversion was done so far is returned.
            ex.printStackTrace();
        }
        return jsonparam;

    }

    /**
     * 转换Field域对应值的类型
     */
    private Object convertBeanField(Object obj, Class<?> cl, String key) {
        // A field that cannot be found, and any JSON object or array value, come back unchanged.
        Field fld = AbstractEntityBean.fetchDeclaredField(cl, key);
        if (fld == null) {
            return obj;
        }
        if (!this.isSimpleType(obj)) {
            return obj;
        }
        // Short lower-cased class names are compared by prefix. A String value for a Long field
        // gives "string" against "long", so it converts. An Integer value for an int field gives
        // "integer", which starts with "int", so it is kept.
        String valueType = obj.getClass().getName().toLowerCase();
        if (valueType.lastIndexOf(".") > 0) {
            valueType = valueType.substring(valueType.lastIndexOf(".") + 1);
        }
        String fieldType = fld.getType().getName().toLowerCase();
        if (fieldType.lastIndexOf(".") > 0) {
            fieldType = fieldType.substring(fieldType.lastIndexOf(".") + 1);
        }
        if (!valueType.startsWith(fieldType)) {
            return onTypeConvert(obj, fieldType);
        } else {
            return obj;
        }
    }

    private boolean isSimpleType(Object o) {
        if (o instanceof JSONObject) {
            return false;
        }
        if (o instanceof JSONArray) {
            return false;
        }
        return true;
    }

    public String getLastWarMessage() {
        return lastWarMessage;
    }

    public void setLastWarMessage(String lastWarMessage) {
        this.lastWarMessage = lastWarMessage;
    }

    public String getLastErrMessage() {
        return lastErrMessage;
    }

    public void setLastErrMessage(String lastErrMessage) {
        this.lastErrMessage = lastErrMessage;
    }

    /**
     * The message is looked up by return code through MessageSourceHelper, with formatmsg and args
     * passed along.
     */
    public void setLastErrMessage(String returncode, String formatmsg, Object... args) {
        this.setLastErrCode(-1);
        this.setLastErrMessage(MessageSourceHelper.getDefault().getMessage(returncode, formatmsg, null, args));
    }

    public int getLastErrCode() {
        return lastErrCode;
    }

    public void setLastErrCode(int lastErrCode) {
        this.lastErrCode = lastErrCode;
    }

    public <X> X getBean(String beanname, Class<X> classzz) {
        return SpringContext.getBean(beanname, classzz);
    }

    protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName) {
        onAssistMap(update, dataMap, fieldName, false);
    }

    protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName, Boolean isOnInsert) {
        onAssistMap(update, dataMap, fieldName, false, isOnInsert);
    }

    protected void onAssistMap(Update update, Map<String, Object> dataMap, String fieldName, boolean isUnset, Boolean isOnInsert) {
        onAssistMap(update, dataMap, fieldName, fieldName, isUnset, isOnInsert);
    }

    /**
     * Null passes through; other values are converted against T's class using the given field
     * name.
     */
    protected Object onFieldConvert(String fieldname, Object value) {
        if (value == null) {
            return null;
        }
        return convertBeanField(value, getBeanClass(), fieldname);
    }

    /**
     * The type name is matched by substring, and the numeric branches are tried before the
     * boolean, date and string branches. Because of numeric promotion in each conditional, an
     * empty value becomes a zero of the target type, e.g. 0L for long or 0.0 for double.
     */
    protected Object onTypeConvert(Object value, String type) {
        try {
            if (type.contains("long")) {
                value = StringUtils.isEmpty(value) ? 0 : Long.parseLong(value.toString());
            } else if (type.contains("int")) {
                value = StringUtils.isEmpty(value) ? 0 : Integer.parseInt(value.toString());
            } else if (type.contains("float")) {
                value = StringUtils.isEmpty(value) ? 0 : Float.parseFloat(value.toString());
            } else if (type.contains("double")) {
                value = StringUtils.isEmpty(value) ? 0 : Double.parseDouble(value.toString());
            } else if (type.contains("short")) {
                value = StringUtils.isEmpty(value) ? 0 : Short.parseShort(value.toString());
            }
            if (type.contains("boolean")) {
                if (!(value instanceof Boolean)) {
                    // Empty gives false; otherwise only "true" or "Y", ignoring case, give true.
                    value = StringUtils.isEmpty(value) ? false : "true".equalsIgnoreCase(value.toString()) || "Y".equalsIgnoreCase(value.toString()) ? true : false;
                }
            } else if (type.contains("date")) {
                if (StringUtils.isEmpty(value)) {
                    // An empty date becomes the integer 0, not a Date.
                    value = 0;
                } else {
                    String s = value.toString();
                    // Text with a dash or slash after its first character is parsed as a date. A
                    // trailing Z drops "T" and "Z", and slashes become dashes. Length decides the
                    // pattern: up to 10 characters is date only, up to 19 adds time, longer adds
                    // milliseconds. Other text is read as epoch milliseconds.
                    if (s.indexOf("-") > 0 || s.indexOf("/") > 0) {
                        if (s.endsWith("Z")) {
                            s = s.replace("T", " ").replace("Z", "");
                        }
                        s = s.replace("/", "-");
                        SimpleDateFormat format = null;
                        if (s.length() <= 10) {
                            format = new SimpleDateFormat("yyyy-MM-dd");
                        } else if (s.length() <= 19) {
                            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        } else {
                            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        }
                        value = format.parse(s);
                    } else {
                        value = new Date(Long.parseLong(s));
                    }
                }
            } else if (type.contains("string")) {
                value = String.valueOf(value);
            }
        } catch (Exception e) {
            // 转换失败时保留原值
        }
        return value;
    }

    /**
     * Conversion uses setFieldName against T's class. An empty value (null or "") is unset when
     * isUnset is true and set otherwise. A non-empty value uses setOnInsert or set depending on
     * isOnInsert, which must then be non-null to unbox.
     */
    protected void onAssistMap(Update update, Map<String, Object> dataMap, String getFieldName, String setFieldName, boolean isUnset, Boolean isOnInsert) {
        if (dataMap != null && dataMap.containsKey(getFieldName)) {
            Object fieldValue = dataMap.get(getFieldName);
            if (StringUtils.isEmpty(fieldValue)) {
                if (isUnset) {
                    update.unset(setFieldName);
                } else {
                    update.set(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
                }
            } else {
                if (isOnInsert) {
                    update.setOnInsert(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
                } else {
                    update.set(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
                }
            }
        }
    }

    /**
     * Copies the converted value into a JSON row whenever the key is present, null included.
     */
    protected void onAssistMap(JSONObject dataRow, Map<String, Object> dataMap, String getFieldName, String setFieldName) {
        if (dataMap != null && dataMap.containsKey(getFieldName)) {
            dataRow.put(setFieldName, onFieldConvert(setFieldName, dataMap.get(getFieldName)));
        }
    }

    protected void onAssist(T bean, Update update, String fieldName) {
        onAssist(bean, update, fieldName, false);
    }

    protected void onAssist(T bean, Update update, String fieldName, Boolean isOnInsert) {
        onAssist(bean, update, fieldName, false, isOnInsert);
    }

    protected void onAssist(T bean, Update update, String fieldName, boolean isUnset, Boolean isOnInsert) {
        onAssist(bean, update, fieldName, fieldName, isUnset, isOnInsert);
    }

    protected void onAssist(T bean, Update update, String getFieldName, String setFieldName, boolean isUnset, Boolean isOnInsert) {
        // Map beans take the map path, so their values are type-converted; field values read from
        // other beans are written as they are.
        if (bean instanceof Map) {
            Map<String, Object> objectMap = (Map) bean;
            onAssistMap(update, objectMap, getFieldName, setFieldName, isUnset, isOnInsert);
            return;
        }
        // Only the part after the first dot names the bean field, so "shop.code" reads field
        // "code" while the update still targets "shop.code".
        int pos = getFieldName.indexOf(".");
        if (pos >= 0) {
            getFieldName = getFieldName.substring(pos + 1);
        }
        Field field = AbstractEntityBean.fetchDeclaredField(bean.getClass(), getFieldName);
        if (field != null) {
            Object value = null;
            try {
                value = field.get(bean);
            } catch (IllegalAccessException e) {
                value = null;
            }
            // Unlike the map path, an empty field value is left out entirely unless isUnset asks
            // for an unset, and a field that cannot be read counts as empty.
            if (StringUtils.isEmpty(value)) {
                if (isUnset) {
                    update.unset(setFieldName);
                }
            } else {
                if (isOnInsert) {
                    update.setOnInsert(setFieldName, value);
                } else {
                    update.set(setFieldName, value);
                }
            }
        }
    }


}
