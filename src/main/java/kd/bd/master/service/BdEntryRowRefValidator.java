/*
 * Checks whether entry rows of a base data entity are referenced elsewhere and, when rows are
 * about to be deleted, cancels the deletion with one message per referenced row. The selected rows
 * are grouped by id. Those ids are expanded through the entry table to every entry whose master
 * column points at them, and the platform reference check runs on that set. Each hit is reported
 * on the first selected row whose id equals the hit's master id, falling back to the hit's own id.
 * The constructor fixes the entity, table and column names used in the SQL, and
 * setIgnoreRefEntityIds optionally excludes referencing entities.
 */
package kd.bd.master.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.util.DbUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.CollectionUtils;

public class BdEntryRowRefValidator {

	private final String baseDataEntity;
	private final String entryTableName;
	private final String entryIdField;
	private final String eMasterIdField;
	private List<String> ignoreRefEntityIds;

	public BdEntryRowRefValidator(String baseDataEntity, String entryTableName, String entryIdField, String eMasterIdField) {
		this.baseDataEntity = baseDataEntity;
		this.entryTableName = entryTableName;
		this.entryIdField = entryIdField;
		this.eMasterIdField = eMasterIdField;
	}

	public void setIgnoreRefEntityIds(List<String> ignoreRefEntityIds) {
		this.ignoreRefEntityIds = ignoreRefEntityIds;
	}

	/**
	 * Messages use 1-based row numbers: checkRef keys are indexes into entryRows, so index 2 is
	 * shown as row 3. All messages are joined with no separator into one notification, and the
	 * whole deletion is cancelled if any row is referenced.
	 */
	public void checkRefBeforeDel(IFormView view, DynamicObjectCollection entryRows, BeforeDeleteRowEventArgs e) {
		LinkedHashMap<Integer, String> errorInfos = checkRef(entryRows, e.getRowIndexs());
		if (!errorInfos.isEmpty()) {
			List<String> errors = errorInfos.entrySet().stream().map(kv -> getMsgForDel(kv.getKey() + 1, kv.getValue())).collect(Collectors.toList());
			e.setCancel(true);
			view.showTipNotification(String.join("", errors));
		}
	}

	public String getMsgForDel(int seq, String msg) {
		return ResManager.loadKDString("第%1$s行删除失败，原因：%2$s", "BdEntryRowDelValidator_0", "bd-master-business", new Object[] { seq, msg });
	}

	/**
	 * 对分录行的引用检查
	 *
	 * @param entryRows 分录行：允许重复行
	 * @return key=行号，value=引用提示
	 * */
	public LinkedHashMap<Integer, String> checkRef(DynamicObjectCollection entryRows, int[] rowIndexs) {
		// Rows with id 0 are dropped by getIdRowMap, so only stored ids are expanded to the
		// entries that use them as master id.
		Map<Long, List<DynamicObject>> rowMap = getIdRowMap(entryRows, rowIndexs);
		Set<Long> eMasterIds = rowMap.keySet();
		Map<Long, Long> idMasterIdMap = loadEntryIdMasterIdMap(eMasterIds);
		return checkRef(entryRows, rowIndexs, idMasterIdMap);
	}

	/**
	 * Takes a preloaded entry-to-master map so one load can be reused. Only the keys of that map
	 * are sent to the reference check, and only rows at rowIndexs can carry a message.
	 */
	public LinkedHashMap<Integer, String> checkRef(DynamicObjectCollection entryRows, int[] rowIndexs, Map<Long, Long> idMasterIdMap) {
		Map<Long, List<DynamicObject>> rowMap = getIdRowMap(entryRows, rowIndexs);
		Map<Object, BaseDataCheckRefrenceResult> resultMap = checkRef(idMasterIdMap.keySet());
		List<Tuple<Integer, String>> refMsgList = new ArrayList<>();
		if (resultMap != null) {
			for (Map.Entry<Object, BaseDataCheckRefrenceResult> kv : resultMap.entrySet()) {
				// Results are keyed by Object, so the key's string form is parsed back into the
				// Long entry id used by idMasterIdMap.
				Long entryId = Long.parseLong(kv.getKey().toString());
				Long tipsId = idMasterIdMap.get(entryId);

				// 需要提示的行：优先主数据id
				List<DynamicObject> tipsRows = rowMap.get(tipsId);
				// 没有主数据id，再使用当前行
				if (CollectionUtils.isEmpty(tipsRows)) {
					tipsRows = rowMap.get(entryId);
				}
				if (CollectionUtils.isNotEmpty(tipsRows)) {
					int rowIndex = entryRows.indexOf(tipsRows.get(0));
					String tips = buildRefTips(kv.getValue());
					refMsgList.add(Tuple.create(rowIndex, tips));
				}
			}
			// Sorting by row index makes the returned LinkedHashMap iterate in row order, whatever
			// order the platform returned its results in.
			refMsgList.sort(Comparator.comparing(t -> t.item1));
		}
		LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
		for (Tuple<Integer, String> v : refMsgList) {
			map.put(v.item1, v.item2);
		}
		return map;
	}

	private Map<Long, List<DynamicObject>> getIdRowMap(DynamicObjectCollection entryRows, int[] rowIndexs) {
		// Each index is turned into its row, and rows are grouped by id in first-seen order, so
		// duplicated rows end up in one list.
		List<DynamicObject> rows = Arrays.stream(rowIndexs).mapToObj(entryRows::get).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> rowMap = rows.stream().collect(Collectors.groupingBy(r -> r.getLong("id"),
				LinkedHashMap::new, Collectors.toList()));
		// Rows whose id is 0 are removed, so they are neither queried nor reported.
		rowMap.remove(0L);
		return rowMap;
	}

	private String buildRefTips(BaseDataCheckRefrenceResult result) {
		MainEntityType refMainType = EntityMetadataCache.getDataEntityType(result.getRefenceKey().getRefEntityKey());
		String refDisplayName = getRefFieldDisplayName(refMainType, result);
		return ResManager.loadKDString("“%1$s”的字段“%2$s”引用了此数据。", "BdEntryRowDelValidator_1", "bd-master-business",
				new Object[] { refMainType.getDisplayName(), refDisplayName });
	}

	/**
	 * Rebuilds each property's table and column alias to match the reference key. Multi-select
	 * base data fields use their item table and the column fbasedataid. Fields in a table group
	 * use the parent alias plus the lowercased group, so parent t_x with group A gives t_x_a.
	 * Comparison ignores case, the first match wins, and null means no field matched.
	 */
	private String getRefFieldDisplayName(MainEntityType refMainType, BaseDataCheckRefrenceResult result) {
		String tableName = result.getRefenceKey().getRefTable();
		String fieldName = result.getRefenceKey().getRefCol();
		for (IDataEntityProperty property : refMainType.getAllFields().values()) {
			String tableAlias = property.getParent().getAlias();
			// Properties whose parent has no alias are skipped, since there is no table name to
			// compare.
			if (tableAlias == null) {
				continue;
			}
			String fieldAlias = property.getAlias();
			if (property instanceof MulBasedataProp) {
				fieldAlias = "fbasedataid";
				tableAlias = ((MulBasedataProp) property).getItemType().getAlias();
			} else if (StringUtils.isNotEmpty(property.getTableGroup())) {
				tableAlias = tableAlias + "_" + property.getTableGroup().toLowerCase();
			}
			if (StringUtils.equalsIgnoreCase(tableName, tableAlias) && StringUtils.equalsIgnoreCase(fieldName, fieldAlias)) {
				return String.valueOf(property.getDisplayName());
			}
		}
		return null;
	}

	/**
	 * 单据被检查引用
	 * */
	private Map<Object, BaseDataCheckRefrenceResult> checkRef(Set<Long> entryIds) {
		// ignoreRefEntityIds stays null unless setIgnoreRefEntityIds was called; the last two
		// options are passed as null.
		return BaseDataRefrenceHelper.checkRefrenced(baseDataEntity, entryIds.toArray(), this.ignoreRefEntityIds, null, null);
	}

	/**
	 * 获取分录ID->主数据分录ID的关系：保持顺序
	 *
	 * @param eMasterIds 分录ID
	 * @return key=分录Id,value=主数据分录Id
	 * */
	public Map<Long, Long> loadEntryIdMasterIdMap(Set<Long> eMasterIds) {
		Map<Long, Long> map = new LinkedHashMap<>();
		if (CollectionUtils.isEmpty(eMasterIds)) {
			return map;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataEntity);
		DBRoute dbRoute = new DBRoute(dataEntityType.getDBRouteKey());
		// Selects every entry whose master column holds one of the given ids. For example, ids {5}
		// with entries 5→5 and 9→5 give 5→5 and 9→5, in fid then fseq order.
		String sql = String.format("select %s,%s from %s where %s in (%s) order by fid,fseq", entryIdField, eMasterIdField,
				entryTableName, eMasterIdField, eMasterIds.stream().map(Object::toString).collect(Collectors.joining(",")));
		try (DataSet dataset = DbUtil.queryDataSet(this.getClass().getName(), dbRoute, sql)) {
			for (Row row : dataset) {
				map.put(row.getLong(entryIdField), row.getLong(eMasterIdField));
			}
			// 没有主数据id的：分录id也是主数据id
			for (Long id : eMasterIds) {
				// Ids that no entry row points at map to themselves, so every input id ends up as
				// a key; for example, {7} with no matching rows gives 7→7.
				map.putIfAbsent(id, id);
			}
		}
		return map;
	}

}
