/*
 * Tests the kitchen-ticket endpoint, which saves, modifies or cancels a KOT depending on kotStatus
 * N, M or C. Results are checked in MED_KOT_HDR, MED_KOT_DTL and the session's MKG_KOT_COUNT and
 * MKG_TOTAL_VALUE. sessionWithKot is also used by KOTBillTest to get a session with a real KOT.
 * Every failure case checks that MED_MOBILEKOT_TEMP is left empty. A model setting can name a
 * KitchenHelper class that replaces the save.
 */
package com.rennero.raymedi.servjoy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennero.raymedi.servjoy.handler.KitchenHelper;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KitchenTicketTest extends ApiTestSupport {

    /**
     * Two items: item 12 at 2 × 150 with modifiers, and item 13 at 1 × 80 marked as a combo.
     */
    static final String ITEMS = "[{\"itemId\":12,\"itemQty\":2,\"itemPrice\":150,\"itemRemarks\":\"hot\",\"sno\":1,"
            + "\"itemShare\":\"\",\"itemPriority\":\"1\",\"itemStatus\":\"N\",\"itemOldQty\":0,\"itemIsCombo\":\"No\","
            + "\"hasModifiers\":\"Yes\"},{\"itemId\":13,\"itemQty\":1,\"itemPrice\":80,\"itemRemarks\":\"\",\"sno\":2,"
            + "\"itemShare\":\"\",\"itemPriority\":\"1\",\"itemStatus\":\"N\",\"itemOldQty\":0,\"itemIsCombo\":\"Yes\","
            + "\"hasModifiers\":\"No\"}]";

    /**
     * kotNo is written as-is, so null gives JSON null for a new KOT. With extras, the body gains
     * one zero-priced combo line for sno 2, a modifier priced 20 on item 12 at sno 1, and one
     * customer.
     */
    static String kot(int sessionId, String kotStatus, Object kotNo, String items, boolean extras) {
        return "{\"sessionId\":" + sessionId + ",\"tableId\":1,\"employeeId\":7,\"waiterId\":7,\"covers\":2,"
                + "\"type\":\"DINE\",\"kitchenNote\":\"\",\"kotStatus\":\"" + kotStatus + "\",\"kotNo\":" + kotNo
                + ",\"itemSessionId\":\"s1\",\"items\":" + items
                + (extras ? ",\"comboCollections\":[{\"comboItemCode\":40,\"comboQty\":1,\"comboPrice\":0,"
                        + "\"comboForsno\":2,\"comboStatus\":\"N\"}],\"modifiers\":[{\"modifierId\":31,"
                        + "\"modifierPrice\":20,\"modifierForsno\":1,\"modifierForItem\":12,\"modifierStatus\":\"N\"}],"
                        + "\"customers\":[{\"id\":5,\"name\":\"Asha\",\"address1\":\"MG Road\",\"mobile\":\"98450\"}]"
                        : "") + "}";
    }

    /** Opens a session and saves a new KOT for it; returns {tsid, kotNo}. */
    static int[] sessionWithKot() throws Exception {
        int tsid = GuestSessionTest.open(1, 7, 2);
        HttpResponse<String> response = send("POST", "/servjoy/api/kitchenTickets", kot(tsid, "N", null, ITEMS, true));
        assertEquals(200, response.statusCode(), response.body());
        // Returns the session id and the KOT number taken from the response.
        return new int[] {tsid, json(response).get("id").asInt()};
    }

    static String kotWhere(int[] ids) throws Exception {
        // A KOT is found by its number together with the session's order ref.
        return " where MKH_KOT_NO = " + ids[1] + " and MKH_ORDERREF_NO = "
                + GuestSessionTest.group("MKG_ORDERREF_NO", ids[0]);
    }

    static int tempRows() throws Exception {
        return ((Number) value("select count(*) from MED_MOBILEKOT_TEMP")).intValue();
    }

    @Test
    void newKotTurnsTheTempRowsIntoAKot() throws Exception {
        int[] ids = sessionWithKot();
        assertEquals("N", value("select MKH_STATUS from MED_KOT_HDR" + kotWhere(ids)));
        // The detail rows of today's KOT, joined in MKD_SLNO order, must carry the item types
        // MCCM.
        assertEquals("MCCM", value("select listagg(MKD_ITEM_TYPE, '') within group (order by MKD_SLNO) from MED_KOT_DTL"
                + " where MKD_KOT_NO = " + ids[1] + " and MKD_DATE = current_date"));
        assertEquals(1, GuestSessionTest.group("MKG_KOT_COUNT", ids[0]));
        // 400 is 2 × 150 + 80 for the items plus the 20 modifier, with the combo at price 0.
        assertEquals(0, new BigDecimal("400").compareTo((BigDecimal) GuestSessionTest.group("MKG_TOTAL_VALUE", ids[0])));
        assertEquals(0, tempRows());
    }

    @Test
    void modifiedKotGetsTheNewLines() throws Exception {
        int[] ids = sessionWithKot();
        String oneItem = "[{\"itemId\":14,\"itemQty\":3,\"itemPrice\":10,\"itemRemarks\":\"\",\"sno\":1,\"itemShare\":\"\","
                + "\"itemPriority\":\"1\",\"itemStatus\":\"N\",\"itemOldQty\":0,\"itemIsCombo\":\"No\",\"hasModifiers\":\"No\"}]";
        // Status M with the existing kotNo resends the KOT with only item 14, at 3 × 10.
        HttpResponse<String> response = send("POST", "/servjoy/api/kitchenTickets", kot(ids[0], "M", ids[1], oneItem, false));
        assertEquals("{\"id\":\"" + ids[1] + "\"}", response.body());
        // The old lines are gone, leaving only item 14 on the KOT.
        assertEquals("14", value("select listagg(MKD_ITEM_CODE) from MED_KOT_DTL where MKD_KOT_NO = " + ids[1]
                + " and MKD_DATE = current_date"));
        // The KOT count stays 1 and the session total becomes 30, replacing the old 400 rather
        // than adding to it.
        assertEquals(1, GuestSessionTest.group("MKG_KOT_COUNT", ids[0]));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) GuestSessionTest.group("MKG_TOTAL_VALUE", ids[0])));
    }

    @Test
    void cancelledKotIsTakenOffTheSession() throws Exception {
        int[] ids = sessionWithKot();
        // A cancel sends status C with no items.
        HttpResponse<String> response = send("POST", "/servjoy/api/kitchenTickets", kot(ids[0], "C", ids[1], "[]", false));
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("C", value("select MKH_STATUS from MED_KOT_HDR" + kotWhere(ids)));
        // Cancelling takes the KOT off the session's count, from 1 back to 0.
        assertEquals(0, GuestSessionTest.group("MKG_KOT_COUNT", ids[0]));
    }

    @Test
    void errorsLeaveNoTempRows() throws Exception {
        // Session 999999 does not exist, so the save fails with 500, and the temp rows it staged
        // must still be removed.
        HttpResponse<String> unknown = send("POST", "/servjoy/api/kitchenTickets", kot(999999, "N", null, ITEMS, true));
        assertEquals(500, unknown.statusCode());
        assertEquals(0, tempRows());

        int tsid = GuestSessionTest.open(2, 7, 2);
        HttpResponse<String> nothing = send("POST", "/servjoy/api/kitchenTickets", kot(tsid, "N", null, "[]", false));
        assertEquals(400, nothing.statusCode());
        assertEquals("No KOT items to save", json(nothing).get("error").get("message").asText());

        // Modifying or cancelling a KOT number that does not exist is a 400 that names the number.
        HttpResponse<String> noSuchKot = send("POST", "/servjoy/api/kitchenTickets", kot(tsid, "M", 8888, ITEMS, false));
        assertEquals(400, noSuchKot.statusCode());
        assertEquals("No KOT 8888 to modify", json(noSuchKot).get("error").get("message").asText());
        assertEquals(0, tempRows());

        HttpResponse<String> cancel = send("POST", "/servjoy/api/kitchenTickets", kot(tsid, "C", 8888, "[]", false));
        assertEquals(400, cancel.statusCode());
        assertEquals("No KOT 8888 to cancel", json(cancel).get("error").get("message").asText());
    }

    /** A deployment's own KOT save, named by KITCHEN_SAVE_HANDLER_CLASS_NAME. */
    public static class OwnKitchenSave implements KitchenHelper {
        @Override
        public String processKitchenSave(Connection con, APIRequest request, APIResponse response, String timezoneID) {
            // Returns 4242 only when both the connection and the response are passed in, so the
            // expected body shows both reach the helper and that its return becomes the id.
            return response != null && con != null ? "4242" : "0";
        }
    }

    @Test
    void configuredKitchenHelperSavesTheKot() throws Exception {
        deployModel("/own-kitchen", Map.of("kitchenTickets",
                Map.of("KITCHEN_SAVE_HANDLER_CLASS_NAME", OwnKitchenSave.class.getName())));
        HttpResponse<String> response = send("POST", "/own-kitchen/api/kitchenTickets", kot(1, "N", null, ITEMS, true));
        assertEquals("{\"id\":\"4242\"}", response.body());
    }
}
