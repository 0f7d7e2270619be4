package kd.tdc.tjga.common.util;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 对象工具：取值转换、判空、JSON 序列化
 */
public final class TjgaObjectUtils {

    private TjgaObjectUtils() {
    }

    /**
     * 转为 long：数值取其值，文本按数字解析，数据对象取主键；null、空串或非数字为 0
     *
     * @param obj 对象
     * @return long 值
     */
    public static long getLongValOfObject(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof DynamicObject) {
            return getLongValOfObject(((DynamicObject) obj).getPkValue());
        }
        return obj == null ? 0L : NumberUtils.toLong(obj.toString().trim());
    }

    /**
     * 转为 boolean：Boolean 取其值，其他对象的文本为 "true"（不分大小写）时为 true
     *
     * @param obj 对象
     * @return boolean 值
     */
    public static boolean getBooleanValOfObject(Object obj) {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return obj != null && Boolean.parseBoolean(obj.toString());
    }

    /**
     * 判空：null、空白文本、空多语言文本、数值 0、空集合、空数组都为空
     *
     * @param obj 对象
     * @return 是否为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj instanceof CharSequence) {
            return StringUtils.isBlank((CharSequence) obj);
        }
        if (obj instanceof ILocaleString) {
            return StringUtils.isBlank(((ILocaleString) obj).getLocaleValue());
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue() == 0D;
        }
        return ObjectUtils.isEmpty(obj);
    }

    /**
     * 是否有任一对象为空（判空规则同 {@link #isEmpty(Object)}）
     *
     * @param objs 对象
     * @return 是否有空值
     */
    public static boolean anyEmpty(Object... objs) {
        return Arrays.stream(objs).anyMatch(TjgaObjectUtils::isEmpty);
    }

    /**
     * 单据页面的唯一页面id：同一根页面下同一单据只开一个页签
     *
     * @param formId     表单标识
     * @param pkId       单据主键
     * @param rootPageId 根页面id
     * @return 页面id，主键为空时为空串
     */
    public static String getUniquePageId(String formId, Object pkId, String rootPageId) {
        if (isEmpty(pkId)) {
            return "";
        }
        return formId + "_" + pkId + "_" + rootPageId;
    }

    /**
     * 序列化为 JSON 文本
     *
     * @param obj 对象
     * @return JSON 文本
     */
    public static String toJSONString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * 将 JSON 数组文本反序列化为对象列表
     *
     * @param jsonStr JSON 数组文本
     * @param clazz   元素类型
     * @param <T>     元素类型
     * @return 对象列表
     */
    public static <T> List<T> getObjectsFromJSONStr(String jsonStr, Class<T> clazz) {
        return JSON.parseArray(jsonStr, clazz);
    }
}
