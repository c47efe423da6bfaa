// Stand-in for the platform's system parameters: the value of app parameter key is the system
// property appNum.key, given back as a Boolean for true or false and as an Integer otherwise.
package kd.wtc.wtbs.common.util;

public class SystemParamQueryUtil {

    public static Object getValueByAppNumAndKey(String appNum, String key) {
        String value = System.getProperty(appNum + "." + key);
        if (value == null) {
            return null;
        }
        return "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : Integer.valueOf(value);
    }
}
