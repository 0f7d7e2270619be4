package kd.tdc.tjga.common.constants;

/**
 * 职等职级快速调整常量
 */
public interface QuickChangeConstants {
}
