// Stand-in for the platform's data set: the rows of a query, held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public DataSet union(DataSet... others) {
        List<Row> all = new ArrayList<>(rows);
        for (DataSet other : others) {
            all.addAll(other.rows);
        }
        return new DataSet(all);
    }

    public DataSet top(int count) {
        return new DataSet(rows.subList(0, Math.min(count, rows.size())));
    }
}
