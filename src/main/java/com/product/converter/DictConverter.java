/*
 * Fills the inherited code-to-name map from one dictionary whenever AbstractConverter calls
 * refresh: the injected JDBC component is queried by the subclass's dictionary code, and each
 * returned row becomes one rule. Subclasses may override the three field-name hooks.
 */
package com.product.converter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.component.JDBCCompomentServiceImpl;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.ServiceAssert;

public abstract class DictConverter extends AbstractConverter {
    private JDBCCompomentServiceImpl service;

    public abstract String getDictCode();

    public DictConverter(JDBCCompomentServiceImpl serviceImpl) {
        this.service = serviceImpl;
    }

    @Override
    protected void refresh(ServiceSession session) {
        JSONObject paramObject = new JSONObject();
        paramObject.put("dictCode", getDictCode());
        ServiceResponse resp = service.onQuery(session, paramObject);
        ServiceAssert.isSuccess(resp);
        // Rows are read from the array that the service's collection name keys inside the response
        // data.
        JSONArray dictArray = ((JSONObject) resp.getData()).getJSONArray(service.getCollectionName());
        for (int i = 0; i < dictArray.size(); i++) {
            JSONObject dict = dictArray.getJSONObject(i);
            // A row with erpCode "E1", dictCode "01" and dictDatacnname "Cash" is stored as key
            // "E1-01" to "Cash". If two rows share a key, the later row wins.
            addConvRule(dict.getString(getErpCodeName()), dict.getString(getKeyFieldName()),
                    dict.getString(getValueFieldName()));
        }
    }

    protected String getErpCodeName() {
        return "erpCode";
    }

    protected String getKeyFieldName() {
        return "dictCode";
    }

    protected String getValueFieldName() {
        return "dictDatacnname";
    }
}
