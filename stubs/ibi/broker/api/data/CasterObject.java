// Stand-in for ReportCaster's object of a library or schedule (ibi.broker, ReportCaster's API):
// the properties ReportCaster keeps for it, read by name.
package ibi.broker.api.data;

import java.util.HashMap;
import java.util.Map;

public class CasterObject {

    private final Map<String, String> properties = new HashMap<>();

    public CasterObject(Map<String, String> properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    /**
     * @param name the property name
     * @return the property as a boolean, null if it is not set
     */
    public Boolean retrieveBooleanProperty(String name) {
        String value = properties.get(name);
        return value == null ? null : Boolean.valueOf(value.trim());
    }
}
