/*
 * Tests the scheduled product-value task end to end against the in-memory indicator service.
 * Pending periods are set per metric, and raw rows go into the base-data tables. After execute
 * runs, the test reads back what was pushed, cleaned and disabled. The service's state is reset
 * before each test, and two orgs are created fresh each time.
 */
package kd.bd.master.productvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J1 ProductValueCalTask.execute, as the host scheduler runs it. */
class ProductValueCalTaskTest {

    private long org1;
    private long org2;

    static long org(String number) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", number + " org");
        SaveServiceHelper.save(new DynamicObject[] {org});
        return org.getLong("id");
    }

    static void row(String table, String status, LocalDateTime created, long org) {
        DB.execute(DBRoute.of("sys"), "insert into " + table + " (fid, fstatus, fcreatetime, fcreateorgid) values (?, ?, ?, ?)",
                new Object[] {DB.genLongId(table), status, created, org});
    }

    @BeforeEach
    void setUp() {
        // Clears what earlier tests recorded (pushes, pending periods, cleanups, refusals), so the
        // counts asserted below come from this test alone.
        IndicatBizServiceHelper.reset();
        org1 = org("PV1");
        org2 = org("PV2");
    }

    /**
     * Collects the pushed values for one metric and period, keyed by org number. Collectors.toMap
     * throws if an org number appears twice, so this also checks that each org is pushed at most
     * once.
     */
    private Map<String, String> received(String metric, String period) {
        return IndicatBizServiceHelper.getReceived().stream().filter(a -> a.getNumber().equals(metric) && a.getPeriod().equals(period))
                .collect(Collectors.toMap(a -> a.getOrg().getNumber(), IndicatBizArgs::getValue));
    }

    @Test
    void executePushesOneValuePerKnownOrgAndTheTotalThenCleansAndDisables() {
        row("t_bd_customer", "C", LocalDateTime.of(2025, 11, 3, 8, 0), org1);
        row("t_bd_customer", "C", LocalDateTime.of(2025, 11, 30, 23, 0), org1);
        row("t_bd_customer", "C", LocalDateTime.of(2025, 11, 5, 8, 0), org2);
        row("t_bd_customer", "B", LocalDateTime.of(2025, 11, 5, 8, 0), org2);
        row("t_bd_customer", "C", LocalDateTime.of(2025, 12, 1, 0, 0), org2);
        // This org id is never saved as an org. Its audited row counts toward the total but gets
        // no value of its own.
        long unknownOrg = DB.genLongId("org");
        row("t_bd_customer", "C", LocalDateTime.of(2025, 11, 6, 8, 0), unknownOrg);
        row("t_bd_material", "C", LocalDateTime.of(2025, 2, 1, 0, 0), org2);
        IndicatBizServiceHelper.setPendingPeriods("docs_add_customer_m", "2025-11");
        IndicatBizServiceHelper.setPendingPeriods("docs_add_material_y", "2025");

        new ProductValueCalTask().execute(RequestContext.get(), new HashMap<>());

        Map<String, String> customers = received("docs_add_customer_m", "2025-11");
        assertEquals("2", customers.get("PV1"));
        assertEquals("1", customers.get("PV2"));
        // The total is 2 + 1 + 1 (the unknown org's row) = 4, and it is written with two decimals,
        // unlike the plain per-org counts. The unaudited row and the December row are left out.
        assertEquals("4.00", customers.get("ALL"));
        // Three entries, PV1, PV2 and ALL, confirm that the unknown org was not pushed on its own.
        assertEquals(3, customers.size());
        assertEquals("1", received("docs_add_material_y", "2025").get("PV2"));
        assertTrue(IndicatBizServiceHelper.getCleaned().get("docs_add_customer_m").contains("2025-11"));
        assertTrue(IndicatBizServiceHelper.getCleaned().get("docs_add_material_y").contains("2025"));
        // The yearly customer metric had no pending period set here, yet it ends up disabled.
        assertTrue(IndicatBizServiceHelper.getDisabled().contains("docs_add_customer_y"));
    }

    @Test
    void aRefusedPushIsTriedFourTimesAndLeavesPeriodsAndScheduleAsTheyWere() {
        IndicatBizServiceHelper.setPendingPeriods("docs_add_supplier_m", "2025-10");
        // Every push is refused from here on, so the task's retries run out.
        IndicatBizServiceHelper.setRefusePush(true);

        new ProductValueCalTask().execute(RequestContext.get(), new HashMap<>());

        // Four calls in total, after which nothing is cleaned or disabled and the pending period
        // is still first in the period range.
        assertEquals(4, IndicatBizServiceHelper.getPushCalls());
        assertTrue(IndicatBizServiceHelper.getCleaned().isEmpty());
        assertTrue(IndicatBizServiceHelper.getDisabled().isEmpty());
        assertEquals("2025-10", IndicatBizServiceHelper.getIndicatPeriodRange(new String[] {"docs_add_supplier_m"}).get("docs_add_supplier_m")[0]);
    }
}
