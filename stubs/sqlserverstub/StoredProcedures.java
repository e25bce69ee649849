/*
 * STAND-IN, not the real thing: the point of sale's SQL Server stored procedures that the API
 * calls, written plainly in Java for the H2 stand-in (StandInDriver registers each public method
 * with CREATE ALIAS). H2 reads the OUT parameter at position n from column n of the one-row result
 * set that a method returns, and picks an overload by its number of parameters.
 */
package sqlserverstub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.SimpleResultSet;

public class StoredProcedures {

    /**
     * Opens a guest session (a MED_KOT_GROUP row, status 'A') at the table with the next order
     * ref of that day. OUT 7: the order ref, OUT 8: the session's TSID.
     */
    public static ResultSet usp_GetKotOrderRef(Connection conn, java.sql.Date date, Integer tableId,
            Integer employeeId, Integer waiterId, Integer covers, String orderFrom, Integer orderRefOut,
            Integer tsidOut) throws SQLException {
        Object[] out = new Object[8];
        if (isColumnListCall(conn)) {
            return result(conn, out);
        }
        int orderRef = intValue(conn, "select coalesce(max(MKG_ORDERREF_NO), 0) + 1 from MED_KOT_GROUP where MKG_DATE = ?", date);
        try (PreparedStatement insert = conn.prepareStatement("insert into MED_KOT_GROUP (MKG_DATE, MKG_ORDERREF_NO,"
                + " MKG_TABLE_ID, MKG_EMP_ID, MKG_STEW_ID, MKG_GUEST, MKG_STATUS, MKG_ORDER_FROM, MKG_KOT_COUNT,"
                + " MKG_TOTAL_VALUE) values (?, ?, ?, ?, ?, ?, 'A', ?, 0, 0)", Statement.RETURN_GENERATED_KEYS)) {
            bind(insert, date, orderRef, tableId, employeeId, waiterId, covers, orderFrom);
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                keys.next();
                out[6] = orderRef;
                out[7] = keys.getInt(1);
            }
        }
        return result(conn, out);
    }

    /** The current stock of the item, the sum of its MED_ITEM_DTL balances, as number text. OUT 3. */
    public static ResultSet usp_Currentmobilestock(Connection conn, String date, Integer itemId, String stockOut)
            throws SQLException {
        Object[] out = new Object[3];
        if (!isColumnListCall(conn)) {
            BigDecimal stock = (BigDecimal) value(conn,
                    "select coalesce(sum(MID_BAL_STOCK), 0) from MED_ITEM_DTL where MID_ITEM_CODE = ?", itemId);
            out[2] = stock.signum() == 0 ? "0" : stock.stripTrailingZeros().toPlainString();
        }
        return result(conn, out);
    }

    /**
     * Turns the order's MED_MOBILEKOT_TEMP rows into a new KOT: a MED_KOT_HDR row and its
     * MED_KOT_DTL lines. OUT 4: the KOT number, or 0 with OUT 5 saying why.
     */
    public static ResultSet MobileKOTSave(Connection conn, String date, Integer orderRefNo, Integer employeeId,
            Integer kotNoOut, String messageOut) throws SQLException {
        return saveKot(conn, date, orderRefNo, employeeId, null, new Object[5]);
    }

    /** As above, but the lines of KOT kotNo are replaced by the order's temp rows. */
    public static ResultSet MobileKOTSave(Connection conn, String date, Integer orderRefNo, Integer employeeId,
            Integer kotNoOut, String messageOut, Integer kotNo) throws SQLException {
        return saveKot(conn, date, orderRefNo, employeeId, kotNo, new Object[6]);
    }

    private static ResultSet saveKot(Connection conn, String date, Integer orderRefNo, Integer employeeId,
            Integer kotNo, Object[] out) throws SQLException {
        if (isColumnListCall(conn)) {
            return result(conn, out);
        }
        boolean modify = kotNo != null;
        out[3] = 0;
        List<Object[]> lines = rows(conn, "select mmkt_item_code, mmkt_qty, mmkt_rate, mmkt_item_remarks, mmkt_item_type,"
                + " mmkt_parent_code, mmkt_item_index, mmkt_kot_item_status, mmkt_order_type, mmkt_kitchen_note,"
                + " mmkt_covers from MED_MOBILEKOT_TEMP where mmkt_orderref_no = ? and mmkt_date = ?"
                + " and mmkt_status <> 'C'", orderRefNo, date);
        List<Object[]> group = rows(conn, "select MKG_TABLE_ID, MKG_STEW_ID from MED_KOT_GROUP"
                + " where MKG_ORDERREF_NO = ? and MKG_DATE = ?", orderRefNo, date);
        if (lines.isEmpty() || group.isEmpty()) {
            out[4] = lines.isEmpty() ? "No KOT items to save" : "No session for the order";
            return result(conn, out);
        }
        BigDecimal oldTotal = BigDecimal.ZERO;
        if (modify) {
            List<Object[]> kot = openKotTotal(conn, kotNo, date, orderRefNo);
            if (kot.isEmpty()) {
                out[4] = "No KOT " + kotNo + " to modify";
                return result(conn, out);
            }
            oldTotal = (BigDecimal) kot.get(0)[0];
            update(conn, "delete from MED_KOT_DTL where MKD_KOT_NO = ? and MKD_DATE = ?", kotNo, date);
        } else {
            kotNo = intValue(conn, "select coalesce(max(MKH_KOT_NO), 0) + 1 from MED_KOT_HDR where MKH_DATE = ?", date);
        }
        Object stewardId = group.get(0)[1];
        BigDecimal total = BigDecimal.ZERO;
        int slno = 0;
        for (Object[] line : lines) {
            total = total.add(((BigDecimal) line[1]).multiply((BigDecimal) line[2]));
            update(conn, "insert into MED_KOT_DTL (MKD_KOT_NO, MKD_DATE, MKD_SLNO, MKD_ITEM_CODE, MKD_QTY, MKD_RATE,"
                    + " MKD_ITEM_REMARKS, MKD_ITEM_TYPE, MKD_PARENT_CODE, MKD_ITEM_INDEX, MKD_STEW_ID, MKD_ITEM_STATUS)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", kotNo, date, ++slno, line[0], line[1], line[2],
                    line[3], line[4], line[5], line[6], stewardId, line[7]);
        }
        if (modify) {
            update(conn, "update MED_KOT_HDR set MKH_TOTAL = ? where MKH_KOT_NO = ? and MKH_DATE = ?", total, kotNo, date);
            update(conn, "update MED_KOT_GROUP set MKG_TOTAL_VALUE = MKG_TOTAL_VALUE - ? + ?"
                    + " where MKG_ORDERREF_NO = ? and MKG_DATE = ?", oldTotal, total, orderRefNo, date);
        } else {
            Object[] first = lines.get(0);
            update(conn, "insert into MED_KOT_HDR (MKH_KOT_NO, MKH_DATE, MKH_ORDERREF_NO, MKH_TABLE_NO, MKH_STEW_ID,"
                    + " MKH_EMP_ID, MKH_COVERS, MKH_ORDER_TYPE, MKH_KITCHEN_NOTE, MKH_STATUS, MKH_TOTAL)"
                    + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, 'N', ?)", kotNo, date, orderRefNo, group.get(0)[0],
                    stewardId, employeeId, first[10], first[8], first[9], total);
            update(conn, "update MED_KOT_GROUP set MKG_KOT_COUNT = isnull(MKG_KOT_COUNT, 0) + 1,"
                    + " MKG_TOTAL_VALUE = isnull(MKG_TOTAL_VALUE, 0) + ? where MKG_ORDERREF_NO = ? and MKG_DATE = ?",
                    total, orderRefNo, date);
        }
        clearKotTemp(conn, orderRefNo, date);
        out[3] = kotNo;
        out[4] = "KOT saved";
        return result(conn, out);
    }

    /** Cancels the KOT and takes it off its session. OUT 4: the KOT number, or 0 with OUT 5 saying why. */
    public static ResultSet usp_kotEditCancel(Connection conn, Integer kotNo, String date, Integer orderRefNo,
            Integer kotNoOut, String messageOut) throws SQLException {
        Object[] out = new Object[5];
        if (isColumnListCall(conn)) {
            return result(conn, out);
        }
        List<Object[]> kot = openKotTotal(conn, kotNo, date, orderRefNo);
        clearKotTemp(conn, orderRefNo, date);
        if (kot.isEmpty()) {
            out[3] = 0;
            out[4] = "No KOT " + kotNo + " to cancel";
            return result(conn, out);
        }
        update(conn, "update MED_KOT_HDR set MKH_STATUS = 'C' where MKH_KOT_NO = ? and MKH_DATE = ?", kotNo, date);
        update(conn, "update MED_KOT_GROUP set MKG_KOT_COUNT = MKG_KOT_COUNT - 1, MKG_TOTAL_VALUE = MKG_TOTAL_VALUE - ?"
                + " where MKG_ORDERREF_NO = ? and MKG_DATE = ?", kot.get(0)[0], orderRefNo, date);
        out[3] = kotNo;
        out[4] = "KOT cancelled";
        return result(conn, out);
    }

    /**
     * Bills the order's MED_MOBILEBILL_TEMP rows of the steward: a MED_BILL_HDR row with a
     * MED_BILL_DTL line for each KOT line named there, the discount off the gross, and the session
     * closed (status 'B'). OUT 4: the bill number, or empty with OUT 5 saying why.
     */
    public static ResultSet Usp_Billsave(Connection conn, Integer orderRefNo, String date, Integer employeeId,
            String billNoOut, String messageOut) throws SQLException {
        Object[] out = new Object[5];
        if (isColumnListCall(conn)) {
            return result(conn, out);
        }
        List<Object[]> lines = rows(conn, "select mmbt_kot_no, mmbt_item_code, mmbt_kot_slno, mmbt_offer_detail,"
                + " MKD_QTY, MKD_RATE, mmbt_disc_perc, mmbt_disc_amt, mmbt_cust_code, mmbt_cust_name, mmbt_remark"
                + " from MED_MOBILEBILL_TEMP inner join MED_KOT_DTL on MKD_KOT_NO = mmbt_kot_no and MKD_DATE = mmbt_date"
                + " and MKD_ITEM_CODE = mmbt_item_code and MKD_ITEM_INDEX = mmbt_kot_slno"
                + " where mmbt_orderref_no = ? and mmbt_date = ? and mmbt_billed_steward = ?", orderRefNo, date, employeeId);
        List<Object[]> group = rows(conn, "select MKG_TABLE_ID, MKG_STEW_ID from MED_KOT_GROUP"
                + " where MKG_ORDERREF_NO = ? and MKG_DATE = ? and MKG_STATUS = 'A'", orderRefNo, date);
        update(conn, "delete from MED_MOBILEBILL_TEMP where mmbt_orderref_no = ? and mmbt_date = ?"
                + " and mmbt_billed_steward = ?", orderRefNo, date, employeeId);
        out[3] = "";
        if (lines.isEmpty() || group.isEmpty()) {
            out[4] = lines.isEmpty() ? "No KOT items to bill" : "No open session for the order";
            return result(conn, out);
        }
        int billNo = intValue(conn, "select coalesce(max(MBH_BILL_NO), 0) + 1 from MED_BILL_HDR");
        BigDecimal gross = BigDecimal.ZERO;
        for (Object[] line : lines) {
            BigDecimal amount = ((BigDecimal) line[4]).multiply((BigDecimal) line[5]);
            gross = gross.add(amount);
            update(conn, "insert into MED_BILL_DTL (MBD_BILL_NO, MBD_KOT_NO, MBD_ITEM_CODE, MBD_ITEM_INDEX, MBD_QTY,"
                    + " MBD_RATE, MBD_AMOUNT, MBD_OFFER_DETAIL) values (?, ?, ?, ?, ?, ?, ?, ?)",
                    billNo, line[0], line[1], line[2], line[4], line[5], amount, line[3]);
        }
        Object[] first = lines.get(0);
        BigDecimal discount = first[7] != null && ((BigDecimal) first[7]).signum() > 0 ? (BigDecimal) first[7]
                : first[6] != null ? gross.multiply((BigDecimal) first[6]).movePointLeft(2) : BigDecimal.ZERO;
        update(conn, "insert into MED_BILL_HDR (MBH_BILL_NO, MBH_DATE, MBH_ORDERREF_NO, MBH_TABLE_NO, MBH_STEW_ID,"
                + " MBH_EMP_ID, MBH_CUST_CODE, MBH_CUST_NAME, MBH_REMARK, MBH_GROSS, MBH_DISC_AMT, MBH_NET)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", billNo, date, orderRefNo, group.get(0)[0],
                group.get(0)[1], employeeId, first[8], first[9], first[10], gross, discount, gross.subtract(discount));
        update(conn, "update MED_KOT_GROUP set MKG_STATUS = 'B' where MKG_ORDERREF_NO = ? and MKG_DATE = ?",
                orderRefNo, date);
        out[3] = String.valueOf(billNo);
        out[4] = "Bill saved";
        return result(conn, out);
    }

    /** The total of the order's KOT when it is not cancelled, as a row; none without such a KOT. */
    private static List<Object[]> openKotTotal(Connection conn, Integer kotNo, String date, Integer orderRefNo)
            throws SQLException {
        return rows(conn, "select MKH_TOTAL from MED_KOT_HDR where MKH_KOT_NO = ? and MKH_DATE = ?"
                + " and MKH_ORDERREF_NO = ? and MKH_STATUS <> 'C'", kotNo, date, orderRefNo);
    }

    private static void clearKotTemp(Connection conn, Integer orderRefNo, String date) throws SQLException {
        update(conn, "delete from MED_MOBILEKOT_TEMP where mmkt_orderref_no = ? and mmkt_date = ? and mmkt_status <> 'C'",
                orderRefNo, date);
    }

    /** H2 first calls a function that returns a result set only to learn its columns. */
    private static boolean isColumnListCall(Connection conn) throws SQLException {
        return "jdbc:columnlist:connection".equals(conn.getMetaData().getURL());
    }

    /** One row whose column n is OUT parameter n; numbers as INTEGER, all else as VARCHAR. */
    private static ResultSet result(Connection conn, Object[] out) throws SQLException {
        SimpleResultSet result = new SimpleResultSet();
        for (int i = 0; i < out.length; i++) {
            result.addColumn("P" + (i + 1), out[i] instanceof Integer ? Types.INTEGER : Types.VARCHAR, 255, 0);
        }
        if (!isColumnListCall(conn)) {
            result.addRow(out);
        }
        return result;
    }

    private static void bind(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private static List<Object[]> rows(Connection conn, String sql, Object... params) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                int columns = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    Object[] row = new Object[columns];
                    for (int c = 0; c < columns; c++) {
                        row[c] = resultSet.getObject(c + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static Object value(Connection conn, String sql, Object... params) throws SQLException {
        return rows(conn, sql, params).get(0)[0];
    }

    private static int intValue(Connection conn, String sql, Object... params) throws SQLException {
        return ((Number) value(conn, sql, params)).intValue();
    }

    private static void update(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            bind(statement, params);
            statement.executeUpdate();
        }
    }
}
