// Stand-in for the platform's query filter: field y is column fy; an "in" filter takes a collection,
// and an empty one matches nothing.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {

    private final String field;

    private final String cp;

    private final Object value;

    public QFilter(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    /** Returns the SQL condition and adds its values to params. */
    public String toSql(List<Object> params) {
        if (!"in".equals(cp)) {
            params.add(value);
            return "f" + field + " " + cp + " ?";
        }
        Collection<?> values = (Collection<?>) value;
        params.addAll(values);
        return values.isEmpty() ? "1 = 0" : "f" + field + " in (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }
}
