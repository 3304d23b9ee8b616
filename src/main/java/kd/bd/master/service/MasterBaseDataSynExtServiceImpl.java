/*
 * Before individualized customer or supplier data is saved, copies the original record's group
 * onto the group details of the individualized records under the configured standard. The entity
 * name of the first data entity selects a GroupStandVo holding the standard id, the group detail
 * entity type and the field that links details to records. Details whose link field matches an
 * individualized primary key under that standard are loaded, given the original group and saved in
 * one batch.
 */
package kd.bd.master.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.master.util.MasterDataUtil;
import kd.bd.master.vo.GroupStandMap;
import kd.bd.master.vo.GroupStandVo;
import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.IBaseDataSynExtService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 主数据分组级联更新的接口实现类
 * 		1.保存个性化数据前，将原数据的分组同步到个性化数据在基本分类标准下的分组明细
 *
 * */

@BaseDataCtrlBusinessSPIParam(entityIds = { "bd_customer", "bd_supplier" })
public class MasterBaseDataSynExtServiceImpl implements IBaseDataSynExtService{
	
	private static final Log logger = LogFactory.getLog(MasterBaseDataSynExtServiceImpl.class);
	
    //分组明细查询字段
    private static final String QUERY_FIELDS = "id,standard,group,";
	
	@Override
	public void beforeSaveIndividualizeData(DynamicObject[] dataEntities, List<DynamicObject> groupDynamicObjects) {
		
		//原数据或个性化数据为空则不处理
		if(dataEntities == null || dataEntities.length == 0 || groupDynamicObjects == null || groupDynamicObjects.isEmpty()) {
			return;
		}

		//判断是客户还是供应商
		String entityId = dataEntities[0].getDataEntityType().getName();
		GroupStandVo groupStandVo = GroupStandMap.getGroupstandmap().get(entityId);

		//如果根据实体类型获取不到对应的分组标准配置，则跳过该操作，不加以处理
		if(groupStandVo == null) {
			return;
		}

		Long jbflbz = groupStandVo.getJbflbz();
		String groupdetailType = groupStandVo.getGroupdetailType();
		String masterFieldName = groupStandVo.getName();
		//获取原数据中的分组属性值
		Long originalGroupId = MasterDataUtil.getDataPkByType(dataEntities[0].get("group"));

		//获取个性化数据的主键
		Set<Object> customPkSet = new HashSet<Object>(groupDynamicObjects.size());
		for(DynamicObject groupDynamicObject : groupDynamicObjects) {
			customPkSet.add(groupDynamicObject.getPkValue());
		}

		//判空
		if(customPkSet.isEmpty()) {
			return;
		}

		//查询个性化数据在基本分类标准下的分组明细
		DynamicObject[] groupDetails = BusinessDataServiceHelper.load(groupdetailType,QUERY_FIELDS + masterFieldName, new QFilter[]{
				new QFilter(masterFieldName, "in", customPkSet),
				new QFilter("standard", "=", jbflbz)
		});

		//将分组明细的分组更新为原数据的分组
		List<DynamicObject> toUpdate = new ArrayList<DynamicObject>();
		for(DynamicObject detail : groupDetails) {
			// Every loaded detail is set to the same group id, even when it already holds that
			// group, so all of them are saved.
			detail.set("group",originalGroupId);
			toUpdate.add(detail);
		}

		//保存到数据库中
		if(!toUpdate.isEmpty()) {
			SaveServiceHelper.save(toUpdate.toArray(new DynamicObject[0]));
			logger.info(String.format("Synced group to groupdetail: entityId=%s, updatedCount=%d, groupId=%s", entityId, toUpdate.size(), originalGroupId));
		}
	}
}
