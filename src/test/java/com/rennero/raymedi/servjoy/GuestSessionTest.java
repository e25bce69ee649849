/*
 * Exercises the guest-session endpoints over HTTP and checks their effect by reading MED_KOT_GROUP
 * rows directly with SQL. The helpers open a session through the POST endpoint and return its id
 * (the TSID). They can also fake a KOT on a session by copying the group's date, order ref, table
 * and waiter into KOT header and detail rows while bumping the group's counters. A third helper
 * reads one column of a session row. Each test reads back only sessions it opened itself, and
 * compares order refs with each other rather than with fixed numbers.
 */
package com.rennero.raymedi.servjoy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GuestSessionTest extends ApiTestSupport {

    @BeforeAll
    static void tables() throws Exception {
        // The merge upserts by MTM_TABLE_ID, so the table ids 1 to 3 used below exist without
        // duplicate-key failures if the rows are already there.
        sql("merge into MED_TABLE_MAST key (MTM_TABLE_ID) values (1, 'T1'), (2, 'T2'), (3, 'T3')");
    }

    /**
     * Employee 7 is always sent. The response body is passed as the assertion message so a failed
     * open shows the server's error, and the returned id is the TSID used by the other helpers.
     */
    static int open(int tableId, int waiterId, int covers) throws Exception {
        HttpResponse<String> response = send("POST", "/servjoy/api/guestSessions", "{\"tableId\":" + tableId
                + ",\"employeeId\":7,\"waiterId\":" + waiterId + ",\"covers\":" + covers + "}");
        assertEquals(200, response.statusCode(), response.body());
        return json(response).get("id").asInt();
    }

    /** Gives the session a KOT header with one line, as MobileKOTSave would. */
    static void addKot(int tsid, int kotNo, double total) throws Exception {
        // Every statement selects from or updates MED_KOT_GROUP by TSID, so an unknown tsid
        // inserts and changes nothing. For a fresh session, addKot(t, 9001, 50) leaves one detail
        // line for item 12 at rate 50, MKG_KOT_COUNT 1 and MKG_TOTAL_VALUE 50.
        sql("insert into MED_KOT_HDR (MKH_KOT_NO, MKH_DATE, MKH_ORDERREF_NO, MKH_TABLE_NO, MKH_STEW_ID, MKH_STATUS, MKH_TOTAL)"
                + " select " + kotNo + ", MKG_DATE, MKG_ORDERREF_NO, MKG_TABLE_ID, MKG_STEW_ID, 'N', " + total
                + " from MED_KOT_GROUP where TSID = " + tsid,
            "insert into MED_KOT_DTL (MKD_KOT_NO, MKD_DATE, MKD_SLNO, MKD_ITEM_CODE, MKD_QTY, MKD_RATE, MKD_STEW_ID)"
                + " select " + kotNo + ", MKG_DATE, 1, 12, 1, " + total + ", 0 from MED_KOT_GROUP where TSID = " + tsid,
            "update MED_KOT_GROUP set MKG_KOT_COUNT = MKG_KOT_COUNT + 1, MKG_TOTAL_VALUE = MKG_TOTAL_VALUE + " + total
                + " where TSID = " + tsid);
    }

    /**
     * Returns the raw column value, so callers compare against Integer, String or BigDecimal
     * depending on the column's type.
     */
    static Object group(String column, int tsid) throws Exception {
        return value("select " + column + " from MED_KOT_GROUP where TSID = " + tsid);
    }

    @Test
    void openingSessionsGivesEachTheNextOrderRefOfTheDay() throws Exception {
        int first = open(1, 7, 2);
        int second = open(2, 7, 3);
        assertEquals("A", group("MKG_STATUS", first));
        assertEquals(1, group("MKG_TABLE_ID", first));
        assertEquals(3, group("MKG_GUEST", second));
        // The two sessions are opened back to back, so the second must get the next order ref
        // after the first.
        assertEquals(((Integer) group("MKG_ORDERREF_NO", first)) + 1, group("MKG_ORDERREF_NO", second));

        // A null body must be refused with the save error message rather than creating a session.
        HttpResponse<String> empty = send("POST", "/servjoy/api/guestSessions", null);
        assertEquals("No data available for save operation", json(empty).get("error").get("message").asText());
    }

    @Test
    void configuredCreateTakesTheOrderRefFromTheSequence() throws Exception {
        // The sequence starts at 41 with a last date of yesterday, so the configured reset query
        // is expected to zero it before the first increment.
        sql("create table KOT_GRP_SEQ (SEQ_NO INT, LAST_DATE DATE)",
            "insert into KOT_GRP_SEQ values (41, dateadd(day, -1, current_date))");
        // Mounts a model under /configured-sessions whose guestSessions queries replace the
        // built-in order-ref logic. Each _PARAM entry names the bound parameters of its query.
        deployModel("/configured-sessions", Map.of("guestSessions", Map.of(
                "GET_ORDER_MAX_DATE", "select LAST_DATE as maxDate from KOT_GRP_SEQ",
                "KOT_SEQ_RESET_QRY", "update KOT_GRP_SEQ set SEQ_NO = 0",
                "KOT_SEQ_RESET_QRY_PARAM", "orderDate",
                "KOT_GROUP_SEQ_UPD", "update KOT_GRP_SEQ set SEQ_NO = SEQ_NO + 1, LAST_DATE = cast(:orderDate as timestamp)",
                "KOT_GROUP_SEQ_UPD_PARAM", "orderDate",
                "GET_KOT_GRP_SEQ", "select SEQ_NO from KOT_GRP_SEQ",
                "CREATE_GUEST_SESSION", "insert into MED_KOT_GROUP (MKG_DATE, MKG_ORDERREF_NO, MKG_TABLE_ID, MKG_EMP_ID,"
                        + " MKG_STEW_ID, MKG_GUEST, MKG_STATUS) values (cast(:orderDate as timestamp), :OrderRefNo, :tableId, :employeeId,"
                        + " :waiterId, :covers, 'A')",
                "CREATE_GUEST_SESSION_PARAM", "orderDate,OrderRefNo,tableId,employeeId,waiterId,covers")));
        String body = "{\"tableId\":3,\"employeeId\":7,\"waiterId\":7,\"covers\":2}";

        int first = json(send("POST", "/configured-sessions/api/guestSessions", body)).get("id").asInt();
        int second = json(send("POST", "/configured-sessions/api/guestSessions", body)).get("id").asInt();

        // 41 is not continued: yesterday's date triggers the reset to 0, the increment gives 1,
        // and the second create on the same day skips the reset and gets 2.
        assertEquals(1, group("MKG_ORDERREF_NO", first));
        assertEquals(2, group("MKG_ORDERREF_NO", second));
        assertEquals(3, group("MKG_TABLE_ID", second));
    }

    @Test
    void statusChangeAndCancelRules() throws Exception {
        int active = open(1, 7, 2);
        int withKot = open(1, 7, 2);
        addKot(withKot, 9001, 50);

        // The active session has no KOTs and is still 'A', so the change to X is applied.
        send("PUT", "/servjoy/api/guestSessions/" + active, "{\"status\":\"X\"}");
        assertEquals("X", group("MKG_STATUS", active));
        // Once the status is X the next change is ignored, as the assertion message says.
        send("PUT", "/servjoy/api/guestSessions/" + active, "{\"status\":\"Y\"}");
        assertEquals("X", group("MKG_STATUS", active), "only a session still 'A' changes");

        // Neither the PUT to C nor the DELETE may cancel the session that has a KOT, so it stays
        // 'A'.
        send("PUT", "/servjoy/api/guestSessions/" + withKot, "{\"status\":\"C\"}");
        send("DELETE", "/servjoy/api/guestSessions/" + withKot, null);
        assertEquals("A", group("MKG_STATUS", withKot), "a session with KOTs is not cancelled");

        int empty = open(2, 7, 2);
        send("PUT", "/servjoy/api/guestSessions/" + empty, "{\"status\":\"C\"}");
        assertEquals("C", group("MKG_STATUS", empty));
    }

    @Test
    void deleteCancelsASessionWithoutKots() throws Exception {
        int tsid = open(2, 7, 2);
        HttpResponse<String> response = send("DELETE", "/servjoy/api/guestSessions/" + tsid, null);
        // The response echoes the id as a JSON string, not a number.
        assertEquals("{\"id\":\"" + tsid + "\"}", response.body());
        assertEquals("C", group("MKG_STATUS", tsid));
    }

    @Test
    void shiftingTableMovesTheSessionAndItsKots() throws Exception {
        int tsid = open(1, 7, 2);
        addKot(tsid, 9002, 40);
        // A PUT that keeps status 'A' but sends another tableId moves the group row and also
        // rewrites MKH_TABLE_NO on the session's KOT headers.
        HttpResponse<String> response = send("PUT", "/servjoy/api/guestSessions/" + tsid,
                "{\"status\":\"A\",\"tableId\":3,\"tableName\":\"T3\",\"employeeName\":\"Ann\"}");
        assertEquals(200, response.statusCode(), response.body());
        assertEquals(3, group("MKG_TABLE_ID", tsid));
        assertEquals(3, value("select MKH_TABLE_NO from MED_KOT_HDR where MKH_KOT_NO = 9002"));
    }

    @Test
    void mergeMovesKotsAndTotalsIntoTheTarget() throws Exception {
        // Covers are 2, 3 and 1 and KOT totals are 10, 20 and 30, so the target should end with 6
        // covers, 3 KOTs and a total of 60.
        int target = open(1, 7, 2);
        int second = open(2, 8, 3);
        int third = open(3, 9, 1);
        addKot(target, 9101, 10);
        addKot(second, 9102, 20);
        addKot(third, 9103, 30);

        HttpResponse<String> response = send("PUT", "/servjoy/api/mergeGuestSessions/" + target,
                "{\"mergeList\":[{\"mergeId\":" + second + "},{\"mergeId\":" + third + "}]}");
        assertEquals(200, response.statusCode(), response.body());

        assertEquals("M", group("MKG_STATUS", second));
        assertEquals("M", group("MKG_STATUS", third));
        // compareTo ignores BigDecimal scale, so 60 and 60.00 both pass.
        assertEquals(0, new java.math.BigDecimal("60").compareTo((java.math.BigDecimal) group("MKG_TOTAL_VALUE", target)));
        assertEquals(3, group("MKG_KOT_COUNT", target));
        assertEquals(6, group("MKG_GUEST", target));
        Object targetRef = group("MKG_ORDERREF_NO", target);
        // count(*) comes back as Long, hence 3L. All three headers must carry the target's order
        // ref, table 1 and waiter 7, and MKH_ORDER_FROM 'M'.
        assertEquals(3L, value("select count(*) from MED_KOT_HDR where MKH_ORDERREF_NO = " + targetRef
                + " and MKH_TABLE_NO = 1 and MKH_STEW_ID = 7 and MKH_ORDER_FROM = 'M' and MKH_KOT_NO in (9101, 9102, 9103)"));
        assertEquals(3L, value("select count(*) from MED_KOT_DTL where MKD_STEW_ID = 7 and MKD_KOT_NO in (9101, 9102, 9103)"));
        // Merged sessions are marked 'M' but keep their own order ref.
        assertNotEquals(targetRef, group("MKG_ORDERREF_NO", second));
        assertEquals(target, json(response).get("id").asInt());
    }
}
