package com.minonia.p2p.containers.datacollector;

/**
 * Writes tables in the data collection library's text form: a schema "name:type,name:type" and
 * rows of tab-separated values, each ended by a newline (backslash, tab and newline in a value are
 * written as \\, \t and \n).
 */
public class DcInterpreter {

    public static String toSchema(DcColumnInfo[] columns) {
        StringBuilder schema = new StringBuilder();
        for (DcColumnInfo column : columns) {
            if (schema.length() > 0) {
                schema.append(',');
            }
            schema.append(column.name).append(':').append(column.type);
        }
        return schema.toString();
    }

    /** The record's values in column order; "" when the record has none of the columns. */
    public static String baseToRow(Base base, DcColumnInfo[] columns) {
        StringBuilder row = new StringBuilder();
        boolean hasValue = false;
        for (int i = 0; i < columns.length; i++) {
            String value = base.get(columns[i].name);
            if (i > 0) {
                row.append('\t');
            }
            if (value != null) {
                hasValue = true;
                row.append(value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"));
            }
        }
        return hasValue ? row.append('\n').toString() : "";
    }
}
