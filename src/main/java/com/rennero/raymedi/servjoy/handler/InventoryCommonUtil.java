package com.rennero.raymedi.servjoy.handler;

import com.rennero.raymedi.servjoy.util.ServJoyCommonUtil;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common utility methods for inventory handling.
 */
public class InventoryCommonUtil
{
    private static Logger LOGGER = Logger.getLogger("InventoryCommonUtil.class");

    private static final String SALES = "SALES";
    private static final String TOKEN_NUMBER = "tokenNo";
    private static final String USER_ID = "userId";
    private static final String ITEM_ID = "itemId";
    private static final String LOCATION_ID = "locationId";
    private static final String VARIANT_ID = "variantId";
    private static final String ITEM_SEGMENT = "items";
    private static final String COMBO_ITEMS_SEGMENT = "comboItems";
    private static final String ROW_ID = "rowId";
    private static final String QUANTITY = "itemQuantity";
    private static final String IS_INVENTORY = "isInventory";
    private static final String YES = "Y";
    private static final String NO = "N";
    private static final String ID = "id";
    private static final String SYNC_TS = "syncTS";

    private static final String INV_APP_QUERY = "select IS_INVENTORY from item_location_taxes where LOCATION_ID = :locationId and ITEM_ID = :itemId and IS_DELETED = false";
    private static final String DB_STOCK_QUERY = "select ROW_ID as rowId,MID_BAL_STOCK as quantity,MID_PUR_RATE  as cost from med_item_dtl where MID_ITEM_CODE = :itemId and MID_LOCAID = :locationId and MID_VARIANT_ID = :variantId ";
    private static final String STOCK = "stock";
    private static final String BAL_STOCK = "balStock";
    private static final String COST = "cost";
    private static final String BILL_DISCOUNT_AMOUNT = "billDiscountAmount";
    private static final String SGST_AMT = "sgstAmount";
    private static final String CGST_AMT = "cgstAmount";
    private static final String IGST_AMT = "igstAmount";
    private static final String CESS_AMT = "cessAmount";
    private static final String AMOUNT = "amount";
    private static final String TAX_AMOUNT = "itemTaxAmount";
    private static final String SERVICE_CHARGE_AMOUNT = "serviceChargeAmount";
    private static final String ABATEMENT_AMT = "abatementAmount";
    private static final String DISCOUNT_AMOUNT = "itemDiscountAmount";
    private static final String PACKING_AMOUNT = "packingAmount";
    private static final String REF_NO = "refNo";
    private static final String INVOICE_NO = "invoiceNo";
    private static final String BILL_NO = "billNo";

    /**
     * Purchase price and MRP come from the MED_ITEM_DTL row matching rowId; if no row matches, the
     * select yields nothing and no record is inserted.
     */
    private static final String STOCK_SALES_INSERT = "insert into MED_STOCK_SALES "
                                                       + "(MSS_ITEMCODE,MSS_TRAN_DATE,MSS_TRAN_TYPE,MSS_REF_NO,MSS_TRANS_QTY,MSS_PUR_RATE,MSS_SELLING,MSS_TAG,MSS_BNO,MSS_LOCAID,MSS_ITEM_ROWID,MSS_VARIANT_ID,SYNC_TS) "
                                                       + "select :id,now(),:refNo,:invoiceNo,:itemQuantity,MID_PUR_PRICE,MID_MRP,0,:billNo,:locationId,:rowId,:variantId,:syncTS " + "from MED_ITEM_DTL where ROW_ID = :rowId";

    /**
     * This method is to handle inventory for the items and comboItems that are received
     *
     * @param  connection
     *         - connection
     * @param  data
     *         - data that needs for inventory update
     * @param  segmentName
     *         - inventory segment name <code>String</code>
     * @throws InvalidRequestDataException
     * @throws DataAccessException
     */
    public void handleInventoryForItems(Connection connection, Map<String, Object> data, String segmentName) throws DataAccessException, InvalidRequestDataException
    {
        // The segment name picks which list in data is processed; a missing or empty list leaves
        // the method with no work and no queries.
        List<Map<String, Object>> itemsData = (ArrayList<Map<String, Object>>) data.get(segmentName);
        List<Map<String, Object>> newItemsData = new ArrayList<Map<String, Object>>();

        int itemId = 0;
        int variantId = 0;
        double qty = 0;
        // Data must carry locationId; the same location applies to every item in the list.
        int locationId = Integer.parseInt(data.get(LOCATION_ID).toString());
        Map<String, Object> params = new HashMap<String, Object>();

        if (itemsData != null && !itemsData.isEmpty())
        {
            for (Map<String, Object> item : itemsData)
            {
                if (ITEM_SEGMENT.equalsIgnoreCase(segmentName))
                {
                    itemId = Integer.parseInt(item.get(ITEM_ID).toString());
                    variantId = Integer.parseInt(item.get(VARIANT_ID).toString());
                    qty = Double.parseDouble(item.get("itemQty").toString());
                }
                else if (COMBO_ITEMS_SEGMENT.equalsIgnoreCase(segmentName))
                {
                    itemId = Integer.parseInt(item.get("comboItemCode").toString());
                    variantId = Integer.parseInt(item.get("comboVariantId").toString());
                    qty = Double.parseDouble(item.get("comboQty").toString());
                }

                // These are written into the request item itself, so the maps that
                // getInventoryItemsData copies from it carry kotNo and kotSeq.
                item.put("kotNo", data.get("kotNumber"));
                item.put("kotSeq", data.get(ID));

                params.put(ITEM_ID, itemId);
                params.put(LOCATION_ID, locationId);
                params.put(VARIANT_ID, variantId);
                params.put(QUANTITY, qty);

                // Only an explicit Y enables stock tracking; N, any other value or no matching row
                // all take the non-inventory path.
                if (!YES.equalsIgnoreCase(isInventoryApplicable(connection, params)))
                {
                    // Inventory not applicable: record the item without a stock row
                    Map<String, Object> newItem = new HashMap<String, Object>(params);
                    newItem.put(IS_INVENTORY, NO);
                    newItem.put(ROW_ID, 0);

                    newItemsData.add(newItem);
                    continue;
                }

                // With isIpad false and the transaction type used below, a shortfall is never
                // absorbed by the last row and ends in StockNotAvailable.
                List<Map<String, Object>> itemStockList = getDBQty(connection, params, qty, false);

                // "kitchenTickets" is neither SALES nor transferOut, so the quantity is read from
                // itemQty (comboQty for combo items) and no per-unit amounts are computed; the
                // empty update query is passed on for every stock row used.
                getInventoryItemsData(connection, item, itemStockList, newItemsData, "", "kitchenTickets", false, segmentName);
                params.put(QUANTITY, item.get(QUANTITY));
                params.put(SYNC_TS, item.get(SYNC_TS));

                // One params map serves every item; the non-inventory path skips this clear, but
                // the next item overwrites all four keys.
                params.clear();
                itemStockList.clear();
            }
            // The processed records replace the request's list, so updateStockSalesTable reads them.
            data.put(segmentName, newItemsData);
        }
    }

    /**
     * This method is to verify whether each item in the request is enabled for inventory or not
     *
     * @param  connection
     *         - connection
     * @param  params
     *         - data that needs for inventory update
     * @return <code>String</code>
     *         - the IS_INVENTORY flag of the item, N if none found
     * @throws DataAccessException
     */
    public static String isInventoryApplicable(Connection connection, Map<String, Object> params) throws DataAccessException
    {
        // Stays N when the item has no undeleted row for the location.
        String isInvApp = NO;
        ResultSet resultSet = null;

        final NamedPreparedStatement statement = new NamedPreparedStatement(connection, INV_APP_QUERY);

        try
        {
            statement.prepare();

            if (params != null && !params.isEmpty())
            {
                for (String param : params.keySet())
                {
                    statement.setObject(param, params.get(param));
                }
            }

            resultSet = statement.executeQuery();

            // With several matching rows the last one read wins.
            while (resultSet.next())
            {
                isInvApp = resultSet.getString(1);
            }
        }
        catch (SQLException se)
        {
            throw new DataAccessException("Exception while verifying inventory applicable flag", se);
        }
        finally
        {
            DBUtils.closeStatement(statement);
            DBUtils.closeResultSet(resultSet);
        }

        return isInvApp;
    }

    /**
     * This method will get quantity from the database for the combination of item & variant IDs
     *
     * @param  connection
     *         - connection
     * @param  params
     *         - params needed for the query
     * @param  qty
     *         - item quantity needed
     * @param  isIpad
     *         - iPad request flag
     * @return <code>List<Map<String,Object>></code>
     *         - list of itemStocks
     * @throws DataAccessException
     */
    public static List<Map<String, Object>> getDBQty(Connection connection, Map<String, Object> params, Double qty, boolean isIpad) throws DataAccessException
    {
        // The result does not depend on the segment name.
        return getDBQty(connection, params, qty, isIpad, "");
    }

    /**
     * This method will get quantity from the database for the combination of item & variant IDs
     *
     * @param  connection
     *         - connection
     * @param  params
     *         - params needed for the query
     * @param  qty
     *         - item quantity needed
     * @param  isIpad
     *         - iPad request flag
     * @param  segmentName
     *         - inventory segment name <code>String</code>
     * @return <code>List<Map<String,Object>></code>
     *         - list of itemStocks
     * @throws DataAccessException
     */
    public static List<Map<String, Object>> getDBQty(Connection connection, Map<String, Object> params, Double qty, boolean isIpad, String segmentName)
            throws DataAccessException
    {
        StringBuilder selectQuery = new StringBuilder(DB_STOCK_QUERY);
        // Rows with zero balance are skipped but negative balances are kept; lowest ROW_ID first
        // sets the order in which stock rows are consumed.
        selectQuery.append(" and MID_BAL_STOCK <> 0 order by ROW_ID");

        return getItemStockList(connection, selectQuery.toString(), params, qty);
    }

    /**
     * This is a common method to execute database stock query to fetch the current stock in ROW_ID order. This will return the list of map objects containing
     * details like rowId, quantity & cost price
     *
     * @param  connection
     *         - connection
     * @param  selectQuery
     *         - query to be executed
     * @param  params
     *         - params needed for the query
     * @param  qty
     *         - item quantity needed
     * @return <code>List<Map<String,Object>></code>
     *         - list of itemStocks
     * @throws DataAccessException
     */
    public static List<Map<String, Object>> getItemStockList(Connection connection, String selectQuery, Map<String, Object> params, Double qty)
            throws DataAccessException
    {
        // qty is unboxed in the loop, so a null qty throws NullPointerException once a row is
        // read.
        NamedPreparedStatement statement = null;
        ResultSet resultSet = null;
        List<Map<String, Object>> itemStockList = new ArrayList<Map<String, Object>>();
        double totalQty = 0;
        double dbQty;
        Map<String, Object> itemStock;

        try
        {
            statement = new NamedPreparedStatement(connection, selectQuery);
            statement.prepare();

            if (params != null && !params.isEmpty())
            {
                for (String param : params.keySet())
                {
                    statement.setObject(param, params.get(param));
                }
            }

            resultSet = statement.executeQuery();

            while (resultSet.next())
            {
                // Column positions follow the select list of the query: 1 rowId, 2 quantity, 3
                // cost.
                dbQty = resultSet.getDouble(2);
                itemStock = new HashMap<String, Object>();
                itemStock.put(ROW_ID, resultSet.getInt(1));
                itemStock.put(COST, resultSet.getDouble(3));
                itemStock.put(BAL_STOCK, dbQty);
                // The row is added before the total is checked, so the row that reaches the needed
                // quantity is part of the list.
                itemStockList.add(itemStock);

                // Negative balances are listed but do not count toward the total, and a qty of
                // zero or less returns every row. Example: need 5, balances 3, -1, 4 gives all
                // three rows and stops at a total of 7.
                if (qty > 0 && dbQty > 0)
                {
                    totalQty += dbQty;

                    if (totalQty >= qty)
                    {
                        break;
                    }
                }
            }
        }
        catch (SQLException se)
        {
            throw new DataAccessException("Exception while getItemStockList", se);
        }
        finally
        {
            DBUtils.closeStatement(statement);
            DBUtils.closeResultSet(resultSet);
        }

        return itemStockList;
    }

    /**
     * This method will be used for inventory transactions. The item details that are received in the request, will be processed here and will be returned
     * newItemsData as a result. This newItemsData is to be inserted/update to the service in the respective method that calls this method
     *
     * @param  connection
     *         - connection
     * @param  item
     *         - item details that needs to be processed for inventory
     * @param  itemStockList
     *         - itemStockList containing stock details
     * @param  newItemsData
     *         - newItemsData to be inserted/updated
     * @param  updateQuery
     *         - update query to be executed
     * @param  transactionType
     *         - transaction type such as SALES or transferOut
     * @param  ipad
     *         - when true, remaining sales quantity is assigned to the last stock row
     * @param  segmentName
     *         - inventory segment name <code>String</code>
     * @throws DataAccessException
     * @throws InvalidRequestDataException
     */
    public static void getInventoryItemsData(Connection connection, Map<String, Object> item, List<Map<String, Object>> itemStockList,
            List<Map<String, Object>> newItemsData, String updateQuery, String transactionType, boolean ipad, String segmentName)
            throws InvalidRequestDataException, DataAccessException
    {
        int index = 0;
        double amount = 0;
        double discAmount = 0;
        double taxAmt = 0;
        double billDiscAmt = 0;
        double servchargAmt = 0;
        double packingAmt = 0;
        double sgstAmount = 0;
        double cgstAmount = 0;
        double cessAmount = 0;
        double igstAmount = 0;
        double abatementAmount = 0;
        double itemQty;
        double dbQty;
        double dividend = 1;
        double divisor = 1;
        int rowId;

        // Only a SALES transaction computes amounts; any other type splits quantity alone.
        boolean isSales = transactionType.equalsIgnoreCase(SALES);
        // Bill discount is optional and defaults to 0; the other amount fields must be present for
        // SALES or parsing throws.
        double billDiscount = item.get(BILL_DISCOUNT_AMOUNT) != null ? Double.parseDouble(item.get(BILL_DISCOUNT_AMOUNT).toString()) : 0;
        boolean isTransferOut = transactionType.equalsIgnoreCase("transferOut");

        // Sales read the quantity from itemQuantity, every other type from itemQty, or comboQty
        // for combo items, whose code is comboItemCode.
        boolean isCombo = COMBO_ITEMS_SEGMENT.equalsIgnoreCase(segmentName);
        double qty = Double.parseDouble(item.get(isSales ? QUANTITY : isCombo ? "comboQty" : "itemQty").toString());

        if (item.get("dividend") != null && item.get("divisor") != null)
        {
            // Quantity conversion
            dividend = Double.parseDouble(item.get("dividend").toString());
            divisor = Double.parseDouble(item.get("divisor").toString());
        }

        if (isSales)
        {
            // Amounts become per-unit values so each stock-row split gets its share. Example:
            // amount 90 for qty 3 is 30 per unit, and a split of 2 units carries 60. A qty of 0
            // gives non-finite values, but then no row is processed.
            amount = Double.parseDouble(item.get(AMOUNT).toString()) / qty;
            taxAmt = Double.parseDouble(item.get(TAX_AMOUNT).toString()) / qty;
            sgstAmount = Double.parseDouble(item.get(SGST_AMT).toString()) / qty;
            cgstAmount = Double.parseDouble(item.get(CGST_AMT).toString()) / qty;
            igstAmount = Double.parseDouble(item.get(IGST_AMT).toString()) / qty;
            cessAmount = Double.parseDouble(item.get(CESS_AMT).toString()) / qty;
            LOGGER.log(Level.INFO, "inventory item data :::" + item);

            if (!isTransferOut)
            {
                discAmount = Double.parseDouble(item.get(DISCOUNT_AMOUNT).toString()) / qty;
                billDiscAmt = billDiscount / qty;
                servchargAmt = Double.parseDouble(item.get(SERVICE_CHARGE_AMOUNT).toString()) / qty;
                packingAmt = Double.parseDouble(item.get(PACKING_AMOUNT).toString()) / qty;
                abatementAmount = Double.parseDouble(item.get(ABATEMENT_AMT).toString()) / qty;
            }
        }

        // Stock rows are consumed in list order until the requested quantity is covered.
        while (qty != 0 && index < itemStockList.size())
        {
            // A negative balance gives nothing, as it counts for nothing in getItemStockList.
            dbQty = Math.max(0, Double.parseDouble(itemStockList.get(index).get(BAL_STOCK).toString()));
            rowId = Integer.parseInt(itemStockList.get(index).get(ROW_ID).toString());

            Map<String, Object> newItem = new HashMap<String, Object>(item);

            // A row gives up at most its balance; the remainder moves on to the next row.
            if (qty > dbQty)
            {
                qty = qty - dbQty;
                itemQty = dbQty;
            }
            else
            {
                itemQty = qty;
                qty = 0;
            }

            // For iPad sales the last row absorbs whatever is still unmet, so no error is raised.
            // Example: need 10, rows 3 and 4 gives 3, then 4 + 3 = 7 on the last row.
            if (isSales && index == itemStockList.size() - 1 && qty != 0 && ipad)
            {
                itemQty = itemQty + qty;
                qty = 0;
            }

            newItem.put(ROW_ID, rowId);
            newItem.put(QUANTITY, itemQty);
            newItem.put(IS_INVENTORY, YES);

            if (isSales)
            {
                // Reads the row balance before it is overwritten below; cost is attached only when
                // that balance is positive.
                if (Double.valueOf(itemStockList.get(index).get(BAL_STOCK).toString()) > 0)
                {
                    newItem.put(COST, itemStockList.get(index).get(COST).toString());
                }
                newItem.put(AMOUNT, amount * itemQty);
                newItem.put(TAX_AMOUNT, taxAmt * itemQty);
                newItem.put(SGST_AMT, sgstAmount * itemQty);
                newItem.put(CGST_AMT, cgstAmount * itemQty);
                newItem.put(IGST_AMT, igstAmount * itemQty);
                newItem.put(CESS_AMT, cessAmount * itemQty);
                // Quantity in the converted unit, from dividend and divisor on the item.
                newItem.put("conversionQuantity", getConversionQty(item, itemQty));

                if (!isTransferOut)
                {
                    newItem.put(DISCOUNT_AMOUNT, discAmount * itemQty);
                    newItem.put(BILL_DISCOUNT_AMOUNT, billDiscAmt * itemQty);
                    newItem.put(SERVICE_CHARGE_AMOUNT, servchargAmt * itemQty);
                    newItem.put(PACKING_AMOUNT, packingAmt * itemQty);
                    newItem.put(ABATEMENT_AMT, abatementAmount * itemQty);
                }
                else
                {
                    newItem.remove(IS_INVENTORY);
                }
            }

            LOGGER.log(Level.INFO, "newItem data :::" + newItem);
            newItemsData.add(newItem);

            // From here on balStock in the stock row holds the quantity taken from that row, not
            // its remaining balance; the update below receives this value with rowId, cost and
            // syncTS.
            itemStockList.get(index).put(BAL_STOCK, itemQty);
            itemStockList.get(index).put(SYNC_TS, item.get(SYNC_TS));
            LOGGER.log(Level.INFO, "The itemStockList[" + index + "] is ::: " + itemStockList.get(index));

            // Each row is updated as it is consumed, so rows handled before a StockNotAvailable
            // error are not undone here.
            updateItemDetailTable(connection, updateQuery, itemStockList.get(index));
            index++;
        }

        // Any quantity still unmet after all rows means the stock did not cover the request.
        if (qty != 0)
        {
            throw new InvalidRequestDataException(APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, ITEM_ID, "StockNotAvailable-" + item.get(isCombo ? "comboItemCode" : ITEM_ID).toString());
        }
    }

    /**
     * This method executes the given update query for the item detail table
     *
     * @param  connection
     *         - connection
     * @param  updateQuery
     *         - update query to be executed
     * @param  params
     *         - params needed for the query
     * @throws DataAccessException
     */
    private static void updateItemDetailTable(Connection connection, String updateQuery, Map<String, Object> params) throws DataAccessException
    {
        ServJoyCommonUtil.executeUpdate(connection, updateQuery, params);
    }

    /**
     * This method is used to get the conversionQty based on the quantity that is received
     *
     * @param  itemData
     *         - item details that needs to be processed
     * @param  quantity
     *         - Quantity that needs for conversion
     * @return <code>double</code>
     */
    public static double getConversionQty(Map<String, Object> itemData, Double quantity)
    {
        double dividend = 1;
        double divisor = 1;

        if (itemData.get("dividend") != null && itemData.get("divisor") != null)
        {
            dividend = Double.parseDouble(itemData.get("dividend").toString());
            divisor = Double.parseDouble(itemData.get("divisor").toString());
        }

        // Scales by divisor/dividend; both keys must be present or the quantity is returned
        // unchanged. Example: dividend 10, divisor 1, quantity 5 gives 0.5. A dividend of 0 yields
        // Infinity.
        return quantity * (divisor / dividend);
    }

    /**
     * This method executes the given update query for the repln table
     *
     * @param  connection
     *         - connection
     * @param  updateQuery
     *         - update query to be executed
     * @param  params
     *         - params needed for the query
     * @throws DataAccessException
     */
    public static void updateReplnTable(Connection connection, String updateQuery, Map<String, Object> params) throws DataAccessException
    {
        ServJoyCommonUtil.executeUpdate(connection, updateQuery, params);
    }

    /**
     * This method will add the records to stock sales table for the inventory items
     *
     * @param  connection
     *         - connection
     * @param  data
     *         - data that needs to be processed
     * @param  resourceId
     *         - resource ID used as bill number
     * @param  transactionType
     *         - transaction type such as SALES
     * @param  segmentName
     *         - inventory segment name <code>String</code>
     * @throws DataAccessException
     */
    public static void updateStockSalesTable(Connection connection, Map<String, Object> data, String resourceId, String transactionType, String segmentName)
            throws DataAccessException
    {
        List<Map<String, Object>> paramList = new ArrayList<Map<String, Object>>();
        final String[] paramValues =
                {
                    "id", "invoiceNo", "refNo", "itemQuantity", "billNo", "locationId", "rowId", "variantId", "syncTS"
                };

        // invoiceNo must be present in data or toString throws.
        String invoiceNo = data.get(INVOICE_NO).toString();
        List<Map<String, Object>> itemList = (List<Map<String, Object>>) data.get(segmentName);

        if (itemList != null && !itemList.isEmpty())
        {
            for (Map<String, Object> item : itemList)
            {
                // String.valueOf turns a missing flag into "null", so such items are skipped.
                String isInventory = String.valueOf(item.get(IS_INVENTORY));

                if (YES.equalsIgnoreCase(isInventory))
                {
                    Map<String, Object> params = new HashMap<String, Object>();
                    double quantity = Double.parseDouble(item.get(QUANTITY).toString());

                    params.put(ID, item.get(ID));
                    params.put(INVOICE_NO, invoiceNo);

                    if (transactionType.equalsIgnoreCase(SALES))
                    {
                        // Sales are recorded with a negated quantity; every other type keeps the
                        // quantity positive.
                        params.put(REF_NO, 1003);
                        params.put(QUANTITY, quantity * -1);
                    }
                    else
                    {
                        params.put(REF_NO, 1004);
                        params.put(QUANTITY, quantity);
                    }

                    params.put(BILL_NO, resourceId);
                    params.put(LOCATION_ID, item.get(LOCATION_ID));
                    params.put(ROW_ID, item.get(ROW_ID));
                    params.put(VARIANT_ID, item.get(VARIANT_ID));
                    params.put(SYNC_TS, item.get(SYNC_TS));

                    paramList.add(params);
                }
            }

            // Runs even when no item qualified, with an empty parameter list.
            ServJoyCommonUtil.batchUpdate(connection, STOCK_SALES_INSERT, paramList, paramValues);
        }
    }
}
