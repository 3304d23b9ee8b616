/*
 * Runs the product value task once over seeded customer and material rows, then calls every
 * registered IBaseDataSynExtService for a customer and its copy. Three customers are inserted by
 * SQL on consecutive days of one month and one material in another month, all under one org.
 * Pending periods are registered for a monthly customer indicator and a yearly material indicator
 * before the task runs. The output shows the indicator values received, the periods cleaned and
 * whether a schedule was disabled, then the group held by each group detail row of the copy.
 */
package kd.bd.master.example;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.ServiceLoader;

import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bd.master.productvalue.ProductValueCalTask;
import kd.bd.master.vo.GroupStandMap;
import kd.bos.bd.ext.IBaseDataSynExtService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Example: plays the host's part on the stand-in host. It runs the product value task as the scheduler does, then
 * calls the registered base-data sync extension for a customer as the base-data sync does.
 */
public class HostExample {

    private static DynamicObject save(String entity, String number) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        data.set("number", number);
        data.set("name", number);
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    public static void main(String[] args) {
        long org = save("bos_org", "ORG-1").getLong("id");
        for (int day = 1; day <= 3; day++) {
            // Raw SQL sets fstatus, fcreatetime and fcreateorgid directly; each id comes from
            // DB.genLongId.
            DB.execute(DBRoute.of("sys"), "insert into t_bd_customer (fid, fstatus, fcreatetime, fcreateorgid) values (?, 'C', ?, ?)",
                    new Object[] {DB.genLongId("t_bd_customer"), LocalDateTime.of(2026, 11, day, 9, 0), org});
        }
        DB.execute(DBRoute.of("sys"), "insert into t_bd_material (fid, fstatus, fcreatetime, fcreateorgid) values (?, 'C', ?, ?)",
                new Object[] {DB.genLongId("t_bd_material"), LocalDateTime.of(2026, 5, 1, 9, 0), org});
        IndicatBizServiceHelper.setPendingPeriods("docs_add_customer_m", "2026-11");
        IndicatBizServiceHelper.setPendingPeriods("docs_add_material_y", "2026");
        // Runs the task with the current request context and an empty parameter map.
        new ProductValueCalTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("Indicator values received: " + IndicatBizServiceHelper.getReceived());
        System.out.println("Periods cleaned: " + IndicatBizServiceHelper.getCleaned().keySet()
                + ", schedule disabled: " + !IndicatBizServiceHelper.getDisabled().isEmpty());

        DynamicObject group = save("bd_customergroup", "GROUP-A");
        DynamicObject customer = save("bd_customer", "CUST-1");
        // The group is set after the save and not saved again, so the extension sees it only on
        // the object passed below.
        customer.set("group", group);
        DynamicObject copy = save("bd_customer", "CUST-1-COPY");
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("bd_customergroupdetail");
        detail.set("customer", copy);
        // The copy's detail row gets the customer basic standard from GroupStandMap before any
        // extension runs.
        detail.set("standard", GroupStandMap.getGroupstandmap().get("bd_customer").getJbflbz());
        SaveServiceHelper.save(new DynamicObject[] {detail});
        // Calls each implementation found by ServiceLoader, with the customer in the array and the
        // copy in the list.
        for (IBaseDataSynExtService service : ServiceLoader.load(IBaseDataSynExtService.class)) {
            service.beforeSaveIndividualizeData(new DynamicObject[] {customer}, Collections.singletonList(copy));
        }
        // Reloads the copy's detail rows by customer to show the group they hold after the
        // extensions ran.
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_customergroupdetail", "id,group",
                new QFilter[] {new QFilter("customer", "=", copy.getPkValue())})) {
            System.out.println("Group detail of " + copy.getString("number") + ": group " + row.getDynamicObject("group").getString("number"));
        }
    }
}
