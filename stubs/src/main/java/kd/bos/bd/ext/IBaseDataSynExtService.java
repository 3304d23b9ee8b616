/* Stand-in for the host platform: the extension point the host's base-data sync calls before individualized data is saved. */
package kd.bos.bd.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataSynExtService {
    void beforeSaveIndividualizeData(DynamicObject[] dataEntities, List<DynamicObject> groupDynamicObjects);
}
