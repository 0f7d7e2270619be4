package kd.tdc.tjga.common.constants;

/**
 * 申请单常量
 */
public interface ApplyBaseConstants {

    /**
     * 自评分数列：按评审表单的小数位数只显示其一（0 位、1 位、2 位）
     */
    String[] SELF_ASS_RES_VALUE_ARR = {"selfassresvalue0", "selfassresvalue1", "selfassresvalue"};
}
