/*
 * Serves JSON endpoints for saved user searches, table sync data and report summaries.
 * processRequest checks the session login, opens one pooled connection and reads the JSON body for
 * POST and PUT. It then dispatches on the numeric request type and the operation name to the read,
 * save and delete handlers. Read handlers stream JSON through a Jackson generator that
 * processRequest creates and closes; save and delete handlers write literal JSON or error-code
 * strings straight to the response writer. The summary path turns a saved template into SQL, fills
 * request and session values into its {:tag} placeholders through WebMacro, adds category filters,
 * runs the SQL and returns at most 25 rows.
 */
package com.rennero.whatsnow.util;

import com.rennero.common.rfw.util.APIErrorCodes;
import com.rennero.common.rfw.util.RFWCommonUtil;
import com.rennero.common.rfw.util.RFWSQLUtil;
import com.rennero.common.rfw.util.SmartReportException;
import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.JSONUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.json.JSONException;
import org.json.JSONObject;
import org.webmacro.Context;
import org.webmacro.Template;
import org.webmacro.WM;
import org.webmacro.WebMacro;
import org.webmacro.engine.StringTemplate;

/**
 * Handlers read per-request state from instance fields that processRequest fills (userId,
 * lang_pre, baseDb and the static baseProduct), so they give meaningful results only when reached
 * through processRequest.
 */
public class MOTMHelper {

    private static final Logger LOGGER = Logger.getLogger("MOTMHelper.class");
    /**
     * Request-type codes matched against the int type argument of processRequest by unboxing: 1
     * and 3 read a body, 2 streams a read response, and 4 deletes.
     */
    private static final Integer POST = 1;
    private static final Integer READ = 2;
    private static final Integer PUT = 3;
    private static final Integer DELETE = 4;
    private static final String LOGIN_ID = "LOGIN_ID";
    private static final String STATUS = "status";
    private static final String ERROR = "error";
    private static final String MESSAGE = "message";
    private static final String SEARCH = "search";
    private static final String TABLE_NAME = "tableName";
    private static final String COLUMNS = "columns";
    private static final String NAME = "name";
    private static final String SRS_ID = "SRS_ID";
    private static final String TYPE = "type";
    private static final String NUMERIC = "numeric";
    private static final String SRS_TEMPLATE = "SRS_TEMPLATE";
    private static final String STRING = "string";
    private static final String ROWS = "rows";
    private static final String SRS_REPORT_FILTERS = "SRS_REPORT_FILTERS";
    private static final String ID = "id";
    private static final String TEMPLATE = "template";
    private static final String FILTERS = "filters";
    private static final String UNEXPECTED_INTERNAL_ERROR = "Unexected internal error";
    private static final String ERROR_NO_RECORDS_FOUND_UNEXPECTED_ERROR = "ERROR: No Records found ... unexpected error";
    private static final String SRI_ID = "SRI_ID";
    private static final String SRI_KEY_TAG = "SRI_KEY_TAG";
    private static final String SRI_API = "SRI_API";
    private static final String SRI_API_FIELDS = "SRI_API_FIELDS";
    private static final String SRI_API_SEARCH = "SRI_API_SEARCH";
    private static final String SRI_LABEL = "SRI_LABEL";
    private static final String SRI_ISRANGE = "SRI_ISRANGE";
    private static final String SRI_RESPONSE_KEY = "SRI_RESPONSE_KEY";
    private static final String ROOTWORD = "rootword";
    private static final String SYNONYMS = "synonyms";
    private static final String SUCCESS = "success";
    private static final String EXCEPTION = "Exception :: ";
    private static final String CATEGORY_CONDITION_PATTERN = "{:categoryCondition}";
    private static final String DATA = "data";
    private static final String SRI_API_TYPE = "SRI_API_TYPE";
    private static final String SRI_API_LIST_KEY = "SRI_API_LIST_KEY";
    private static final String SRI_IS_SYNC_REQ = "SRI_IS_SYNC_REQ";

    /**
     * Login id taken from the session on each request; every saved-search lookup, insert and
     * ownership check is scoped to this value.
     */
    private String userId = null;
    /**
     * Static, so all instances share the value last written by any request. It starts empty and
     * keeps its previous value when SetupConfig has no product name.
     */
    public static String baseProduct = "";
    /**
     * Language preference from the session, set to a single space when the session has none.
     */
    private String lang_pre = null;
    private String baseDb = "";
    private String errorMessage = "";


    /**
     * Opens the connection before the login check; the finally block closes it on every path,
     * including the early 401 return. The type code selects body parsing and the handler, and
     * oprType picks the operation inside each handler.
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response, int type, String oprType) {
        JsonGenerator jGenerator = null;
        Connection con = null;
        try {
            con = ConnectionUtil.getConnection();
            // With no login in the session the request gets 401 and nothing else is read, so no
            // handler ever runs with a null userId.
            userId = (String) request.getSession().getAttribute(LOGIN_ID);

            if (userId == null) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            lang_pre = (String) request.getSession().getAttribute("LANG_PREFERENCE");

            // Normalised once per request, for example " abc " becomes "ABC", so later
            // product-name checks compare upper-case trimmed text.
            if (SetupConfig.PRODUCT_NAME != null) {
                baseProduct = SetupConfig.PRODUCT_NAME.trim().toUpperCase();
            }

            if (lang_pre == null) {
                lang_pre = " ";
            }

            // Reassigned on each request that passes the login check, so a prefix chosen for one
            // configuration does not carry over to the next request handled by this instance.
            if (SetupConfig.IS_MULTI_TENANT_ENABLED && "TRUEPOS".equalsIgnoreCase(baseProduct)) {
                baseDb = "raymedi_webpos.";
            } else {
                baseDb = "";
            }

            Map columnsMap = null;
            // default product id is 5
            String prodId = request.getParameter("productId");
            // When productId is absent or blank the default of 5 stays. A present but non-numeric
            // value makes parseInt throw, and the outer catch answers with HTTP 500.
            int productId = 5;
            if (prodId != null && prodId.trim().length() > 0) {
                productId = Integer.parseInt(prodId);
            }
            // Lines are joined with no separator, which keeps the JSON valid because newlines
            // between tokens are only whitespace. An empty body leaves columnsMap null.
            if (type == POST || type == PUT) {
                try {
                    StringBuilder jsonBuilder = new StringBuilder();
                    String dataStr = null;

                    BufferedReader br = request.getReader();
                    while ((dataStr = br.readLine()) != null) {
                        jsonBuilder.append(dataStr);
                    }

                    if (jsonBuilder.length() > 0) {
                        JSONObject colData = new JSONObject(jsonBuilder.toString());
                        columnsMap = JSONUtil.getHashMap(colData);
                    }
                } catch (Exception e1) {
                    // A body that is not valid JSON gets a JSON error object instead of a 500. The
                    // return still passes through the finally block, which closes this generator
                    // and flushes its output.
                    LOGGER.log(Level.SEVERE, " Exception while reading request body :: ", e1);
                    jGenerator = new JsonFactory().createJsonGenerator(response.getWriter());
                    jGenerator.writeStartObject();
                    jGenerator.writeStringField(STATUS, ERROR);
                    jGenerator.writeStringField(MESSAGE, "Exception while reading request body");
                    jGenerator.writeEndObject();
                    return;
                }

                if (type == PUT) {
                    responsePutRequest(request, response, con, oprType, productId, columnsMap);
                } else {
                    responsePostRequest(request, response, con, oprType, productId, columnsMap);
                }

            } else if (type == READ) {
                // Only the read path gets a generator. The other handlers write plain strings to
                // the same writer, so the finally block has a generator to close only here or in
                // the body-error branch.
                jGenerator = new JsonFactory().createJsonGenerator(response.getWriter());
                responseGetRequest(request, response, con, jGenerator, oprType, productId);
            } else if (type == DELETE) {
                responseDeleteRequest(request, response, con, oprType, productId);
            }

        } catch (Exception e) {
            // Any exception that escapes a handler, including SmartReportException, becomes HTTP
            // 500 with an error header. If the response is already committed, sendError throws,
            // and that failure is only logged.
            LOGGER.log(Level.SEVERE, EXCEPTION, e);
            try {
                response.setHeader("error", errorMessage);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (Exception el) {
                LOGGER.log(Level.SEVERE, " Response not available :: ", e);
            }

        } finally {

            // Closing the generator flushes its buffered JSON to the response. Failures while
            // closing are logged and never reach the client.
            try {
                if (jGenerator != null) {
                    jGenerator.close();
                    jGenerator = null;
                }

                if (con != null) {
                    con.close();
                    con = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, " Exception while closing the used resources :: ", e);
            }
        }
    }

    /**
     * POST supports only the search operation. A null or unknown operation writes the INVALID_PARA
     * error text with the default status code.
     */
    private void responsePostRequest(HttpServletRequest request, HttpServletResponse response, Connection con, String oprType, int productId, Map columnsMap) throws IOException, SmartReportException, SQLException {
        if (oprType == null) {
            response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        } else if (SEARCH.equalsIgnoreCase(oprType)) {
            saveUserSearch(request, response, con, columnsMap);
        } else {
            response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        }
    }

    private void responsePutRequest(HttpServletRequest request, HttpServletResponse response, Connection con, String oprType, int productId, Map columnsMap) throws IOException {
        if (oprType == null) {
            response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        } else {
            LOGGER.log(Level.INFO, " Post request ");
        }
    }

    /**
     * DELETE supports only the search operation, which removes one saved search by id. Anything
     * else writes INVALID_PARA.
     */
    private void responseDeleteRequest(HttpServletRequest request, HttpServletResponse response, Connection con, String oprType, int productId) throws IOException, SmartReportException {
        if (oprType == null) {
            response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        } else if (SEARCH.equalsIgnoreCase(oprType)) {
            deleteUserSearch(request, response, con);
        } else {
            response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        }
    }

    /**
     * Dispatches read operations by case-insensitive name: sync streams changed table rows,
     * summary runs a saved template, apiSync lists API sync stamps and search lists saved
     * searches.
     */
    private void responseGetRequest(HttpServletRequest request, HttpServletResponse response, Connection con, JsonGenerator jGenerator, String oprType, int productId) throws Exception, IOException, SmartReportException {
        if (oprType == null) {
            response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        } else if ("sync".equalsIgnoreCase(oprType)) {
            String tStamp = request.getParameter("timestamp");
            try {
                // A missing timestamp means 0, which selects every row because only rows with tsid
                // greater than the stamp are returned. The catch covers both a non-numeric stamp
                // and any sync failure thrown by getTableRows, and both are answered with
                // INVALID_PARA.
                long timeStamp = 0;
                if (tStamp != null) {
                    timeStamp = Long.parseLong(tStamp);
                }
                getTableRows(con, jGenerator, timeStamp);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, " Invalid time Stamp :: ", tStamp);
                LOGGER.log(Level.SEVERE, " Error :: ", e);
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
            }
        } else if ("summary".equalsIgnoreCase(oprType)) {
            getSummaryData(request, con, jGenerator);
        } else if ("apiSync".equalsIgnoreCase(oprType)) {
            getApiTimeStamp(request, con, jGenerator);
        } else if (SEARCH.equalsIgnoreCase(oprType)) {
            getSavedSearch(request, con, jGenerator);
        } else {
            LOGGER.log(Level.INFO, "ERROR: Invalid parameter ::" + oprType);
            response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        }
    }

    /**
     * Streams {"tables":[...],"status":"success"}, where each entry names a table and carries
     * column descriptors and rows. A table is included only when it has rows with tsid above
     * timeStamp, so a client passing its last sync point gets only newer rows. The three tables
     * are queried one after another, reusing rs.
     */
    private void getTableRows(Connection con, JsonGenerator jGenerator, Long timeStamp) throws SmartReportException {
        ResultSet rs = null;
        ResultSet contextRs = null;
        try {
            jGenerator.writeStartObject();
            jGenerator.writeArrayFieldStart("tables");

            Set<String> linkSet = null;
            // LINK_WORDS is a comma-separated property. For example "of,for" gives the set {of,
            // for}, while a blank value leaves linkSet null. Entries are not trimmed one by one,
            // so "of, for" keeps the leading space in " for".
            rs = DatabaseUtil.getResultSet(con, "SELECT IFNULL(PROP_VALUE,' ') as PROP_VALUE FROM PROJECT_PROPERTIES WHERE PROP_NAME ='LINK_WORDS'");
            if (rs.next()) {
                String tempLink = rs.getString("PROP_VALUE");
                if (tempLink.trim().length() > 0) {
                    linkSet = new HashSet<String>(Arrays.asList(tempLink.trim().split(",")));
                }
            }
            rs.close();
            rs = null;

            // The template rows are ordered by SRS_ID so clients receive them in id order.
            String query = "select SRS_ID,SRS_TEMPLATE,SRS_REPORT_FILTERS from sr_report_search where tsid >" + timeStamp + " order by srs_id";
            rs = DatabaseUtil.getResultSet(con, query);

            // linkWords is written only inside this block, so when no search template changed
            // since timeStamp the response carries no linkWords at all.
            if (rs.next()) {
                jGenerator.writeStartObject();
                jGenerator.writeStringField(TABLE_NAME, "sr_report_search");

                // HashSet iteration order is unspecified, so clients must not depend on the order
                // of the link words.
                jGenerator.writeArrayFieldStart("linkWords");
                if (linkSet != null) {
                    for (String link : linkSet) {
                        jGenerator.writeString(link);
                    }
                }
                jGenerator.writeEndArray();

                jGenerator.writeArrayFieldStart(COLUMNS);
                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRS_ID);
                jGenerator.writeStringField(TYPE, NUMERIC);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRS_TEMPLATE);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRS_REPORT_FILTERS);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();
                jGenerator.writeEndArray();

                jGenerator.writeArrayFieldStart(ROWS);
                do {

                    jGenerator.writeStartObject();
                    // The column descriptors use database names such as SRS_ID, while each row
                    // uses the short keys id, template and filters.
                    jGenerator.writeNumberField(ID, rs.getInt("SRS_ID"));
                    jGenerator.writeStringField(TEMPLATE, rs.getString(SRS_TEMPLATE));
                    // Column 3 is SRS_REPORT_FILTERS. A null value is sent as an empty string, so
                    // clients always receive a string field.
                    String filters = rs.getString(3);
                    if (filters != null) {
                        jGenerator.writeStringField(FILTERS, rs.getString(SRS_REPORT_FILTERS));
                    } else {
                        jGenerator.writeStringField(FILTERS, "");
                    }
                    jGenerator.writeEndObject();
                } while (rs.next());

                jGenerator.writeEndArray();

                jGenerator.writeEndObject();

            } else {
                LOGGER.log(Level.INFO, ERROR_NO_RECORDS_FOUND_UNEXPECTED_ERROR + UNEXPECTED_INTERNAL_ERROR);
            }
            rs.close();
            rs = null;

            // SQL defaults fill missing values: api type becomes singleList, the range flag 0, the
            // response key falls back to the key tag, and the sync flag 1.
            rs = DatabaseUtil.getResultSet(con, "select SRI_ID,SRI_KEY_TAG,SRI_API,SRI_API_FIELDS,isnull(SRI_API_TYPE,'singleList') as SRI_API_TYPE,SRI_API_LIST_KEY, "
                    + "SRI_API_SEARCH,SRI_LABEL,ifnull(SRI_ISRANGE,0) as SRI_ISRANGE,ifnull(SRI_RESPONSE_KEY, SRI_KEY_TAG) as SRI_RESPONSE_KEY, ifnull(SRI_IS_SYNC_REQ,1) as SRI_IS_SYNC_REQ from sr_report_index where tsid > " + timeStamp);

            if (rs.next()) {
                jGenerator.writeStartObject();
                jGenerator.writeStringField(TABLE_NAME, "sr_report_index");

                jGenerator.writeArrayFieldStart(COLUMNS);
                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_ID);
                jGenerator.writeStringField(TYPE, NUMERIC);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_KEY_TAG);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_API);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_API_FIELDS);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_API_SEARCH);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_LABEL);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_ISRANGE);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_RESPONSE_KEY);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_API_TYPE);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_API_LIST_KEY);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SRI_IS_SYNC_REQ);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();
                jGenerator.writeEndArray();

                jGenerator.writeArrayFieldStart(ROWS);
                do {

                    // A multiList entry needs a list key. Throwing here abandons the whole sync,
                    // and the outer catch converts it into a SmartReportException.
                    if ("multiList".equalsIgnoreCase(rs.getString(SRI_API_TYPE)) && (rs.getString(SRI_API_LIST_KEY) == null)) {
                        Exception ex2 = new Exception("listKey cannot be null if api type is multiList");
                        LOGGER.log(Level.SEVERE, "listKey cannot be null if api type is multiList", ex2);
                        throw ex2;
                    }

                    jGenerator.writeStartObject();
                    jGenerator.writeStringField(ID, rs.getString(SRI_ID));
                    jGenerator.writeStringField("key", rs.getString(SRI_KEY_TAG));
                    jGenerator.writeStringField("api", rs.getString(SRI_API));
                    jGenerator.writeStringField("type", rs.getString(SRI_API_TYPE));
                    jGenerator.writeStringField("listKey", rs.getString(SRI_API_LIST_KEY));
                    jGenerator.writeStringField("apiFields", rs.getString(SRI_API_FIELDS));
                    jGenerator.writeStringField("apiSearch", rs.getString(SRI_API_SEARCH));
                    // contextParameterList maps each WCI_CONTEXT_INDEX_KEY to its WCI_INDEX_ALIAS
                    // for the index whose id is this row's SRI_ID (column 1). A row with no
                    // context entries gets an empty object.
                    jGenerator.writeObjectFieldStart("contextParameterList");
                    // A separate result set is opened and closed for each index row. The finally
                    // block closes it if writing fails partway through the inner loop.
                    contextRs = DatabaseUtil.getResultSet(con, "select WCI_INDEX_ID, WCI_CONTEXT_INDEX_KEY, WCI_INDEX_ALIAS from wnow_context_index where WCI_INDEX_ID = " + rs.getString(1));
                    while (contextRs.next()) {
                        jGenerator.writeStringField(contextRs.getString("WCI_CONTEXT_INDEX_KEY"), contextRs.getString("WCI_INDEX_ALIAS"));
                    }
                    contextRs.close();
                    contextRs = null;
                    jGenerator.writeEndObject();
                    jGenerator.writeStringField("label", rs.getString(SRI_LABEL));
                    // range is sent as a number that defaults to 0. isSyncRequired is true only
                    // when the stored flag equals 1 (a null flag counts as 1), so the values 0 and
                    // 2 both give false.
                    jGenerator.writeNumberField("range", rs.getInt(SRI_ISRANGE));
                    jGenerator.writeStringField("responseKey", rs.getString(SRI_RESPONSE_KEY));
                    jGenerator.writeBooleanField("isSyncRequired", (rs.getInt(SRI_IS_SYNC_REQ) == 1));
                    jGenerator.writeEndObject();
                } while (rs.next());

                jGenerator.writeEndArray();
                jGenerator.writeEndObject();

            } else {
                Exception ex2 = new Exception(UNEXPECTED_INTERNAL_ERROR);
                LOGGER.log(Level.INFO, ERROR_NO_RECORDS_FOUND_UNEXPECTED_ERROR, ex2);
            }
            rs.close();
            rs = null;

            // Aliases map a root word to its synonyms and use the same tsid rule as the other two
            // tables.
            rs = DatabaseUtil.getResultSet(con, "select sra_rootword, sra_synonyms from sr_report_alias where tsid > " + timeStamp);
            if (rs.next()) {
                jGenerator.writeStartObject();
                jGenerator.writeStringField(TABLE_NAME, "sr_report_alias");

                jGenerator.writeArrayFieldStart(COLUMNS);
                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, ROOTWORD);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeStartObject();
                jGenerator.writeStringField(NAME, SYNONYMS);
                jGenerator.writeStringField(TYPE, STRING);
                jGenerator.writeEndObject();

                jGenerator.writeEndArray();

                jGenerator.writeArrayFieldStart(ROWS);
                do {
                    jGenerator.writeStartObject();
                    jGenerator.writeStringField(ROOTWORD, rs.getString(1));

                    jGenerator.writeArrayFieldStart(SYNONYMS);
                    if (rs.getString(2) != null) {
                        // Synonyms are stored separated by space-pipe-space. For example "qty |
                        // quantity | units" gives three strings, while "a|b" stays one string. A
                        // null column gives an empty array.
                        String[] synonyms = rs.getString(2).split(" \\| ");
                        for (String synonym : synonyms) {
                            jGenerator.writeString(synonym);
                        }
                    }
                    jGenerator.writeEndArray();

                    jGenerator.writeEndObject();
                } while (rs.next());
                jGenerator.writeEndArray();
                jGenerator.writeEndObject();

            } else {

                Exception ex2 = new Exception(UNEXPECTED_INTERNAL_ERROR);
                LOGGER.log(Level.INFO, ERROR_NO_RECORDS_FOUND_UNEXPECTED_ERROR, ex2);
            }
            rs.close();
            rs = null;
            // The status field is written only after all three sections finish, so any failure
            // before this point leaves success unwritten.
            jGenerator.writeEndArray();
            jGenerator.writeStringField(STATUS, SUCCESS);
            jGenerator.writeEndObject();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, EXCEPTION, ex);
            // Every failure in the sync is reduced to one generic message. The underlying
            // exception is only logged.
            throw new SmartReportException("Exception while table sync");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }

                if (contextRs != null) {
                    contextRs.close();
                    contextRs = null;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, EXCEPTION, ex);
            }
        }
    }

    /**
     * Replaces each {:tag} in a stored filter with the request parameter of that name, falling
     * back to the session attribute of that name. Present values are passed to WebMacro as context
     * variables, and the final text is produced by evaluating the rewritten filter as a template.
     */
    private String replaceFilterTags(HttpServletRequest request, String filter) throws Exception {
        int startIdx = 0;
        int endIdx = 0;
        int lastIdx = -1;
        String tempFilter = filter;
        String reqValue = null;
        String tag = null;
        WebMacro wm = new WM();
        Context context = wm.getContext();
        // Each pass handles the first remaining tag and rewrites every occurrence of it, so the
        // loop ends once no "{:" is left.
        while (tempFilter.indexOf("{:") >= 0) {
            startIdx = tempFilter.indexOf("{:");
            endIdx = tempFilter.indexOf('}', startIdx);
            // If the first tag sits at the same index as on the previous pass, the last rewrite
            // did not remove it. Throwing here stops the loop from spinning on a tag it cannot
            // replace.
            if (startIdx == lastIdx) {
                LOGGER.log(Level.INFO, "tempFilter=" + tempFilter);
                throw new SmartReportException("Some parameters missings");
            } else {
                // Takes the text up to the next closing brace. For the filter "a = '{:store}' and
                // b = {:zone}" the first pass gets "{:store}" and reqTag "store".
                tag = tempFilter.substring(startIdx, endIdx + 1);
                String reqTag = tag.replace("{:", "").replace("}", "");
                // The user's time zone is read here so that getRepString can convert date tags.
                String userTimeZone = (String) request.getSession().getAttribute("TIME_ZONE");
                reqValue = request.getParameter(reqTag);
                if (reqValue == null) {
                    reqValue = (String) request.getSession().getAttribute(reqTag);
                    LOGGER.log(Level.INFO, "Getting value from session :tag=" + tag + "  reqValue=" + reqValue);
                }
                // getRepString passes values through unchanged, except fromdate and todate when
                // UTC conversion is enabled.
                String repStr = getRepString(reqTag, reqValue, userTimeZone);
                if (repStr != null) {
                    // The value goes into the template only as data, referenced by its tag, and
                    // as SQL string-literal text, so it is neither parsed as template nor as SQL.
                    repStr = repStr.replace("'", "''");
                    // In a replaceAll replacement "\\$" is a literal dollar sign, so every
                    // {:store} becomes the template reference $(store). The filter "a =
                    // '{:store}'" with store A'B ends up evaluating to "a = 'A''B'".
                    tempFilter = tempFilter.replaceAll("\\{:" + reqTag + "\\}", "\\$(" + reqTag + ")");
                    LOGGER.log(Level.INFO, "Request tag ::: " + reqTag);
                    LOGGER.log(Level.INFO, "Request value ::: " + repStr);

                    // The escaped value is stored under the tag name, and evaluateAsString
                    // substitutes it at each $(tag) reference.
                    context.put(reqTag, repStr);

                } else {
                    // With no parameter or session value, the placeholder is replaced by the bare
                    // tag name as literal text, for example "b = {:zone}" becomes "b = zone". The
                    // context entry is set to empty.
                    tempFilter = tempFilter.replaceAll("\\{:" + reqTag + "\\}", reqTag);
                    LOGGER.log(Level.INFO, "Request tag ::: " + reqTag);

                    context.put(reqTag, "");
                }

                // Records where this pass started, for the stall check at the top of the loop.
                lastIdx = startIdx;
            }
        }

        LOGGER.log(Level.INFO, "Query before replacing with Macro ::: " + tempFilter + " and corresponding macro " + context.getMap());

        // The template is parsed only after all tags are rewritten, so the only variables in it
        // are the ones just placed in the context.
        Template t = new StringTemplate(wm.getBroker(), tempFilter);
        t.parse();
        return t.evaluateAsString(context);
    }

    /**
     * Converts date values to UTC only when SetupConfig enables it and the tag is fromdate or
     * todate (case-insensitive): fromdate goes through convertFROMDate and todate through
     * convertTODate before parseToUTC with the user's zone. Any other tag, or UTC disabled,
     * returns the value unchanged.
     */
    private String getRepString(String reqTag, String repStr, String userTimeZone) throws ParseException {
        if (SetupConfig.isUTCEnabled) {
            if ("fromdate".equalsIgnoreCase(reqTag)) {
                return RFWCommonUtil.parseToUTC(RFWCommonUtil.convertFROMDate(repStr), userTimeZone);
            } else if ("todate".equalsIgnoreCase(reqTag)) {
                return RFWCommonUtil.parseToUTC(RFWCommonUtil.convertTODate(repStr), userTimeZone);
            }
        }

        return repStr;
    }

    /**
     * Writes {"status":"success","search":[{"id":..,"query":..}]} with the current user's saved
     * searches. A user with none gets an empty array.
     */
    private void getSavedSearch(HttpServletRequest request, Connection con, JsonGenerator jGenerator) throws SmartReportException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {

            String id = request.getParameter("id");

            StringBuilder query = new StringBuilder("SELECT ID,SEARCH_QUERY FROM SR_USER_SEARCH WHERE USERID = ? ");

            // A non-blank id narrows the result to that one search. It is trimmed and bound as a
            // string parameter.
            boolean hasId = id != null && id.trim().length() > 0;
            if (hasId) {
                query.append(" AND ID = ?");
            }

            // The success status is written before the query runs. A database failure after this
            // point is rethrown as SmartReportException, and processRequest turns that into HTTP
            // 500.
            jGenerator.writeStartObject();
            jGenerator.writeStringField(STATUS, SUCCESS);
            jGenerator.writeArrayFieldStart(SEARCH);
            ps = con.prepareStatement(query.toString());
            ps.setString(1, userId);
            if (hasId) {
                ps.setString(2, id.trim());
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                jGenerator.writeStartObject();
                jGenerator.writeNumberField(ID, rs.getInt("ID"));
                jGenerator.writeStringField("query", rs.getString("SEARCH_QUERY"));
                jGenerator.writeEndObject();
            }

            jGenerator.writeEndArray();
            jGenerator.writeEndObject();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error :: ", ex);
            throw new SmartReportException("Exception while generating saved Search api");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, " Exception while closing the connection ");
            }
        }
    }

    /**
     * Lists every SR_API_SYNC row as {"apis":[{id, apiName, tsid}]}. tsid is sent as a string, so
     * clients compare it as text or parse it themselves.
     */
    private void getApiTimeStamp(HttpServletRequest request, Connection con, JsonGenerator jGenerator) throws SmartReportException {
        ResultSet rs = null;
        try {

            jGenerator.writeStartObject();
            jGenerator.writeArrayFieldStart("apis");
            rs = DatabaseUtil.getResultSet(con, " SELECT ID,API_NAME,TSID FROM SR_API_SYNC ");
            while (rs.next()) {
                jGenerator.writeStartObject();
                jGenerator.writeNumberField(ID, rs.getInt("ID"));
                jGenerator.writeStringField("apiName", rs.getString("API_NAME"));
                jGenerator.writeStringField("tsid", rs.getString("TSID"));
                jGenerator.writeEndObject();
            }

            jGenerator.writeEndArray();
            jGenerator.writeEndObject();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error :: ", ex);
            throw new SmartReportException("Exception while generating Api sync");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, " Exception while closing the connection ");
            }
        }
    }

    /**
     * Asks the report service on the same host for the SQL of a report and returns the "query"
     * field of its JSON reply. It returns an empty string when the reply cannot be parsed or has
     * no query.
     */
    private String getNewSrfwQuery(HttpServletRequest request, int reportId, int productId, String inlineFilter, String retailFilter, String groupHaving) {
        String wnQuery = "";
        String url = request.getRequestURL().toString();
        String uri = request.getRequestURI();
        String fromDate = request.getParameter("fromdate");
        String toDate = request.getParameter("todate");
        String loginId = request.getSession().getAttribute("LOGIN_ID").toString();

        StringBuilder queryUrl = new StringBuilder(url.replaceFirst(uri, ""));
        queryUrl.append("/smartreport/rfwDataProcess.view/getQuery?");
        queryUrl.append("reportId=" + reportId + "&");
        queryUrl.append("productId=" + productId + "&");
        queryUrl.append("LoginId=" + loginId + "&");
        // String concatenation turns a missing fromdate or todate parameter into the literal text
        // null in the URL.
        queryUrl.append("fromdate=" + fromDate + "&");
        queryUrl.append("todate=" + toDate);

        LOGGER.info("Query URL :: " + queryUrl);
        // The JSON body carries the report id, the product id, the marker flag and the inline
        // filter text already filled by replaceFilterTags.
        JSONObject json = new JSONObject();
        try {
            json.put("reportId", reportId);
            json.put("productId", productId);
            json.put("fromWhatsNow", true);
            json.put("wnFilters", inlineFilter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Client client = ClientBuilder.newClient();
        WebTarget webTarget = client.target(queryUrl.toString());
        // The POST is synchronous. The response and client are closed right after the body is read
        // as a string.
        Response samResponse = webTarget.request().post(Entity.entity(json.toString(), MediaType.APPLICATION_JSON_TYPE));
        String responseBody = samResponse.readEntity(String.class);
        samResponse.close();
        client.close();

        try {
            JSONObject jsonObj = new JSONObject(responseBody);
            System.out.println("JSON object ::: " + jsonObj.getString("query"));
            wnQuery = jsonObj.getString("query");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wnQuery;
    }

    /**
     * Runs the saved template named by templateid and streams {status, columns, data,
     * isRecordExceedsCount}. A template with a report id builds grouped SQL from that report's
     * fields. One without a report id runs its stored query definition directly. Both paths send
     * at most 25 data rows.
     */
    private void getSummaryData(HttpServletRequest request, Connection con, JsonGenerator jGenerator) throws SmartReportException {
        LOGGER.info("Summary Data :::::::::::::::::::::::::::::::::::::::::::::::::::::: ");
        ResultSet rs = null;

        Connection dataCon = null;
        try {
            String templateId = request.getParameter("templateid");
            LOGGER.info("template id :: " + templateId);
            int tempId = 0;
            // A null, blank or non-numeric templateid makes parseInt throw, and the client gets a
            // JSON error naming the bad value.
            try {
                tempId = Integer.parseInt(templateId);
            } catch (NumberFormatException ex) {
                jGenerator.writeStartObject();
                jGenerator.writeObjectField(STATUS, ERROR);
                jGenerator.writeObjectField(MESSAGE, "invalid template id ::" + templateId);
                jGenerator.writeEndObject();
                return;
            }
            // start and limit must be integers when present. A non-numeric value throws
            // NumberFormatException, which the outer catch turns into a SmartReportException.
            int recStart = 0, maxRec = 20;
            if (request.getParameter("start") != null) {
                recStart = Integer.parseInt(request.getParameter("start"));
            }
            if (request.getParameter("limit") != null) {
                maxRec = Integer.parseInt(request.getParameter("limit"));
            }
            if (templateId == null || templateId.trim().length() <= 0) {
                jGenerator.writeStartObject();
                jGenerator.writeObjectField(STATUS, ERROR);
                jGenerator.writeObjectField(MESSAGE, "Invalid template id");
                jGenerator.writeEndObject();
                return;
            }

            boolean isProcedure = false;
            boolean isCategory = false;
            StringBuilder qryGroupby = new StringBuilder();
            StringBuilder qrySelect = new StringBuilder();

            //Fetch the filters from the search table by template id.
            String rQuery = " select  SRS_REPORT_ID, SRS_REPORT_COLUMNS, QUERY_DEFN , QUERY_ID , SRS_REPORT_INLINE_FILTERS, "
                    + "SRS_REPORT_HAVING_FILTERS, RETAIL_OUTLET_ID, SRS_REPORT_SORT_COLUMN, SRS_REPORT_SORT_TYPE, "
                    + " isnull(SRS_REPORT_FILTER_LIST,'') as SRS_REPORT_FILTER_LIST  from sr_report_search  left join wnow_query_hdr on QUERY_ID=SRS_QUERY_ID where SRS_ID =" + tempId;
            LOGGER.info("temp id based query to refer report :::::: " + rQuery);

            // The left join still returns the template row when it has no query header. No
            // template row at all gives "Query not found".
            rs = DatabaseUtil.getResultSet(con, rQuery);
            if (!rs.next()) {
                LOGGER.log(Level.INFO, "rQuery=" + rQuery);
                jGenerator.writeStartObject();
                jGenerator.writeObjectField(STATUS, ERROR);
                jGenerator.writeObjectField(MESSAGE, "Query not found");
                jGenerator.writeEndObject();
                return;
            }
            // Any exception from here on, including the "Invalid report id" thrown below, is
            // answered with a JSON error that carries the exception message as message-extra. It
            // does not propagate.
            try {
                int reportId = rs.getInt("SRS_REPORT_ID");
                String rep_columns = rs.getString("SRS_REPORT_COLUMNS");
                String rep_qry = rs.getString("QUERY_DEFN");
                String rep_qry_id = rs.getString("QUERY_ID");
                String sortCol = rs.getString("SRS_REPORT_SORT_COLUMN");
                String sortTitle = null;
                String sortType = rs.getString("SRS_REPORT_SORT_TYPE");
                String groupHaving = rs.getString("SRS_REPORT_HAVING_FILTERS");
                String inline_filter = rs.getString("SRS_REPORT_INLINE_FILTERS");
                // The filter list always starts with default: an empty SRS_REPORT_FILTER_LIST
                // gives "default", and "store,region" gives "default,store,region".
                String filterList = "default" + ("".equals(rs.getString("SRS_REPORT_FILTER_LIST")) ? "" : ("," + rs.getString("SRS_REPORT_FILTER_LIST")));
                // This productId comes from the template row's RETAIL_OUTLET_ID, not from the
                // productId request parameter read in processRequest.
                int productId = rs.getInt("RETAIL_OUTLET_ID");
                // rs is closed here because the variable is reused for the next queries. The
                // finally block closes whichever result set is still open.
                rs.close();
                rs = null;

                // A positive report id selects the report-field path; otherwise the stored query
                // definition is used.
                if (reportId > 0) { //Report Filters
                    //Replace filter values with macro values
                    if (inline_filter != null) {
                        // Placeholders in the inline and having filters are filled before the
                        // columns and categories are handled. Later steps therefore see plain SQL
                        // text.
                        inline_filter = replaceFilterTags(request, inline_filter);
                        LOGGER.info("INLINE FILTER :" + inline_filter);
                    }
                    if (groupHaving != null) {
                        groupHaving = replaceFilterTags(request, groupHaving);
                        LOGGER.info("GROUP HAVING : " + groupHaving);
                    }
                    //Formatting the Column Values
                    if (rep_columns != null && rep_columns.trim().length() > 0) {

                        // Sets the procedure_arg request attribute to "0" before the report base
                        // lookup and any procedure call.
                        request.setAttribute("procedure_arg", "0");

                        rs = DatabaseUtil.getResultSet(con, "select ifnull(PROCEDURE_REPORT,' ') PROCEDURE_REPORT, ifnull(IS_CATEGORY,0) IS_CATEGORY from "
                                + "SR_REPORT_BASE where REPORT_ID = " + reportId + " and  retail_outlet_id = " + productId);

                        // A missing SR_REPORT_BASE row for this report and product leads to the
                        // "Invalid report id" exception below. The surrounding catch sends it back
                        // as a JSON error.
                        if (rs.next()) {
                            String procedure = rs.getString("PROCEDURE_REPORT");
                            isCategory = (rs.getInt("IS_CATEGORY") > 0);
                            LOGGER.info("IS CATEGORY REPORT :: " + isCategory);
                            if (procedure != null && procedure.trim().length() > 0) {
                                isProcedure = true;
                            }
                            LOGGER.info("IS PROCEDURE REPORT :: " + isProcedure);
                            rs.close();
                            rs = null;
                            // Report procedures run on the main connection before any SQL is
                            // built, so their effects are in place when the report query runs.
                            if (isProcedure) {
                                RFWCommonUtil.executeReportProcedure(con, request, reportId, productId, null);
                            }

                            // Turns the stored column list into an SQL IN list: "Sales,Qty"
                            // becomes "'Sales','Qty'".
                            rep_columns = "'" + rep_columns.replace(",", "','") + "'";

                            // Selects the report fields whose translated title, or else default
                            // title, is in the requested list, ordered by COL_POSITION.
                            // COL_TITLE_ARM falls back to COL_TITLE when there is no translation.
                            String colQuery = new StringBuilder().append("select  ifnull(arm_en_value,COL_TITLE) COL_TITLE_ARM,COL_TITLE,ifnull(COL_TYPE,'T') COL_TYPE_VALUE ,COL_DEFAULT_TITLE, COL_GROUPBY, IS_TOTAL from   sr_report_field "
                                    + "rf left join appl_resource_master on COL_TITLE =  ifnull(arm_label_key,COL_TITLE) where 1=1  and rf.retail_outlet_id= ").append(productId).append(" and rf.report_id=").append(reportId)
                                    .append("  ").append("and ifnull(arm_en_value,COL_DEFAULT_TITLE) in (").append(rep_columns).append(") order by COL_POSITION").toString();

                            rs = DatabaseUtil.getResultSet(con, colQuery);
                            LOGGER.info("List of COLUMN QUERY :: " + colQuery);

                            // Each entry keeps the display title, the customized column name and
                            // the type. The same list later drives both the columns header and the
                            // cell lookup for each data row.
                            List columns = new ArrayList();
                            while (rs.next()) {
                                String type = rs.getString("COL_TYPE_VALUE");
                                String defaultTitle = rs.getString("COL_DEFAULT_TITLE");
                                int isGroup = rs.getInt("COL_GROUPBY");
                                int isTotal = rs.getInt("IS_TOTAL");
                                String name = RFWCommonUtil.getCustomizedTitleName(rs.getString("COL_TITLE"));

                                Map row = new HashMap();
                                row.put("title", rs.getString("COL_TITLE_ARM"));
                                row.put(NAME, name);
                                row.put(TYPE, type);

                                columns.add(columns.size(), row);

                                // sortTitle becomes the display title of the column whose default
                                // title matches the stored sort column, ignoring case and
                                // surrounding spaces. It stays null when no column matches.
                                if (sortCol != null && (defaultTitle.trim().equalsIgnoreCase(sortCol.trim()))) {
                                    sortTitle = rs.getString("COL_TITLE_ARM");
                                }
                                // Grouping columns are selected and grouped. Totalled numeric
                                // columns, and types that isHavingTotal accepts, are summed with a
                                // 0 default, for example "ifnull(sum(Qty),0) Qty". Everything else
                                // is selected and grouped.
                                if (isGroup > 0 && isTotal == 0) {
                                    qrySelect.append(name + ",");
                                    qryGroupby.append(name + ",");
                                } else if (isGroup == 0 && isTotal > 0 && RFWCommonUtil.isNumericColumns(type)) {
                                    qrySelect.append("ifnull(sum(" + name + "),0) " + name + ",");
                                } else if (RFWCommonUtil.isHavingTotal(type)) {
                                    qrySelect.append("ifnull(sum(" + name + "),0) " + name + ",");
                                } else {
                                    qrySelect.append(name + ",");
                                    qryGroupby.append(name + ",");
                                }
                            }

                            LOGGER.info("qrySelect Length ::: " + qrySelect.length());
                            LOGGER.info("qryGroupby Length ::: " + qryGroupby.length());

                            // Each append leaves a trailing comma, so one character is cut: "a,b,"
                            // becomes "a,b".
                            if (qrySelect.length() > 0) {
                                qrySelect.setLength(qrySelect.length() - 1);
                                LOGGER.log(Level.SEVERE, "Select qry :: " + qrySelect);
                            }
                            if (qryGroupby.length() > 0) {
                                qryGroupby.setLength(qryGroupby.length() - 1);
                                LOGGER.log(Level.SEVERE, "Group qry :: ", qryGroupby);
                            }
                            rs.close();
                            rs = null;
                            //Fetching the Query and execute it.
                            String dbResource = RFWCommonUtil.getDsName(con, request, reportId, productId);
                            LOGGER.log(Level.INFO, "DbResource ::: " + dbResource);

                            dataCon = ConnectionUtil.getConnection(dbResource);

                            // Session setup depends on the configured database type code. Code 2
                            // sets read-uncommitted isolation on both the main and the data
                            // connection.
                            if (ConnectionUtil.databaseType == 1) {
                                ConnectionUtil.setRevertSession(con);

                            } else if (ConnectionUtil.databaseType == 2) {
                                con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                                dataCon.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                            }
                            Hashtable htable = new Hashtable();

                            String query = null;

                            // For category reports, the requested category values are turned into
                            // IN conditions and joined to the inline filter with "and".
                            if (isCategory) {
                                inline_filter = handleCategories(request, inline_filter, reportId, con, productId);
                            }

                            //Generating new filter string.
                            String[] customFilterList = filterList.split(",");
                            // The filter names from the template (always starting with default)
                            // are turned into a filter string built from the request.
                            String retailFilter = WhatsnowUtil.generateSearchQueryFilter(customFilterList, request);

                            LOGGER.log(Level.INFO, retailFilter + " from HQ ");

                            //Check whether the report is enabled in SR2
                            rs = DatabaseUtil.getResultSet(con, "select sr2_Enabled from sr_report_base where report_id=" + reportId + " and retail_outlet_id=" + productId);
                            // A missing base row or a zero flag keeps sr2Enabled at 0, which
                            // selects the local query builder.
                            int sr2Enabled = 0;
                            if (rs.next()) {
                                sr2Enabled = rs.getInt("SR2_ENABLED");
                            }
                            rs.close();
                            rs = null;
                            LOGGER.info("IS the report enabled in SR2 ***************** " + sr2Enabled);

                            // A non-zero flag fetches the SQL from the report service over HTTP.
                            // Otherwise RFWSQLUtil builds it on the main connection with the user
                            // id and both filters.
                            if (sr2Enabled != 0) {
                                query = getNewSrfwQuery(request, reportId, productId, inline_filter, retailFilter, groupHaving);
                            } else {
                                query = RFWSQLUtil.getQuery(con, reportId, retailFilter, null, inline_filter, groupHaving, htable, request, 0, productId, userId, true, true);
                            }

                            try {
                                StringBuilder repQuery = new StringBuilder();

                                // The report query becomes a derived table. With select
                                // "a,ifnull(sum(b),0) b" and group by "a", the result is "SELECT
                                // a,ifnull(sum(b),0) b from (Q) tempQry group by a".
                                if (qrySelect.length() > 0) {
                                    repQuery.append("SELECT ");
                                    repQuery.append(qrySelect);
                                    repQuery.append(" from (");
                                    repQuery.append(query);
                                    repQuery.append(") tempQry ");
                                }

                                // Every branch that adds to qryGroupby also adds to qrySelect, so
                                // a group by clause appears only together with the SELECT wrapper.
                                if (qryGroupby.length() > 0) {
                                    repQuery.append(" group by ");
                                    repQuery.append(qryGroupby);
                                }

                                // With no matched columns both builders are empty, and the report
                                // query runs unchanged.
                                if (repQuery.length() == 0) {
                                    repQuery.append(query);
                                }

                                LOGGER.log(Level.INFO, "Final Query  :: " + repQuery.toString());

                                // The final query runs on the report's data connection, not on
                                // con.
                                rs = DatabaseUtil.getResultSet(dataCon, repQuery.toString());

                                // The header carries the sort column and direction, then one title
                                // and type entry per column, in the COL_POSITION order of the
                                // column query.
                                jGenerator.writeStartObject();
                                jGenerator.writeObjectField(STATUS, SUCCESS);
                                jGenerator.writeObjectField("sortBy", sortTitle);
                                jGenerator.writeObjectField("sortDirection", sortType);
                                jGenerator.writeArrayFieldStart(COLUMNS);
                                for (int i = 0; i < columns.size(); i++) {

                                    Map row = (Map) columns.get(i);
                                    jGenerator.writeStartObject();
                                    jGenerator.writeObjectField("title", row.get("title"));
                                    jGenerator.writeObjectField(TYPE, row.get(TYPE));
                                    jGenerator.writeEndObject();

                                }
                                jGenerator.writeEndArray();
                                jGenerator.writeArrayFieldStart(DATA);
                                // The flag is checked before rs.next(), so after the 25th row the
                                // loop stops without moving the cursor. The 26th row is then still
                                // available for the check below.
                                boolean loopFlag = true;
                                int loopSize = 0;

                                while (loopFlag && rs.next()) {
                                    jGenerator.writeStartObject();
                                    for (int i = 0; i < columns.size(); i++) {
                                        Map row = (Map) columns.get(i);
                                        String name = (String) row.get(NAME);
                                        String title = (String) row.get("title");
                                        // Each cell is keyed by the display title and read by the
                                        // customized column name. A title that repeats would
                                        // produce repeated keys in the row object.
                                        jGenerator.writeStringField(title, rs.getString(name));
                                    }
                                    jGenerator.writeEndObject();
                                    loopSize++;
                                    if (loopSize >= 25) {
                                        loopFlag = false;
                                    }
                                }
                                jGenerator.writeEndArray();
                                // One more next() after the capped loop tells whether more rows
                                // exist. With exactly 25 rows it returns false; with 26 or more it
                                // returns true.
                                if (rs.next()) {
                                    jGenerator.writeBooleanField("isRecordExceedsCount", true);
                                } else {
                                    jGenerator.writeBooleanField("isRecordExceedsCount", false);
                                }
                                rs.close();
                                rs = null;
                                jGenerator.writeEndObject();
                                return;
                            } catch (Exception ex) {
                                // Query or streaming failures on this path give a plain error
                                // object without message-extra.
                                LOGGER.log(Level.SEVERE, "Error :: ", ex);

                                jGenerator.writeStartObject();
                                jGenerator.writeObjectField(STATUS, ERROR);
                                jGenerator.writeObjectField(MESSAGE, "Exception while processing query");
                                jGenerator.writeEndObject();
                                return;
                            }

                        } else {
                            // Reached when the report base row is missing. The catch below sends
                            // it as a JSON error with this message as message-extra.
                            throw new SmartReportException("Invalid report id: " + reportId);
                        }

                    } else {
                        // A report template that names no columns cannot be summarised, so it ends
                        // with a JSON error.
                        jGenerator.writeStartObject();
                        jGenerator.writeObjectField(STATUS, ERROR);
                        jGenerator.writeObjectField(MESSAGE, "Columns not defined");
                        jGenerator.writeEndObject();
                        return;
                    }
                } else {

                    // Without a report id, the template must carry its own query definition from
                    // the joined query header.
                    if (rep_qry == null || rep_qry.trim().length() <= 0) {
                        jGenerator.writeStartObject();
                        jGenerator.writeObjectField(STATUS, ERROR);
                        jGenerator.writeObjectField(MESSAGE, "Query not found");
                        jGenerator.writeEndObject();
                        return;
                    }

                    // Applies the same session revert that the report path uses for database type
                    // code 1.
                    if (ConnectionUtil.databaseType == 1) {
                        ConnectionUtil.setRevertSession(con);

                    }

                    // Categories are handled before replaceFilterTags. Otherwise
                    // {:categoryCondition} would be treated as a request tag and filled from a
                    // categoryCondition parameter.
                    if (rep_qry.contains(CATEGORY_CONDITION_PATTERN)) {
                        rep_qry = handleCategories(request, rep_qry, 0, con, productId);
                    }

                    // Optimisation runs on the SQL that still contains its placeholders. Tag
                    // values are filled in afterwards.
                    String replacedQuery = ConnectionUtil.queryOptimisation(rep_qry);

                    rep_qry = replaceFilterTags(request, replacedQuery);

                    String qryDtl = "select COL_TITLE, COL_TYPE from wnow_query_dtl where QUERY_ID = " + rep_qry_id;
                    // Explicit column types from wnow_query_dtl, keyed by column title. getColMap
                    // returns null when there are none, and that case is checked before each
                    // lookup.
                    Map<String, String> colMap = getColMap(qryDtl, con);
                    LOGGER.log(Level.INFO, "Final Query  :: " + rep_qry);

                    Connection connection = null;

                    // For one configured product name the query runs on the data source named in
                    // the session, kept in dataCon so the finally block closes it. All other
                    // products use the main connection.
                    if ("WR-DE".equalsIgnoreCase(baseProduct)) {
                        String dsname = (String) request.getSession().getAttribute("dsname");
                        dataCon = ConnectionUtil.getConnection(dsname);
                        connection = dataCon;
                    } else {
                        connection = con;
                    }

                    rs = DatabaseUtil.getResultSet(connection, rep_qry);

                    // The header is written while handling the first row. An empty result never
                    // writes columns and is handled by the block after the loop.
                    boolean isFirstLoop = true;
                    int loopCount = 0;
                    int loopSize = 0;
                    List columns = new ArrayList();
                    while (loopCount < 25 && rs.next()) {
                        if (isFirstLoop) {
                            jGenerator.writeStartObject();
                            jGenerator.writeObjectField(STATUS, SUCCESS);
                            jGenerator.writeArrayFieldStart(COLUMNS);
                            // The column types are taken from the result set metadata here, once,
                            // before the first data row is written.
                            ResultSetMetaData rsmd = rs.getMetaData();
                            loopSize = rsmd.getColumnCount();
                            int i = 1;
                            while (i <= loopSize) {
                                jGenerator.writeStartObject();
                                Map row = new HashMap();
                                String title = rsmd.getColumnLabel(i);
                                String type = "S";
                                // Underscores in labels become spaces in output, for example
                                // NET_SALES is sent as NET SALES. Cells are still read with the
                                // original label.
                                jGenerator.writeObjectField("title", title.replace("_", " "));
                                // An explicit type from wnow_query_dtl wins. Otherwise date, time
                                // and timestamp columns become D, character types become S and all
                                // other types become N.
                                if ((colMap != null) && (colMap.get(title) != null)) {
                                    jGenerator.writeObjectField(TYPE, colMap.get(title));
                                    type = colMap.get(title);
                                } else if ((rsmd.getColumnType(i) == Types.DATE) || (rsmd.getColumnType(i) == Types.TIME) || (rsmd.getColumnType(i) == Types.TIMESTAMP)) {
                                    jGenerator.writeObjectField(TYPE, "D");
                                    type = "D";
                                } else if ((rsmd.getColumnType(i) == Types.CHAR) || (rsmd.getColumnType(i) == Types.LONGNVARCHAR) || (rsmd.getColumnType(i) == Types.LONGVARBINARY) || (rsmd.getColumnType(i) == Types.LONGVARCHAR) || (rsmd.getColumnType(i) == Types.NCHAR) || (rsmd.getColumnType(i) == Types.NVARCHAR) || (rsmd.getColumnType(i) == Types.VARCHAR)) {
                                    jGenerator.writeObjectField(TYPE, "S");
                                    type = "S";
                                } else {
                                    jGenerator.writeObjectField(TYPE, "N");
                                    type = "N";
                                }
                                jGenerator.writeEndObject();
                                row.put("title", title);
                                row.put(NAME, title);
                                row.put(TYPE, type);

                                columns.add(columns.size(), row);
                                i++;
                            }
                            jGenerator.writeEndArray();
                            jGenerator.writeArrayFieldStart(DATA);
                            isFirstLoop = false;
                        }
                        // A result with no columns writes no row objects, though the row count
                        // still advances.
                        if (loopSize > 0) {
                            jGenerator.writeStartObject();
                            int size = columns.size();
                            for (int i = 0; i < size; i++) {
                                Map row = (Map) columns.get(i);
                                String title = (String) row.get("title");
                                // The cell is read by the raw column label and written under the
                                // spaced title, so the data keys match the titles in the header.
                                jGenerator.writeStringField(title.replace("_", " "), rs.getString(title));
                            }
                            jGenerator.writeEndObject();
                        }
                        loopCount++;
                    }
                    // isRecordExceedsCount is written only when a header was written. It uses the
                    // same extra next() check as the report path.
                    if (!isFirstLoop) {
                        jGenerator.writeEndArray();
                        if (rs.next()) {
                            jGenerator.writeBooleanField("isRecordExceedsCount", true);
                        } else {
                            jGenerator.writeBooleanField("isRecordExceedsCount", false);
                        }
                    }
                    // An empty result still gets a success status, with an empty data array and no
                    // columns.
                    if (isFirstLoop) {
                        jGenerator.writeStartObject();
                        jGenerator.writeObjectField(STATUS, SUCCESS);
                        jGenerator.writeArrayFieldStart(DATA);
                        jGenerator.writeEndArray();
                        jGenerator.writeEndObject();
                    }

                    return;

                }

            } catch (Exception ex) {
                // The error message is added as message-extra only when the exception has one.
                LOGGER.log(Level.SEVERE, "Error :: ", ex);

                jGenerator.writeStartObject();
                jGenerator.writeObjectField(STATUS, ERROR);
                jGenerator.writeObjectField(MESSAGE, "Exception while processing query");
                if (ex.getMessage() != null) {
                    jGenerator.writeObjectField("message-extra", ex.getMessage());
                }
                jGenerator.writeEndObject();
                return;
            }

        } catch (Exception ex) {
            // Failures before the inner try, such as the template lookup or a bad start or limit
            // value, become SmartReportException, and processRequest turns that into HTTP 500.
            LOGGER.log(Level.SEVERE, "Error :: ", ex);

            throw new SmartReportException("Exception while generating data");

        } finally {
            try {

                if (rs != null) {
                    rs.close();
                    rs = null;
                }

                if (dataCon != null) {
                    dataCon.close();
                    dataCon = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, " Exception while closing the connection ");
            }
        }
    }

    /**
     * Adds category conditions from the category and category_value parameters to a filter. With a
     * report id, the values are resolved through the report's list-of-values tables. Without one,
     * a {:categoryCondition} placeholder is replaced by direct IN conditions.
     */
    private String handleCategories(HttpServletRequest request, String inlineQuery, int reportId, Connection connection, int productId) throws Exception {
        LOGGER.info("Handle Categories :::::::::::: ");
        if (reportId > 0) {
            // Both parameters are needed on the report path. If either is missing, the filter is
            // returned unchanged.
            if (request.getParameter("category") != null && request.getParameter("category_value") != null) {
                LOGGER.log(Level.INFO, " categories :::: " + request.getParameter("category") + " ::: " + request.getParameter("category_value"));

                // The report's category columns are updated before the field lookup, so the field
                // query below sees the rows this call leaves in place.
                RFWCommonUtil.insertDeleteCatCols(request, connection, reportId, productId, null, null);

                // Finds the needed report fields whose list-of-values key is MCD_CAT_CODE, limited
                // to the requested category columns and ordered by position.
                String ajaxFilterFieldQuery = "select * from SR_REPORT_FIELD RF  where 1 = 1 AND RF.IS_COL_NEED = 1 ";

                ajaxFilterFieldQuery += " and RF.RETAIL_OUTLET_ID = " + productId;
                ajaxFilterFieldQuery += " and RF.REPORT_ID = " + reportId;
                ajaxFilterFieldQuery += " and RF.LOV_KEYFIELD = 'MCD_CAT_CODE'";

                List<String> categoryParams = new ArrayList<String>();
                if (request.getParameter("category") != null) {
                    // A limit of -1 keeps trailing empty entries: "a,b," gives three values and so
                    // three placeholders.
                    String[] categories = request.getParameter("category").split(",", -1);
                    ajaxFilterFieldQuery += " and RF.SQL_COLUMN in (" + getPlaceholders(categories.length) + ") ";
                    categoryParams.addAll(Arrays.asList(categories));
                }
                ajaxFilterFieldQuery += " order by RF.COL_POSITION ";

                LOGGER.log(Level.INFO, " ajaxFilterFieldQuery query  :::: " + ajaxFilterFieldQuery);

                PreparedStatement fieldPs = connection.prepareStatement(ajaxFilterFieldQuery);
                bindParams(fieldPs, categoryParams);
                ResultSet resultSet = fieldPs.executeQuery();
                ResultSet lovResult = null;
                ResultSet verticalResult = null;
                StringBuilder query = null;
                List<String> filterValues = null;
                StringBuilder filterStr = new StringBuilder();
                Map<String, List<String>> filters = new HashMap<String, List<String>>();
                // Each matching field adds its resolved key values under its SQL_COLUMN. Several
                // fields can contribute to the same column.
                while (resultSet.next()) {
                    String tLovKeyfield = resultSet.getString("LOV_KEYFIELD");
                    String filValues = request.getParameter("category_value");

                    String wherePart = "";
                    List<String> whereParams = new ArrayList<String>();
                    // When a vertical is given and found, the lookup is narrowed by type code and
                    // by the category name. Otherwise the field's stored where clause is used.
                    String vertical = request.getParameter("vertical");
                    if (vertical != null && vertical.trim().length() > 0) {
                        String verticalQuery = "select MTM_TYPE_CODE from med_type_master where mtm_type_name = ?";
                        PreparedStatement verticalPs = connection.prepareStatement(verticalQuery);
                        verticalPs.setString(1, vertical);
                        verticalResult = verticalPs.executeQuery();
                        if (verticalResult.next()) {
                            // The whole category parameter is bound as the category name, so this
                            // match works for a single category only.
                            wherePart = " where MCD_TYPE_CODE = " + verticalResult.getObject("MTM_TYPE_CODE") + " and (MCD_CAT_ANAME = ?) ";
                            whereParams.add(request.getParameter("category"));
                            LOGGER.log(Level.INFO, " dynamic where part based on vertical :::: " + wherePart);
                        } else {
                            wherePart = resultSet.getString("LOV_WHEREFIELD");
                        }
                        verticalPs.close();
                    } else {
                        wherePart = resultSet.getString("LOV_WHEREFIELD");
                    }

                    // The LOV query appends " and <keyfield> in (...)" directly after wherePart,
                    // so a stored LOV_WHEREFIELD must already begin a WHERE condition.
                    query = new StringBuilder();

                    query.append("select ");
                    query.append(resultSet.getString("LOV_FLDNAME")).append(", ").append(tLovKeyfield);
                    query.append(" from ").append(resultSet.getString("LOV_TABNAME")).append(" ").append(wherePart);

                    // Each comma-separated category value becomes one placeholder. For example
                    // "10,20" gives "in (?,?)".
                    String[] lovValues = filValues.split(",", -1);
                    query.append(" and ").append(tLovKeyfield).append(" in (").append(getPlaceholders(lovValues.length)).append(")");

                    // The where-clause parameters are bound first and the list values after them,
                    // matching the order of the placeholders in the built SQL.
                    List<String> lovParams = new ArrayList<String>(whereParams);
                    lovParams.addAll(Arrays.asList(lovValues));
                    PreparedStatement lovPs = connection.prepareStatement(query.toString());
                    bindParams(lovPs, lovParams);
                    lovResult = lovPs.executeQuery();
                    LOGGER.log(Level.INFO, " Category lov query  :::: " + query.toString());
                    // Each key value is quoted as text and stored in a list per column, for
                    // example SQL_COLUMN C with keys x and y gives C -> ['x','y'].
                    while (lovResult.next()) {
                        if (filters.get(resultSet.getString("SQL_COLUMN")) == null) {

                            filterValues = new ArrayList<String>();
                            filterValues.add("'" + lovResult.getString(2) + "'");
                            filters.put(resultSet.getString("SQL_COLUMN"), filterValues);
                        } else {
                            filters.get(resultSet.getString("SQL_COLUMN")).add("'" + lovResult.getString(2) + "'");
                        }
                    }
                    lovPs.close();
                }
                fieldPs.close();
                LOGGER.info("Filters from category ::::::::::: " + filters);
                // Conditions for different columns are joined with "and". HashMap iteration order
                // is unspecified, so the order of the clauses can vary.
                for (Map.Entry<String, List<String>> entry : filters.entrySet()) {
                    if (filterStr.length() > 0) {
                        filterStr.append(" and ");
                    }
                    LOGGER.info("Category contains MIH_CATEGORY::::" + entry.getKey());
                    // For one configured product name, a MIH_CATEGORY_ column also matches the
                    // category field RFWSQLUtil returns plus the column's last character. For
                    // example MIH_CATEGORY_2 gives "(MIH_CATEGORY_2 in ('x') OR <field>2 in
                    // ('x'))".
                    if ((entry.getKey().contains("MIH_CATEGORY_") && (SetupConfig.PRODUCT_NAME.equalsIgnoreCase("wr-rpos7")))) {
                        filterStr.append("(");
                        filterStr.append(entry.getKey()).append(" in ").append("(").append(StringUtils.join(entry.getValue().toArray(), ",")).append(") ");
                        String lastChar = entry.getKey().substring(entry.getKey().length() - 1);
                        filterStr.append(" OR ").append(RFWSQLUtil.getCatFieldName(reportId, productId, connection)).append(lastChar).append(" in ").append("(").append(StringUtils.join(entry.getValue().toArray(), ",")).append(") ");
                        filterStr.append(")");
                        LOGGER.info("After Category filter string is ::::" + filterStr);
                    } else {
                        filterStr.append(entry.getKey()).append(" in ").append("(").append(StringUtils.join(entry.getValue().toArray(), ",")).append(") ");
                    }

                }
                LOGGER.info("FilterSTr ::::::::: " + filterStr);
                // When no values resolved, the filter stays unchanged. Otherwise the conditions
                // are appended with "and", or become the whole filter when it was blank.
                if (filterStr.toString().length() > 0) {
                    if (inlineQuery != null && inlineQuery.trim().length() > 0) {
                        inlineQuery = inlineQuery + " and " + filterStr.toString();
                    } else {
                        inlineQuery = filterStr.toString();
                    }
                }

                LOGGER.info("INLINE QUERY FROM CATE ::: " + inlineQuery);

            }
        } else {
            // Without a report id, nothing changes unless the text holds the placeholder.
            if (inlineQuery.contains(CATEGORY_CONDITION_PATTERN)) {
                StringBuilder categoryCondition = new StringBuilder();
                if (request.getParameter("category") != null && request.getParameter("category_value") != null) {
                    String[] filWhereArray = request.getParameter("category").split(",");
                    for (String filWhere : filWhereArray) {
                        if (categoryCondition.length() > 0) {
                            categoryCondition.append(" and ");
                        }
                        // Each category column gets the same value list, with quotes doubled.
                        // Category "A,B" and category_value "x,y" give "A in ('x','y') and B in
                        // ('x','y')".
                        categoryCondition.append(filWhere).append(" in ('").append(request.getParameter("category_value").replace("'", "''").replaceAll(",", "','")).append("')");
                    }
                    // String.replace fills every occurrence of the placeholder with the same
                    // condition.
                    inlineQuery = inlineQuery.replace(CATEGORY_CONDITION_PATTERN, categoryCondition.toString());
                } else {
                    // A template that expects category conditions cannot run without them, so the
                    // request fails. getSummaryData reports this as a JSON error.
                    throw new SmartReportException("Category filters not found for this question");
                }
            }

        }

        LOGGER.log(Level.INFO, " inline query  :::: " + inlineQuery);
        return inlineQuery;
    }

    /**
     * Builds a comma-separated list of count question marks: 3 gives "?,?,?", and 0 gives an empty
     * string.
     */
    private static String getPlaceholders(int count) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
        }
        return placeholders.toString();
    }

    /**
     * Binds every value as a string, in list order, to the 1-based JDBC parameter positions.
     */
    private static void bindParams(PreparedStatement ps, List<String> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setString(i + 1, params.get(i));
        }
    }

    /**
     * Builds a map from column title to type. It returns null rather than an empty map when the
     * query has no rows, so callers must check for null.
     */
    private Map<String, String> getColMap(String query, Connection connection) throws Exception {
        ResultSet resultSet = null;
        Map<String, String> colMap = null;
        try {
            resultSet = DatabaseUtil.getResultSet(connection, query);
            boolean hasResult = resultSet.next();
            if (hasResult) {
                colMap = new HashMap<String, String>();
            }
            while (hasResult) {
                // If a title appears twice, the later row's type replaces the earlier one.
                colMap.put(resultSet.getString("COL_TITLE"), resultSet.getString("COL_TYPE"));
                hasResult = resultSet.next();
            }
            return colMap;
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception", e);
            }
        }
    }

    /**
     * Saves the trimmed search text for the current user unless the same text is already saved. On
     * success it replies with the new row's id. A blank search writes INVALID_SAVE_SEARCH, a
     * duplicate writes ALREADY_SAVED_SEARCH, and any exception is rethrown as
     * SmartReportException.
     */
    private void saveUserSearch(HttpServletRequest request, HttpServletResponse response, Connection con, Map columnsMap) throws SmartReportException, SQLException {
        PreparedStatement ps = null;
        try {
            String search = (String) columnsMap.get(SEARCH);
            if (search != null && search.trim().length() > 0) {
                // -1 means this user has not saved this exact trimmed text yet. Any other value is
                // the id of the existing row.
                int count = getSearchId(con, search);
                if (count == -1) {
                    ps = con.prepareStatement("INSERT INTO SR_USER_SEARCH(USERID,SEARCH_QUERY) VALUES(?,?)");
                    ps.setString(1, userId);
                    ps.setString(2, search.trim());
                    ps.execute();
                    // The new id is found by querying again on user and text, so a later duplicate
                    // would return the first matching id.
                    count = getSearchId(con, search);
                    ps.close();
                    ps = null;
                    // The reply JSON is written by hand, with the numeric id inserted unquoted.
                    response.getWriter().write("{\"status\":\"success\",\"message\":\"search saved successfully\",\"id\":" + count + "}");
                } else {
                    response.getWriter().write(APIErrorCodes.Errors.ALREADY_SAVED_SEARCH.toString());
                }
            } else {
                response.getWriter().write(APIErrorCodes.Errors.INVALID_SAVE_SEARCH.toString());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error :: ", ex);
            throw new SmartReportException("Exception while saving the search");
        } finally {
            if (ps != null) {
                ps.close();
                ps = null;
            }
        }
    }

    /**
     * Deletes a saved search only when the id belongs to the current user. A missing or
     * non-numeric id writes INVALID_PARA, an id not found for this user writes NO_RECORDS, and
     * other failures become SmartReportException.
     */
    private void deleteUserSearch(HttpServletRequest request, HttpServletResponse response, Connection con) throws SmartReportException, IOException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {

            String strId = request.getParameter("id");
            if (strId != null && strId.trim().length() > 0) {
                boolean flg = false;
                int id = Integer.parseInt(strId);
                // This ownership lookup comes first. The delete below runs only when it finds the
                // id under this user.
                ps = con.prepareStatement("SELECT ID  FROM SR_USER_SEARCH WHERE ID = ? AND USERID = ?");
                ps.setInt(1, id);
                ps.setString(2, userId);
                rs = ps.executeQuery();
                // The id in the delete comes from parseInt, so it is always a plain integer.
                if (rs.next()) {
                    DatabaseUtil.executeQuery(con, "DELETE FROM SR_USER_SEARCH WHERE ID = " + id);
                    flg = true;
                }
                rs.close();
                rs = null;
                if (flg) {
                    response.getWriter().write("{\"status\":\"success\",\"message\":\"saved search removed successfully\"}");
                } else {
                    response.getWriter().write(APIErrorCodes.Errors.NO_RECORDS.toString());
                }
            } else {
                response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
            }
        } catch (NumberFormatException e) {
            // A non-numeric id reaches this handler and is reported as a bad parameter, not as a
            // server error.
            LOGGER.log(Level.SEVERE, "Error :: ", e);
            response.getWriter().write(APIErrorCodes.Errors.INVALID_PARA.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error :: ", ex);
            throw new SmartReportException("Exception while deleting the search");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, " Exception while closing the connection ");
            }
        }
    }

    /**
     * Looks up the saved search with this user and trimmed text, returning its id or -1 when there
     * is none. Failures are rethrown as SmartReportException.
     */
    private int getSearchId(Connection con, String query) throws SmartReportException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        int id = -1;
        try {
            ps = con.prepareStatement("SELECT ID FROM SR_USER_SEARCH WHERE USERID = ? AND SEARCH_QUERY= ?");
            ps.setString(1, userId);
            ps.setString(2, query.trim());
            rs = ps.executeQuery();
            // Only the first matching row is used when several rows share the same text.
            if (rs.next()) {
                id = rs.getInt(1);
            }

            rs.close();
            rs = null;
            ps.close();
            ps = null;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error :: ", ex);
            throw new SmartReportException("Exception while saving the search");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (ps != null) {
                    ps.close();
                    ps = null;
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, " Exception while closing the connection ");
            }
        }
        return id;
    }
}
