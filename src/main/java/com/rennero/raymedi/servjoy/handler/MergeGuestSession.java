/*
 * Merges guest sessions: each group whose TSID is given as mergeId in the request's mergeList is
 * folded into the group whose TSID is the request's id. Five updates run in a fixed order on one
 * connection. They mark the merged groups, move their KOT headers onto the target's order ref,
 * table and steward, add their totals into the target, align detail steward ids with the headers,
 * and finally flag the target's headers. Each SQL text can be replaced by a configured save query
 * under the same key, and any failure surfaces as one DataAccessException.
 */
package com.rennero.raymedi.servjoy.handler;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MergeGuestSession extends DefaultAPISave{
	private static final Logger LOGGER = Logger.getLogger("MergeGuestSession");
	private static final String MERGE_LIST = "mergeList";
	private static final String ID = "id";
	private static final String MERGE_ID = "mergeId";
	/**
	 * Reloaded from getSaveQueries() on every update call, and read again later to decide how many
	 * parameters the header query needs.
	 */
	private Map<String, String> saveQueries = new HashMap<String, String>();
	
	protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
		 saveQueries = getSaveQueries();
		 String groupStatusQuery = saveQueries.get("UPDATE_KOT_GRP_MERGE_STATUS") != null ? saveQueries.get("UPDATE_KOT_GRP_MERGE_STATUS") :
			"Update MED_KOT_GROUP set mkg_status='M' where TSID=?";
		 // The default text takes four parameters: the target id three times, then the merged
		 // group's TSID. A configured replacement is bound with five, as the loop below shows.
		 String headerMergeQuery = saveQueries.get("UPDATE_KOT_HDR_MERGE_STATUS") != null ? saveQueries.get("UPDATE_KOT_HDR_MERGE_STATUS") :
			"Update MED_KOT_HDR set "
			+ " mkh_orderref_no=(Select a.mkg_orderref_no from MED_KOT_GROUP a where a.tsid=?) "
			+ " ,mkh_table_no=(Select b.mkg_table_id from MED_KOT_GROUP b where b.tsid=?) "
			+ " ,mkh_stew_id=(Select b.mkg_stew_id from MED_KOT_GROUP b where b.tsid=?) "
			+ " from MED_KOT_GROUP mkg "
			+ " inner join MED_KOT_HDR mkh on (mkg_orderRef_no=mkh_orderRef_no and mkg_date=mkh_date and mkg_stew_id=mkh_stew_id) "
			+ " where mkg.tsid = ?";
		 // Adds the first group's total value, KOT count and guest count into the second:
		 // parameter 1 is the merged group and parameter 2 is the target. Example: a target at
		 // 100.0, 2 KOTs and 3 guests plus a merged group at 50.0, 1 KOT and 2 guests gives 150.0,
		 // 3 and 5.
		 String groupTotalsQuery = saveQueries.get("KOT_GRP_DTL_MERGE_UPDATE") != null ? saveQueries.get("KOT_GRP_DTL_MERGE_UPDATE") :
			"Update a set a.mkg_total_value=a.mkg_total_value+dtl.mkg_total_value, "
			+ " a.mkg_kot_count=a.mkg_kot_count+dtl.mkg_kot_count, "
			+ " a.mkg_guest = a.mkg_guest + dtl.mkg_guest "
			+ " from med_kot_group a "
			+ " inner join (select mkg_kot_count,mkg_total_value,mkg_guest from med_kot_group where tsid = ?) dtl on 1 =1 "
			+ " where a.tsid = ?";
		 // Copies each header's steward id onto its detail lines, for headers matched to the
		 // target group by order ref, date and steward. It must run after the header move, so that
		 // moved headers already carry the target's steward and match here.
		 String detailStewardQuery = saveQueries.get("KOT_HDR_MERGE_UPDATE") != null ? saveQueries.get("KOT_HDR_MERGE_UPDATE") : 
			"Update MED_KOT_DTL set mkd_stew_id=mkh_stew_id "
			+ " from MED_KOT_HDR mkh "
			+ " inner join med_kot_dtl mkd on  mkd_date=mkh_date and mkd_kot_no=mkh_kot_no "
			+ " inner join med_kot_group mkg on mkg_orderRef_no=mkh_orderRef_no and mkg_date=mkh_date and mkg_stew_id=mkh_stew_id "
			+ " where mkg.tsid= ?";
		 String orderFromQuery = saveQueries.get("SET_MERGE_STATUS_KOT_GRP") != null ? saveQueries.get("SET_MERGE_STATUS_KOT_GRP") :
			 "Update MED_KOT_HDR set mkh_order_from='M' where mkh_orderref_no=(select mkg_orderref_no from med_kot_group where TSID=?)";
		 PreparedStatement preparedStatement = null;
		 try {
			preparedStatement = getConnection().prepareStatement(groupStatusQuery);
			for (Map<String, Object> mergeMap : requestData.getList(MERGE_LIST)) {
				preparedStatement.setObject(1, mergeMap.get(MERGE_ID));
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.close();
			
			preparedStatement = getConnection().prepareStatement(headerMergeQuery);
			// The configured query gets an extra target id before the merged TSID, so any
			// replacement text must keep this parameter order.
			for (Map<String, Object> mergeMap : requestData.getList(MERGE_LIST)) {
				preparedStatement.setObject(1, requestData.get(ID));
				preparedStatement.setObject(2, requestData.get(ID));
				preparedStatement.setObject(3, requestData.get(ID));
				if(saveQueries.get("UPDATE_KOT_HDR_MERGE_STATUS") != null){
					preparedStatement.setObject(4, requestData.get(ID));
					preparedStatement.setObject(5, mergeMap.get(MERGE_ID));
				} else {
					preparedStatement.setObject(4, mergeMap.get(MERGE_ID));		
				}
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.close();
			
			// Runs once per merged group after the header move. With an empty mergeList all three
			// batches are empty and only the two single updates below take effect.
			preparedStatement = getConnection().prepareStatement(groupTotalsQuery);
			for (Map<String, Object> mergeMap : requestData.getList(MERGE_LIST)) {
				preparedStatement.setObject(1, mergeMap.get(MERGE_ID));
				preparedStatement.setObject(2, requestData.get(ID));
				preparedStatement.addBatch();
			}
			preparedStatement.executeBatch();
			preparedStatement.close();
			
				preparedStatement = getConnection().prepareStatement(detailStewardQuery);
				preparedStatement.setObject(1, requestData.get(ID));
				DatabaseUtil.executeUpdate(getConnection(), preparedStatement);
				
				preparedStatement.close();
				preparedStatement = getConnection().prepareStatement(orderFromQuery);
				preparedStatement.setObject(1, requestData.get(ID));
				DatabaseUtil.executeUpdate(getConnection(), preparedStatement);
			
		} catch(Exception e){
			// Any exception from the five steps is wrapped, so callers see only
			// DataAccessException.
			throw new DataAccessException("Exception occurred while merging guest session", e);
		} finally {
			// Closes whichever statement was prepared last; earlier ones were closed as each step
			// ended.
			try{
				if(preparedStatement != null){
					preparedStatement.close();				
				}
			} catch(SQLException se){
				LOGGER.log(Level.SEVERE, "Exception occurred while closing prepared statement", se);
			}
		}
		 return requestData.get(ID).toString();
	}
}
