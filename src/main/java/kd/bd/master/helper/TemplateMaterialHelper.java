/*
 * Finds a template material for a release-bill entry and turns template materials into new
 * materials. getTemplateMaterial queries for an approved, enabled material that matches the
 * entry's base unit, group and material type and the head's control strategy, then flags the row.
 * createMaterialAndStrategyData loads each template once, with its multi-unit rows, group detail
 * rows and seven kinds of strategy records. For each entry it clones them with new ids, a number
 * and a creator. Strategy use-range rows are inserted by SQL during cloning. After the loop the
 * materials are saved first, then their dependent rows, each kind followed by its use-range
 * inserts.
 */
package kd.bd.master.helper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.util.DbUtil;
import kd.bd.master.util.TemplateMaterialUtil;
import kd.bd.master.vo.MaterialReleaseBillVo;
import kd.bd.master.vo.MaterialValueVo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class TemplateMaterialHelper {
	private static Log log = LogFactory.getLog(TemplateMaterialHelper.class);
	/**
	 * Each *_SQL constant ends with an open "in(" that TemplateMaterialUtil.concatenateCondition
	 * completes with the template ids. The usereg queries read use org, data id, create org, admin
	 * org, control strategy, assign flag and assign org. These rows are the source that
	 * TemplateMaterialUtil turns into insert parameters for the new records.
	 */
	private static final String MATERIAL_SQL="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialusereg where fdataid in(";
	/**
	 * Material-only query on the _u table. It reads just use org and data id, which
	 * getMaterialUInsertCondition pairs with each new material.
	 */
	private static final String MATERIAL_SQL_U="select fuseorgid,fdataid from t_bd_material_u where fdataid in(";
	private static final String MATLINVENTORYINFO_SQL="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialinvinfousereg where fdataid in(";
	/**
	 * The exc queries read use org, data id, create org and fnewdataid. Their rows go to
	 * TemplateMaterialUtil.getInsertExcCondition together with the old-id-plus-org map.
	 */
	private static final String MATLINVENTORYINFO_SQL_EXC="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_materialinvinfoexc where fdataid in(";
	private static final String MATERIALSALINFO_SQL="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialsalinfousereg where fdataid in(";
	private static final String MATERIALSALINFO_SQL_EXC="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_materialsalinfoexc where fdataid in(";
	private static final String MATERIALPURINFO_SQL="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialpurinfousereg where fdataid in(";
    private static final String MATERIALPURINFO_SQL_EXC="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_materialpurinfoexc where fdataid in(";
    private static final String MATERIALMFTINFO_SQL="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialmftinfousereg where fdataid in(";
    private static final String MATERIALMFTINFO_SQL_EXC="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_materialmftinfoexc where fdataid in(";
    private static final String INSPECT_CFG_SQL="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_inspect_cfgusereg where fdataid in(";
    private static final String INSPECT_CFG_SQL_EXC="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_inspect_cfgexc where fdataid in(";
    private static final String MATERIALCALINFO_SQL="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_bd_materialcalinfousereg where fdataid in(";
    private static final String MATERIALCALINFO_SQL_EXC="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_bd_materialcalinfoexc where fdataid in(";
    /**
     * The plan tables carry the t_mpdm prefix. generateMaterialplaninfoAllocationData runs both
     * plan queries on the scm route, not on basedata.
     */
    private static final String MATERIALPLAN_SQL="select fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid from t_mpdm_materialplanusereg where fdataid in(";
    private static final String MATERIALPLAN_SQL_EXC="select fuseorgid,fdataid,fcreateorgid,fnewdataid from t_mpdm_materialplanexc where fdataid in(";
	
	//按基本单位、物料分组、物料分类及管控维度查找已审核且启用的物料作为模板物料。
	//存在则取第一个并选中“使用模板物料”，不存在则不选中。
	public static DynamicObject getTemplateMaterial(IDataModel model,IFormView view,Object newValue,int rowIndex,ChangeData valueSet) {
		// Stays null when a required field is missing or no material matches. Callers get either
		// null or the first matching material loaded from cache.
		DynamicObject material=null;
		
		// The entry row whose field changed supplies base unit, group and material type. The
		// control strategy comes from the head model instead.
		DynamicObject entryMatrial = valueSet.getDataEntity();
		DynamicObject baseunit=entryMatrial.getDynamicObject("baseunit");  //基本单位
		DynamicObject group=entryMatrial.getDynamicObject("group");        //物料分组
		String materialtype=entryMatrial.getString("materialtype");          //物料分类
		String ctrlstrategy=(String) model.getValue("ctrlstrategy");   //管控维度
		// Control strategy is not checked here. If it is null it is still bound, and an SQL "=
		// NULL" comparison matches no row, so the else branch clears istempmaterial. On this early
		// return the flag is left untouched and only the template field is disabled.
		if (baseunit == null || group == null ||StringUtils.isEmpty(materialtype)) {
			//查不出模板物料，物料组不能为空
			view.setEnable(Boolean.FALSE, rowIndex, "templatematerial");
			return material;
		}
		//限制是否正基本单位和物料组查询，近可能精确
		String sql = "select t1.fid from t_bd_material t1 inner join t_bd_material_s t2 on t1.fid=t2.fid inner join t_bd_materialgroupdetail t3 on t1.fid=t3.fmaterialid where t1.fstatus='C' and t1.fenable='1' and t1.fbaseunit='";
		StringBuilder sqlbf=new StringBuilder();
		// Four positional placeholders, in the order base unit, control strategy, material type,
		// group. Status 'C' and enable '1' restrict the search to approved, enabled materials, and
		// the join on the group detail table limits it to the entry's group.
		sqlbf.append("select t1.fid from t_bd_material t1 inner join t_bd_material_s t2 on t1.fid=t2.fid inner join t_bd_materialgroupdetail t3 on t1.fid=t3.fmaterialid where t1.fstatus='C' and t1.fenable='1' and t1.fbaseunit=?")
		.append(" and t1.fctrlstrategy=?")
		.append(" and t2.fmaterialtype=?")
		.append(" and t3.fgroupid=? ");
		// The array order must match the placeholder order in sqlbf, because the values are bound
		// by position. Base unit and group are bound as BIGINT primary keys, and the two text
		// fields as VARCHAR.
		SqlParameter[] queryParams = new SqlParameter[] {
				new SqlParameter("FBASEUNIT", Types.BIGINT, baseunit.getPkValue()),
				new SqlParameter("FCTRLSTRATEGY", Types.VARCHAR, ctrlstrategy),
				new SqlParameter("FMATERIALTYPE", Types.VARCHAR, materialtype),
				new SqlParameter("FGROUPID", Types.BIGINT, group.getPkValue()) };
		// try-with-resources closes the DataSet even when loading the material or setting model
		// values throws.
		try (DataSet ds = DbUtil.queryDataSet("TemplateMaterialHelper.getTemplateMaterial", DBRoute.basedata, sqlbf.toString(), queryParams)) {
			List<String> ids = null;
			// Only the first row with a non-empty fid is kept. The query has no ORDER BY, so with
			// several matches the database decides which one is the template.
			for (Row row : ds) {
				if (row.getString("fid") != null&&!StringUtils.isEmpty(String.valueOf(row.getString("fid")))) {
					ids=new ArrayList<String>(1);
					ids.add(row.getString("fid"));
					break;
				}
			}
			// A non-null list here always holds exactly one id, so ids.get(0) is the chosen
			// template.
			if (ids != null && ids.size() > 0) {
				// The fid string is parsed back to a long, because the bd_material id filter
				// compares against a Long.
				material=BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[] {
						new QFilter("id", "=", Long.valueOf(Long.parseLong(ids.get(0))))});
				// The use-template flag is set on the same row index whose field change triggered
				// the lookup.
				model.setValue("istempmaterial", true, rowIndex);
			} else {
				model.setValue("istempmaterial", false, rowIndex);
			}
			// The template field becomes editable whenever the query ran, whether or not a match
			// was found. Only the missing-field path disables it.
			view.setEnable(Boolean.TRUE, rowIndex, "templatematerial");
		}
		return material;
	}
	
	/**
	 *复制模板物料及其相关物料策略数据
	 * @param datas      需要复制的物料单据数据
	 * @param materialPk 需要复制的模板物料ID
	 * @return 物料单据ID与新物料编码的对应关系
	 * @throws KDBizException 
	 */
	public Map<String,String>  createMaterialAndStrategyData(List<MaterialReleaseBillVo> datas, Set<Long> materialPk) throws KDBizException {

		//创建新的物料数据(模板物料+物料详情)
		Map<Object, DynamicObject> tempMaterials = BusinessDataServiceHelper.loadFromCache("bd_material", new QFilter[] { new QFilter("id", "in", materialPk) });
		// Maps bill entry id to the number given to its new material, filled by
		// createMaterialAssociationData. It comes back empty when there is nothing to copy.
		Map<String, String> numberMap = new HashMap<String, String>();
		// With no bill data or no template found in cache, nothing is created and the empty map is
		// returned. The error is only logged.
		if(datas==null||datas.size()==0||tempMaterials==null||tempMaterials.size()==0) {
			log.error("Template material or material and material strategy data to be created is empty.");
			return numberMap;
		}
		// The multi-unit and group detail rows reference the template through materialid and
		// material. Each map is keyed by the row's own primary key.
		Map<Object, DynamicObject> tempMultimeasureunit = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", new QFilter[] { new QFilter("materialid", "in", materialPk) });
		Map<Object, DynamicObject> tempMaterialgroupdetail = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail", new QFilter[] { new QFilter("material", "in", materialPk) });
		//创建新的物料数据(模板物料+物料策略数据)
		Map<Object, DynamicObject> materialinventoryinfo = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", new QFilter[] { new QFilter("masterid", "in", materialPk) });
		// Each strategy kind is linked to its template material through masterid. All seven maps
		// are loaded once for every template and shared by all bills in the loop below.
		Map<Object, DynamicObject> materialsalinfo = BusinessDataServiceHelper.loadFromCache("bd_materialsalinfo", new QFilter[] { new QFilter("masterid", "in", materialPk) });
        Map<Object, DynamicObject> materialpurchaseinfo = BusinessDataServiceHelper.loadFromCache("bd_materialpurchaseinfo", new QFilter[] { new QFilter("masterid", "in", materialPk) });
        Map<Object, DynamicObject> materialmftinfo = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", new QFilter[] { new QFilter("masterid", "in", materialPk) });
        Map<Object, DynamicObject> inspectcfgInfo = BusinessDataServiceHelper.loadFromCache("bd_inspect_cfg", new QFilter[] { new QFilter("masterid", "in", materialPk) });
        Map<Object, DynamicObject> materialcalinfo = BusinessDataServiceHelper.loadFromCache("bd_materialcalinfo", new QFilter[] { new QFilter("masterid", "in", materialPk) });
        Map<Object, DynamicObject> materialplanInfo = BusinessDataServiceHelper.loadFromCache("mpdm_materialplan", new QFilter[] { new QFilter("masterid", "in", materialPk) });
		// Bills are handled one after another. An exception from one bill, for example a duplicate
		// number, stops the loop, and the bills before it have already been processed.
		for (MaterialReleaseBillVo materialReleaseBillVo : datas) {
			this.createMaterialAssociationData(tempMaterials, tempMultimeasureunit,tempMaterialgroupdetail,materialinventoryinfo, materialsalinfo, materialpurchaseinfo, materialmftinfo, inspectcfgInfo, materialcalinfo, materialplanInfo, materialReleaseBillVo, numberMap);
		}
		return numberMap;
	}
	
	/**
	 * 模板物料另存为新物料
	 * @throws KDBizException 物料编码已存在时
	 */
	private void  createMaterialAssociationData(Map<Object, DynamicObject> tempMaterials,
			Map<Object, DynamicObject> tempMultimeasureunit,
			Map<Object, DynamicObject> tempMaterialgroupdetail,
			Map<Object, DynamicObject> materialinventoryinfo,
			Map<Object, DynamicObject> materialsalinfo,
			Map<Object,DynamicObject> materialpurchaseinfo,
			Map<Object,DynamicObject> materialmftinfo,
			Map<Object,DynamicObject> inspectcfgInfo,
			Map<Object,DynamicObject> materialcalinfo,
			Map<Object,DynamicObject> materialplaninfo,
			MaterialReleaseBillVo materialReleaseBillVo,
			Map<String, String> numberMap)throws KDBizException {
		// 物料记录
		List<DynamicObject> materialDatas = materialReleaseBillVo.getDatas();
		// One pair per entry, template material id to new material id.
		// generateMaterialAllocationData uses these pairs to copy the template's use-range rows to
		// each new material.
		List<MaterialValueVo> materialPksList = new ArrayList<>(materialDatas.size());
		MaterialValueVo materialValueVo = null;
		// Maps template material id to the clone made for the current entry. If two entries share
		// a template, the later entry overwrites the earlier one. The put happens before that
		// entry's strategy records are cloned, so each entry's strategy clones point at its own
		// new material.
		Map<String,DynamicObject> materialDynsMap=new HashMap<>(materialDatas.size());
		// The proposer id becomes creator and modifier of every object created here, through
		// setPublicAttribute.
		String proposer = materialReleaseBillVo.getProposer();

		// One id per entry, so ids[i] belongs to materialDatas.get(i). id and masterid get the
		// same value in the loop below, which makes each new material its own master.
		long[] ids = DbUtil.genLongIds("T_BD_MATERIAL", materialDatas.size());
		DynamicObject tempMaterial = null;
		String number="";
		// Holds the apply numbers already used in this bill. The cache lookup in the loop only sees
		// materials that are already saved, so this set is what rejects two entries asking for the
		// same number. Code-rule numbers are not added to it.
		Set<String> numbers=new HashSet<>(materialDatas.size());
		DynamicObject newMaterial =null;
		// The result lists collect the clones of every entry. Nothing is saved until the loop has
		// finished, so a number clash on any entry throws before any save call.
		List<DynamicObject> materialRs = new ArrayList<>(materialDatas.size());
		List<DynamicObject> multimeasureunitRes = new ArrayList<>(materialDatas.size());
		List<DynamicObject> materialgroupdetailRes = new ArrayList<>(materialDatas.size());
		List<DynamicObject> materialinventoryinfoRes = new ArrayList<>(materialDatas.size());
		List<DynamicObject> materialsalinfoRes = new ArrayList<>(materialDatas.size());
		List<DynamicObject> materialpurchaseinfoRes = new ArrayList<>(materialDatas.size());
		List<DynamicObject> materialmftinfoRes = new ArrayList<>(materialDatas.size());
		List<DynamicObject> inspectcfgInfoRes = new ArrayList<>(materialDatas.size());
		List<DynamicObject> materialcalinfoRes = new ArrayList<>(materialDatas.size());
		List<DynamicObject> materialplaninfoRes = new ArrayList<>(materialDatas.size());
		// One use-org set per strategy kind, shared across all entries. Each new*Data call adds
		// the orgs its allocation step reports.
		Set<Long> materialinventoryinfoUseOrgIds=new HashSet<>();
				
		Set<Long> materialsalinfoUseOrgIds=new HashSet<>();
		Set<Long> materialpurchaseinfoUseOrgIds=new HashSet<>();
		Set<Long> materialmftinfoUseOrgIds=new HashSet<>();
		Set<Long> inspectcfgInfoUseOrgIds=new HashSet<>();
		Set<Long> materialcalinfoUseOrgIds=new HashSet<>();
		Set<Long> materialplaninfoUseOrgIds=new HashSet<>();
        // Filled after the loop by generateMaterialAllocationData. It stays null when no template
        // ids were collected.
        Set<Long> materialOrgSet = null;
		
		// Each new*Data method returns the set it was given. After the loop, every OrgSet variable
		// below therefore refers to the same object as the matching UseOrgIds set, holding the
		// orgs of all entries. It stays null only when the loop does not run.
		Set<Long> materialinventoryinfoOrgSet = null;			
		Set<Long> materialsalinfoOrgSet = null;
		Set<Long> materialpurchaseinfoOrgSet = null;
		Set<Long> materialmftinfoOrgSet = null;
		Set<Long> inspectcfgInfoOrgSet = null;
		Set<Long> materialcalinfoOrgSet = null;
		Set<Long> materialplaninfoOrgSet = null;
		
		// One CloneUtils instance is reused for every clone in this method and in the helpers it
		// calls.
		CloneUtils cloneUtils = new CloneUtils(false, true);
		//模板物料pk
		Set<String> materialPks = new HashSet<>(materialDatas.size());
        // The property list is read from the type of the first entry's template and applied to all
        // entries. All templates are bd_material objects loaded by the same query.
        DataEntityPropertyCollection  propertyCollection= tempMaterials.get(materialDatas.get(0).getDynamicObject("templatematerial").getPkValue()).getDynamicObjectType().getProperties();
        Set<String> propertys=null;
        // propertys keeps only names with the st_ prefix. It stays null if the type reports no
        // properties, and then the st_ override in the loop is skipped.
        if (propertyCollection !=null&&propertyCollection.size()>0) {
        	 propertys=new HashSet<>(propertyCollection.size());
			for (IDataEntityProperty property : propertyCollection) {
				if(property.getName().startsWith("st_")) {
					propertys.add(property.getName());
				}
			}
		} 
    
		//多计量
        Map<String, List<String>> multunitqueryMap=new HashMap<>(tempMultimeasureunit.size());
        // Reused for every new group in all the grouping loops below. Each new key gets a fresh
        // list, so there is no sharing between keys.
        List<String> list=null;
        for(Map.Entry<Object, DynamicObject> entry:tempMultimeasureunit.entrySet()) {
			if(multunitqueryMap.containsKey(entry.getValue().getDynamicObject("materialid").getString("id"))) {
				multunitqueryMap.get(entry.getValue().getDynamicObject("materialid").getString("id")).add(String.valueOf(entry.getKey()));
			}else {
				list=new ArrayList<>();
				list.add(String.valueOf(entry.getKey()));
				multunitqueryMap.put(entry.getValue().getDynamicObject("materialid").getString("id"), list);
			}
		}
        // Same grouping for group detail rows, keyed by the id of their material reference.
        Map<String, List<String>> groupdetailqueryMap=new HashMap<>(tempMaterialgroupdetail.size());
        for(Map.Entry<Object, DynamicObject> entry:tempMaterialgroupdetail.entrySet()) {
			if(groupdetailqueryMap.containsKey(entry.getValue().getDynamicObject("material").getString("id"))) {
				groupdetailqueryMap.get(entry.getValue().getDynamicObject("material").getString("id")).add(String.valueOf(entry.getKey()));
			}else {
				list=new ArrayList<>();
				list.add(String.valueOf(entry.getKey()));
				groupdetailqueryMap.put(entry.getValue().getDynamicObject("material").getString("id"), list);
			}
		}
        
        //实物
        Map<String, List<String>> materialinventoryinfoQueryMap=new HashMap<>(materialinventoryinfo.size());
        // Inventory records grouped by the id of their masterid reference, which is the template
        // material. The pks become strings here and are turned back into Long when the loaded map
        // is indexed.
        for(Map.Entry<Object, DynamicObject> entry:materialinventoryinfo.entrySet()) {
			if(materialinventoryinfoQueryMap.containsKey(entry.getValue().getDynamicObject("masterid").getString("id"))) {
				materialinventoryinfoQueryMap.get(entry.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(entry.getKey()));
			}else {
				list=new ArrayList<>();
				list.add(String.valueOf(entry.getKey()));
				materialinventoryinfoQueryMap.put(entry.getValue().getDynamicObject("masterid").getString("id"), list);
			}
		}
      //销售
        Map<String, List<String>> materialsalinfoQueryMap=new HashMap<>(materialsalinfo.size());
        // Same grouping for sales records.
        for(Map.Entry<Object, DynamicObject> entry:materialsalinfo.entrySet()) {
			if(materialsalinfoQueryMap.containsKey(entry.getValue().getDynamicObject("masterid").getString("id"))) {
				materialsalinfoQueryMap.get(entry.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(entry.getKey()));
			}else {
				list=new ArrayList<>();
				list.add(String.valueOf(entry.getKey()));
				materialsalinfoQueryMap.put(entry.getValue().getDynamicObject("masterid").getString("id"), list);
			}
		}
        
      //采购
        Map<String, List<String>> materialpurchaseinfoQueryMap=new HashMap<>(materialpurchaseinfo.size());
        // Same grouping for purchase records.
        for(Map.Entry<Object, DynamicObject> entry:materialpurchaseinfo.entrySet()) {
			if(materialpurchaseinfoQueryMap.containsKey(entry.getValue().getDynamicObject("masterid").getString("id"))) {
				materialpurchaseinfoQueryMap.get(entry.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(entry.getKey()));
			}else {
				list=new ArrayList<>();
				list.add(String.valueOf(entry.getKey()));
				materialpurchaseinfoQueryMap.put(entry.getValue().getDynamicObject("masterid").getString("id"), list);
			}
		}
        
      //生产
        Map<String, List<String>> materialmftinfoQueryMap=new HashMap<>(materialmftinfo.size());
        // Same grouping for manufacturing records.
        for(Map.Entry<Object, DynamicObject> entry:materialmftinfo.entrySet()) {
			if(materialmftinfoQueryMap.containsKey(entry.getValue().getDynamicObject("masterid").getString("id"))) {
				materialmftinfoQueryMap.get(entry.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(entry.getKey()));
			}else {
				list=new ArrayList<>();
				list.add(String.valueOf(entry.getKey()));
				materialmftinfoQueryMap.put(entry.getValue().getDynamicObject("masterid").getString("id"), list);
			}
		}
        //检验
        Map<String, List<String>> inspectcfgInfoQueryMap=new HashMap<>(inspectcfgInfo.size());
        // Same grouping for inspection configuration records.
        for(Map.Entry<Object, DynamicObject> entry:inspectcfgInfo.entrySet()) {
			if(inspectcfgInfoQueryMap.containsKey(entry.getValue().getDynamicObject("masterid").getString("id"))) {
				inspectcfgInfoQueryMap.get(entry.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(entry.getKey()));
			}else {
				list=new ArrayList<>();
				list.add(String.valueOf(entry.getKey()));
				inspectcfgInfoQueryMap.put(entry.getValue().getDynamicObject("masterid").getString("id"), list);
			}
		}
        
      //计量
        Map<String, List<String>> materialcalinfoQueryMap=new HashMap<>(materialcalinfo.size());
        // Same grouping for the calinfo records.
        for(Map.Entry<Object, DynamicObject> entry:materialcalinfo.entrySet()) {
			if(materialcalinfoQueryMap.containsKey(entry.getValue().getDynamicObject("masterid").getString("id"))) {
				materialcalinfoQueryMap.get(entry.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(entry.getKey()));
			}else {
				list=new ArrayList<>();
				list.add(String.valueOf(entry.getKey()));
				materialcalinfoQueryMap.put(entry.getValue().getDynamicObject("masterid").getString("id"), list);
			}
		}
        //计划
        Map<String, List<String>> materialplaninfoQueryMap=new HashMap<>(materialplaninfo.size());
        // Same grouping for plan records, which come from mpdm_materialplan.
        for(Map.Entry<Object, DynamicObject> entry:materialplaninfo.entrySet()) {
			if(materialplaninfoQueryMap.containsKey(entry.getValue().getDynamicObject("masterid").getString("id"))) {
				materialplaninfoQueryMap.get(entry.getValue().getDynamicObject("masterid").getString("id")).add(String.valueOf(entry.getKey()));
			}else {
				list=new ArrayList<>();
				list.add(String.valueOf(entry.getKey()));
				materialplaninfoQueryMap.put(entry.getValue().getDynamicObject("masterid").getString("id"), list);
			}
		}        
       
		// Number from the code rule for the current entry. An empty result sends that entry down
		// the applynumber path.
		String code=null;
		//自定义属性配置
		DynamicObject propertiesconfig=BusinessDataServiceHelper.loadSingleFromCache("bd_propertiesconfig", new QFilter[] {
				new QFilter("targetobj", "=", "bd_material"),
				new QFilter("enable", "=", "1")});
		// Only false is ever stored here. Every st_ column named in the config therefore takes the
		// bill entry's value in the loop below, while st_ properties absent from the config keep the value
		// cloned from the template.
		Map<String, Boolean> map=new HashMap<>();
		//标准属性
		Set<String> standardproperties=new HashSet<>();
		// Columns named in the config that are not st_ properties of the material type are
		// collected here. They are cleared on every new material in the loop below instead of being copied
		// from the template. If no st_ property exists, every configured column is collected.
		if (propertiesconfig != null && propertiesconfig.getDynamicObjectCollection("colsmap") != null && propertiesconfig.getDynamicObjectCollection("colsmap").size() > 0) {
			// Each colsmap row names a target column in targetobjcol. Rows with a null column are
			// ignored by both checks.
			for (DynamicObject prop : propertiesconfig.getDynamicObjectCollection("colsmap")) {
				if(prop.getString("targetobjcol")!=null) {
						// Example: st_ properties {st_a, st_b} and config columns {st_a, color}
						// give standardproperties {color} and a map entry st_a -> false. color is
						// then cleared on every new material, and st_a takes the entry's value.
						if(propertys==null||propertys.isEmpty()||!propertys.contains(prop.getString("targetobjcol"))) {
							standardproperties.add(prop.getString("targetobjcol"));
						}
				}
				// An st_ column is mapped even when the material type has no such property. The
				// override loop only walks propertys, so such a name is never applied.
				if(prop.getString("targetobjcol")!=null) {
					if(prop.getString("targetobjcol").startsWith("st_")) {
						map.put(prop.getString("targetobjcol"), false);
					}
				}
			}
		} 
		// ids[i] and materialDatas.get(i) share an index. Numbering, cloning and the related
		// records are all done per entry in this order.
		for (int i = 0; i < materialDatas.size(); i++) {
			// The template is looked up by the entry's templatematerial pk among the templates
			// loaded by the caller.
			tempMaterial=tempMaterials.get(materialDatas.get(i).getDynamicObject("templatematerial").getPkValue());
			// The new material starts as a full copy of its template. The steps below replace
			// identity, number, name, audit fields and configured columns.
			newMaterial = (DynamicObject) cloneUtils.clone(tempMaterial.getDataEntityType(), tempMaterial);
			newMaterial.set("id",ids[i]);
			newMaterial.set("masterid",ids[i]);

			// The code rule is evaluated against the template and the login org. A non-empty code
			// wins over the entry's applynumber.
			code = CodeRuleServiceHelper.getNumber("bd_material", tempMaterial, RequestContext.get().getLoginOrg());
			// Code-rule numbers are only checked against saved materials with the same number and
			// create org. The create org is the one cloned from the template.
			if (!StringUtils.isEmpty(code)) {
				DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[] { new QFilter("number", "=", code), new QFilter("createorg", "=", newMaterial.getDynamicObject("createorg").getPkValue()) });
				if(material!=null) {
					// The localized message has one %1$s slot, filled with the clashing number.
					throw new KDBizException(String.format(ResManager.loadKDString("%1$s物料编码已存在，请修改。", "TemplateMaterialHelper_0", "bd-master-business", new Object[0]), code));
				}
				newMaterial.set("number", code);
				// The bill entry id maps to the code-rule number. The caller uses it to learn what
				// each entry received.
				numberMap.put(materialDatas.get(i).getString("id"),code);
			} else {
				// The apply number typed on the bill entry is used when the code rule gives
				// nothing.
				number = materialDatas.get(i).getString("applynumber");
				DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[] { new QFilter("number", "=", number), new QFilter("createorg", "=", newMaterial.getDynamicObject("createorg").getPkValue()) });
				// Example: entries A and B both apply for "M-01". A passes and adds it to numbers,
				// and B throws here even though neither is saved yet.
				if(numbers.contains(number)||material!=null) {
					throw new KDBizException(String.format(ResManager.loadKDString("%1$s物料编码已存在，请修改。", "TemplateMaterialHelper_0", "bd-master-business", new Object[0]), number));
				}
				// Recorded only after both checks pass, so a rejected number never enters the set.
				numbers.add(number);
				newMaterial.set("number",number);
				numberMap.put(materialDatas.get(i).getString("id"),materialDatas.get(i).getString("applynumber"));
			}
			//自定义属性判断
			if(propertys!=null&&propertys.size()>0) {
				for (String property : propertys) {
					if(map.containsKey(property)) {
						if(map.get(property)) {
							newMaterial.set(property, tempMaterial.get(property));
						}else {
							//申请单带过来的值
							newMaterial.set(property, materialDatas.get(i).get(property));
						}
					}
				}
				
			}
			
			// The name always comes from the entry's materialname. Model number is copied only
			// when its localized value is non-empty; otherwise the template's model number stays.
			newMaterial.set("name", materialDatas.get(i).get("materialname"));
			if(!StringUtils.isEmpty(materialDatas.get(i).getLocaleString("modelnum").getLocaleValue())) {
				newMaterial.set("modelnum", materialDatas.get(i).get("modelnum"));
			}
			// The old number is cleared rather than carried over from the template, and the
			// approval date is set to now.
			newMaterial.set("oldnumber", null);
			newMaterial.set("approvedate", new Date());
			
			setPublicAttribute(proposer, newMaterial);
			// This runs after name and model number are assigned. A non-st_ column named in the
			// config therefore ends up null, even if it was set above.
			if(standardproperties.size()>0) {
				for (String prop : standardproperties) {
					newMaterial.set(prop, null);
				}
			}
			// Added to the save list before the related records are cloned. The order of
			// materialRs follows the entry order.
			materialRs.add(newMaterial);
			
			// Pairs the template id with ids[i], the id just given to the clone.
			// generateMaterialAllocationData copies the template's use-range rows to that id.
			materialValueVo=new MaterialValueVo(tempMaterial.getString("id"),ids[i]);
			materialPksList.add(materialValueVo);
			// Must happen before the strategy calls below. They resolve each clone's masterid
			// through this map.
			materialDynsMap.put(tempMaterial.getString("id"), newMaterial);
			materialPks.add(tempMaterial.getString("id"));
			//多计量
			newMultimeasureUnitData(tempMultimeasureunit, tempMaterial, multimeasureunitRes, cloneUtils, multunitqueryMap, newMaterial);

			//物料分组详情
			newMaterialgroupDetail(tempMaterialgroupdetail, tempMaterial, materialgroupdetailRes, cloneUtils, groupdetailqueryMap,newMaterial);
			//实物数据
			materialinventoryinfoOrgSet=newMaterialinventoryinfoData(materialinventoryinfo, materialDynsMap, tempMaterial, materialinventoryinfoRes, cloneUtils, materialinventoryinfoQueryMap, proposer, materialinventoryinfoUseOrgIds);
			// The strategy helpers clone records for this entry and already insert their use-range
			// rows by SQL, inside this loop. The cloned records themselves are saved only after
			// the loop.
			materialsalinfoOrgSet=newMaterialsalinfoData(materialsalinfo, materialDynsMap, tempMaterial, materialsalinfoRes, cloneUtils, materialsalinfoQueryMap, proposer, materialsalinfoUseOrgIds);
			//采购
			materialpurchaseinfoOrgSet=newMaterialpurchaseinfoData(materialpurchaseinfo, materialDynsMap, tempMaterial, materialpurchaseinfoRes, cloneUtils, materialpurchaseinfoQueryMap, proposer, materialpurchaseinfoUseOrgIds);
            //生产
			materialmftinfoOrgSet=newMaterialmftinfoData(materialmftinfo, materialDynsMap, tempMaterial, materialmftinfoRes, cloneUtils, materialmftinfoQueryMap, proposer, materialmftinfoUseOrgIds);
			//检验
			inspectcfgInfoOrgSet=newInspectcfgInfoData(inspectcfgInfo, materialDynsMap, tempMaterial, inspectcfgInfoRes, cloneUtils, inspectcfgInfoQueryMap, proposer, inspectcfgInfoUseOrgIds);
			
			//计量
			materialcalinfoOrgSet=newMaterialcalInfoData(materialcalinfo, materialDynsMap, tempMaterial, materialcalinfoRes, cloneUtils, materialcalinfoQueryMap, proposer, materialcalinfoUseOrgIds);
			//计划
			materialplaninfoOrgSet=newMaterialplaninfoData(materialplaninfo, materialDynsMap, tempMaterial, materialplaninfoRes, cloneUtils, materialplaninfoQueryMap, proposer, materialplaninfoUseOrgIds);
				
		}

		// Use-range rows for the new materials are inserted before SaveServiceHelper.save runs,
		// in the caller's transaction when it holds one. A failure is logged and rethrown.
		try {
			//生成物料使用范围数据
			materialOrgSet = generateMaterialAllocationData(materialPks, materialPksList);
            // Comma-joined ids of the new materials, for example "101,102,103", with no trailing
            // comma. executeUtableData builds its statement from this list.
            StringBuffer dataIds=new StringBuffer();
			for (int i = 0; i < materialRs.size(); i++) {
				// The last id is appended without a separator so the list can be placed straight
				// into SQL text.
				if(i==materialRs.size()-1) {
					dataIds.append(materialRs.get(i).getLong("id"));
				}else {
					dataIds.append(materialRs.get(i).getLong("id")).append(",");
				}
			}
			if (materialRs.size() > 0) {
				// The materials are saved before any dependent row. Their use-range rows were
				// already inserted by generateMaterialAllocationData just above.
				SaveServiceHelper.save(materialRs.toArray(new DynamicObject[materialRs.size()]));
				// The add-new handler runs on the same array once the save has returned.
				BaseDataServiceHelper.baseDataAddnewHandler(materialRs.toArray(new DynamicObject[materialRs.size()]));
				// The use-range table statement runs only when the allocation step found use orgs.
				if (materialOrgSet != null && materialOrgSet.size() > 0) {
					// The usereg, _u and exc table names for materials. Any orgs are applied
					// against the ids in dataIds.
					executeUtableData(materialOrgSet, dataIds,"T_BD_MATERIALUSEREG","T_BD_MATERIAL_U","T_BD_MATERIALEXC",DBRoute.basedata);
				}
			}
		} catch (Exception e) {
			// The exception is logged and then rethrown. Callers see the same failure and nothing
			// after this block runs.
			log.error("materialallocationdata fail:" + new Throwable(e));
			throw e;
		}
		
		// Multi-unit and group detail clones reference the new materials, so they are saved after
		// them. Neither kind gets a use-range step.
		if (multimeasureunitRes.size() > 0) {
			SaveServiceHelper.save(multimeasureunitRes.toArray(new DynamicObject[multimeasureunitRes.size()]));
		}
		// Saved only when the templates had group detail rows.
		if (materialgroupdetailRes.size() > 0) {
			SaveServiceHelper.save(materialgroupdetailRes.toArray(new DynamicObject[materialgroupdetailRes.size()]));
		}
		
		//实物
		if (materialinventoryinfoRes.size() > 0) {
			// Each strategy kind builds its own id list from its saved clones, in the same
			// comma-joined form as for the materials.
			StringBuffer dataIds=new StringBuffer();
			for (int i = 0; i < materialinventoryinfoRes.size(); i++) {
				if(i==materialinventoryinfoRes.size()-1) {
					dataIds.append(materialinventoryinfoRes.get(i).getLong("id"));
				}else {
					dataIds.append(materialinventoryinfoRes.get(i).getLong("id")).append(",");
				}
			}
			// Order per kind: save, add-new handler, then the use-range table statement with the
			// orgs gathered over all entries.
			SaveServiceHelper.save(materialinventoryinfoRes.toArray(new DynamicObject[materialinventoryinfoRes.size()]));
			BaseDataServiceHelper.baseDataAddnewHandler(materialinventoryinfoRes.toArray(new DynamicObject[materialinventoryinfoRes.size()]));
			if (materialinventoryinfoOrgSet != null && materialinventoryinfoOrgSet.size() > 0) {
				// The inventory table triple. The orgs come from every entry's inventory
				// allocation.
				executeUtableData(materialinventoryinfoOrgSet, dataIds,"T_BD_MATERIALINVINFOUSEREG","T_BD_MATERIALINVINFO_U","T_BD_MATERIALINVINFOEXC",DBRoute.basedata);
			}
			
		}
		//销售
		if (materialsalinfoRes.size() > 0) {
			// Sales block, with the same save, handler and use-range order as inventory.
			StringBuffer dataIds=new StringBuffer();
			for (int i = 0; i < materialsalinfoRes.size(); i++) {
				if(i==materialsalinfoRes.size()-1) {
					dataIds.append(materialsalinfoRes.get(i).getLong("id"));
				}else {
					dataIds.append(materialsalinfoRes.get(i).getLong("id")).append(",");
				}
			}
			// Save and add-new handler for the sales clones.
			SaveServiceHelper.save(materialsalinfoRes.toArray(new DynamicObject[materialsalinfoRes.size()]));
			BaseDataServiceHelper.baseDataAddnewHandler(materialsalinfoRes.toArray(new DynamicObject[materialsalinfoRes.size()]));
			if (materialsalinfoOrgSet != null && materialsalinfoOrgSet.size() > 0) {
				// The sales table triple, on basedata.
				executeUtableData(materialsalinfoOrgSet, dataIds,"T_BD_MATERIALSALINFOUSEREG","T_BD_MATERIALSALINFO_U","T_BD_MATERIALSALINFOEXC",DBRoute.basedata);
			}
			
		}
		//采购
		if (materialpurchaseinfoRes.size() > 0) {
			// Purchase block, in the same order.
			StringBuffer dataIds=new StringBuffer();
			for (int i = 0; i < materialpurchaseinfoRes.size(); i++) {
				if(i==materialpurchaseinfoRes.size()-1) {
					dataIds.append(materialpurchaseinfoRes.get(i).getLong("id"));
				}else {
					dataIds.append(materialpurchaseinfoRes.get(i).getLong("id")).append(",");
				}
			}
			// Save and add-new handler for the purchase clones.
			SaveServiceHelper.save(materialpurchaseinfoRes.toArray(new DynamicObject[materialpurchaseinfoRes.size()]));
			BaseDataServiceHelper.baseDataAddnewHandler(materialpurchaseinfoRes.toArray(new DynamicObject[materialpurchaseinfoRes.size()]));
			if (materialpurchaseinfoOrgSet != null && materialpurchaseinfoOrgSet.size() > 0) {
				// The purchase table triple, on basedata.
				executeUtableData(materialpurchaseinfoOrgSet, dataIds,"T_BD_MATERIALPURINFOUSEREG","T_BD_MATERIALPURINFO_U","T_BD_MATERIALPURINFOEXC",DBRoute.basedata);
			}
			
		}
		//生产
		if (materialmftinfoRes.size() > 0) {
			// Manufacturing block, in the same order.
			StringBuffer dataIds=new StringBuffer();
			for (int i = 0; i < materialmftinfoRes.size(); i++) {
				if(i==materialmftinfoRes.size()-1) {
					dataIds.append(materialmftinfoRes.get(i).getLong("id"));
				}else {
					dataIds.append(materialmftinfoRes.get(i).getLong("id")).append(",");
				}
			}
			// Save and add-new handler for the manufacturing clones.
			SaveServiceHelper.save(materialmftinfoRes.toArray(new DynamicObject[materialmftinfoRes.size()]));
			BaseDataServiceHelper.baseDataAddnewHandler(materialmftinfoRes.toArray(new DynamicObject[materialmftinfoRes.size()]));
			if (materialmftinfoOrgSet != null && materialmftinfoOrgSet.size() > 0) {
				// The manufacturing table triple, on basedata.
				executeUtableData(materialmftinfoOrgSet, dataIds,"T_BD_MATERIALMFTINFOUSEREG","T_BD_MATERIALMFTINFO_U","T_BD_MATERIALMFTINFOEXC",DBRoute.basedata);
			}
		}
		//检验
		if (inspectcfgInfoRes.size() > 0) {
			// Inspection configuration block, in the same order.
			StringBuffer dataIds=new StringBuffer();
			for (int i = 0; i < inspectcfgInfoRes.size(); i++) {
				if(i==inspectcfgInfoRes.size()-1) {
					dataIds.append(inspectcfgInfoRes.get(i).getLong("id"));
				}else {
					dataIds.append(inspectcfgInfoRes.get(i).getLong("id")).append(",");
				}
			}
			// Save and add-new handler for the inspection configuration clones.
			SaveServiceHelper.save(inspectcfgInfoRes.toArray(new DynamicObject[inspectcfgInfoRes.size()]));
			BaseDataServiceHelper.baseDataAddnewHandler(inspectcfgInfoRes.toArray(new DynamicObject[inspectcfgInfoRes.size()]));
			if (inspectcfgInfoOrgSet != null && inspectcfgInfoOrgSet.size() > 0) {
				// The inspection configuration table triple, on basedata.
				executeUtableData(inspectcfgInfoOrgSet, dataIds,"T_BD_INSPECT_CFGUSEREG","T_BD_INSPECT_CFG_U","T_BD_INSPECT_CFGEXC",DBRoute.basedata);
			}
		}
		
		//计量
		if (materialcalinfoRes.size() > 0) {
			// Calinfo block, in the same order.
			StringBuffer dataIds=new StringBuffer();
			for (int i = 0; i < materialcalinfoRes.size(); i++) {
				if(i==materialcalinfoRes.size()-1) {
					dataIds.append(materialcalinfoRes.get(i).getLong("id"));
				}else {
					dataIds.append(materialcalinfoRes.get(i).getLong("id")).append(",");
				}
			}
			// Save and add-new handler for the calinfo clones.
			SaveServiceHelper.save(materialcalinfoRes.toArray(new DynamicObject[materialcalinfoRes.size()]));
			BaseDataServiceHelper.baseDataAddnewHandler(materialcalinfoRes.toArray(new DynamicObject[materialcalinfoRes.size()]));
			if (materialcalinfoOrgSet != null && materialcalinfoOrgSet.size() > 0) {
				// The calinfo table triple, on basedata.
				executeUtableData(materialcalinfoOrgSet, dataIds,"T_BD_MATERIALCALINFOUSEREG","T_BD_MATERIALCALINFO_U","T_BD_MATERIALCALINFOEXC",DBRoute.basedata);
			}
		}
		//计划
		if (materialplaninfoRes.size() > 0) {
			// Plan block, in the same order as the other kinds.
			StringBuffer dataIds=new StringBuffer();
			for (int i = 0; i < materialplaninfoRes.size(); i++) {
				if(i==materialplaninfoRes.size()-1) {
					dataIds.append(materialplaninfoRes.get(i).getLong("id"));
				}else {
					dataIds.append(materialplaninfoRes.get(i).getLong("id")).append(",");
				}
			}
			// Save and add-new handler for the plan clones.
			SaveServiceHelper.save(materialplaninfoRes.toArray(new DynamicObject[materialplaninfoRes.size()]));
			BaseDataServiceHelper.baseDataAddnewHandler(materialplaninfoRes.toArray(new DynamicObject[materialplaninfoRes.size()]));
			if (materialplaninfoOrgSet != null && materialplaninfoOrgSet.size() > 0) {
				// Plan tables live on the scm route, matching where
				// generateMaterialplaninfoAllocationData read and wrote their use-range rows.
				executeUtableData(materialplaninfoOrgSet, dataIds,"T_MPDM_MATERIALPLANUSEREG","T_MPDM_MATERIALPLAN_U","T_MPDM_MATERIALPLANEXC",DBRoute.of("scm"));
			}
		}

}

	/**
	 * Runs one statement, built by TemplateMaterialUtil.getUseRangeTable from the id list and
	 * three table names, as a batch with one parameter row per use org. Each row binds the org id
	 * three times, once for each of the statement's parameters. With two orgs the statement runs
	 * twice.
	 */
	private void executeUtableData(Set<Long> materialinfoOrgSet, StringBuffer dataIds,
			String table_usereg,String table_u,String table_exc,DBRoute dbRoute) {
		// One Object[] per org. The SqlParameter array is stored as the row's values.
		List<Object[]> sqlparams=new ArrayList<>(materialinfoOrgSet.size());
		SqlParameter[] sqlParams =null;
		// A fresh array is built for each org, so the batch rows do not share one array.
		for (Long useOrgId : materialinfoOrgSet) {
			sqlParams=new SqlParameter[3];
			sqlParams[0]=new SqlParameter("FUSEORGID",Types.BIGINT, useOrgId);
			sqlParams[1]=new SqlParameter("FUSEORGID",Types.BIGINT, useOrgId);
			sqlParams[2]=new SqlParameter("FUSEORGID",Types.BIGINT, useOrgId);
			sqlparams.add(sqlParams);
		}
		if(sqlparams!=null&&sqlparams.size()>0) {
			// The ids are placed into the SQL text, while the org is the only bound value.
			String sql=TemplateMaterialUtil.getUseRangeTable(dataIds.toString(),table_usereg,table_u,table_exc);
	        // Runs on the route passed in: basedata for most kinds, scm for plan records.
	        DbUtil.executeBatch(dbRoute, sql, sqlparams);
		}
	}

	/**
	 * Stamps create and modify time with the current time and sets creator and modifier to the
	 * proposer. The two Date objects are created separately and can differ by a few milliseconds.
	 */
	private void setPublicAttribute(String proposer, DynamicObject object) {
		object.set("createtime", new Date());
		object.set("modifytime", new Date());
		// A new bos_user object with only its id set. Creator and modifier share this one
		// instance.
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", proposer);
		object.set("creator", user);
		object.set("modifier", user);
	}

	/**
	 * Clones every plan record of the template and points each clone's masterid at the new
	 * material from materialDynsMap. Adds the use orgs from the allocation step to the passed-in
	 * set, which gathers them over all entries, and returns it. The set is unchanged when there
	 * are no records. A failure of that step is logged and rethrown.
	 */
	private Set<Long> newMaterialplaninfoData(Map<Object, DynamicObject> materialplaninfo,
			Map<String, DynamicObject> materialDynsMap, DynamicObject tempMaterial,
			List<DynamicObject> materialplaninfoRes, CloneUtils cloneUtils,
			Map<String, List<String>> materialplaninfoQueryMap, String proposer,Set<Long> materialplaninfoUseOrgIds) {
		//计划
		DynamicObject materialplaninfoObjDyn=null;
		// Template plan record pks for this entry's template. The method does nothing when the
		// template has none.
		List<String> materialplaninfoDynList = materialplaninfoQueryMap.get(tempMaterial.getString("id"));
		DynamicObject materialplaninfoObj=null;
		if(materialplaninfoDynList!=null&&materialplaninfoDynList.size()>0) {
			// Key is the template record id followed by its create org id, with no separator. The
			// value is the new record id as a string. Example: record "700" from org "1" gives key
			// "7001" -> "9001". The allocation step uses this map to translate template rows to
			// new ids.
			Map<String,String > materialplaninfoMap=new HashMap<>(materialplaninfoDynList.size());
			// Distinct template record ids, used as the in-list of the use-range queries.
			Set<String> materialplaninfoTempPks = new HashSet<>(materialplaninfoDynList.size());
			// 主键
			long[] materialplaninfoPks = DbUtil.genLongIds("T_MPDM_MATERIALPLAN", materialplaninfoDynList.size());
			int materialplaninfoCount=0;
			// If the entity's master id property has another name, the code writes the clone's own
			// new id to it.
			String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("mpdm_materialplan");
			for(String materialplan : materialplaninfoDynList) {
				// The string pk is turned back into a Long to index the map loaded by the caller.
				materialplaninfoObj=materialplaninfo.get(Long.valueOf(materialplan));
			
				
				materialplaninfoObjDyn=(DynamicObject) cloneUtils.clone(materialplaninfoObj.getDataEntityType(), materialplaninfoObj);
				// masterid is pointed at the new material for this entry, looked up through the
				// template id in materialDynsMap.
				materialplaninfoObjDyn.set("masterid", materialDynsMap.get(materialplaninfoObj.getDynamicObject("masterid").getString("id")));
				// The fresh id replaces the one copied from the template record.
				materialplaninfoObjDyn.set("id", materialplaninfoPks[materialplaninfoCount]);
				if(!"masterid".equals(masterIdPropName)) {
					materialplaninfoObjDyn.set(masterIdPropName, materialplaninfoPks[materialplaninfoCount]);
				}
				// Plan records get creator and times but no audit time, unlike the other strategy
				// kinds.
				setPublicAttribute(proposer, materialplaninfoObjDyn);
				materialplaninfoRes.add(materialplaninfoObjDyn);
				//使用范围数据
				materialplaninfoTempPks.add(materialplaninfoObj.getString("id"));
				// The map key is built from the template record, and the value uses the same
				// counter as the id set just above.
				materialplaninfoMap.put(materialplaninfoObj.getString("id")+materialplaninfoObj.getDynamicObject("createorg").getString("id"), String.valueOf(materialplaninfoPks[materialplaninfoCount]));
				materialplaninfoCount++;
				
			}
			
			//使用范围数据
			if(materialplaninfoTempPks.size()>0&&materialplaninfoMap.size()>0) {
				try {
					// The allocation step returns a non-null set whenever it gets template ids,
					// which this condition ensures.
					materialplaninfoUseOrgIds.addAll(generateMaterialplaninfoAllocationData(materialplaninfoTempPks, materialplaninfoMap));
				} catch (Exception e) {
					log.error("generateMaterialplaninfoAllocationData fail:" + new Throwable(e));
					throw e;
				}
			}
		}
		// The same set that was passed in, now also holding this entry's plan use orgs.
		return materialplaninfoUseOrgIds;
	}

	/**
	 * Same steps as newMaterialplaninfoData for calinfo records: clone each one, point its
	 * masterid at the new material, give it a new id, and insert its use-range rows at once. It
	 * also stamps audittime. It returns the shared use-org set it was given.
	 */
	private Set<Long> newMaterialcalInfoData(Map<Object, DynamicObject> materialcalinfo,Map<String, DynamicObject> materialDynsMap, 
			DynamicObject tempMaterial,
			List<DynamicObject> materialcalinfoRes, CloneUtils cloneUtils,
			Map<String, List<String>> materialcalinfoQueryMap, String proposer, Set<Long> materialcalinfoUseOrgIds) {
		//计量
		DynamicObject materialcalinfoObjDyn=null;
		// Template calinfo record pks. A null or empty list skips the whole body.
		List<String> materialcalinfoDynList = materialcalinfoQueryMap.get(tempMaterial.getString("id"));
		DynamicObject materialcalinfoObj=null;
		if(materialcalinfoDynList!=null&&materialcalinfoDynList.size()>0) {
			// Key is template record id plus create org id. The value is the new id as a string,
			// read by generateMaterialcalinfoAllocationData.
			Map<String,String > materialcalinfoMap=new HashMap<>(materialcalinfoDynList.size());
			Set<String> materialcalinfoTempPks = new HashSet<>(materialcalinfoDynList.size());
			// 主键
			long[] materialcalinfoPks = DbUtil.genLongIds("T_BD_MATERIALCALINFO", materialcalinfoDynList.size());
			int materialcalinfoCount=0;
			// The master id property name of bd_materialcalinfo. A name other than "masterid" gets
			// the clone's own new id.
			String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_materialcalinfo");
			for(String materialcal : materialcalinfoDynList) {
				materialcalinfoObj=materialcalinfo.get(Long.valueOf(materialcal));
			
				
				materialcalinfoObjDyn=(DynamicObject) cloneUtils.clone(materialcalinfoObj.getDataEntityType(), materialcalinfoObj);
				// The clone's masterid becomes the new material cloned for this entry.
				materialcalinfoObjDyn.set("masterid", materialDynsMap.get(materialcalinfoObj.getDynamicObject("masterid").getString("id")));
				materialcalinfoObjDyn.set("id", materialcalinfoPks[materialcalinfoCount]);
				if(!"masterid".equals(masterIdPropName)) {
					materialcalinfoObjDyn.set(masterIdPropName, materialcalinfoPks[materialcalinfoCount]);
				}
				setPublicAttribute(proposer, materialcalinfoObjDyn);
				// The audit time is set to now, after the creator fields.
				materialcalinfoObjDyn.set("audittime",new Date());
				materialcalinfoRes.add(materialcalinfoObjDyn);
				//使用范围数据
				materialcalinfoTempPks.add(materialcalinfoObj.getString("id"));
				// Uses the same counter as the id set at the top of the loop, so key and new id
				// belong to one record.
				materialcalinfoMap.put(materialcalinfoObj.getString("id")+materialcalinfoObj.getDynamicObject("createorg").getString("id"), String.valueOf(materialcalinfoPks[materialcalinfoCount]));
				materialcalinfoCount++;
				
			}
			
			//使用范围数据
			if(materialcalinfoTempPks.size()>0&&materialcalinfoMap.size()>0) {
				try {
					// Orgs found for these records are merged into the set shared across all
					// entries.
					materialcalinfoUseOrgIds.addAll(generateMaterialcalinfoAllocationData(materialcalinfoTempPks, materialcalinfoMap));
				} catch (Exception e) {
					log.error("generateMaterialcalinfoAllocationData fail:" + new Throwable(e));
					throw e;
				}
			}
		}
		// The shared set, unchanged if the template has no calinfo records.
		return materialcalinfoUseOrgIds;
	}

	/**
	 * Same steps for inspection configuration records. The only difference is that the audit date
	 * is written to auditdate instead of audittime.
	 */
	private Set<Long> newInspectcfgInfoData(Map<Object, DynamicObject> inspectcfgInfo,Map<String, DynamicObject> materialDynsMap, 
			DynamicObject tempMaterial,
			List<DynamicObject> inspectcfgInfoRes, CloneUtils cloneUtils,
			Map<String, List<String>> inspectcfgInfoQueryMap, String proposer, Set<Long> inspectcfgInfoUseOrgIds) {
		//检验
		DynamicObject inspectcfgObjDyn=null;
		// Template inspection configuration record pks, grouped earlier by masterid.
		List<String> inspectcfgInfoDynList = inspectcfgInfoQueryMap.get(tempMaterial.getString("id"));
		DynamicObject inspectcfgObj=null;
		if(inspectcfgInfoDynList!=null&&inspectcfgInfoDynList.size()>0) {
			// Template id plus create org id mapped to the new id string.
			Map<String,String > inspectcfgInfoMap=new HashMap<>(inspectcfgInfoDynList.size());
			Set<String> inspectcfgInfoTempPks = new HashSet<>(inspectcfgInfoDynList.size());
			// 主键
			long[] inspectcfgInfoPks = DbUtil.genLongIds("T_BD_INSPECT_CFG", inspectcfgInfoDynList.size());
			int inspectcfgInfoCount=0;
			// The master id property name of bd_inspect_cfg.
			String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_inspect_cfg");
			for(String inspectcfg : inspectcfgInfoDynList) {
				inspectcfgObj=inspectcfgInfo.get(Long.valueOf(inspectcfg));
			
				
				inspectcfgObjDyn=(DynamicObject) cloneUtils.clone(inspectcfgObj.getDataEntityType(), inspectcfgObj);
				// Points the clone at the new material through materialDynsMap.
				inspectcfgObjDyn.set("masterid", materialDynsMap.get(inspectcfgObj.getDynamicObject("masterid").getString("id")));
				inspectcfgObjDyn.set("id", inspectcfgInfoPks[inspectcfgInfoCount]);
				if(!"masterid".equals(masterIdPropName)) {
					inspectcfgObjDyn.set(masterIdPropName, inspectcfgInfoPks[inspectcfgInfoCount]);
				}
				setPublicAttribute(proposer, inspectcfgObjDyn);
				// This kind stamps auditdate.
				inspectcfgObjDyn.set("auditdate",new Date());
				inspectcfgInfoRes.add(inspectcfgObjDyn);
				//使用范围数据
				inspectcfgInfoTempPks.add(inspectcfgObj.getString("id"));
				// The map entry for the record cloned in this iteration.
				inspectcfgInfoMap.put(inspectcfgObj.getString("id")+inspectcfgObj.getDynamicObject("createorg").getString("id"), String.valueOf(inspectcfgInfoPks[inspectcfgInfoCount]));
				inspectcfgInfoCount++;
				
			}
			
			//使用范围数据
			if(inspectcfgInfoTempPks.size()>0&&inspectcfgInfoMap.size()>0) {
				try {
					// The inspection use orgs are added to the shared set.
					inspectcfgInfoUseOrgIds.addAll(generateInspectcfgAllocationData(inspectcfgInfoTempPks, inspectcfgInfoMap));
				} catch (Exception e) {
					log.error("generateInspectcfgAllocationData fail:" + new Throwable(e));
					throw e;
				}
			}
		}
		// The shared set, unchanged when there were no records.
		return inspectcfgInfoUseOrgIds;
	}

	/**
	 * Same steps for manufacturing records, with audittime stamped. The allocation step for this
	 * kind is generateMaterialmftinfoAllocationData.
	 */
	private Set<Long> newMaterialmftinfoData(Map<Object, DynamicObject> materialmftinfo,Map<String, DynamicObject> materialDynsMap, 
			DynamicObject tempMaterial,
			List<DynamicObject> materialmftinfoRes, CloneUtils cloneUtils,
			Map<String, List<String>> materialmftinfoQueryMap, String proposer, Set<Long> materialmftinfoUseOrgIds) {
		//生产
		DynamicObject materialmftinfoObjDyn=null;
		// Template manufacturing record pks for this template.
		List<String> materialmftinfoDynList = materialmftinfoQueryMap.get(tempMaterial.getString("id"));
		DynamicObject materialmftinfoObj=null;
		if(materialmftinfoDynList!=null&&materialmftinfoDynList.size()>0) {
			// Template id plus create org id mapped to the new id string.
			Map<String,String > materialmftinfoMap=new HashMap<>(materialmftinfoDynList.size());
			Set<String> materialmftinfoTempPks = new HashSet<>(materialmftinfoDynList.size());
			// 主键
			long[] materialmftinfoPks = DbUtil.genLongIds("T_BD_MATERIALMFTINFO", materialmftinfoDynList.size());
			int materialmftinfoCount=0;
			// The master id property name of bd_materialmftinfo.
			String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_materialmftinfo");
			for(String materialmft : materialmftinfoDynList) {
				materialmftinfoObj=materialmftinfo.get(Long.valueOf(materialmft));
			
				
				materialmftinfoObjDyn=(DynamicObject) cloneUtils.clone(materialmftinfoObj.getDataEntityType(), materialmftinfoObj);
				// The clone's masterid becomes the new material for this entry.
				materialmftinfoObjDyn.set("masterid", materialDynsMap.get(materialmftinfoObj.getDynamicObject("masterid").getString("id")));
				materialmftinfoObjDyn.set("id", materialmftinfoPks[materialmftinfoCount]);
				if(!"masterid".equals(masterIdPropName)) {
					materialmftinfoObjDyn.set(masterIdPropName, materialmftinfoPks[materialmftinfoCount]);
				}
				setPublicAttribute(proposer, materialmftinfoObjDyn);
				// The audit time is stamped with the current time.
				materialmftinfoObjDyn.set("audittime",new Date());
				materialmftinfoRes.add(materialmftinfoObjDyn);
				//使用范围数据
				materialmftinfoTempPks.add(materialmftinfoObj.getString("id"));
				// The key and value for this record's use-range translation.
				materialmftinfoMap.put(materialmftinfoObj.getString("id")+materialmftinfoObj.getDynamicObject("createorg").getString("id"), String.valueOf(materialmftinfoPks[materialmftinfoCount]));
				materialmftinfoCount++;
				
			}
			
			//使用范围数据
			if(materialmftinfoTempPks.size()>0&&materialmftinfoMap.size()>0) {
				try {
					// Manufacturing use orgs are merged into the shared set.
					materialmftinfoUseOrgIds.addAll(generateMaterialmftinfoAllocationData(materialmftinfoTempPks, materialmftinfoMap));
				} catch (Exception e) {
					log.error("generateMaterialmftinfoAllocationData fail:" + new Throwable(e));
					throw e;
				}
			}
		}
		// The shared set, unchanged when there were no records.
		return materialmftinfoUseOrgIds;
	}

	/**
	 * Same steps for purchase records, with audittime stamped.
	 * generateMaterialpurchaseAllocationData inserts the use-range rows for them.
	 */
	private Set<Long> newMaterialpurchaseinfoData(Map<Object, DynamicObject> materialpurchaseinfo,Map<String, DynamicObject> materialDynsMap, 
			DynamicObject tempMaterial,
			List<DynamicObject> materialpurchaseinfoRes, CloneUtils cloneUtils,
			Map<String, List<String>> materialpurchaseinfoQueryMap, String proposer, Set<Long> materialpurchaseinfoUseOrgIds) {
		DynamicObject materialpurchaseinfoDyn=null;
		// Template purchase record pks for this template.
		List<String> materialpurchaseinfoDynList = materialpurchaseinfoQueryMap.get(tempMaterial.getString("id"));
		DynamicObject purchaseObj=null;
		if(materialpurchaseinfoDynList!=null&&materialpurchaseinfoDynList.size()>0) {
			// Template id plus create org id mapped to the new id string.
			Map<String,String > materialpurchaseMap=new HashMap<>(materialpurchaseinfoDynList.size());
			Set<String> materialpurchaseinfoPks = new HashSet<>(materialpurchaseinfoDynList.size());
			// 主键
			long[] materialpurchasePks = DbUtil.genLongIds("T_BD_MATERIALPURINFO", materialpurchaseinfoDynList.size());
			int materialpurchaseCount=0;
			// The master id property name of bd_materialpurchaseinfo.
			String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_materialpurchaseinfo");
			for(String materialpurchase : materialpurchaseinfoDynList) {
				purchaseObj=materialpurchaseinfo.get(Long.valueOf(materialpurchase));
			
				
				materialpurchaseinfoDyn=(DynamicObject) cloneUtils.clone(purchaseObj.getDataEntityType(), purchaseObj);
				// Points the clone at the new material through materialDynsMap.
				materialpurchaseinfoDyn.set("masterid", materialDynsMap.get(purchaseObj.getDynamicObject("masterid").getString("id")));
				materialpurchaseinfoDyn.set("id", materialpurchasePks[materialpurchaseCount]);
				if(!"masterid".equals(masterIdPropName)) {
					materialpurchaseinfoDyn.set(masterIdPropName, materialpurchasePks[materialpurchaseCount]);
				}
				setPublicAttribute(proposer, materialpurchaseinfoDyn);
				// The audit time is stamped with the current time.
				materialpurchaseinfoDyn.set("audittime",new Date());
				materialpurchaseinfoRes.add(materialpurchaseinfoDyn);
				//使用范围数据
				materialpurchaseinfoPks.add(purchaseObj.getString("id"));
				// The use-range translation entry for this record.
				materialpurchaseMap.put(purchaseObj.getString("id")+purchaseObj.getDynamicObject("createorg").getString("id"), String.valueOf(materialpurchasePks[materialpurchaseCount]));
				materialpurchaseCount++;
				
			}
			
			//使用范围数据
			if(materialpurchaseinfoPks.size()>0&&materialpurchaseMap.size()>0) {
				try {
					// Purchase use orgs are merged into the shared set.
					materialpurchaseinfoUseOrgIds.addAll(generateMaterialpurchaseAllocationData(materialpurchaseinfoPks, materialpurchaseMap));
				} catch (Exception e) {
					log.error("materialpurchaseinfoallocationdata fail:" + new Throwable(e));
					throw e;
				}
			}
		
		}
		// The shared set, unchanged when there were no records.
		return materialpurchaseinfoUseOrgIds;
	}

	/**
	 * Same steps for sales records, with audittime stamped. The use-range rows come from
	 * generateMaterialsalAllocationData.
	 */
	private Set<Long> newMaterialsalinfoData(Map<Object, DynamicObject> materialsalinfo,Map<String, DynamicObject> materialDynsMap, 
			DynamicObject tempMaterial,
			List<DynamicObject> materialsalinfoRes, CloneUtils cloneUtils,
			Map<String, List<String>> materialsalinfoQueryMap, String proposer, Set<Long> materialsalinfoUseOrgIds) {
		DynamicObject materialsalinfoDyn=null;
		// Template sales record pks for this template.
		List<String> materialsalinfoDynList = materialsalinfoQueryMap.get(tempMaterial.getString("id"));
		DynamicObject saleInfoObj=null;
		if(materialsalinfoDynList!=null&&materialsalinfoDynList.size()>0) {
			// Template id plus create org id mapped to the new id string.
			Map<String,String > materialsalMap=new HashMap<>(materialsalinfoDynList.size());
			Set<String> materialsalinfoPks = new HashSet<>(materialsalinfoDynList.size());
			int materialsalCount=0;
			// New ids from the T_BD_MATERIALSALINFO sequence, one per record.
			long[] materialsalPks = DbUtil.genLongIds("T_BD_MATERIALSALINFO", materialsalinfoDynList.size());
			// The master id property name of bd_materialsalinfo.
			String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_materialsalinfo");
			for(String saleInfo : materialsalinfoDynList) {
				saleInfoObj=materialsalinfo.get(Long.valueOf(saleInfo));
			
				
				materialsalinfoDyn=(DynamicObject) cloneUtils.clone(saleInfoObj.getDataEntityType(), saleInfoObj);
				// The clone's masterid becomes the new material for this entry.
				materialsalinfoDyn.set("masterid", materialDynsMap.get(saleInfoObj.getDynamicObject("masterid").getString("id")));
				materialsalinfoDyn.set("id", materialsalPks[materialsalCount]);
				if(!"masterid".equals(masterIdPropName)) {
					materialsalinfoDyn.set(masterIdPropName, materialsalPks[materialsalCount]);
				}
				setPublicAttribute(proposer, materialsalinfoDyn);
				// The audit time is stamped with the current time.
				materialsalinfoDyn.set("audittime",new Date());
				materialsalinfoRes.add(materialsalinfoDyn);
				//使用范围数据
				materialsalinfoPks.add(saleInfoObj.getString("id"));
				// The use-range translation entry for this record.
				materialsalMap.put(saleInfoObj.getString("id")+saleInfoObj.getDynamicObject("createorg").getString("id"), String.valueOf(materialsalPks[materialsalCount]));
				materialsalCount++;
				
			}
			
			//使用范围数据
			if(materialsalinfoPks.size()>0&&materialsalMap.size()>0) {
				try {
					// Sales use orgs are merged into the shared set.
					materialsalinfoUseOrgIds.addAll(generateMaterialsalAllocationData(materialsalinfoPks, materialsalMap));
				} catch (Exception e) {
					log.error("materialsalinfoallocationdata fail:" + new Throwable(e));
					throw e;
				}
			}
		}
		// The shared set, unchanged when there were no records.
		return materialsalinfoUseOrgIds;
	}
	/**
	 * Same steps for inventory records, with audittime stamped. The use-range rows come from
	 * generateMatlinventoryAllocationData.
	 */
	private Set<Long> newMaterialinventoryinfoData(Map<Object, DynamicObject> materialinventoryinfo,
			Map<String, DynamicObject> materialDynsMap, DynamicObject tempMaterial,
			List<DynamicObject> materialinventoryinfoRes, CloneUtils cloneUtils,
			Map<String, List<String>> materialinventoryinfoQueryMap, String proposer,
			Set<Long> materialinventoryinfoUseOrgIds) {
		DynamicObject materialinventoryinfoDyn=null;
		// Template inventory record pks for this template.
		List<String> materialinventoryinfoDynList = materialinventoryinfoQueryMap.get(tempMaterial.getString("id"));
		DynamicObject inventoryObj=null;
		if(materialinventoryinfoDynList!=null&&materialinventoryinfoDynList.size()>0) {
			// Template id plus create org id mapped to the new id string.
			Map<String,String > materialinventoryMap=new HashMap<>(materialinventoryinfoDynList.size());
			Set<String> materialinventoryinfoPks = new HashSet<>(materialinventoryinfoDynList.size());
			int materialinventoryCount=0;
			// New ids from the T_BD_MATERIALINVINFO sequence.
			long[] materialinventoryPks = DbUtil.genLongIds("T_BD_MATERIALINVINFO", materialinventoryinfoDynList.size());
			// The master id property name of bd_materialinventoryinfo.
			String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName("bd_materialinventoryinfo");
			for(String inventory : materialinventoryinfoDynList) {
				inventoryObj=materialinventoryinfo.get(Long.valueOf(inventory));
			
				
				materialinventoryinfoDyn=(DynamicObject) cloneUtils.clone(inventoryObj.getDataEntityType(), inventoryObj);
				// Points the clone at the new material through materialDynsMap.
				materialinventoryinfoDyn.set("masterid", materialDynsMap.get(inventoryObj.getDynamicObject("masterid").getString("id")));
				materialinventoryinfoDyn.set("id", materialinventoryPks[materialinventoryCount]);
				if(!"masterid".equals(masterIdPropName)) {
					materialinventoryinfoDyn.set(masterIdPropName, materialinventoryPks[materialinventoryCount]);
				}
				setPublicAttribute(proposer, materialinventoryinfoDyn);
				// The audit time is stamped with the current time.
				materialinventoryinfoDyn.set("audittime",new Date());
				materialinventoryinfoRes.add(materialinventoryinfoDyn);
				//使用范围数据
				materialinventoryinfoPks.add(inventoryObj.getString("id"));
				// The use-range translation entry for this record.
				materialinventoryMap.put(inventoryObj.getString("id")+inventoryObj.getDynamicObject("createorg").getString("id"), String.valueOf(materialinventoryPks[materialinventoryCount]));
				materialinventoryCount++;
				
			}
			
			//使用范围数据
			if(materialinventoryinfoPks.size()>0&&materialinventoryMap.size()>0) {
				try {
					// Inventory use orgs are merged into the shared set.
					materialinventoryinfoUseOrgIds.addAll(generateMatlinventoryAllocationData(materialinventoryinfoPks, materialinventoryMap));
				} catch (Exception e) {
					log.error("matlinventoryallocationdata fail:" + new Throwable(e));
					throw e;
				}
			}
		}
		// The shared set, unchanged when there were no records.
		return materialinventoryinfoUseOrgIds;
	}
	/**
	 * Only the material reference is changed on each clone.
	 */
	private void newMaterialgroupDetail(Map<Object, DynamicObject> tempMaterialgroupdetail, DynamicObject tempMaterial,
			List<DynamicObject> materialgroupdetailRes, CloneUtils cloneUtils,
			Map<String, List<String>> groupdetailqueryMap,DynamicObject material) {
		DynamicObject materialgroupdetail=null;
		// Group detail pks of this template. No list means the new material gets no group detail
		// rows.
		List<String> materialgroupList = groupdetailqueryMap.get(tempMaterial.getString("id"));
		DynamicObject materialgroupObj=null;
		if(materialgroupList!=null&&materialgroupList.size()>0) {
			for(String materialgroup : materialgroupList) {
				materialgroupObj=tempMaterialgroupdetail.get(Long.valueOf(materialgroup));
				
				materialgroupdetail=(DynamicObject) cloneUtils.clone(materialgroupObj.getDataEntityType(), materialgroupObj);
				// The material reference is set to the new clone object, which is saved before
				// these rows.
				materialgroupdetail.set("material", material);
				materialgroupdetailRes.add(materialgroupdetail);
			}
		}
	}

	/**
	 * Clones each multi-unit row of the template and points materialid at the new material. No id
	 * is assigned in this method, and the rows are saved after the materials.
	 */
	private  void newMultimeasureUnitData(Map<Object, DynamicObject> tempMultimeasureunit,
			DynamicObject tempMaterial, List<DynamicObject> multimeasureunitRes, CloneUtils cloneUtils,
			Map<String, List<String>> multunitqueryMap,DynamicObject material) {
		DynamicObject multimeasureunit=null;
		// Multi-unit row pks of this template, grouped earlier by materialid.
		List<String> multunitList = multunitqueryMap.get(tempMaterial.getString("id"));
		DynamicObject multimeasureunitObj=null;
		if(multunitList!=null&&multunitList.size()>0) {
			for(String mults : multunitList) {
				// The string pk is turned back into a Long to index the loaded multi-unit map.
				multimeasureunitObj=tempMultimeasureunit.get(Long.valueOf(mults));
				
				multimeasureunit=(DynamicObject) cloneUtils.clone(multimeasureunitObj.getDataEntityType(), multimeasureunitObj);
				// The clone now references the new material instead of the template.
				multimeasureunit.set("materialid", material);
				multimeasureunitRes.add(multimeasureunit);
			}
		}
	}
	/**
	 * Copies the use-range rows of the template materials to the new materials. It reads the
	 * usereg and _u rows of every template and pairs each MaterialValueVo with them through
	 * TemplateMaterialUtil. getMaterialInsertCondition fills the returned org set while building
	 * the usereg rows. It returns null when there are no template ids.
	 */
	private Set<Long> generateMaterialAllocationData(Set<String> materialPks,
			List<MaterialValueVo> materialPksList) {
		DataSet regds;
		StringBuffer materialSb=new StringBuffer();
		materialSb.append(MATERIAL_SQL);
		Set<Long> useOrgIds=null;
		DataSet uds;
		StringBuffer materialUSql=new StringBuffer();
		materialUSql.append(MATERIAL_SQL_U);
		if (materialPks.size() > 0) {
			// Created only inside this branch, so an empty input returns null, and the caller
			// checks for null before running executeUtableData.
			useOrgIds=new HashSet<>(materialPks.size());
			// Both queries cover all templates at once. TemplateMaterialUtil keeps each new
			// material with the rows of its own template.
			regds = DbUtil.queryDataSet("generateAllocationData.createMaterialData.usereg", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialPks,materialSb), null);
			uds = DbUtil.queryDataSet("generateAllocationData.createMaterialData.u", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialPks,materialUSql), null);
			// The usereg batch is built only when the query returned rows.
			if(materialPksList.size()>0&&regds.hasNext()) {
				List<Object[]> insertParams = new ArrayList<>();
				for (MaterialValueVo materialValueVo : materialPksList) {
					// Each pair gets its own copy of the rows, so every new material is checked
					// against the full result.
					List<Object[]> objects = TemplateMaterialUtil.getMaterialInsertCondition(materialValueVo, regds.copy(),useOrgIds);
					insertParams.addAll(objects);
				}
				if (insertParams != null && insertParams.size() > 0) {
					// The insert joins the transaction the caller holds, if any.
					try (TXHandle tx = TX.required("generateMaterialAllocationData_reg")) {
						// The usereg batch for all new materials of the bill runs in one
						// executeBatch call.
						DbUtil.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialAllocationDataSql(), insertParams);
					}
				}
			}
			// The _u rows are handled the same way, without org collection.
			if(materialPksList.size()>0&&uds.hasNext()) {
				List<Object[]> insertUParams = new ArrayList<>();
				for (MaterialValueVo materialValueVo : materialPksList) {
					// getMaterialUInsertCondition gets its own copy of the _u rows for each pair.
					List<Object[]> objects = TemplateMaterialUtil.getMaterialUInsertCondition(materialValueVo, uds.copy());
					insertUParams.addAll(objects);
				}
				if (insertUParams != null && insertUParams.size() > 0) {
					// A separate TX.required scope, joining the caller's transaction if there is
					// one, like the usereg insert.
					try (TXHandle tx = TX.required("generateMaterialAllocationData_u")) {
						DbUtil.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialUAllocationDataSql(), insertUParams);
					}
				}
			}
			// Both result sets are closed only after both inserts have run.
			regds.close();
			uds.close();
		}
		return useOrgIds;
	}

	/**
	 * Reads the usereg and exc rows of the template inventory records and inserts matching rows
	 * for the new records, translated through the old-id-plus-org map. Each batch joins the
	 * transaction the caller holds, if any. The use orgs are gathered while the usereg rows are built.
	 */
	private Set<Long> generateMatlinventoryAllocationData(Set<String> materialinventoryinfoPks,
			Map<String, String> materialinventoryMap) {
		DataSet ds;
		StringBuffer materialinventoryinfoSb=new StringBuffer();
		materialinventoryinfoSb.append(MATLINVENTORYINFO_SQL);
		
		StringBuffer materialinventoryinfoExcSb=new StringBuffer();
		materialinventoryinfoExcSb.append(MATLINVENTORYINFO_SQL_EXC);
		Set<Long> useOrgIds=null;
		DataSet excds;
		
		if (materialinventoryinfoPks.size() > 0) {
			// The org set is created here, so it is non-null whenever template ids were passed in.
			useOrgIds=new HashSet<>(materialinventoryinfoPks.size());
			// Usereg rows of the template inventory records, on basedata.
			ds = DbUtil.queryDataSet("generateAllocationData.generateMatlinventoryAllocationData.usereg", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialinventoryinfoPks, materialinventoryinfoSb), null);
			// Exc rows of the same records, translated through the same map below.
			excds =DbUtil.queryDataSet("generateAllocationData.generateMatlinventoryAllocationData.exc", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialinventoryinfoPks, materialinventoryinfoExcSb), null);
			
			// Builds usereg insert rows with the old-id-plus-org map and adds each use org to
			// useOrgIds along the way.
			List<Object[]> insertUseregParams = TemplateMaterialUtil.getInsertCondition(materialinventoryMap,ds.copy(),useOrgIds);
			

			if (insertUseregParams != null && insertUseregParams.size() > 0) {
				// Runs only when some template row produced an insert row.
				try (TXHandle tx = TX.required("generateMatlinventoryAllocationDatas.usereg")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getMaterialinvinfoAllocationDataSql(), insertUseregParams);
				}
			}

			// Exc rows are translated through the same map. This call collects no orgs.
			List<Object[]> insertexcParams = TemplateMaterialUtil.getInsertExcCondition(materialinventoryMap,excds.copy());
			if (insertexcParams != null && insertexcParams.size() > 0) {
				// A second TX.required scope for the exc batch.
				try (TXHandle tx = TX.required("generateMatlinventoryAllocationDatas.exc")) {
					DbUtil.executeBatch(DBRoute.basedata, TemplateMaterialUtil.getMaterialinvinfoExcAllocationDataSql(),
							insertexcParams);
				}
			}
			// Both result sets are closed after both inserts.
			ds.close();
			excds.close();
		}
		return useOrgIds;
	}

	/**
	 * Copies the usereg and exc use-range rows of the template sales records to the new ones,
	 * through the old-id-plus-org map. It returns the use orgs found, or null with no ids.
	 */
	private Set<Long> generateMaterialsalAllocationData(Set<String> materialsalinfoPks,
			Map<String, String> materialsalMap) {
		
		DataSet ds;
		
		StringBuffer materialsalinfoSb=new StringBuffer();
		materialsalinfoSb.append(MATERIALSALINFO_SQL);
		
		StringBuffer materialsalinfoExcSb=new StringBuffer();
		materialsalinfoExcSb.append(MATERIALSALINFO_SQL_EXC);
		Set<Long> useOrgIds=null;
		DataSet excds;
		
		if (materialsalinfoPks.size() > 0) {
			// Non-null from here, so the caller's addAll always gets a set.
			useOrgIds=new HashSet<>(materialsalinfoPks.size());
			// Usereg rows of the template sales records, on basedata.
			ds = DbUtil.queryDataSet("generateAllocationData.generateMaterialsalAllocationData.usereg", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialsalinfoPks, materialsalinfoSb), null);
			excds = DbUtil.queryDataSet("generateAllocationData.generateMaterialsalAllocationData.exc", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialsalinfoPks, materialsalinfoExcSb), null);
			// Builds sales usereg insert rows and fills useOrgIds as it goes.
			List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition(materialsalMap,ds.copy(),useOrgIds);
			if (insertParams != null && insertParams.size() > 0) {
				// Runs only when insert rows exist, and joins the caller's transaction if there is
				// one.
				try (TXHandle tx = TX.required("generateMaterialsalAllocationData.usereg")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getMaterialsalinfoAllocationDataSql(), insertParams);
				}
			}
			
			// Exc rows for sales, translated with the same map.
			List<Object[]> insertexcParams = TemplateMaterialUtil.getInsertExcCondition(materialsalMap,excds.copy());
			if (insertexcParams != null && insertexcParams.size() > 0) {
				try (TXHandle tx = TX.required("generateMaterialsalAllocationData.exc")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getMaterialsalinfoExcAllocationDataSql(), insertexcParams);
				}
			}
			// Both result sets are closed after the inserts.
			ds.close();
			excds.close();
		}
		return useOrgIds;
	}

	/**
	 * Same steps for purchase records: copy the usereg and exc use-range rows through the map,
	 * then return the use orgs or null.
	 */
	private Set<Long> generateMaterialpurchaseAllocationData(Set<String> materialpurchaseinfoPks,
			Map<String, String> materialpurchaseMap) {
		DataSet ds;
		
		StringBuffer materialpurchaseinfoSb=new StringBuffer();
		materialpurchaseinfoSb.append(MATERIALPURINFO_SQL);
		
		StringBuffer materialpurchaseinfoExcSb=new StringBuffer();
		materialpurchaseinfoExcSb.append(MATERIALPURINFO_SQL_EXC);
		Set<Long> useOrgIds=null;
		DataSet excds;
		
		if (materialpurchaseinfoPks.size() > 0) {
			// Non-null whenever ids were passed in.
			useOrgIds=new HashSet<>(materialpurchaseinfoPks.size());
			// Usereg rows of the template purchase records, on basedata.
			ds = DbUtil.queryDataSet("generateAllocationData.generateMaterialpurchaseAllocationData.usereg", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialpurchaseinfoPks, materialpurchaseinfoSb), null);
			excds = DbUtil.queryDataSet("generateAllocationData.generateMaterialpurchaseAllocationData.exc", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialpurchaseinfoPks, materialpurchaseinfoExcSb), null);
			// Builds purchase usereg insert rows and fills useOrgIds.
			List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition(materialpurchaseMap,ds.copy(),useOrgIds);
			if (insertParams != null && insertParams.size() > 0) {
				try (TXHandle tx = TX.required("generateMaterialpurchaseAllocationData.usereg")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getMaterialpurinfoAllocationDataSql(), insertParams);
				}
			}
			
			// Exc rows for purchase, translated with the same map.
			List<Object[]> insertexcParams = TemplateMaterialUtil.getInsertExcCondition(materialpurchaseMap,excds.copy());
			if (insertexcParams != null && insertexcParams.size() > 0) {
				try (TXHandle tx = TX.required("generateMaterialpurchaseAllocationData.exc")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getMaterialpurinfoExcAllocationDataSql(), insertexcParams);
				}
			}
			// Both result sets are closed after the inserts.
			ds.close();
			excds.close();
		}
		return useOrgIds;
	}

	/**
	 * Same steps for manufacturing records, all on basedata.
	 */
	private Set<Long> generateMaterialmftinfoAllocationData(Set<String> materialmftinfoTempPks,
			Map<String, String> materialmftinfoMap) {
		DataSet ds;
		
		StringBuffer materialmftinfoSb=new StringBuffer();
		materialmftinfoSb.append(MATERIALMFTINFO_SQL);
		
		StringBuffer materialmftinfoExcSb=new StringBuffer();
		materialmftinfoExcSb.append(MATERIALMFTINFO_SQL_EXC);
		Set<Long> useOrgIds=null;
		DataSet excds;
		if (materialmftinfoTempPks.size() > 0) {
			// Non-null whenever ids were passed in.
			useOrgIds=new HashSet<>(materialmftinfoTempPks.size());
			// Usereg rows of the template manufacturing records.
			ds = DbUtil.queryDataSet("generateAllocationData.generateMaterialmftinfoAllocationData.usereg", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialmftinfoTempPks, materialmftinfoSb), null);
			excds = DbUtil.queryDataSet("generateAllocationData.generateMaterialmftinfoAllocationData.exc", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialmftinfoTempPks, materialmftinfoExcSb), null);
			// Builds manufacturing usereg insert rows and fills useOrgIds.
			List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition(materialmftinfoMap,ds.copy(),useOrgIds);
			if (insertParams != null && insertParams.size() > 0) {
				try (TXHandle tx = TX.required("generateMaterialmftinfoAllocationData.usereg")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getMaterialmftinfoAllocationDataSql(), insertParams);
				}
			}
			
			// Exc rows for manufacturing, translated with the same map.
			List<Object[]> insertexcParams = TemplateMaterialUtil.getInsertExcCondition(materialmftinfoMap,excds.copy());
			if (insertexcParams != null && insertexcParams.size() > 0) {
				try (TXHandle tx = TX.required("generateMaterialmftinfoAllocationData.exc")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getMaterialmftinfoExcAllocationDataSql(), insertexcParams);
				}
			}
			// Both result sets are closed after the inserts.
			ds.close();
			excds.close();
		}
		return useOrgIds;
	}

	/**
	 * Same steps for inspection configuration records, all on basedata.
	 */
	private Set<Long> generateInspectcfgAllocationData(Set<String> inspectcfgInfoTempPks,
			Map<String, String> inspectcfgInfoMap) {
		DataSet ds;
		StringBuffer inspectcfgSb=new StringBuffer();
		inspectcfgSb.append(INSPECT_CFG_SQL);
		StringBuffer inspectcfgExcSb=new StringBuffer();
		inspectcfgExcSb.append(INSPECT_CFG_SQL_EXC);
		Set<Long> useOrgIds=null;
		DataSet excds;
		if (inspectcfgInfoTempPks.size() > 0) {
			// Non-null whenever ids were passed in.
			useOrgIds=new HashSet<>(inspectcfgInfoTempPks.size());
			// Usereg rows of the template inspection configuration records.
			ds = DbUtil.queryDataSet("generateAllocationData.generateInspectcfgAllocationData.usereg", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(inspectcfgInfoTempPks, inspectcfgSb), null);
			excds = DbUtil.queryDataSet("generateAllocationData.generateInspectcfgAllocationData.exc", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(inspectcfgInfoTempPks, inspectcfgExcSb), null);
			// Builds inspection usereg insert rows and fills useOrgIds.
			List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition(inspectcfgInfoMap,ds.copy(),useOrgIds);
			if (insertParams != null && insertParams.size() > 0) {
				try (TXHandle tx = TX.required("generateInspectcfgAllocationData.usereg")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getInspectcfgAllocationDataSql(), insertParams);
				}
			}
			
			// Exc rows for inspection configuration, translated with the same map.
			List<Object[]> insertexcParams = TemplateMaterialUtil.getInsertExcCondition(inspectcfgInfoMap,excds.copy());
			if (insertexcParams != null && insertexcParams.size() > 0) {
				try (TXHandle tx = TX.required("generateInspectcfgAllocationData.exc")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getInspectcfgExcAllocationDataSql(), insertexcParams);
				}
			}
			// Both result sets are closed after the inserts.
			ds.close();
			excds.close();
		}
		return useOrgIds;
	}

	/**
	 * Same steps for calinfo records, all on basedata.
	 */
	private Set<Long> generateMaterialcalinfoAllocationData(Set<String> materialcalinfoTempPks,
			Map<String, String> materialcalinfoMap) {
		DataSet ds;
		StringBuffer materialcalinfoSb=new StringBuffer();
		materialcalinfoSb.append(MATERIALCALINFO_SQL);
		StringBuffer materialcalinfoExcSb=new StringBuffer();
		materialcalinfoExcSb.append(MATERIALCALINFO_SQL_EXC);
		Set<Long> useOrgIds=null;
		DataSet excds;
		if (materialcalinfoTempPks.size() > 0) {
			// Non-null whenever ids were passed in.
			useOrgIds=new HashSet<>(materialcalinfoTempPks.size());
			// Usereg rows of the template calinfo records.
			ds = DbUtil.queryDataSet("generateAllocationData.generateMaterialcalinfoAllocationData.usereg", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialcalinfoTempPks, materialcalinfoSb), null);
			excds = DbUtil.queryDataSet("generateAllocationData.generateMaterialcalinfoAllocationData.exc", DBRoute.basedata,
					TemplateMaterialUtil.concatenateCondition(materialcalinfoTempPks, materialcalinfoExcSb), null);
			// Builds calinfo usereg insert rows and fills useOrgIds.
			List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition(materialcalinfoMap,ds.copy(),useOrgIds);
			if (insertParams != null && insertParams.size() > 0) {
				try (TXHandle tx = TX.required("generateMaterialcalinfoAllocationData.usereg")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getMaterialcalinfoAllocationDataSql(), insertParams);
				}
			}
			
			// Exc rows for calinfo, translated with the same map.
			List<Object[]> insertexcParams = TemplateMaterialUtil.getInsertExcCondition(materialcalinfoMap,excds.copy());
			if (insertexcParams != null && insertexcParams.size() > 0) {
				try (TXHandle tx = TX.required("generateMaterialcalinfoAllocationData.exc")) {
					DbUtil.executeBatch(DBRoute.basedata,
							TemplateMaterialUtil.getMaterialcalinfoExcAllocationDataSql(), insertexcParams);
				}
			}
			// Both result sets are closed after the inserts.
			ds.close();
			excds.close();
		}
		return useOrgIds;
	}

	/**
	 * Same steps for plan records, but both queries and both inserts use the scm route, which is
	 * where the t_mpdm tables are read.
	 */
	private Set<Long> generateMaterialplaninfoAllocationData(Set<String> materialplaninfoTempPks,
			Map<String, String> materialplaninfoMap) {
		DataSet ds;
		StringBuffer materialplaninfoSb=new StringBuffer();
		materialplaninfoSb.append(MATERIALPLAN_SQL);
		StringBuffer materialplaninfoExcSb=new StringBuffer();
		materialplaninfoExcSb.append(MATERIALPLAN_SQL_EXC);
		Set<Long> useOrgIds=null;
		DataSet excds;
		if (materialplaninfoTempPks.size() > 0) {
			// Non-null whenever ids were passed in.
			useOrgIds=new HashSet<>(materialplaninfoTempPks.size());
			// Usereg rows of the template plan records, read from scm.
			ds = DbUtil.queryDataSet("generateAllocationData.generateMaterialplaninfoAllocationData.usereg", DBRoute.of("scm"),
					TemplateMaterialUtil.concatenateCondition(materialplaninfoTempPks, materialplaninfoSb), null);
			excds = DbUtil.queryDataSet("generateAllocationData.generateMaterialplaninfoAllocationData.exc", DBRoute.of("scm"),
					TemplateMaterialUtil.concatenateCondition(materialplaninfoTempPks, materialplaninfoExcSb), null);
			// Builds plan usereg insert rows and fills useOrgIds.
			List<Object[]> insertParams = TemplateMaterialUtil.getInsertCondition(materialplaninfoMap,ds.copy(),useOrgIds);
			if (insertParams != null && insertParams.size() > 0) {
				try (TXHandle tx = TX.required("generateMaterialplaninfoAllocationData.usereg")) {
					// The insert goes to scm, the same route the rows were read from.
					DbUtil.executeBatch(DBRoute.of("scm"),
							TemplateMaterialUtil.getMaterialplaninfoAllocationDataSql(), insertParams);
				}
			}
			
			// Exc rows for plan records, translated with the same map.
			List<Object[]> insertexcParams = TemplateMaterialUtil.getInsertExcCondition(materialplaninfoMap,excds.copy());
			if (insertexcParams != null && insertexcParams.size() > 0) {
				try (TXHandle tx = TX.required("generateMaterialplaninfoAllocationData.exc")) {
					// The plan exc batch is also written to scm.
					DbUtil.executeBatch(DBRoute.of("scm"),
							TemplateMaterialUtil.getMaterialplaninfoExcAllocationDataSql(), insertexcParams);
				}
			}
			// Both result sets are closed after the inserts.
			ds.close();
			excds.close();
		}
		return useOrgIds;
	}

}
