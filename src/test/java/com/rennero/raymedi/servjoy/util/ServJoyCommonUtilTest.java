package com.rennero.raymedi.servjoy.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServJoyCommonUtilTest {

    @Test
    void inListHelpersAndIsActive() throws Exception {
        // Loading the class runs its static block, which registers the driver with DriverManager;
        // without this getConnection finds no driver for the URL.
        Class.forName("sqlserverstub.StandInDriver");
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database open after this connection closes.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlserverstub:mem:util;DB_CLOSE_DELAY=-1", "sa", "")) {
            connection.createStatement().execute("insert into MED_CLASSIFIER_MAST values (1, 'Starters'), (2, 'Mains'), (3, 'Desserts')");
            List<String> ids = List.of("1", "3");
            String placeHolders = ServJoyCommonUtil.preparePlaceHolders(ids.size(), "id");
            Map<String, Object> params = ServJoyCommonUtil.prepareParams(ids, "id");
            assertEquals(":id0,:id1", placeHolders);

            List<Map<String, Object>> rows = ServJoyCommonUtil.getResultSetData(connection, "select MCM_CLASSIFIER_NAME as name"
                    + " from MED_CLASSIFIER_MAST where MCM_CLASSIFIER_ID in (" + placeHolders + ") order by 1", params);
            // Only ids 1 and 3 match, and "order by 1" sorts on name, so Desserts comes before
            // Starters.
            assertEquals(List.of(Map.of("name", "Desserts"), Map.of("name", "Starters")), rows);

            String countQuery = "select count(*) as count from MED_CLASSIFIER_MAST where MCM_CLASSIFIER_ID in (" + placeHolders + ")";
            assertTrue(ServJoyCommonUtil.isActive(connection, params, countQuery));
            // Ids 7 and 8 match no rows, so the count is zero and the test expects false.
            assertFalse(ServJoyCommonUtil.isActive(connection, ServJoyCommonUtil.prepareParams(List.of("7", "8"), "id"), countQuery));
        }
    }
}
