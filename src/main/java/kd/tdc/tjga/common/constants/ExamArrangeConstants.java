package kd.tdc.tjga.common.constants;

/**
 * 考察安排常量
 */
public interface ExamArrangeConstants {
}
