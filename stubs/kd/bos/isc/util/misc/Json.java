/*
 * Stand-in for the platform's JSON helper used in log messages: any value as JSON text.
 */
package kd.bos.isc.util.misc;

import com.alibaba.fastjson.JSON;

public class Json {

    private Json() {
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
