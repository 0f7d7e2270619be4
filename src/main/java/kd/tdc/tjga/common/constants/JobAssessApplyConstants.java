package kd.tdc.tjga.common.constants;

/**
 * 任职资格申报常量
 */
public interface JobAssessApplyConstants {
}
