package com.minonia.p2p.containers.datacollector;

import java.util.LinkedHashMap;
import java.util.Map;

/** The error codes met, each with the number of times it was met. */
public class Errors {

    private final Map<Integer, Integer> errorMap = new LinkedHashMap<Integer, Integer>();

    public synchronized void addError(int code) {
        Integer count = errorMap.get(code);
        errorMap.put(code, count == null ? 1 : count + 1);
    }

    public Map<Integer, Integer> getErrorMap() {
        return errorMap;
    }

    /** The codes as one record, "202,213"; an empty record when there are none. */
    public synchronized Error getError() {
        Error error = new Error();
        StringBuilder codes = new StringBuilder();
        for (Integer code : errorMap.keySet()) {
            if (codes.length() > 0) {
                codes.append(',');
            }
            codes.append(code);
        }
        if (codes.length() > 0) {
            error.put("error_codes", codes.toString());
        }
        return error;
    }
}
