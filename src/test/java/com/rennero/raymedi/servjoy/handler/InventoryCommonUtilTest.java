/*
 * Calls InventoryCommonUtil directly over one JDBC connection shared by every test in the class.
 * The shared data is seeded item_location_taxes flags and MED_ITEM_DTL stock rows. The tests cover
 * checking a KOT's items against stock and splitting an item over the stock rows that cover it.
 * They also cover prorating a sale's amounts per row while lowering the stock, and writing
 * MED_STOCK_SALES rows. Stock updates made by one test stay visible to the next, so each test uses
 * its own item codes.
 */
package com.rennero.raymedi.servjoy.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rennero.smart.api.metamodel.InvalidRequestDataException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InventoryCommonUtilTest {

    static Connection connection;

    @BeforeAll
    static void stock() throws Exception {
        // Loads the driver class so DriverManager can resolve the URL. The connection is opened
        // once here and closed in close().
        Class.forName("sqlserverstub.StandInDriver");
        connection = DriverManager.getConnection("jdbc:sqlserverstub:mem:inventory;DB_CLOSE_DELAY=-1", "sa", "");
        // Item 200 is flagged 'N'; items 100, 300 and 400 are flagged 'Y' at location 1.
        connection.createStatement().execute("insert into item_location_taxes (LOCATION_ID, ITEM_ID, IS_INVENTORY)"
                + " values (1, 100, 'Y'), (1, 200, 'N'), (1, 300, 'Y'), (1, 400, 'Y')");
        // Stock per item: 100 has rows 0, 3 and 4; 300 has 5; 400 has 1; 500 has 3 and 4; 600 has
        // 10 with purchase price 6.5; 700 has -2 and 3.
        connection.createStatement().execute("insert into MED_ITEM_DTL (MID_ITEM_CODE, MID_LOCAID, MID_VARIANT_ID,"
                + " MID_BAL_STOCK, MID_PUR_RATE, MID_PUR_PRICE, MID_MRP) values (100, 1, 0, 0, 9, 9, 20),"
                + " (100, 1, 0, 3, 9, 9, 20), (100, 1, 0, 4, 9, 9, 20), (300, 1, 0, 5, 2, 2, 4), (400, 1, 0, 1, 2, 2, 4),"
                + " (500, 1, 0, 3, 7, 7, 15), (500, 1, 0, 4, 8, 8, 15), (600, 1, 0, 10, 6, 6.5, 12), (700, 1, 0, -2, 1, 1, 2),"
                + " (700, 1, 0, 3, 1, 1, 2)");
    }

    @AfterAll
    static void close() throws Exception {
        connection.close();
    }

    /**
     * Reads alternating keys and values. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> kot(String segment, Map<String, Object> item) {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        items.add(item);
        // Wraps one item under the given segment key with location 1, KOT number 12 and id 3.
        return map("locationId", 1, "kotNumber", 12, "id", 3, segment, items);
    }

    static BigDecimal balance(String where) throws Exception {
        // Reads only the first matching row's balance.
        try (ResultSet resultSet = connection.createStatement().executeQuery("select MID_BAL_STOCK from MED_ITEM_DTL where " + where)) {
            resultSet.next();
            return resultSet.getBigDecimal(1);
        }
    }

    @Test
    void itemsPassWhenNotTrackedOrCoveredByStock() throws Exception {
        Map<String, Object> untracked = map("itemId", 200, "variantId", 0, "itemQty", 9);
        Map<String, Object> tracked = map("itemId", 100, "variantId", 0, "itemQty", 5);
        Map<String, Object> data = kot("items", untracked);
        ((List<Map<String, Object>>) data.get("items")).add(tracked);

        // Item 200 is not tracked, so its 9 passes. Item 100 needs 5 from rows 0, 3 and 4: the
        // empty row is skipped, 3 comes from the second row and 2 from the third.
        new InventoryCommonUtil().handleInventoryForItems(connection, data, "items");

        // The original item maps are changed in place, with kotNo taken from kotNumber 12 and
        // kotSeq from id 3.
        assertEquals(12, tracked.get("kotNo"));
        assertEquals(3, tracked.get("kotSeq"));
        assertEquals(12, untracked.get("kotNo"));
        List<Map<String, Object>> records = (List<Map<String, Object>>) data.get("items");
        // The two-item list is replaced by three records, with the tracked item split into one
        // record per stock row used.
        assertEquals(List.of("N", "Y", "Y"), List.of(records.get(0).get("isInventory"), records.get(1).get("isInventory"),
                records.get(2).get("isInventory")));
        assertEquals(List.of(9.0, 3.0, 2.0), List.of(records.get(0).get("itemQuantity"), records.get(1).get("itemQuantity"),
                records.get(2).get("itemQuantity")));
    }

    @Test
    void comboItemsAreReadByTheirComboKeys() throws Exception {
        // Combo items are read through comboItemCode, comboVariantId and comboQty; 5 is covered by
        // item 300's stock of 5.
        Map<String, Object> combo = map("comboItemCode", 300, "comboVariantId", 0, "comboQty", 5);
        new InventoryCommonUtil().handleInventoryForItems(connection, kot("comboItems", combo), "comboItems");
        assertEquals(12, combo.get("kotNo"));
    }

    @Test
    void stockThatDoesNotCoverTheQuantityIsRefused() {
        // Item 400 holds 1 against 2 requested, and item 300 holds 5 against 6. The message names
        // the item code.
        InvalidRequestDataException item = assertThrows(InvalidRequestDataException.class, () -> new InventoryCommonUtil()
                .handleInventoryForItems(connection, kot("items", map("itemId", 400, "variantId", 0, "itemQty", 2)), "items"));
        assertEquals("StockNotAvailable-400", item.getMessage());
        InvalidRequestDataException combo = assertThrows(InvalidRequestDataException.class, () -> new InventoryCommonUtil()
                .handleInventoryForItems(connection, kot("comboItems", map("comboItemCode", 300, "comboVariantId", 0,
                        "comboQty", 6)), "comboItems"));
        assertEquals("StockNotAvailable-300", combo.getMessage());
    }

    @Test
    void saleOverTwoStockRowsIsSplitPerUnit() throws Exception {
        Map<String, Object> params = map("itemId", 500, "locationId", 1, "variantId", 0);
        // For item 500 and quantity 5 this returns the two stock rows, holding 3 and 4.
        List<Map<String, Object>> stock = InventoryCommonUtil.getDBQty(connection, params, 5.0, false);
        Map<String, Object> sale = map("itemId", 500, "itemQuantity", 5, "amount", 100, "itemTaxAmount", 10,
                "sgstAmount", 5, "cgstAmount", 5, "igstAmount", 0, "cessAmount", 0, "itemDiscountAmount", 0,
                "serviceChargeAmount", 0, "packingAmount", 0, "abatementAmount", 10, "syncTS", "t1");
        List<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();

        // The update query lowers each used row by the quantity taken from it.
        InventoryCommonUtil.getInventoryItemsData(connection, sale, stock, newItems,
                "update MED_ITEM_DTL set MID_BAL_STOCK = MID_BAL_STOCK - :balStock where ROW_ID = :rowId", "SALES", false, "items");

        assertEquals(2, newItems.size());
        assertEquals(List.of(3.0, 2.0), List.of(newItems.get(0).get("itemQuantity"), newItems.get(1).get("itemQuantity")));
        // Amounts are prorated by quantity: 100 over 3 and 2 units gives 60 and 40, and tax and
        // abatement of 10 give 6 and 4.
        assertEquals(List.of(60.0, 40.0), List.of(newItems.get(0).get("amount"), newItems.get(1).get("amount")));
        assertEquals(List.of(6.0, 4.0), List.of(newItems.get(0).get("itemTaxAmount"), newItems.get(1).get("itemTaxAmount")));
        assertEquals(List.of(6.0, 4.0), List.of(newItems.get(0).get("abatementAmount"), newItems.get(1).get("abatementAmount")));
        // The first row drops from 3 to 0 and the second from 4 to 2.
        assertEquals(0, balance("ROW_ID = " + newItems.get(0).get("rowId")).signum());
        assertEquals(0, new BigDecimal(2).compareTo(balance("ROW_ID = " + newItems.get(1).get("rowId"))));
    }

    @Test
    void negativeStockRowGivesNothing() throws Exception {
        Map<String, Object> params = map("itemId", 700, "locationId", 1, "variantId", 0);
        List<Map<String, Object>> stock = InventoryCommonUtil.getDBQty(connection, params, 3.0, false);
        List<Map<String, Object>> newItems = new ArrayList<Map<String, Object>>();

        // With an empty update query and the kitchenTickets type, only the split records are
        // built.
        InventoryCommonUtil.getInventoryItemsData(connection, map("itemId", 700, "itemQty", 3), stock, newItems, "", "kitchenTickets", false, "items");

        // The -2 row yields a record with quantity 0, and the whole 3 comes from the second row.
        assertEquals(List.of(0.0, 3.0), List.of(newItems.get(0).get("itemQuantity"), newItems.get(1).get("itemQuantity")));
    }

    @Test
    void stockSalesRowsAreNegatedForSales() throws Exception {
        int rowId;
        try (ResultSet resultSet = connection.createStatement().executeQuery("select ROW_ID from MED_ITEM_DTL where MID_ITEM_CODE = 600")) {
            resultSet.next();
            rowId = resultSet.getInt(1);
        }
        // The same item is written once per transaction type. The 'N' item 601 must write no row,
        // as only two rows come back.
        for (String type : new String[] {"SALES", "TRANSFER"}) {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            items.add(map("id", 600, "isInventory", "Y", "itemQuantity", 2, "locationId", 1, "rowId", rowId,
                    "variantId", 0, "syncTS", "t2"));
            items.add(map("id", 601, "isInventory", "N", "itemQuantity", 4));
            InventoryCommonUtil.updateStockSalesTable(connection, map("invoiceNo", "INV-" + type, "items", items), "B7", type, "items");
        }
        try (ResultSet resultSet = connection.createStatement().executeQuery("select MSS_TRAN_TYPE, MSS_TRANS_QTY, MSS_BNO,"
                + " MSS_PUR_RATE from MED_STOCK_SALES where MSS_ITEMCODE in (600, 601) order by MSS_TRAN_TYPE")) {
            resultSet.next();
            // The 1003 row has -2, the bill number B7, and rate 6.5 from MID_PUR_PRICE rather than
            // MID_PUR_RATE 6. The 1004 row has +2.
            assertEquals(List.of(1003, -2.0, "B7", 6.5), List.of(resultSet.getInt(1), resultSet.getDouble(2), resultSet.getString(3), resultSet.getDouble(4)));
            resultSet.next();
            assertEquals(List.of(1004, 2.0), List.of(resultSet.getInt(1), resultSet.getDouble(2)));
            assertEquals(false, resultSet.next());
        }
    }
}
