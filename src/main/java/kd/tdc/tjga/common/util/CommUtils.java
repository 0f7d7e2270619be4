package kd.tdc.tjga.common.util;

import java.util.Arrays;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通用工具：文本拼接与匹配、批量判空
 */
public final class CommUtils {

    private CommUtils() {
    }

    /**
     * 依次拼接文本，null 按空串拼接
     *
     * @param strs 文本
     * @return 拼接结果
     */
    public static String appendStr(String... strs) {
        return StringUtils.join(strs);
    }

    /**
     * 文本是否等于候选中的任一项
     *
     * @param str        文本
     * @param candidates 候选文本
     * @return 是否匹配
     */
    public static boolean anyMatchStr(String str, String... candidates) {
        return Arrays.asList(candidates).contains(str);
    }

    /**
     * 是否全部为空：null、空串、空集合或空数组
     *
     * @param objs 对象
     * @return 是否全部为空
     */
    public static boolean allObjectNull(Object... objs) {
        return Arrays.stream(objs).allMatch(ObjectUtils::isEmpty);
    }

    /**
     * 是否全部非空串
     *
     * @param strs 文本
     * @return 是否全部非空
     */
    public static boolean allStrIsNotEmpty(String... strs) {
        return StringUtils.isNoneEmpty(strs);
    }
}
