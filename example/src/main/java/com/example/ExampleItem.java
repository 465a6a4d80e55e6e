/*
 * A plain getter and setter bean whose behaviour comes only from its annotations, which the
 * framework's plugins read by reflection when the component service writes a row.
 */
package com.example;

import com.product.annotation.ReferQuery;
import com.product.annotation.UniqueKey;
import com.product.service.OperationFlag;

/**
 * A row of example_item. code is unique within an enterprise; parentName is copied from the row
 * whose code is parentCode when the row is written.
 */
@UniqueKey(table = "example_item", keys = {"entId", "code"}, operationFlags = {OperationFlag.Insert},
		message = "code {code} already exists")
public class ExampleItem {
	// Primary key, matching the key field name given to the service constructor; updates and
	// deletes find rows by it.
	private Long id;
	private Long entId;
	private String code;
	private String name;
	private String parentCode;
	// On insert and update, example_item is queried where entId and code equal this row's entId
	// and parentCode, and that row's name is copied here. Example: parentCode "A" and a stored row
	// with code "A" and name "Root" give parentName "Root".
	@ReferQuery(table = "example_item", query = "{\"entId\":\"$entId\",\"code\":\"$parentCode\"}",
			set = "{\"parentName\":\"name\"}", operationFlags = {OperationFlag.Insert, OperationFlag.Update})
	private String parentName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getEntId() {
		return entId;
	}

	public void setEntId(Long entId) {
		this.entId = entId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
}
