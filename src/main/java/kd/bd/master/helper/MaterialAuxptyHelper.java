/*
 * Restricts batch fill of an entry grid so that an auxiliary-property flex field is copied only
 * into rows whose material enables auxiliary properties and whose master material has the same set
 * of auxiliary-property dimensions as the focus row. beforeBatchFillEntry4AuxPty collects the
 * master ids of the rows already entered and calls getMaterialAuxPtyMap once to load each master's
 * dimension ids from bd_material. It then adds a per-row check to the event's predicate, and that
 * check calls isSameAuxPtyDims with the map. Fields other than the auxiliary-property field are
 * left to the predicate that was already set.
 */
package kd.bd.master.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料关联表单时，涉及辅助属性的通用处理
 *
 */
public class MaterialAuxptyHelper {

	private static final Log logger = LogFactory.getLog(MaterialAuxptyHelper.class);
	public static final String DT = "billentry";
	public static final String ID = "id";
	public static final String MATERIAL = "material";
	public static final String MASTERID = "masterid";
	public static final String AUXPTY = "auxpty";
	public static final String ISUSEAUXPTY = "isuseauxpty";
	/**
	 * Returns one row per auxiliary-property entry of a material, with the entry's auxpty aliased
	 * to the top-level name auxpty so getMaterialAuxPtyMap can read it with getLong(AUXPTY).
	 */
	public static final String MATAUXPTY_QUERYFIELDS = "id,auxptyentry.auxpty auxpty";
	public static final String BD_MATERIAL = "bd_material";

	/**
	 * 批量填充分录时，若焦点字段为辅助属性，则只填充启用辅助属性且辅助属性维度与焦点行相同的物料行。
	 * 
	 * @param view View
	 * @param e BeforeBatchFillEntryArgs
	 * @param entryKey 分录标识
	 * @param auxPtyField 辅助属性字段名
	 */
	public static void beforeBatchFillEntry4AuxPty(IFormView view, BeforeBatchFillEntryArgs e, String entryKey, String auxPtyField) {
		// A null view or event leaves the event untouched. So do a missing grid, a focus on
		// another field, a property that is not a flex property, or a flex property with no base
		// key, because each of these returns before the predicate is replaced.
		if (view != null && e != null) {
			EntryGrid entryGrid = view.getControl(entryKey);
			if (entryGrid == null) {
				return;
			} else {
				String focusField = entryGrid.getEntryState().getFocusField();
				if (!auxPtyField.equals(focusField)) {
					return;
				}
			}
			IDataEntityProperty auxPtyFieldProp = view.getModel().getDataEntityType().findProperty(auxPtyField);
			if (!(auxPtyFieldProp instanceof FlexProp)) {
				return;
			}
			// The flex field's base property key names the material field that drives its
			// dimensions, and every later read of a row's material goes through this key.
			String materialField = ((FlexProp)auxPtyFieldProp).getBasePropertyKey();
			if (StringUtils.isBlank(materialField)) {
				return;
			}
			
			// 当前分录中已录入行的物料主项
			Set<Long> masterIds = view.getModel().getEntryEntity(entryKey).stream()
					// 物料不能为空，且物料的主项不能为空
					.filter(r -> r.getDynamicObject(materialField) != null && r.getDynamicObject(materialField).get(MASTERID) != null)
					.map(r -> (Long)(r.getDynamicObject(materialField).get(MASTERID) instanceof DynamicObject 
							? r.getDynamicObject(materialField).getDynamicObject(MASTERID).getPkValue()
							: r.getDynamicObject(materialField).get(MASTERID)))
					.collect(Collectors.toSet());
			// The map is built once, before the predicate runs, so each per-row check reuses it
			// without running another query.
			Map<Long, Set<Long>> materialAuxPtyMap = getMaterialAuxPtyMap(masterIds);

			// 辅助属性只填充到启用辅助属性且辅助属性维度相同的行，其他字段不受影响
			e.setPredicate(e.getPredicate().and(item -> {
				// Only the auxiliary-property field is filtered here; any other field returns
				// true, which leaves the outcome to the earlier predicate that this check is ANDed
				// with.
				String fieldName = item.getSelProp().getName();
				if (auxPtyField.equals(fieldName)) {
					DynamicObject material = (DynamicObject)view.getModel().getValue(materialField, item.getRow());
					if (material == null) {
						return false;
					}
					Object masterId = material.get(MASTERID);
					if (masterId == null) {
						return false;
					}
					// masterid may be loaded as a reference object or as a bare id. When it is an
					// object the flag is read from the master, otherwise from the material row
					// itself.
					boolean isUseAuxPty = masterId instanceof DynamicObject ? ((DynamicObject)masterId).getBoolean(ISUSEAUXPTY) : material.getBoolean(ISUSEAUXPTY);
					return isUseAuxPty && isSameAuxPtyDims(view, item, materialAuxPtyMap, entryKey, materialField);
				}
				return true;
			}));
		}
	}

	/**
	 * Compares the dimension set of the focus row's master material, taken from the entry's
	 * current row, with that of the row being filled, and returns false whenever a material,
	 * master id or map entry is missing. Example: focus master 100 maps to {7, 9} and target
	 * master 200 maps to {9, 7}, so the sets are equal and the row is filled; if 200 maps to {7},
	 * the row is skipped.
	 */
	public static boolean isSameAuxPtyDims(IFormView view, BeforeBatchFillEntryArgs.RowItem item, Map<Long, Set<Long>> materialAuxPtyMap, String entryKey, String materialField) {
		if (materialAuxPtyMap == null) {
			return false;
		}
		// A negative index means there is no current row, so there is no source row to compare
		// against.
		int rowIndex = view.getModel().getEntryCurrentRowIndex(entryKey);
		if (rowIndex < 0) {
			return false;
		}
		// 比对焦点行的主物料，与当前判断行的主物料的辅助属性维度是否相同
		DynamicObject srcMaterial = (DynamicObject)view.getModel().getValue(materialField, rowIndex);
		if (srcMaterial == null) {
			return false;
		}
		Object srcMasterIdObj = srcMaterial.get(MASTERID);
		if (srcMasterIdObj == null) {
			return false;
		}
		Long srcMasterId = srcMasterIdObj instanceof DynamicObject ? (Long)srcMaterial.getDynamicObject(MASTERID).getPkValue() : (Long)srcMasterIdObj;

		DynamicObject curMaterial = (DynamicObject)view.getModel().getValue(materialField, item.getRow());
		if (curMaterial == null) {
			return false;
		}
		Object curMasterIdObj = curMaterial.get(MASTERID);
		if (curMasterIdObj == null) {
			return false;
		}
		Long curMasterId = curMasterIdObj instanceof DynamicObject ? (Long)curMaterial.getDynamicObject(MASTERID).getPkValue() : (Long)curMasterIdObj;

		// A master absent from the map has no nonzero auxiliary properties, so it never matches,
		// not even another master that is also absent.
		if (materialAuxPtyMap.get(srcMasterId) == null || materialAuxPtyMap.get(curMasterId) == null) {
			return false;
		}
		return materialAuxPtyMap.get(srcMasterId).equals(materialAuxPtyMap.get(curMasterId));
	}

	/**
	 * @param masterIds 物料主项Id集合
	 * @return 物料主项与辅助属性的Map
	 */
	public static Map<Long, Set<Long>> getMaterialAuxPtyMap(Set<Long> masterIds) {
		Map<Long, Set<Long>> materialAuxPtyMap = new HashMap<>();
		// The query yields one row per auxiliary-property entry, so a master with three entries
		// appears three times with the same id.
		DynamicObjectCollection matAuxPtys = QueryServiceHelper.query(BD_MATERIAL, MATAUXPTY_QUERYFIELDS, new QFilter[] {new QFilter(ID, "in", masterIds)});
		for (DynamicObject matAuxPty : matAuxPtys) {
			Long id = matAuxPty.getLong(ID);
			Long auxPtyId = matAuxPty.getLong(AUXPTY);
			if (auxPtyId.equals(0L)) {
				// 跳过未配置的辅助属性（0L）
				continue;
			}
			// Duplicates collapse in the HashSet, so each value is the distinct set of dimension
			// ids for one master. A master whose rows are all skipped gets no key.
			materialAuxPtyMap.computeIfAbsent(id, k -> new HashSet<>()).add(auxPtyId);
		}
		return materialAuxPtyMap;
	}
}
