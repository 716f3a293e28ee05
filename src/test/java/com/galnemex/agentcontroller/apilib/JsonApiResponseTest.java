/*
 * Checks the JSON that JsonApiResponse builds: a plain response reports isError false and no
 * genericErrorText, error fields named in the constructor all appear with only the set one true,
 * generic error text is carried through, and the constructor refuses the field name
 * authTokenValue.
 */
package com.galnemex.agentcontroller.apilib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eclipsesource.json.JsonObject;

import org.junit.jupiter.api.Test;

class JsonApiResponseTest
{
	@Test
	void errorRules()
	{
		JsonApiResponse ok = new JsonApiResponse();
		ok.addPayload("value", 3);
		JsonObject okJson = ok.toJson();
		// getBoolean defaults to true here, so passing means isError is present and false.
		assertFalse(okJson.getBoolean("isError", true));
		assertNull(okJson.get("genericErrorText"));
		// No error fields were named in the constructor, so setting one throws.
		assertThrows(RuntimeException.class, () -> ok.setErrorFieldError("authTokenValueError"));

		JsonApiResponse fieldError = new JsonApiResponse(new String[] {"authTokenValueError", "userIdError"});
		fieldError.setErrorFieldError("authTokenValueError");
		JsonObject fieldErrorJson = fieldError.toJson();
		assertTrue(fieldErrorJson.getBoolean("isError", false));
		assertTrue(fieldErrorJson.getBoolean("authTokenValueError", false));
		// The default true shows that an unset field is written out as false, not left out.
		assertFalse(fieldErrorJson.getBoolean("userIdError", true));

		JsonApiResponse genericError = new JsonApiResponse();
		genericError.setGenericErrorText("failed");
		assertEquals("failed", genericError.toJson().getString("genericErrorText", ""));

		// The same name as above without its Error ending is refused.
		assertThrows(IllegalArgumentException.class, () -> new JsonApiResponse(new String[] {"authTokenValue"}));
	}
}
