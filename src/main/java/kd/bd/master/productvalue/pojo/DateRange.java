/*
 * Immutable pair of start and end times. The constructor stores both as given, without checking
 * their order or rejecting null, so callers must keep that rule themselves.
 */
package kd.bd.master.productvalue.pojo;

import java.time.LocalDateTime;

/**
 * A half-open range of time: the start is included, the end is not.
 */
public class DateRange {

    private final LocalDateTime startDate;

    private final LocalDateTime endDate;

    public DateRange(LocalDateTime startDate, LocalDateTime endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }
}
