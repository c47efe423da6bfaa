// Stand-in for the platform's data set row; column names are matched without regard to case.
package kd.bos.algo;

import java.util.TreeMap;

public class Row extends TreeMap<String, Object> {

    public Row() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Integer getInteger(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.intValue();
    }
}
