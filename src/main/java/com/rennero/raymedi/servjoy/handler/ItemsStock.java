/*
 * Serves a read-by-id stock lookup by calling a stored procedure with the current local timestamp
 * and the requested id, then writing the procedure's text output into the response as a record
 * holding id and stock fields. processRead fails unless the request searches by id. The id goes
 * through toJsonValue, which leaves numbers bare and quotes everything else, while the stock text
 * is written exactly as returned.
 */
package com.rennero.raymedi.servjoy.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.serializer.SerializerInterface;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ItemsStock extends DefaultAPIRead
{
    private static final Logger LOGGER = Logger.getLogger("ItemsStock.class");

    /**
     * The status is set to 200 before the id check, so it is already set when that check or the
     * procedure call throws.
     */
    @Override
    protected void processRead(APIRequest apiRequest, APIResponse apiResponse) throws IOException, SQLException, DataAccessException, ModelDefinitionException
    {
        SerializerInterface serializer = apiResponse.getSerializer();
        boolean isSearchById = apiRequest.isSearchById();
        List<Search> searchList = getSearchCriteriaList();
        String name = "itemsStock";

        if (serializer == null)
        {
            LOGGER.log(Level.SEVERE, "Null serializer found for request" + apiRequest.getPathInfo());
            throw new DataAccessException("Null serializer found");
        }

        apiResponse.setStatus(200);
        CallableStatement callableStatement = null;

        try
        {
            if (!isSearchById)
            {
                throw new DataAccessException("Only id search allowed");
            }

            // Only the first search criterion's value is passed to the procedure, as its second
            // argument.
            Long start = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "***********Time before stored procedure : " + start);

            // Parameters 1 and 2 are inputs; 3 is registered as a VARCHAR output and read only
            // after executeUpdate.
            callableStatement = getConnection().prepareCall("{call usp_Currentmobilestock(?,?,?)}");

            Date curDate = new Date(); // This gives current Date and Time of Current time zone
            // The pattern gives a 24-hour clock to the second in the JVM's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateString = format.format(curDate);

            LOGGER.log(Level.INFO, "***********Date passed to procedure ******** " + dateString);
            callableStatement.setObject(1, dateString);
            callableStatement.setObject(2, searchList.get(0).getValue());
            callableStatement.registerOutParameter(3, java.sql.Types.VARCHAR);
            callableStatement.executeUpdate();

            String stock = callableStatement.getString(3);

            serializer.writeRecordStart(name);
            // The stock text gets no quoting or escaping, so a null output is written as the bare
            // word null.
            serializer.writeRaw(":{");
            serializer.writeRaw("\"id\" : " + toJsonValue(searchList.get(0).getValue()) + ",");
            serializer.writeRaw("\"stock\" : " + stock);
            serializer.writeRaw("}");
            serializer.writeRecordEnd(name);
        }
        catch (SQLException se)
        {
            throw new DataAccessException("Error occurred while trying to read data", se);
        }
        finally
        {
            // The statement is null here when prepareCall itself threw, so there is nothing to
            // close.
            if (callableStatement != null)
            {
                callableStatement.close();
            }
        }
    }

    /**
     * Text matching JSON number syntax passes bare, so 42 stays 42, but 007 has a leading zero and
     * becomes "007"; a null value becomes "null" in quotes.
     */
    private static String toJsonValue(Object value)
    {
        String text = String.valueOf(value);

        if (text.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?"))
        {
            return text;
        }

        StringBuilder builder = new StringBuilder("\"");

        for (char c : text.toCharArray())
        {
            switch (c)
            {
                case '"':
                    builder.append("\\\"");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                    {
                        builder.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        builder.append(c);
                    }
            }
        }

        return builder.append('"').toString();
    }
}
