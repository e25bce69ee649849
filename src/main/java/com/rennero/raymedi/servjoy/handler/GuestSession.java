/*
 * Saves guest sessions held as MED_KOT_GROUP rows. create records a new session either through
 * named queries, which reset, bump and read a KOT sequence before inserting, or through the
 * usp_GetKotOrderRef procedure, and returns a number from that step. update sets the session
 * status and, when a tableId is sent, moves the session to another table through shiftTable, which
 * also updates KOT headers and may write an audit record. delete cancels a session only while it
 * has no KOT count. Named queries come from saveQueries, which beforeValidate fills.
 */
package com.rennero.raymedi.servjoy.handler;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.servjoy.util.ServJoyCommonUtil;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.util.APIUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GuestSession extends DefaultAPISave {

    private static final Logger LOGGER = Logger.getLogger("GuestSession.class");

    /**
     * Shared message for the log entries and DataAccessExceptions raised by update, delete,
     * shiftTable and getCurrentTable.
     */
    public static final String EXCEPTION_WHILE_UPDATING_GUEST_SESSION = "Exception while updating guest session";

    /**
     * Reads only year-month-day, so order dates compare by calendar day; SimpleDateFormat must not
     * be used by concurrent threads at once.
     */
    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * Named SQL from the resource configuration; while it is empty, create takes the procedure
     * branch and the other methods use built-in SQL.
     */
    private Map<String, String> saveQueries = new HashMap<String, String>();

    @Override
    protected void beforeValidate() throws InvalidRequestDataException {
        saveQueries = getSaveQueries();
    }

    @Override
    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        Map<String, Object> savedata = null;
        String errorMsg = "Internal server error while processing guest session save";
        long orderNumber = 0;
        if (requestData.getData() != null) {
            savedata = requestData.getData();
            try {
                // The presence of CREATE_GUEST_SESSION picks the query-driven path; without it the
                // stored procedure computes the order number.
                if (saveQueries.get("CREATE_GUEST_SESSION") != null) {
       
                int orderNum = 0;
                    // orderDate is overwritten with the current date-time, then characters 1 to 9
                    // of its string form are parsed; maxDate below is sliced the same way.
                    savedata.put("orderDate", APIUtils.getCurrentDateTime());
                    Date orderDate = formatter.parse(savedata.get("orderDate").toString().substring(1, 10));
                    // Looks up the latest stored order date with savedata as parameters; with no
                    // maxDate the sequence is not reset.
                    Map<String, Object> dateMap = ServJoyCommonUtil.getResultSetDataMap(
                            getConnection(), saveQueries.get("GET_ORDER_MAX_DATE"), savedata);
                    if (dateMap.get("maxDate") != null) {
                        Date maxDate = formatter.parse(dateMap.get("maxDate").toString().substring(1, 10));
                        // Only a strictly later day resets the KOT sequence; an order on the same
                        // day as maxDate keeps counting.
                        if (orderDate.compareTo(maxDate) > 0) {
                            ServJoyCommonUtil.executeupdateMap(getConnection(),
                                    saveQueries.get("KOT_SEQ_RESET_QRY"),
                                    saveQueries.get("KOT_SEQ_RESET_QRY_PARAM"), savedata);
                        }
                    }
//get kot sequence
                    ServJoyCommonUtil.executeupdateMap(getConnection(),
                            saveQueries.get("KOT_GROUP_SEQ_UPD"),
                            saveQueries.get("KOT_GROUP_SEQ_UPD_PARAM"), savedata);
                    // The sequence is read after the increment above, and the value goes into
                    // savedata as OrderRefNo so the insert's parameter list can bind it.
                    orderNum = ServJoyCommonUtil.getId(getConnection(), saveQueries.get("GET_KOT_GRP_SEQ"), savedata);
                    savedata.put("OrderRefNo", orderNum);
                    LOGGER.log(Level.INFO, "guest session dtl :::" + savedata);
                    // The long returned by this insert call, not orderNum, is what create returns.
                    orderNumber = ServJoyCommonUtil.executeupdateMap(getConnection(),
                            saveQueries.get("CREATE_GUEST_SESSION"), saveQueries.get("CREATE_GUEST_SESSION_PARAM"),
                            savedata, true);
                } else {
                    Long start = System.currentTimeMillis();
                    LOGGER.log(Level.INFO, "***********Time before stored procedure : "+start);
                    // Parameters 1 to 6 are inputs (today's date, table, employee, waiter, covers
                    // and a fixed "M"); 7 and 8 are integer outputs, and only 8 is read.
                    CallableStatement callableStatement = getConnection().prepareCall("{call usp_GetKotOrderRef(?,?,?,?,?,?,?,?)}");
                    callableStatement.setDate(1, getCurrentDate()); //current date
                    callableStatement.setObject(2, savedata.get("tableId"));
                    callableStatement.setObject(3, savedata.get("employeeId"));
                    callableStatement.setObject(4, savedata.get("waiterId"));
                    callableStatement.setObject(5, savedata.get("covers"));
                    callableStatement.setString(6, "M");
                    callableStatement.registerOutParameter(7, java.sql.Types.INTEGER);
                    callableStatement.registerOutParameter(8, java.sql.Types.INTEGER);
                    callableStatement.executeUpdate();
                    LOGGER.log(Level.INFO, "Return value from stored procedure : "+callableStatement.getInt(8));
                    Long end = System.currentTimeMillis();
                    LOGGER.log(Level.INFO, "***********End before stored procedure : "+end);
                    LOGGER.log(Level.INFO,"***********Time difference  : "+(end-start));
                    
                     orderNumber = callableStatement.getInt(8);
                     callableStatement.close();
                }
                //returning order reference number 
                return String.valueOf(orderNumber);
            } catch (Exception ex) {
                // Any failure, including a date parse error, is logged and wrapped, so callers see
                // only DataAccessException.
                LOGGER.log(Level.SEVERE, "Error :: ", ex);
                throw new DataAccessException("Exception while saving guest sessions", ex);
            }
        } else {
            errorMsg = "No data available for save operation";
        }
        // Reached only when the request has no data, since the try block always returns or throws.
        throw new DataAccessException(errorMsg);
    }

    @Override
    protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        String query = "";
        // Status "C" cancels only a group with no KOT count; any other status is applied only to a
        // group still at 'A'. A missing status throws NullPointerException.
        if ("C".equals(requestData.get("status").toString())) {
            query = "Update MED_KOT_GROUP set MKG_STATUS=? where TSID=? and isnull(MKG_KOT_COUNT,0)=0";
            if (saveQueries.get("UPDATE_KOT_STATUS_CANCELED") != null) {
                query = saveQueries.get("UPDATE_KOT_STATUS_CANCELED");
            }
        } else {
            query = "Update MED_KOT_GROUP set MKG_STATUS=? where TSID=? and MKG_STATUS='A'";
            if (saveQueries.get("UPDATE_KOT_STATUS_ACTIVE") != null) {
                query = saveQueries.get("UPDATE_KOT_STATUS_ACTIVE");
            }
        }
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConnection().prepareStatement(query);
            // Both default queries, and any configured override, take status first and session id
            // second.
            preparedStatement.setObject(1, requestData.get("status"));
            preparedStatement.setObject(2, requestData.get("id"));
            preparedStatement.executeUpdate();
            preparedStatement.close();
            // A tableId in the request triggers a table shift after the status change, on the same
            // connection.
            if(requestData.get("tableId")!=null){
                shiftTable(requestData,getConnection(), saveQueries);
            }
        } catch (SQLException se) {
            LOGGER.log(Level.SEVERE, EXCEPTION_WHILE_UPDATING_GUEST_SESSION, se);
            throw new DataAccessException(EXCEPTION_WHILE_UPDATING_GUEST_SESSION, se);
        }

        return requestData.get("id").toString();
    }

    @Override
    protected String delete(ResourceDataAccessor resourceDataAccessor, RequestData requestData, Resource resource)
            throws DataAccessException, InvalidRequestDataException {
        // Fixed SQL with no configured override: cancels the session only when its KOT count is
        // null or zero; otherwise no row changes and the id is still returned.
        String query = "Update MED_KOT_GROUP set MKG_STATUS='C' where TSID=? and isnull(MKG_KOT_COUNT,0)=0";
        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = getConnection().prepareStatement(query);
            preparedStatement.setObject(1, requestData.get("id"));
            preparedStatement.executeUpdate();
            preparedStatement.close();
        } catch (SQLException se) {
            LOGGER.log(Level.SEVERE, EXCEPTION_WHILE_UPDATING_GUEST_SESSION, se);
            throw new DataAccessException(EXCEPTION_WHILE_UPDATING_GUEST_SESSION, se);
        }

        return requestData.get("id").toString();
    }
    
    private static java.sql.Date getCurrentDate() {
        Date today = new Date();
        return new java.sql.Date(today.getTime());
    }


    /**
     * Moves a session to a new table: updates MED_KOT_GROUP, then the matching MED_KOT_HDR rows,
     * then, only with the built-in header query, writes an audit record naming the old and new
     * tables.
     */
    private static void shiftTable(final RequestData requestData ,final Connection connection,final Map<String, String> saveQueries) throws DataAccessException {
        String updateTable = "";
        PreparedStatement preparedStatement = null; 
        int tableId = 0;
        int tsid = 0;
        String employeeName = "";
        String newTable = "";
        String currentTable;
        CallableStatement callableStatement =  null;
        try {
            // tableId and id must be Integer objects; any other type throws ClassCastException,
            // which the SQLException handler does not catch.
            tableId = (int) requestData.get("tableId");
            tsid = (int) requestData.get("id");
            employeeName = (String) requestData.get("employeeName");
            newTable = (String) requestData.get("tableName");
            // Read before the update so the audit text can still name the old table.
            currentTable = getCurrentTable(connection, tsid, saveQueries);
            updateTable = "Update MED_KOT_GROUP set MKG_TABLE_ID=? where TSID=?";
            // An override of the group update must bind table id, then session id.
            if(saveQueries.get("TABLE_SHIFT_UPDATE")!=null){
                updateTable = saveQueries.get("TABLE_SHIFT_UPDATE");
            }
            preparedStatement = connection.prepareStatement(updateTable);
            
            preparedStatement.setObject(1, tableId);
            preparedStatement.setObject(2, tsid);
            preparedStatement.executeUpdate();
            // MED_KOT_HDR
            updateTable = "Update mkh set MKH_TABLE_NO = ? from MED_KOT_HDR mkh inner join MED_KOT_GROUP mkg on MKH_ORDERREF_NO = MKG_ORDERREF_NO and MKH_DATE = MKG_DATE where mkg.TSID=? ";
            if(saveQueries.get("UPDATE_TABLE_SHIFT")!=null){
                updateTable = saveQueries.get("UPDATE_TABLE_SHIFT");
            }
            // The first statement is closed before the variable is reused, since finally closes
            // only the last one.
            preparedStatement.close();
            preparedStatement = connection.prepareStatement(updateTable);
             // A configured header query binds three values (table id twice, then session id); the
             // built-in one binds table id and session id.
             if(saveQueries.get("UPDATE_TABLE_SHIFT")!=null){
                preparedStatement.setObject(1, tableId);
                preparedStatement.setObject(2, tableId);
                preparedStatement.setObject(3,tsid );
            }else{
                preparedStatement.setObject(1, tableId);
                preparedStatement.setObject(2, tsid);
            }
            preparedStatement.executeUpdate();
            // The audit record is written only with the built-in header query; a configured
            // UPDATE_TABLE_SHIFT skips it.
            if(saveQueries.get("UPDATE_TABLE_SHIFT")==null){
            //update audit table        
            callableStatement = connection.prepareCall("{call Usp_Audit_Update(?,?,?,?,?,?,?,?,?,?,?)}");
            // For session 42 moved from T1 to T2 this gives "ST-42" and "Shift Table:T1 to T2".
            callableStatement.setObject(1,"ST-"+tsid);
            callableStatement.setObject(2, employeeName);
            callableStatement.setObject(3, employeeName);
            callableStatement.setObject(4,"Shift Table:"+currentTable+" to "+newTable);
            callableStatement.setObject(5,"SERVE");
            callableStatement.setObject(6,0);
            callableStatement.setObject(7, "MASTER");
            callableStatement.setObject(8, "ServJoy Shift table");
            callableStatement.setObject(9, "NEW");
            callableStatement.setObject(10, "");
            callableStatement.registerOutParameter(11,java.sql.Types.INTEGER);
            callableStatement.executeUpdate();
            }
        } catch (SQLException se) {
            LOGGER.log(Level.SEVERE, EXCEPTION_WHILE_UPDATING_GUEST_SESSION, se);
            throw new DataAccessException(EXCEPTION_WHILE_UPDATING_GUEST_SESSION, se);
        } finally {
            // Closes both statements; an exception from close is rethrown and replaces any
            // exception already leaving the try block.
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                if(callableStatement!=null){
                    callableStatement.close();
                }
            } catch (SQLException se) {
                LOGGER.log(Level.SEVERE, EXCEPTION_WHILE_UPDATING_GUEST_SESSION, se);
                throw new DataAccessException(EXCEPTION_WHILE_UPDATING_GUEST_SESSION, se);
            }
        }
    }
    
    /**
     * Returns the name of the session's current table, or an empty string when no row matches. The
     * id is appended to the SQL text, so GET_TABLE_STATUS must end where an id can follow.
     */
    private static String getCurrentTable(final Connection connection,final int tsid,final Map<String, String> saveQueries) throws DataAccessException{
        ResultSet rs = null;
        String currentName = "";
        String tableQuery ="";
        try {
            //fetch the name of the table currently assigned to the session
            tableQuery = "select MTM_TABLE_NAME from MED_KOT_GROUP a inner join MED_TABLE_MAST b on MKG_TABLE_ID = MTM_TABLE_ID where a.TSID="+tsid;
            if(saveQueries.get("GET_TABLE_STATUS")!=null){
                tableQuery = saveQueries.get("GET_TABLE_STATUS")+tsid;
            }
            rs = DatabaseUtil.getResultSet(connection, tableQuery);
            if(rs.next()){
                currentName = rs.getString(1);
            }
        }catch(Exception se){
            LOGGER.log(Level.SEVERE, EXCEPTION_WHILE_UPDATING_GUEST_SESSION, se);
            throw new DataAccessException(EXCEPTION_WHILE_UPDATING_GUEST_SESSION, se);
        } finally {
            DBUtils.closeResultSet(rs);
        }
        
        
        return currentName;
    }
}
