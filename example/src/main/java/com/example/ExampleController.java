/*
 * Exposes the framework's two JSON POST entry points by overriding the ProductController handlers,
 * binding each optional request parameter by name and passing it unchanged to the superclass.
 * Neither override transforms anything; both only attach the mappings and the parameter bindings.
 */
package com.example;

import com.product.controller.ProductController;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The two entries of the framework: POST /rest (method, session or ent_id/user_id/..., param)
 * and POST /action (method, ..., encrypt, params). POST /uidesign/readMetaData comes with ProductController.
 */
@RestController
public class ExampleController extends ProductController {

	/**
	 * Every parameter is optional, so an absent one is handed to the superclass as null.
	 */
	@Override
	@PostMapping(value = "/rest", produces = MediaType.APPLICATION_JSON_VALUE)
	public String onRestService(@RequestParam(value = "method", required = false) String method,
								@RequestParam(value = "session", required = false) String session,
								@RequestParam(value = "ent_id", required = false) String ent_id,
								@RequestParam(value = "user_id", required = false) String user_id,
								@RequestParam(value = "user_name", required = false) String user_name,
								@RequestParam(value = "locale", required = false) String locale,
								@RequestParam(value = "encrypt", required = false) String encrypt,
								@RequestParam(value = "param", required = false) String param) {
		// All eight arguments are Strings, so the order must match the superclass signature
		// exactly; a swap would still compile.
		return super.onRestService(method, session, ent_id, user_id, user_name, locale, encrypt, param);
	}

	/**
	 * Unlike /rest, this entry also takes versionCode and reads its payload from params rather
	 * than param. The Java names are camelCase while the request keys stay snake_case.
	 */
	@Override
	@PostMapping(value = "/action", produces = MediaType.APPLICATION_JSON_VALUE)
	public String onAction(@RequestParam(value = "method", required = false) String method,
						   @RequestParam(value = "session", required = false) String session,
						   @RequestParam(value = "ent_id", required = false) String entId,
						   @RequestParam(value = "user_id", required = false) String userId,
						   @RequestParam(value = "user_name", required = false) String userName,
						   @RequestParam(value = "versionCode", required = false) String versionCode,
						   @RequestParam(value = "encrypt", required = false) String encrypt,
						   @RequestParam(value = "locale", required = false) String locale,
						   @RequestParam(value = "params", required = false) String params) {
		// Here locale follows encrypt, the reverse of the order used in onRestService.
		return super.onAction(method, session, entId, userId, userName, versionCode, encrypt, locale, params);
	}
}
