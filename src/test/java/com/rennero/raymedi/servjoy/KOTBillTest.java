/*
 * Tests the KOT bill endpoint. A bill built from a session's own KOT is saved and turns the
 * session's status to 'B'. A bill naming a KOT that does not exist is refused and leaves the
 * session 'A'. Both built-in cases expect MED_MOBILEBILL_TEMP to be empty afterwards. A model
 * setting can name a BillSaveHelper class that replaces the save, and an unknown class name fails
 * it.
 */
package com.rennero.raymedi.servjoy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rennero.raymedi.servjoy.handler.BillSaveHelper;
import com.rennero.smart.api.core.APIRequest;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KOTBillTest extends ApiTestSupport {

    /**
     * Builds a bill for today with a discount amount of 50, one customer and two items on the same
     * KOT. Only the first item's kotsno is a parameter; the second always uses 2.
     */
    static String bill(int orderNumber, int kotNo, int kotsno) {
        return "{\"orderNumber\":" + orderNumber + ",\"date\":\"" + java.time.LocalDate.now() + "\",\"employeeId\":7,"
                + "\"remarks\":\"ok\",\"discountId\":1,\"discountPercentage\":0,\"discountAmount\":50,"
                + "\"customers\":[{\"id\":5,\"name\":\"Asha\",\"address1\":\"MG Road\",\"mobile\":\"98450\"}],"
                + "\"items\":[{\"kitchenTicketId\":" + kotNo + ",\"itemId\":12,\"kotsno\":" + kotsno + ",\"itemIsCombo\":\"No\","
                + "\"hasModifiers\":\"Yes\",\"type\":\"DINE\",\"offerIds\":\"1\"},{\"kitchenTicketId\":" + kotNo
                + ",\"itemId\":13,\"kotsno\":2,\"itemIsCombo\":\"Yes\",\"hasModifiers\":\"No\",\"type\":\"DINE\",\"offerIds\":\"\"}]}";
    }

    static int tempRows() throws Exception {
        return ((Number) value("select count(*) from MED_MOBILEBILL_TEMP")).intValue();
    }

    @Test
    void billClosesTheSession() throws Exception {
        int[] ids = KitchenTicketTest.sessionWithKot();
        int orderNumber = (Integer) GuestSessionTest.group("MKG_ORDERREF_NO", ids[0]);
        HttpResponse<String> response = send("POST", "/servjoy/api/kotBills", bill(orderNumber, ids[1], 1));
        assertEquals(200, response.statusCode(), response.body());
        // The response id is the bill number, used together with the order ref to find the header
        // row.
        int billNo = json(response).get("id").asInt();

        assertEquals(0, new BigDecimal("330").compareTo((BigDecimal) value("select MBH_NET from MED_BILL_HDR where MBH_BILL_NO = "
                + billNo + " and MBH_ORDERREF_NO = " + orderNumber)));
        assertEquals(2L, value("select count(*) from MED_BILL_DTL where MBD_BILL_NO = " + billNo));
        assertEquals("B", GuestSessionTest.group("MKG_STATUS", ids[0]));
        assertEquals(0, tempRows());
    }

    @Test
    void nothingToBillIsRefused() throws Exception {
        int[] ids = KitchenTicketTest.sessionWithKot();
        int orderNumber = (Integer) GuestSessionTest.group("MKG_ORDERREF_NO", ids[0]);
        // Adding 500 to the KOT number points the items at a KOT that does not exist, so there is
        // nothing to bill.
        HttpResponse<String> response = send("POST", "/servjoy/api/kotBills", bill(orderNumber, ids[1] + 500, 1));
        assertEquals(400, response.statusCode());
        assertEquals("No KOT items to bill", json(response).get("error").get("message").asText());
        assertEquals("A", GuestSessionTest.group("MKG_STATUS", ids[0]));
        // Even on the refused save the temp table must be left empty.
        assertEquals(0, tempRows());
    }

    /** A deployment's own bill save, named by KOT_BILLSAVE_HANDLER_CLASS_NAME. */
    public static class OwnBillSave implements BillSaveHelper {
        @Override
        public Map<String, Object> processBillSave(APIRequest request, Connection connection, Map<String, Object> saveData,
                String timeZoneId) {
            // Combines the order number with the zone id so the test can see which time zone the
            // endpoint passed in.
            saveData.put("id", saveData.get("orderNumber") + "@" + timeZoneId);
            return saveData;
        }
    }

    @Test
    void configuredBillSaveHelperSavesTheBill() throws Exception {
        deployModel("/own-bill", Map.of("kotBills", Map.of("KOT_BILLSAVE_HANDLER_CLASS_NAME", OwnBillSave.class.getName())));
        HttpResponse<String> response = send("POST", "/own-bill/api/kotBills", bill(77, 1, 1));
        // The zone in the id must be the JVM default, and the map returned by the helper becomes
        // the response body.
        assertEquals("{\"id\":\"77@" + java.util.TimeZone.getDefault().getID() + "\"}", response.body());
    }

    @Test
    void missingBillSaveHelperFailsTheSave() throws Exception {
        deployModel("/no-bill", Map.of("kotBills", Map.of("KOT_BILLSAVE_HANDLER_CLASS_NAME", "no.such.BillSave")));
        // The path carries an id here, and the save still reaches the class lookup and fails with
        // 500.
        HttpResponse<String> response = send("POST", "/no-bill/api/kotBills/77", bill(77, 1, 1));
        assertEquals(500, response.statusCode(), response.body());
        assertEquals("Sale class is not found", json(response).get("error").get("message").asText());
    }
}
