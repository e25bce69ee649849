/*
 * Runs a bill save through a BillSaveHelper implementation chosen at run time by class name, then
 * returns the id held in the data map.
 */
package com.rennero.raymedi.servjoy.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;

import java.sql.Connection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudBillSave {

	private static final Logger LOGGER = Logger.getLogger("CloudBillSave.class");

	public String processBillSave(APIRequest request, Connection connection, Map<String, Object> data,
			String className, String timeZoneId) throws DataAccessException, InvalidRequestDataException {
		try {
			// A new helper is built on every call through its no-argument constructor; a class
			// that does not implement BillSaveHelper fails with ClassCastException, which is not
			// wrapped.
			BillSaveHelper billSaveHelper = (BillSaveHelper) Class.forName(className).newInstance();
			billSaveHelper.processBillSave(request, connection, data, timeZoneId);
		} catch (ClassNotFoundException cfe) {
			LOGGER.log(Level.INFO, "Sale class is not found");
			throw new DataAccessException("Sale class is not found", cfe);
		} catch (IllegalAccessException ile) {
			LOGGER.log(Level.INFO, "illeagal access exception");
			throw new DataAccessException("illeagal access exception", ile);
		} catch (InstantiationException ise) {
			LOGGER.log(Level.INFO, "instantiation exception");
			throw new DataAccessException("instantiation exception", ise);
		}
		// The helper's result map is ignored; data must hold an id after the save, or toString
		// throws NullPointerException.
		return data.get("id").toString();
	}
}
