/*
 * Binds the example_item table, keyed by id, to the JDBC component service with ExampleItem as its
 * row bean.
 */
package com.example;

import com.product.component.JDBCCompomentServiceImpl;
import com.product.storage.template.FMybatisTemplate;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * The example_item service: POST /rest method=exampleItemService.onQuery / onInsert / onUpdate / onDelete.
 */
@Component("exampleItemService")
public class ExampleItemService extends JDBCCompomentServiceImpl<ExampleItem> {

	/**
	 * The storage template is the bean selected by the StorageOperation qualifier.
	 */
	public ExampleItemService(@Qualifier("StorageOperation") FMybatisTemplate template) {
		super(template, "example_item", "id");
	}

	@Override
	protected Document onBeforeRowInsert(Query query, Update update) {
		// Uses the inherited default preparation, so rows get no extra change before insert.
		return onDefaultRowInsert(query, update);
	}
}
