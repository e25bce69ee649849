/*
 * Saves a bill for an order in one of two ways. When the save-queries map names a handler class,
 * the work goes to CloudBillSave. Otherwise each requested item is inserted as a row of
 * MED_MOBILEBILL_TEMP, and the stored procedure Usp_Billsave is called with the order, date and
 * employee; its fourth parameter is returned as the bill number. processRequest must store the
 * request before create runs, because create hands that field to CloudBillSave. If the local path
 * fails after parsing starts, the temp rows for the order and steward are deleted and committed,
 * then the error is rethrown.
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
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KOTBill extends DefaultAPISave {

	  private static final Logger LOGGER = Logger.getLogger("KOTBill.class");
	  private static final String REVERT_ERROR = "Error while reverting from the bill temp table";
	  /**
	   * REVERT_QUERY and STEWARD_CONDITION are joined around the order number and employee id:
	   * order 42 and employee 7 give a delete of rows with mmbt_orderref_no=42 and
	   * mmbt_billed_steward=7.
	   */
	  private static final String REVERT_QUERY = "Delete from MED_MOBILEBILL_TEMP where mmbt_orderref_no=";
	  private static final String STEWARD_CONDITION = " and mmbt_billed_steward=";
	  /**
	   * Replaced on each create call by getSaveQueries(); only the KOT_BILLSAVE_HANDLER_CLASS_NAME
	   * key is read.
	   */
	  private Map<String, String> saveQueries = new HashMap<String, String>();
	  /**
	   * Set by processRequest; it stays null if create is reached without it.
	   */
	  private APIRequest request;
	  
	  @Override
	  public void processRequest(APIRequest request, APIResponse response) {
	    // Stored before delegating so that create can pass the original request on to
	    // CloudBillSave.
	    this.request = request;
	    super.processRequest(request, response);
	  }

	  @Override
	  protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
	      throws DataAccessException, InvalidRequestDataException {
	 
		saveQueries = getSaveQueries();
	
		
		Map<String, Object> savedata = null;
		String errorMsg = "Internal server error while processing KOT save";
		String orderDate = null;
		String billNumber = null;
		// orderNum and employeeId stay 0 until parsed, so a failure before parsing makes the
		// revert delete rows for order 0 and steward 0.
		int orderNum = 0;
		 int employeeId = 0;
		String procedureMessage = null;
		
		 PreparedStatement pstmt = null; 
		 CallableStatement callableStatement = null;
		 String itemType = "";
		

		// Throws DataAccessException when the request has no data, before any database work.
		savedata = getSaveData(requestData);

		 // A configured handler class name bypasses the local insert and procedure, and its result
		 // is returned as the bill number unchanged.
		 if (saveQueries.get("KOT_BILLSAVE_HANDLER_CLASS_NAME") != null) {
		
			 CloudBillSave cloudBillSave = new CloudBillSave();	
			 billNumber  = cloudBillSave.processBillSave(request, getConnection(), savedata, saveQueries.get("KOT_BILLSAVE_HANDLER_CLASS_NAME"), getTimeZoneId());
		 } else {
		
		        try {
		        	
		     
		        	// A missing key makes toString throw NullPointerException, and a non-numeric
		        	// value throws NumberFormatException. Both land in the generic catch below,
		        	// which reverts and rethrows as DataAccessException.
		        	orderNum = Integer.parseInt(savedata.get("orderNumber").toString());
			        
		        	employeeId = Integer.parseInt(savedata.get("employeeId").toString());
		        	orderDate  = savedata.get("date").toString();
		        	
		        	String insertQry ="Insert into MED_MOBILEBILL_TEMP(mmbt_orderref_no, mmbt_date, mmbt_remark, mmbt_disc_id, mmbt_disc_perc, mmbt_disc_amt,mmbt_kot_no, mmbt_item_code, mmbt_kot_slno, mmbt_itemiscombo, mmbt_order_type, mmbt_billed_steward,mmbt_cust_code,mmbt_cust_name,mmbt_cust_addr,mmbt_phone,mmbt_offer_detail)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		        	// One statement serves every item row. Order-level values bound here and
		        	// customer values bound next keep their bindings across executions; only the
		        	// item parameters are rebound inside the loop.
		        	pstmt = getConnection().prepareStatement(insertQry);
			        pstmt.setObject(1, orderNum);
			        pstmt.setObject(2, orderDate);
			        pstmt.setObject(3, savedata.get("remarks"));
			        pstmt.setObject(4, savedata.get("discountId"));
			        pstmt.setObject(5, savedata.get("discountPercentage"));
			        pstmt.setObject(6, savedata.get("discountAmount"));
			     
			        pstmt.setObject(12, employeeId);
			   
			    	LOGGER.log(Level.INFO, "***********Items save completed ");
			    
			    	
			    	List<Map<String, Object>> customers =  requestData.getList("customers");
					// Each listed customer overwrites parameters 13 to 16, so with several
					// customers the last one's values are stored. With none, customer code 0 and
					// null name, address and phone are bound.
					if( customers !=null && !customers.isEmpty())
					{
						for (Map<String, Object> customer : customers) {
										        	
				        	pstmt.setObject(13, customer.get("id"));
				        	pstmt.setObject(14, customer.get("name"));
				        	pstmt.setObject(15, customer.get("address1"));
				        	pstmt.setObject(16, customer.get("mobile"));
						}
					}
					else
					{
						pstmt.setObject(13,0);
			        	pstmt.setObject(14, null);
			        	pstmt.setObject(15, null);
			        	pstmt.setObject(16, null);
					}
			        // A null items list throws NullPointerException in the loop, which the generic
			        // catch turns into a revert.
			        List<Map<String, Object>> items =  requestData.getList("items");
			                       
		        	for (Map<String, Object> item : items) {
		        		
			        	// Combo takes precedence: itemIsCombo "yes" gives C whatever hasModifiers
			        	// holds, itemIsCombo "No" with hasModifiers "YES" gives M, and anything
			        	// else gives N. A missing itemIsCombo, or a missing hasModifiers on a
			        	// non-combo item, throws.
			        	if("Yes".equalsIgnoreCase(item.get("itemIsCombo").toString()))
			        		itemType = "C";
			        	else if("Yes".equalsIgnoreCase(item.get("hasModifiers").toString()))
				        		itemType = "M";
				        	else
				        		itemType = "N";
			        	
		        		pstmt.setObject(7, item.get("kitchenTicketId"));
			        	pstmt.setObject(8, item.get("itemId"));
			        	pstmt.setObject(9, item.get("kotsno"));
			        	pstmt.setObject(10, itemType);
			        	pstmt.setObject(11, item.get("type"));
			        	pstmt.setObject(17,item.get("offerIds"));
			        	pstmt.executeUpdate();
					}

		        	// Item rows are committed before the procedure runs, which is why later
		        	// failures remove them with an explicit delete rather than a rollback.
		        	getConnection().commit();
		    		// The logged difference is end minus start in milliseconds; start 1000 and end
		    		// 1250 log 250.
		    		Long start =System.currentTimeMillis();
		    		LOGGER.log(Level.INFO,"***********Time before stored procedure : "+start);
		    		
		        		callableStatement =  getConnection().prepareCall("{call Usp_Billsave(?,?,?,?,?)}");
		            	callableStatement.setObject(1, orderNum);
		            	callableStatement.setObject(2, orderDate);
		            	callableStatement.setObject(3, employeeId);
		            	// Parameter 4 returns the bill number, and parameter 5 a message that is
		            	// read only when the bill number is blank.
		            	callableStatement.registerOutParameter(4, java.sql.Types.VARCHAR);
		            	callableStatement.registerOutParameter(5, java.sql.Types.VARCHAR);
		            	callableStatement.executeUpdate();
		        		
		        		billNumber = callableStatement.getString(4);
		        		 
		        		 // A null, empty or whitespace-only bill number counts as failure, and the
		        		 // procedure's message becomes the exception text.
		        		 if(billNumber==null || "".equalsIgnoreCase(billNumber.trim()))
				            {
				            	procedureMessage = callableStatement.getString(5);
				            	throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "KOT", procedureMessage );
				            }
			            
		            	LOGGER.log(Level.INFO, "Return value from stored procedure : " + billNumber);
		        
		        	
		    		Long end =System.currentTimeMillis();
		    		LOGGER.log(Level.INFO,"***********End before stored procedure : " +end);
		    		
		    		LOGGER.log(Level.INFO,"***********Time difference  : "+(end-start));
		    
		        
		        	
		        	
		        } catch (InvalidRequestDataException irde) {
		        	
		        	// Handles the failure thrown above: the committed temp rows for this order and
		        	// steward are deleted and committed before rethrowing with the procedure's
		        	// message.
		        	try{
		        		
			        	DatabaseUtil.executeUpdate(getConnection(),REVERT_QUERY + orderNum +STEWARD_CONDITION
						           +employeeId);
						getConnection().commit();
						
			        }catch (Exception e) {
			        	 // If the delete fails, only the revert error is thrown, carrying the
			        	 // delete's exception as its cause.
			        	 throw new DataAccessException(REVERT_ERROR, e);
					}
		        	
		          LOGGER.log(Level.SEVERE, procedureMessage, irde);
		          throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "KOT", procedureMessage);
		      
		        } catch (Exception ex) {
		        	
		        	// Same revert for every other failure, including SQL errors, parse errors and
		        	// null lists; the original exception is logged and wrapped.
		        	try{
			        	DatabaseUtil.executeUpdate(getConnection(),REVERT_QUERY + orderNum +STEWARD_CONDITION
								           +employeeId);
			        	getConnection().commit();
			        }catch (Exception e) {
			        	 throw new DataAccessException(REVERT_ERROR, e);
					}
		          LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		          throw new DataAccessException("Exception while KOT save ", ex);
		         
		        } finally {
		          // Close errors are logged and not thrown, so they never replace the bill number
		          // or an exception already leaving the try.
		          try {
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
		       
		      } 

		// Holds either the CloudBillSave result or the procedure's non-blank fourth parameter.
		return billNumber;
	  }

	  /**
	   * Returns the request's data map; a null map is reported as DataAccessException.
	   */
	  private Map<String, Object> getSaveData(RequestData requestData) throws DataAccessException {

	    if (requestData.getData() != null) {
	    	
	      return requestData.getData();
	    }
	    throw new DataAccessException("No data available for save operation");
	  }
	  


}
