/*
 * Tests the base-data sync extension that is found through ServiceLoader, as the host finds it.
 * Before the individualized copies are saved, the extension copies an original's group onto the
 * copies' group-detail rows for the basic standard. Helpers save named records and detail rows.
 * Each test then reloads the details to see which group they point at.
 */
package kd.bd.master.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

import kd.bd.master.vo.GroupStandMap;
import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.IBaseDataSynExtService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J2 beforeSaveIndividualizeData, found and called as the host's base-data sync does. */
class MasterBaseDataSynExtServiceImplTest {

    static DynamicObject save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[] {data});
        return data;
    }

    static DynamicObject named(String entity, String number) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        data.set("number", number);
        data.set("name", number);
        return save(data);
    }

    static DynamicObject detail(String entity, String master, DynamicObject record, DynamicObject group, long standard) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(entity);
        detail.set(master, record);
        detail.set("group", group);
        detail.set("standard", standard);
        return save(detail);
    }

    /**
     * Returns the first implementation registered for the interface. The iterator would throw if
     * none were registered.
     */
    static IBaseDataSynExtService registered() {
        return ServiceLoader.load(IBaseDataSynExtService.class).iterator().next();
    }

    @Test
    void beforeSaveIndividualizeDataCopiesTheGroupToTheBasicStandardDetails() {
        IBaseDataSynExtService service = registered();
        // The annotation limits the extension to customers and suppliers. The second test relies
        // on this when it passes a customer-status record.
        assertArrayEquals(new String[] {"bd_customer", "bd_supplier"},
                service.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class).entityIds());
        DynamicObject groupA = named("bd_customergroup", "GA");
        DynamicObject groupB = named("bd_customergroup", "GB");
        DynamicObject original = named("bd_customer", "C-ORIG");
        // The group is set only on the in-memory original after it was saved, so the extension has
        // to read it from the array passed in, not from storage.
        original.set("group", groupA);
        DynamicObject copy1 = named("bd_customer", "C-COPY1");
        DynamicObject copy2 = named("bd_customer", "C-COPY2");
        // The basic standard id for customers comes from the group-standard map. Only detail rows
        // with this standard are updated.
        long basic = GroupStandMap.getGroupstandmap().get("bd_customer").getJbflbz();
        DynamicObject d1 = detail("bd_customergroupdetail", "customer", copy1, groupB, basic);
        DynamicObject d2 = detail("bd_customergroupdetail", "customer", copy2, groupB, basic);
        // This row belongs to a copy but uses another standard (basic + 100), so it must keep
        // group B.
        DynamicObject other = detail("bd_customergroupdetail", "customer", copy1, groupB, basic + 100);

        service.beforeSaveIndividualizeData(new DynamicObject[] {original}, Arrays.asList(copy1, copy2));

        assertEquals(groupA.getPkValue(), BusinessDataServiceHelper.loadSingle(d1.getPkValue(), "bd_customergroupdetail").getLong("group_id"));
        assertEquals(groupA.getPkValue(), BusinessDataServiceHelper.loadSingle(d2.getPkValue(), "bd_customergroupdetail").getLong("group_id"));
        assertEquals(groupB.getPkValue(), BusinessDataServiceHelper.loadSingle(other.getPkValue(), "bd_customergroupdetail").getLong("group_id"));
    }

    @Test
    void anUnknownEntityOrEmptyInputChangesNothing() {
        DynamicObject groupB = named("bd_customergroup", "GB2");
        DynamicObject copy = named("bd_customer", "C-COPY3");
        DynamicObject d = detail("bd_customergroupdetail", "customer", copy, groupB, GroupStandMap.getGroupstandmap().get("bd_customer").getJbflbz());
        DynamicObject status = named("bd_customerstatus", "S1");
        List<DynamicObject> copies = new ArrayList<>(Collections.singletonList(copy));

        // The three calls pass an entity outside the annotation, an empty originals array and an
        // empty copies list. None of them may change the detail's group.
        registered().beforeSaveIndividualizeData(new DynamicObject[] {status}, copies);
        registered().beforeSaveIndividualizeData(new DynamicObject[0], copies);
        registered().beforeSaveIndividualizeData(new DynamicObject[] {copy}, new ArrayList<>());

        assertEquals(groupB.getPkValue(), BusinessDataServiceHelper.loadSingle(d.getPkValue(), "bd_customergroupdetail").getLong("group_id"));
    }
}
