/*
 * Saves a kitchen ticket for the order tied to a session and returns its number as a string. When
 * the save-queries map names a handler class, that class is loaded by reflection as a
 * KitchenHelper and its result is parsed. Otherwise the order number and date are looked up in
 * MED_KOT_GROUP, and each item, combo entry and modifier is inserted and committed as a row of
 * MED_MOBILEKOT_TEMP. One of the stored procedures, chosen by kotStatus, then yields the ticket
 * number. processRequest must run first so the request and response are set, and local failures
 * delete the temp rows whose status is not C.
 */
package com.rennero.raymedi.servjoy.handler;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.handler.DefaultAPISave;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KitchenTicket extends DefaultAPISave {

	  private static final Logger LOGGER = Logger.getLogger("KitchenTicket.class");
	   /**
	    * Replaced on each create call; only the KITCHEN_SAVE_HANDLER_CLASS_NAME key is read.
	    */
	   private Map<String, String> saveQueries = new HashMap<String, String>();
	  private static final String EMPLOYEE_ID = "employeeId";
	  /**
	   * DELETE_FROM_MOBILE_TAB, DATE_CONDITION and STATUS_CONDITION are joined around the order
	   * number and date. DATE_CONDITION opens the quote and STATUS_CONDITION closes it, so order
	   * 42 with date d deletes rows where mmkt_orderref_no=42, mmkt_date='d' and mmkt_status is
	   * not C.
	   */
	  private static final String DELETE_FROM_MOBILE_TAB = "Delete from MED_MOBILEKOT_TEMP where mmkt_orderref_no=";
	  private static final String DATE_CONDITION = " and mmkt_date='";
	  private static final String STATUS_CONDITION = "' and mmkt_status<>'C'";
	  private static final String REVERT_ERROR = "Error while reverting from the KOT temp table";
	  /**
	   * Set by processRequest and forwarded to a KitchenHelper in create; null if create runs
	   * without it.
	   */
	  private APIRequest request;
	  
	  
	  private APIResponse response;
	  private long resourceId ;
	  private String userId;
	    
	  
	  @Override
	  public void processRequest(APIRequest request, APIResponse response) {
		// Both are stored before delegating because create forwards them to the configured
		// KitchenHelper.
		this.request = request;
		this.response = response;
	    super.processRequest(request, response);
	  }

	  @Override
	  protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
	      throws DataAccessException, InvalidRequestDataException {
	 
		 saveQueries = getSaveQueries();
		
	
		Map<String, Object> savedata = null;
		String errorMsg = "Internal server error while processing KOT save";
		String orderDate = null;
		 int orderNum = 0;
		 // Starts at -1, and every path that reaches the return assigns it first, either from the
		 // helper or from the procedure.
		 int kotNum  = -1;
		 
		String procedureMessage = null;
		 ResultSet rs = null;
		 PreparedStatement sessionStmt = null;
		 PreparedStatement pstmt = null; 
		 CallableStatement callableStatement = null;
		 String itemType = "";
		
		// Missing data is rejected by the outer else with DataAccessException, before any database
		// work.
		if (requestData.getData() != null) {
			
			savedata = requestData.getData();
			 // Only the three reflection exceptions are wrapped here, and no temp-table revert
			 // runs on this path. The helper's result must parse as an int, so a helper returning
			 // "0012" yields 12 and "12" is returned.
			 if (saveQueries.get("KITCHEN_SAVE_HANDLER_CLASS_NAME") != null) {
			        try {
			        	// The class needs an accessible no-argument constructor and must implement
			        	// KitchenHelper, because the new instance is cast to it.
			        	KitchenHelper kitchenHelper =  (KitchenHelper)Class.forName( saveQueries.get("KITCHEN_SAVE_HANDLER_CLASS_NAME") ).newInstance();
			        	kotNum = Integer.parseInt(kitchenHelper.processKitchenSave(getConnection(), request, response, getTimeZoneId()));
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
			      } else {
			
		        try {
		        	// Reads the order date as text and the order number for the session id. That
		        	// date string is reused verbatim in the inserts, the procedure calls and the
		        	// revert condition.
		        	sessionStmt = getConnection().prepareStatement("Select convert(varchar,mkg_date,23) as mkg_date ,mkg_orderref_no from MED_KOT_GROUP where tsid=?");
		        	sessionStmt.setObject(1, savedata.get("sessionId"));
		        	rs = sessionStmt.executeQuery();
		        	if(rs.next())
		        	{
		        		 orderDate =rs.getString("mkg_date");
		        		 orderNum = rs.getInt("mkg_orderref_no");
		        	}
		        	else
		        	{
		        		// This is thrown inside the try, so the generic catch below reverts with
		        		// order 0 and a null date. It then rethrows the error wrapped as
		        		// "Exception while KOT save".
		        		errorMsg="No order available for the given session id";
		        		throw new DataAccessException(errorMsg);
		        	}
		        	// Closed as soon as the row is read; the finally block closes it again, which
		        	// JDBC treats as a no-op.
		        	rs.close();
		        	String insertQry ="Insert into MED_MOBILEKOT_TEMP(mmkt_orderref_no,mmkt_date,mmkt_table_no,mmkt_emp_id,mmkt_covers,mmkt_waiter_no,mmkt_order_type,mmkt_kitchen_note,mmkt_locaid,mmkt_kot_no,mmkt_kot_status,mmkt_item_code,mmkt_qty,mmkt_rate,mmkt_item_remarks,mmkt_item_type,mmkt_parent_code,mmkt_item_index,mmkt_share,mmkt_order_serve,mmkt_kot_item_status,mmkt_edited_bill_qty,mmkt_Item_sessionId,mmkt_cust_code,mmkt_cust_name,mmkt_cust_addr,mmkt_phone)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		        	// One statement serves items, combos and modifiers. Parameters 1 to 11 and 23
		        	// to 27 are bound once for the whole ticket and keep their values across
		        	// executions, while 12 to 22 are rebound for each row.
		        	pstmt = getConnection().prepareStatement(insertQry);
			        pstmt.setObject(1, orderNum);
			        pstmt.setObject(2, orderDate);
			        pstmt.setObject(3, savedata.get("tableId"));
			        pstmt.setObject(4, savedata.get("employeeId"));
			        pstmt.setObject(5, savedata.get("covers"));
			        pstmt.setObject(6, savedata.get("waiterId"));
			   
			        pstmt.setObject(7, savedata.get("type"));
			        pstmt.setObject(8, savedata.get("kitchenNote"));
			        
			        // The location id is bound as the fixed value 1 for every row.
			        pstmt.setObject(9,1);
			       
			        pstmt.setObject(10, savedata.get("kotNo"));
			        pstmt.setObject(11, savedata.get("kotStatus"));
			        pstmt.setObject(23,savedata.get("itemSessionId"));
			    	List<Map<String, Object>> customers =  requestData.getList("customers");
					// With several customers the last one's values stay bound. With none, customer
					// code 0 and a null name, address and phone are stored.
					if( customers !=null && !customers.isEmpty())
					{
						for (Map<String, Object> customer : customers) {
										        	
				        	pstmt.setObject(24, customer.get("id"));
				        	pstmt.setObject(25, customer.get("name"));
				        	pstmt.setObject(26, customer.get("address1"));
				        	pstmt.setObject(27, customer.get("mobile"));
				        	
						}
					}
					else
					{
						pstmt.setObject(24,0);
			        	pstmt.setObject(25, null);
			        	pstmt.setObject(26, null);
			        	pstmt.setObject(27, null);
					}
			        LOGGER.log(Level.INFO, "***********Items save completed ");
			        List<Map<String, Object>> items =  requestData.getList("items");
		        	// Combo wins over modifiers: itemIsCombo "yes" gives C, otherwise hasModifiers
		        	// "Yes" gives M, and anything else gives N. Any evaluated key that is missing
		        	// throws NullPointerException, which the generic catch turns into a revert.
		        	for (Map<String, Object> item : items) {
				        if("Yes".equalsIgnoreCase(item.get("itemIsCombo").toString()))
			        		itemType = "C";
			        	else if("Yes".equalsIgnoreCase(item.get("hasModifiers").toString()))
				        		itemType = "M";
				        	else
				        		itemType = "N";
		        		
			        	pstmt.setObject(12, item.get("itemId"));
			        	pstmt.setObject(13, item.get("itemQty"));
			        	pstmt.setObject(14, item.get("itemPrice"));
			        	pstmt.setObject(15, item.get("itemRemarks"));
			        	pstmt.setObject(16, itemType);
			        	// Top-level items carry parent code 0, whereas combo and modifier rows
			        	// point at their item's serial number.
			        	pstmt.setObject(17, 0);
			        	pstmt.setObject(18, item.get("sno"));
			        	pstmt.setObject(19, item.get("itemShare"));
			        	pstmt.setObject(20, item.get("itemPriority"));
			        	pstmt.setObject(21, item.get("itemStatus"));
			        	pstmt.setObject(22, item.get("itemOldQty"));
			        	pstmt.executeUpdate();
					}
		        	
		        	List<Map<String, Object>> combos =  requestData.getList("comboCollections");
		        	
		        	// Combo rows are typed C and take comboForsno as parent code. Their remarks,
		        	// share and priority are empty, and their index and old quantity are 0. A null
		        	// comboCollections list throws and reverts.
		        	for (Map<String, Object> item : combos) {
		        		
			        		
			        	pstmt.setObject(12, item.get("comboItemCode"));
			        	pstmt.setObject(13, item.get("comboQty"));
			        	pstmt.setObject(14, item.get("comboPrice"));
			        	pstmt.setObject(15,"");
			        	pstmt.setObject(16, "C");
			        	pstmt.setObject(17, item.get("comboForsno"));
			        	pstmt.setObject(18, 0);
			        	pstmt.setObject(19, "");
			        	pstmt.setObject(20, "");
			        	pstmt.setObject(21, item.get("comboStatus"));
			        	pstmt.setObject(22, 0);
			        	pstmt.executeUpdate();
					}
		        	
		        	
		        	List<Map<String, Object>> modifiers =  requestData.getList("modifiers");
		        	// Modifier rows are typed M with quantity 1, parent code from modifierForsno
		        	// and item index from modifierForItem. A null modifiers list throws and
		        	// reverts.
		        	for (Map<String, Object> item : modifiers) {
		        		
		        	pstmt.setObject(12, item.get("modifierId"));
		        	pstmt.setObject(13, 1);
		        	pstmt.setObject(14, item.get("modifierPrice"));
		        	pstmt.setObject(15, "");
		        	pstmt.setObject(16, "M");
		        	pstmt.setObject(17, item.get("modifierForsno"));
		        	pstmt.setObject(18, item.get("modifierForItem"));
		        	pstmt.setObject(19, "");
		        	pstmt.setObject(20, "");
		        	pstmt.setObject(21, item.get("modifierStatus"));
		        	pstmt.setObject(22, 0);
		        	pstmt.executeUpdate();
					}
		        	
		        	
		        	// All rows are committed before the procedure, so later failures remove them
		        	// with an explicit delete rather than a rollback.
		        	getConnection().commit();
		    		Long start =System.currentTimeMillis();
		    		LOGGER.log(Level.INFO,"***********Time before stored procedure : "+start);
		    	
		    		
		        	String kotType="";
		        	
		        	// A missing kotStatus becomes empty text and falls through to the
		        	// five-parameter MobileKOTSave call.
		        	if(savedata.get("kotStatus")!=null) {
		        		
		        		 kotType =   savedata.get("kotStatus").toString();
		        		
		        	}
		        	
		        	 // The choice ignores case. C or c calls usp_kotEditCancel with the ticket
		        	 // number, date and order, M calls the six-parameter MobileKOTSave with the
		        	 // ticket number last, and anything else calls the five-parameter form. Every
		        	 // branch registers parameter 4 as the integer result and parameter 5 as the
		        	 // message.
		        	 if(kotType.equalsIgnoreCase("C"))
		        	{
		        		
		        	
		        		callableStatement =  getConnection().prepareCall("{call usp_kotEditCancel(?,?,?,?,?)}");
		            	callableStatement.setObject(1, savedata.get("kotNo"));
		            	callableStatement.setObject(2, orderDate);
		            	callableStatement.setObject(3, orderNum);
		            	callableStatement.registerOutParameter(4, java.sql.Types.INTEGER);
			            callableStatement.registerOutParameter(5, java.sql.Types.VARCHAR);
			            callableStatement.executeUpdate();
			            
		        	}
					else if(kotType.equalsIgnoreCase("M")) // modified kot type
		    		{
						
						 callableStatement =  getConnection().prepareCall("{call MobileKOTSave(?,?,?,?,?,?)}");
	    		            callableStatement.setObject(1, orderDate);
	    		            callableStatement.setObject(2, orderNum);
	    		            callableStatement.setObject(3, savedata.get("employeeId"));
	    		            callableStatement.registerOutParameter(4, java.sql.Types.INTEGER);
	    		            callableStatement.registerOutParameter(5, java.sql.Types.VARCHAR);
	    		            callableStatement.setObject(6, savedata.get("kotNo"));
	    		            
	    		            callableStatement.executeUpdate();
		    		}
					else
		    		{
		    	            callableStatement =  getConnection().prepareCall("{call MobileKOTSave(?,?,?,?,?)}");
		    		            callableStatement.setObject(1, orderDate);
		    		            callableStatement.setObject(2, orderNum);
		    		            callableStatement.setObject(3, savedata.get("employeeId"));
		    		            callableStatement.registerOutParameter(4, java.sql.Types.INTEGER);
		    		            callableStatement.registerOutParameter(5, java.sql.Types.VARCHAR);
		    		            callableStatement.executeUpdate();
		    		}
		    		
		        	
		            // The ticket number is read the same way for all three procedures. A value of
		            // 0 means failure, and the message in parameter 5 becomes the exception text.
		            kotNum = callableStatement.getInt(4);
		            
		            
		            if(kotNum ==0)
		            {
		            	procedureMessage = callableStatement.getString(5);
		            	throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "KOT", procedureMessage);
		            }
		            
		        	LOGGER.log(Level.INFO, "Return value from stored procedure : " + kotNum);
		    		// The logged difference is end minus start in milliseconds; start 1000 and end
		    		// 1320 log 320.
		    		Long end =System.currentTimeMillis();
		    		
		    		LOGGER.log(Level.INFO,"***********End before stored procedure : " +end);
		    		LOGGER.log(Level.INFO,"***********Time difference  : "+(end-start));
		        	
		        	
		        } catch (InvalidRequestDataException irde) {
		        	
		        	// On procedure failure, rows for this order and date whose mmkt_status is not
		        	// C are deleted and committed. The error is then rethrown with the procedure's
		        	// message.
		        	try{
		        		
			        	DatabaseUtil.executeUpdate(getConnection(),DELETE_FROM_MOBILE_TAB + orderNum +DATE_CONDITION
						           +orderDate+STATUS_CONDITION);
						getConnection().commit();
						
			        }catch (Exception e) {
			        	 // A failed delete throws only the revert error, with the delete's
			        	 // exception as its cause.
			        	 throw new DataAccessException(REVERT_ERROR, e);
					}
		        	
		          LOGGER.log(Level.SEVERE, irde.getLocalizedMessage(), irde);
		          throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "KOT", procedureMessage);
		      
		        } catch (Exception ex) {
		        	
		        	// Same revert for every other exception, including SQL errors, the
		        	// missing-session error and null lists; the original is logged and wrapped in
		        	// DataAccessException.
		        	try{
			        	DatabaseUtil.executeUpdate(getConnection(),DELETE_FROM_MOBILE_TAB + orderNum +DATE_CONDITION
										           +orderDate+STATUS_CONDITION);
			        	getConnection().commit();
			        }catch (Exception e) {
			        	 throw new DataAccessException(REVERT_ERROR, e);
					}
		          LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		          throw new DataAccessException("Exception while KOT save ", ex);
		         
		        } finally {
		          // Each resource is closed if it was opened. A close error is logged, not thrown,
		          // and any closes after it in this block are skipped.
		          try {
		            if (rs != null) {
		              rs.close();
		            }	
		            if (sessionStmt != null) {
		              sessionStmt.close();
		            }
		            if (pstmt != null) {
		              pstmt.close();
		            }
		            if (callableStatement != null) {
		              callableStatement.close();
		            }
		          } catch (SQLException se) {
		            errorMsg = "Error while closing resources";
		            LOGGER.log(Level.SEVERE, errorMsg, se);
		          }
		        }
		       
		      } }else {
		      errorMsg = "No data available for save operation";
		      throw new DataAccessException(errorMsg);
		    }

		// Converts the ticket number to text, so 57 becomes "57".
		return kotNum+"";
	  }
}
