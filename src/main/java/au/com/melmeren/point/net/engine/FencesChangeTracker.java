/*
 * Works out the next moment at which the set of active fences can change, and reports whether that
 * moment has passed. evaluateFencesChangeTimestamp walks every rule the RuleEngine returns and
 * pulls the date and time-of-day ranges out of each rule's filter tree. It then takes the earliest
 * future boundary among them and the zone expiry times. The result lives in one field of a lazily
 * built singleton, where Long.MAX_VALUE means not evaluated and Long.MAX_VALUE - 1 means no change
 * expected. isFencesSetChangeExpired reads that field and re-evaluates when it is unset or has
 * passed.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.ruleEngine.model.filter.Filter;
import au.com.melmeren.ruleEngine.model.filter.impl.CalendarDateRangeFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter;
import au.com.melmeren.ruleEngine.model.filter.impl.TimeOfDayRangeFilter;
import au.com.melmeren.ruleEngine.model.rule.Rule;
import au.com.melmeren.schedule.model.range.CalendarDateRange;
import au.com.melmeren.schedule.model.range.TimeOfDayRange;
import au.com.melmeren.schedule.model.value.CalendarDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks when fence changes will be changed between active or expired state
 */
class FencesChangeTracker {
    /**
     * Only evaluateFencesChangeTimestamp and resetFencesChangeTimestamp assign it; it starts in
     * the not-evaluated state.
     */
    private long fencesChangeTimestamp = Long.MAX_VALUE;
    /**
     * Null when the first getInstance call passed a null context; it is handed on to the
     * RuleEngine and LogWriter.
     */
    private Context appContext;
    private static FencesChangeTracker instance;
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    private FencesChangeTracker(Context context) {
        if (context != null) {
            this.appContext = context.getApplicationContext();
        }
    }

    /**
     * The context only matters on the first call; later calls return the same instance whatever
     * context they pass, until clearInstance drops it.
     */
    static FencesChangeTracker getInstance(Context context) {
        if (instance == null) {
            instance = new FencesChangeTracker(context);
        }
        return instance;
    }

    /**
     * Builds today's start boundary: the calendar day of time with the range's start hour, minute
     * and second, while milliseconds stay as they were in time.
     */
    private Calendar timeOfDayStart(TimeOfDayRange timeRange, long time) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(time);
        start.set(Calendar.HOUR_OF_DAY, timeRange.getStart().getHour());
        start.set(Calendar.MINUTE, timeRange.getStart().getMinute());
        start.set(Calendar.SECOND, timeRange.getStart().getSeconds());
        return start;
    }

    /**
     * Same boundary as timeOfDayStart moved one day on, so a start that has already passed today
     * still yields a future candidate; add rolls month and year over as needed.
     */
    private Calendar timeOfDayNextDay(TimeOfDayRange timeRange, long time) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(time);
        start.set(Calendar.HOUR_OF_DAY, timeRange.getStart().getHour());
        start.set(Calendar.MINUTE, timeRange.getStart().getMinute());
        start.set(Calendar.SECOND, timeRange.getStart().getSeconds());
        start.add(Calendar.DAY_OF_MONTH, 1);
        return start;
    }

    /**
     * Today's end boundary, built like the start but from the range's end hour, minute and second.
     */
    private Calendar timeOfDayEnd(TimeOfDayRange timeRange, long time) {
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(time);
        end.set(Calendar.HOUR_OF_DAY, timeRange.getEnd().getHour());
        end.set(Calendar.MINUTE, timeRange.getEnd().getMinute());
        end.set(Calendar.SECOND, timeRange.getEnd().getSeconds());
        return end;
    }

    /**
     * Midnight at the start of the range's first day; Calendar months count from zero, hence the
     * minus one.
     */
    private Calendar dateRangeStart(CalendarDateRange dateRange) {
        Calendar start = Calendar.getInstance();
        CalendarDate date = dateRange.getStart();
        start.set(date.getYear(), date.getMonth() - 1, date.getDay(), 0, 0, 0);
        return start;
    }

    /**
     * The last second of the range's final day, 23:59:59, so a range ending on a day covers that
     * whole day.
     */
    private Calendar dateRangeEnd(CalendarDateRange dateRange) {
        Calendar end = Calendar.getInstance();
        CalendarDate date = dateRange.getEnd();
        end.set(date.getYear(), date.getMonth() - 1, date.getDay(), 23, 59, 59);
        return end;
    }

    /**
     * Walks the filter tree depth first, descending through composite filters and collecting every
     * date range and time-of-day range it reaches; other filter types add nothing.
     */
    private void collectDateAndTimeRanges(Filter node, ArrayList<CalendarDateRange> dateRanges, ArrayList<TimeOfDayRange> timeRanges) {
        if (node instanceof CompositeFilter) {
            CompositeFilter composite = (CompositeFilter) node;
            for (Filter child : composite.getFilters()) {
                collectDateAndTimeRanges(child, dateRanges, timeRanges);
            }
        } else if (node instanceof CalendarDateRangeFilter) {
            dateRanges.add(((CalendarDateRangeFilter) node).getCalendarDateRange());
        } else if (node instanceof TimeOfDayRangeFilter) {
            timeRanges.add(((TimeOfDayRangeFilter) node).getTimeOfDayRange());
        }
    }

    /**
     * Returns the earliest boundary of the filter's ranges that lies after time, or Long.MAX_VALUE
     * - 1 when there is none, including a filter that holds neither kind of range.
     */
    private long nextChangeTimestamp(long time, Filter filter) {
        ArrayList<CalendarDateRange> dateRanges = new ArrayList<>();
        ArrayList<TimeOfDayRange> timeRanges = new ArrayList<>();

        collectDateAndTimeRanges(filter, dateRanges, timeRanges);

        // Candidate change times that lie after the given time
        ArrayList<Calendar> validTimestamps = new ArrayList<>();
        // With only date ranges, the candidates are each range's first and last second. With
        // time-of-day ranges present, or with no ranges at all, the else branch runs, and an empty
        // time list adds nothing.
        if (!dateRanges.isEmpty() && timeRanges.isEmpty()) {
            for (CalendarDateRange dateRange : dateRanges) {
                Calendar calendarNow = Calendar.getInstance();
                calendarNow.setTime(new Date(time));

                Calendar start = dateRangeStart(dateRange);
                Calendar end = dateRangeEnd(dateRange);
                if (start.after(calendarNow))
                    validTimestamps.add(start);
                if (end.after(calendarNow))
                    validTimestamps.add(end);
            }
        } else {
            for (TimeOfDayRange timeRange : timeRanges) {

                Calendar calendarNow = Calendar.getInstance();
                calendarNow.setTime(new Date(time));

                Calendar start = timeOfDayStart(timeRange, time);
                Calendar end = timeOfDayEnd(timeRange, time);
                // Example with a 09:00 to 17:00 range: at 14:00 the candidates are 17:00 today and
                // 09:00 tomorrow, so the result is 17:00; at 18:00 only 09:00 tomorrow remains.
                Calendar startNextDay = timeOfDayNextDay(timeRange, time);

                if (start.after(calendarNow)) {
                    validTimestamps.add(start);
                }
                if (end.after(calendarNow)) {
                    validTimestamps.add(end);
                }
                if (startNextDay.after(calendarNow)) {
                    validTimestamps.add(startNextDay);
                }
            }

            // When date ranges also apply, a time-of-day boundary counts only if some date range
            // contains it; a boundary on a day outside every range is dropped.
            if (!dateRanges.isEmpty()) {
                Iterator<Calendar> iterator = validTimestamps.iterator();
                while (iterator.hasNext()) {
                    boolean remove = true;
                    Calendar candidate = iterator.next();
                    for (CalendarDateRange dateRange : dateRanges) {
                        if (dateRange.contains(candidate.getTime())) {
                            remove = false;
                            break;
                        }
                    }

                    if (remove)
                        iterator.remove();
                }

                // The date ranges' own first and last seconds switch the rule too: a range that
                // begins later holds none of the time-of-day boundaries found above.
                // Those already past are passed over below.
                for (CalendarDateRange dateRange : dateRanges) {
                    validTimestamps.add(dateRangeStart(dateRange));
                    validTimestamps.add(dateRangeEnd(dateRange));
                }
            }
        }

        long timestamp = Long.MAX_VALUE;

        for (Calendar validTimestamp : validTimestamps) {
            timestamp = earliestFutureTime(time, timestamp, validTimestamp.getTimeInMillis());
        }

        // Long.MAX_VALUE - 1 marks evaluated with nothing coming, so callers can tell it apart
        // from Long.MAX_VALUE, the not-evaluated state.
        return timestamp == Long.MAX_VALUE ? Long.MAX_VALUE - 1 : timestamp;
    }

    /**
     * Drops the shared instance, so the next getInstance builds a fresh one with an unevaluated
     * timestamp and the context passed then.
     */
    void clearInstance() {
        instance = null;
    }

    /**
     * Treats any value at or before time as absent, then keeps the smaller. Example with time 100:
     * earliest MAX and next 150 give 150; earliest 150 and next 90 give 150; both past give
     * Long.MAX_VALUE.
     */
    private long earliestFutureTime(long time, long earliest, long next) {
        long nearest = earliest <= time ? Long.MAX_VALUE : earliest;
        long nextOption = next <= time ? Long.MAX_VALUE : next;


        return Math.min(nearest, nextOption);
    }

    void evaluateFencesChangeTimestamp(long time) {

        // Recomputes from scratch, so boundaries found in an earlier evaluation play no part.
        this.fencesChangeTimestamp = Long.MAX_VALUE;

        // nextChangeTimestamp never returns Long.MAX_VALUE, so one or more rules leave the field
        // at or below the no-change marker; with no rules and no future zone expiries it stays at
        // Long.MAX_VALUE.
        for(Rule rule : RuleEngine.Companion.getOrCreate(appContext).getRules()) {
            long timestamp = nextChangeTimestamp(time, rule.getFilter());
            this.fencesChangeTimestamp = earliestFutureTime(time, this.fencesChangeTimestamp, timestamp);
        }


        // Zone expiry times compete with the rule boundaries, so an expiry before the next rule
        // boundary becomes the result; expiries at or before time are ignored.
        Map<String, Long> zoneExpiryTimes = RuleEngine.Companion.getOrCreate(appContext).getZoneExpiryTimes();
        for (Map.Entry<String, Long> zoneExpiryTimeForZoneID : zoneExpiryTimes.entrySet()) {
            long zoneExpiryTime = zoneExpiryTimeForZoneID.getValue();
            this.fencesChangeTimestamp = earliestFutureTime(time, this.fencesChangeTimestamp, zoneExpiryTime);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fencesChangeTimestamp);

        // The log shows the marker name for either sentinel, a formatted time for a positive value
        // and an empty string otherwise.
        String logDateTime = "";
        if(fencesChangeTimestamp == Long.MAX_VALUE - 1)
            logDateTime = "FENCES_SET_CHANGE_NOT_EXPECTED";
        else if (fencesChangeTimestamp == Long.MAX_VALUE)
            logDateTime = "FENCES_SET_CHANGE_NOT_EVALUATED";
        else if (fencesChangeTimestamp > 0)
            logDateTime = timestampFormat.format(calendar.getTime());

        LogWriter.log("TT evaluateFencesChangeSetTimestamp(): result: "+ logDateTime, appContext, false, false);
    }

    /**
     * Returning to the not-evaluated state makes the next isFencesSetChangeExpired call report
     * true and re-evaluate.
     */
    void resetFencesChangeTimestamp() {
        this.fencesChangeTimestamp = Long.MAX_VALUE;
    }

    /**
     * @param timeNow the current time in milliseconds
     * @return true if the fences set change timestamp was not yet evaluated or its time has passed, otherwise false
     */
    boolean isFencesSetChangeExpired(long timeNow){
        boolean changeExpired = false;

        // Not evaluated counts as expired, so the first check after creation or a reset reports a
        // change and then computes the timestamp.
        if(fencesChangeTimestamp == Long.MAX_VALUE) {
            LogWriter.log("TT isFencesSetChangeTimestampExpired(): not currently evaluated", appContext, false, false);
            changeExpired = true;
            //not currently evaluated: set the timestamp
            evaluateFencesChangeTimestamp(timeNow);
        }
        else if(fencesChangeTimestamp == Long.MAX_VALUE - 1) {
            // The no-change marker is never replaced here; only an explicit evaluation or a reset
            // moves the field off it.
            LogWriter.log("TT isFencesSetChangeTimestampExpired(): not expired yet", appContext, false, false);
            //fences Set change not expected yet, so skip timestamp check
            changeExpired = false;
        }
        else if(fencesChangeTimestamp > 0 && timeNow > fencesChangeTimestamp) {
            //timestamp positive value and timeNow > timestamp: the changes time has been exceeded
            LogWriter.log("TT isFencesSetChangeTimestampExpired(): has been expired", appContext, false, false);
            // Once the stored time has passed, the field is recomputed from timeNow, so the
            // following calls report false until the next boundary passes; a timestamp equal to
            // timeNow does not count as passed.
            changeExpired = true;
            //recalculate changes timestamp for the next change
            evaluateFencesChangeTimestamp(timeNow);
        }

        LogWriter.log("TT isFencesSetChangeTimestampExpired(): "+ changeExpired + " > " + new Date(fencesChangeTimestamp) , appContext, false, false);
        return changeExpired;
    }
}
