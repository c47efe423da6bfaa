// Stand-in for the platform's entity object: field values by field name.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {

    private final IDataEntityType dataEntityType;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public void set(String field, Object value) {
        values.put(field, value);
    }

    public int getInt(String field) {
        return ((Number) values.get(field)).intValue();
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
