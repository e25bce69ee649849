/*
 * Contract for a bill save step that takes the request, an open connection, the save data and a
 * time zone id, and returns a result map.
 */
package com.rennero.raymedi.servjoy.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;

import java.sql.Connection;
import java.util.Map;

public interface BillSaveHelper {
	public Map<String,Object> processBillSave(APIRequest request, Connection connection, Map<String, Object> saveData, String timeZoneId) throws DataAccessException, InvalidRequestDataException;
}
