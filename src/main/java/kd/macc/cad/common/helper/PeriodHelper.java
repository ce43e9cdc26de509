/*
 * Reads accounting periods (bd_period).
 */
package kd.macc.cad.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class PeriodHelper {
    private PeriodHelper() {
    }

    /**
     * The period's start (its begin date) and end (the last second of its end date), or null when
     * the period or one of its dates is missing.
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
            new QFilter[] { new QFilter("id", "=", periodId) });
        if (period == null || period.getDate("begindate") == null || period.getDate("enddate") == null) {
            return null;
        }
        Calendar end = Calendar.getInstance();
        end.setTime(period.getDate("enddate"));
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 0);
        return new Date[] { period.getDate("begindate"), end.getTime() };
    }
}
