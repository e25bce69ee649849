/*
 * Checks the read-only GET endpoints: classifier, offer and session lists, a lookup by id, the
 * NO_RECORDS answer for empty results, item stock and an unknown resource. The rows they read are
 * seeded once for the class.
 */
package com.rennero.raymedi.servjoy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReadEndpointsTest extends ApiTestSupport {

    @BeforeAll
    static void rows() throws Exception {
        // Item 512 gets two stock rows, 3 and 2, for the stock sum test. The session rows use a
        // plain insert, so other sessions may also be present.
        sql("merge into MED_CLASSIFIER_MAST key (MCM_CLASSIFIER_ID) values (1, 'Starters'), (2, 'Mains')",
            "merge into MED_OFFER_MAST key (MOM_OFFER_ID) values (1, 'Happy hour', 10), (2, 'Lunch', 5)",
            "merge into MED_TABLE_MAST key (MTM_TABLE_ID) values (1, 'T1'), (2, 'T2')",
            "insert into MED_KOT_GROUP (MKG_DATE, MKG_ORDERREF_NO, MKG_TABLE_ID, MKG_STEW_ID, MKG_GUEST, MKG_STATUS)"
                    + " values (current_date, 901, 1, 7, 2, 'A'), (current_date, 902, 2, 7, 4, 'A')",
            "insert into MED_ITEM_DTL (MID_ITEM_CODE, MID_LOCAID, MID_VARIANT_ID, MID_BAL_STOCK) values (512, 1, 0, 3), (512, 1, 0, 2)");
    }

    @Test
    void classifiersListTheirRows() throws Exception {
        JsonNode rows = json(send("GET", "/servjoy/api/classifiers", null)).get("classifiers");
        assertEquals("Starters", rows.get(0).get("name").asText());
        assertEquals(2, rows.get(1).get("id").asInt());
    }

    @Test
    void offersListTheirRows() throws Exception {
        JsonNode rows = json(send("GET", "/servjoy/api/offers", null)).get("offers");
        assertEquals(2, rows.size());
        assertEquals("Happy hour", rows.get(0).get("name").asText());
    }

    @Test
    void sessionsListAndOneById() throws Exception {
        JsonNode rows = json(send("GET", "/servjoy/api/sessions", null)).get("sessions");
        // At least the two seeded sessions must be listed, and more may be present.
        assertTrue(rows.size() >= 2);
        int id = rows.get(1).get("id").asInt();
        // Fetching by id still answers an array under "sessions", with exactly one row.
        JsonNode one = json(send("GET", "/servjoy/api/sessions/" + id, null)).get("sessions");
        assertEquals(1, one.size());
        assertEquals(id, one.get(0).get("id").asInt());
    }

    @Test
    void emptyResultAnswersNoRecords() throws Exception {
        // An id with no row is answered with status 200 and an error code, not 404.
        HttpResponse<String> response = send("GET", "/servjoy/api/classifiers/999", null);
        assertEquals(200, response.statusCode());
        assertEquals("NO_RECORDS", json(response).get("error").get("code").asText());
    }

    @Test
    void configuredListQueriesAnswerNoRecordsWithoutReading() throws Exception {
        // Each list query is set to the value "set", and every list must then answer NO_RECORDS
        // with status 200.
        deployModel("/configured-lists", Map.of(
                "classifiers", Map.of("GET_CLASSIFIER_QRY", "set"),
                "offers", Map.of("GET_OFFERLIST_QRY", "set"),
                "sessions", Map.of("GET_SESSIONS_QRY", "set")));
        for (String resource : new String[] {"classifiers", "offers", "sessions"}) {
            HttpResponse<String> response = send("GET", "/configured-lists/api/" + resource, null);
            assertEquals(200, response.statusCode());
            assertEquals("NO_RECORDS", json(response).get("error").get("code").asText(), resource);
        }
    }

    @Test
    void itemStockIsSumOfItsStockRows() throws Exception {
        HttpResponse<String> response = send("GET", "/servjoy/api/itemsStock/512", null);
        assertEquals(200, response.statusCode());
        // 3 + 2 = 5, and the body is compared as an exact string, including the spaces around the
        // colons.
        assertEquals("{\"itemsStock\":{\"id\" : 512,\"stock\" : 5}}", response.body());
    }

    @Test
    void itemStockNeedsAnId() throws Exception {
        // Without an id the stock endpoint fails with 500 rather than listing all items.
        HttpResponse<String> response = send("GET", "/servjoy/api/itemsStock", null);
        assertEquals(500, response.statusCode());
        assertEquals("Only id search allowed", json(response).get("error").get("message").asText());
    }

    @Test
    void unknownResourceIsNotFound() throws Exception {
        assertEquals(404, send("GET", "/servjoy/api/nothingHere", null).statusCode());
    }
}
