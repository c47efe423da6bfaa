// Stand-in for the platform's entity service: entity x is table t_x and field y is column fy, in the
// database of DB.
package kd.hr.hbp.business.servicehelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String table;

    public HRBaseServiceHelper(String entity) {
        this.table = "t_" + entity;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(() -> "wtc");
    }

    public void saveOne(DynamicObject dynamicObject) {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : dynamicObject.getValues().entrySet()) {
            columns.add("f" + entry.getKey());
            Object value = entry.getValue();
            params.add(value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
        }
        DB.update("insert into " + table + " (" + String.join(",", columns) + ") values ("
                + String.join(",", Collections.nCopies(params.size(), "?")) + ")", params);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        String[] names = fields.split(",");
        String sql = "select f" + String.join(",f", names) + " from " + table + where(filters, params)
                + " order by f" + orderBy.replace(",", ",f") + " fetch first " + top + " rows only";
        List<DynamicObject> result = new ArrayList<>();
        for (Row row : DB.query(sql, params)) {
            DynamicObject dynamicObject = generateEmptyDynamicObject();
            for (String name : names) {
                dynamicObject.set(name, row.get("f" + name));
            }
            result.add(dynamicObject);
        }
        return result.toArray(new DynamicObject[0]);
    }

    public void delete(Object[] ids) {
        deleteByFilter(new QFilter[] {new QFilter("id", "in", Arrays.asList(ids))});
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        DB.update("delete from " + table + where(filters, params), params);
    }

    private String where(QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters) {
            conditions.add(filter.toSql(params));
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }
}
