/*
 * JSON serialization of the values that the evaluation forms keep in their page caches, such as
 * the results per content (object or indicator id, then indicator or object id, then the result)
 * and the totals per object. deserialize reads by a Jackson TypeReference, so generic maps come
 * back with their declared key and value types (Long keys, ResultObjectDTO values), not as the
 * strings and plain maps that an untyped read gives. Unknown properties are skipped, and a null
 * text (nothing cached) reads as null.
 */
package kd.sihc.soeem.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 评估数据序列化工具
 */
public class BesSerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private BesSerializationUtils() {
    }

    /**
     * 序列化为JSON
     *
     * @param value 对象
     * @return JSON文本
     */
    public static String serialize(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("can't serialize " + value.getClass().getName(), e);
        }
    }

    /**
     * 按类型反序列化JSON
     *
     * @param json          JSON文本
     * @param typeReference 目标类型
     * @return 对象，文本为空时为null
     */
    public static <T> T deserialize(String json, TypeReference<T> typeReference) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, typeReference);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("can't deserialize " + typeReference.getType().getTypeName(), e);
        }
    }
}
