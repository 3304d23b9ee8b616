/*
 * Tests the date and field-list helpers: a previous-day shift that drops milliseconds, exact
 * instant comparison, order- and case-insensitive list comparison, and picking the table fields
 * not named in an array.
 */
package kd.bd.master.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.FieldInfo;

/** J40 DateUtil. */
class DateUtilTest {

    @Test
    void getTimeDayGivesThePreviousDayToTheSecond() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // The day is stepped back across a month end (to the last day of February in a non-leap
        // year), and the .250 milliseconds become .000.
        Date day = new DateUtil().getTimeDay(format.parse("2026-03-01 10:15:30.250"));
        assertEquals("2026-02-28 10:15:30.000", format.format(day));
    }

    @Test
    void compareDateIsTrueOnlyForTheSameInstant() throws Exception {
        DateUtil util = new DateUtil();
        assertTrue(util.compareDate(new Date(1000L), new Date(1000L)));
        assertFalse(util.compareDate(new Date(1000L), new Date(1001L)));
    }

    @Test
    void compareListIgnoresOrderAndCaseButNotSize() {
        // Size must match and every element must match ignoring case, in any order. Two empty
        // inputs compare equal.
        assertTrue(DateUtil.compareList(new ArrayList<>(Arrays.asList("b", "a")), new String[] {"A", "B"}));
        assertTrue(DateUtil.compareList(new ArrayList<>(Arrays.asList("fid", "Fnumber")), new String[] {"FID", "fnumber"}));
        assertFalse(DateUtil.compareList(new ArrayList<>(Arrays.asList("a", "c")), new String[] {"a", "b"}));
        assertFalse(DateUtil.compareList(new ArrayList<>(Arrays.asList("a")), new String[] {"a", "b"}));
        assertTrue(DateUtil.compareList(new ArrayList<>(), new String[0]));
    }

    @Test
    void getAlterFiledsKeepsFieldsMissingFromTheArray() {
        // Field names are matched to the array ignoring case. So FNUMBER and fname are dropped,
        // and only fmodel remains.
        List<FieldInfo> fields = Arrays.asList(new FieldInfo("FNUMBER"), new FieldInfo("fname"), new FieldInfo("fmodel"));
        Set<String> names = DateUtil.getAlterFileds(fields, new String[] {"fnumber", "FNAME"}).stream()
                .map(FieldInfo::getFieldName).collect(Collectors.toSet());
        assertEquals(Collections.singleton("fmodel"), names);
        // An empty array gives an empty result rather than every field, and a null field list also
        // gives an empty result.
        assertTrue(DateUtil.getAlterFileds(fields, new String[0]).isEmpty());
        assertTrue(DateUtil.getAlterFileds(null, new String[] {"a"}).isEmpty());
    }
}
