/*
 * Tests the product-value metric calculators: which rows they count for a month or a year period,
 * and which input they reject. Rows are written straight into the material table with SQL, so the
 * calculator sees only the status, creation time and create org set here.
 */
package kd.bd.master.productvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.master.productvalue.calculator.ProductValueMetricsCalculatorFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** J1 rules: the calculators' periods, ranges and metric codes. */
class MetricsCalculatorTest {

    /**
     * Inserts one material row with a generated id, returning the id. Only the four columns the
     * calculators read are filled.
     */
    private static long material(String status, LocalDateTime created, long org) {
        long id = DB.genLongId("t_bd_material");
        DB.execute(DBRoute.of("sys"), "insert into t_bd_material (fid, fstatus, fcreatetime, fcreateorgid) values (?, ?, ?, ?)",
                new Object[] {id, status, created, org});
        return id;
    }

    @Test
    void monthAndYearPeriodsCountAuditedRowsPerCreateOrgInAHalfOpenRange() {
        long org = DB.genLongId("org");
        // The first and the last minute of the month are both counted. The unaudited row and the
        // row at the first instant of the next month are not, so the month count is 2 and the year
        // count is 3.
        material("C", LocalDateTime.of(2031, 5, 1, 0, 0), org);
        material("C", LocalDateTime.of(2031, 5, 31, 23, 59), org);
        material("A", LocalDateTime.of(2031, 5, 10, 0, 0), org);
        material("C", LocalDateTime.of(2031, 6, 1, 0, 0), org);

        Map<Long, BigDecimal> month = ProductValueMetricsCalculatorFactory.getCalculator("docs_add_material_m", "2031-05", null).calculate();
        assertEquals(0, new BigDecimal(2).compareTo(month.get(org)));
        Map<Long, BigDecimal> year = ProductValueMetricsCalculatorFactory.getCalculator("docs_add_material_y", "2031", null).calculate();
        assertEquals(0, new BigDecimal(3).compareTo(year.get(org)));
        // A period with no matching rows leaves the org out of the map instead of mapping it to
        // zero.
        Map<Long, BigDecimal> none = ProductValueMetricsCalculatorFactory.getCalculator("docs_add_material_m", "2031-07", null).calculate();
        assertFalse(none.containsKey(org));
    }

    @Test
    void malformedPeriodsAndUnknownMetricsAreRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> ProductValueMetricsCalculatorFactory.getCalculator("docs_add_customer_m", "2026-13", null).calculate());
        assertThrows(IllegalArgumentException.class,
                () -> ProductValueMetricsCalculatorFactory.getCalculator("docs_add_supplier_y", " ", null).calculate());
        // An unknown metric code fails already at the factory, while a month 13 or a blank period
        // fails by the time calculate runs.
        assertThrows(IllegalArgumentException.class,
                () -> ProductValueMetricsCalculatorFactory.getCalculator("docs_add_unknown_m", "2026", null));
    }
}
