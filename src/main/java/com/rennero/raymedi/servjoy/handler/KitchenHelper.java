/*
 * Contract for a pluggable kitchen save: KitchenTicket instantiates the configured class, passes
 * connection, request, response and timezone, and parses the returned string as an integer.
 */
package com.rennero.raymedi.servjoy.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;

import java.sql.Connection;

public interface KitchenHelper {

	public String processKitchenSave(Connection con, APIRequest request, APIResponse response, String timezoneID) throws DataAccessException, InvalidRequestDataException;
		
}
