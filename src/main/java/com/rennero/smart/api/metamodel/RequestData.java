package com.rennero.smart.api.metamodel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a save request: the JSON body as a map, with the path id as "id" when the body has
 * none. Null when there is neither a body nor a path id.
 */
public class RequestData {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> data;

    public RequestData(APIRequest request) throws IOException, InvalidRequestDataException {
        Map<String, Object> body = null;
        String text = request.getBody();
        if (text != null && !text.trim().isEmpty()) {
            try {
                body = MAPPER.readValue(text, new TypeReference<LinkedHashMap<String, Object>>() { });
            } catch (IOException e) {
                throw new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "body",
                        "Request body is not a JSON object");
            }
        }
        if (request.isSearchById()) {
            if (body == null) {
                body = new LinkedHashMap<String, Object>();
            }
            body.putIfAbsent("id", request.getId());
        }
        this.data = body;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String key) {
        return data != null ? data.get(key) : null;
    }

    /** The list of objects under key; empty when absent. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getList(String key) {
        Object value = get(key);
        return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<Map<String, Object>>();
    }
}
