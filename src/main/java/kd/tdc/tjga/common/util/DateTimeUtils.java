package kd.tdc.tjga.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具：年份差、月份差
 */
public final class DateTimeUtils {

    private static final BigDecimal MONTHS_OF_YEAR = BigDecimal.valueOf(12);

    private DateTimeUtils() {
    }

    /**
     * 年份差值：满月数除以 12，保留两位小数（四舍五入），如 2020-01-15 至 2021-07-20 为 1.50
     *
     * @param start 开始日期
     * @param end   结束日期
     * @return 年数
     */
    public static BigDecimal getYearDiff(Date start, Date end) {
        return BigDecimal.valueOf(getMonths(start, end, false)).divide(MONTHS_OF_YEAR, 2, RoundingMode.HALF_UP);
    }

    /**
     * 月份差值，如 2020-01-15 至 2020-03-10 满 1 个月，不足月计为整月时为 2
     *
     * @param start          开始日期
     * @param end            结束日期
     * @param countPartMonth 不足一月的余日是否计为一个月
     * @return 月数
     */
    public static int getMonths(Date start, Date end, boolean countPartMonth) {
        Period period = Period.between(toLocalDate(start), toLocalDate(end));
        int months = (int) period.toTotalMonths();
        return countPartMonth && period.getDays() > 0 ? months + 1 : months;
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
