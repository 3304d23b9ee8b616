/* Stand-in for the host platform: the in-memory store behind its ORM. It keeps deep copies of saved records
 * (references as pks), hands out fresh copies, and keeps the header fields whose column is in the entity's table of
 * the H2 database in step with that table, and likewise each entry's rows with the entry's table, so SQL and ORM
 * see one another's changes. Queries give flat rows, one per combination of the entry and multi-reference rows the
 * selected and filtered paths go through. */
package kd.bos.servicehelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Records live only in this class's static maps for the life of the JVM, while the platform's ORM
 * keeps them in its database.
 */
public class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, Set<String>> COLUMNS = new HashMap<>();
    private static final CloneUtils COPIER = new CloneUtils(false, false);

    public static synchronized void save(DynamicObject data) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(data.getDataEntityType().getName());
        assignIds(data);
        DynamicObject copy = (DynamicObject) COPIER.clone(data.getDataEntityType(), data);
        keepPks(copy);
        long pk = copy.getLong("id");
        DATA.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>()).put(pk, copy);
        writeColumns(type, copy);
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = DATA.getOrDefault(entity, new HashMap<>()).get(toLong(pk));
        return stored == null ? null : fresh(entity, stored);
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : DATA.getOrDefault(entity, new HashMap<>()).values()) {
            result.add(fresh(entity, stored));
        }
        return result;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        boolean removed = DATA.getOrDefault(entity, new HashMap<>()).remove(toLong(pk)) != null;
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        // The header's table and its entries' tables, each once even where an entry shares the header's table.
        Set<String> tables = new LinkedHashSet<>();
        if (removed && !columns(type.getAlias()).isEmpty()) {
            tables.add(type.getAlias().toLowerCase());
        }
        if (removed) {
            entries(type).forEach(entry -> tables.add(entry.getAlias().toLowerCase()));
        }
        for (String table : tables) {
            DB.execute(DBRoute.of(type.getDBRouteKey()), "delete from " + table + " where fid = ?", new Object[] {toLong(pk)});
        }
        return removed;
    }

    public static synchronized Set<String> entities() {
        return new LinkedHashSet<>(DATA.keySet());
    }

    /**
     * Whole records of the entity matching every filter; a path matches when any value it reaches does. Where the
     * filters read an entry, a record keeps only the entry rows with which it matches.
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        Set<String> entries = new LinkedHashSet<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            for (String path : filter == null ? new ArrayList<String>() : filter.getProperties()) {
                for (String collection : collectionsOn(type, path)) {
                    if ("entry".equals(((FieldProp) type.getProperty(collection)).getKind())) {
                        entries.add(collection);
                    }
                }
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject data : loadAll(entity)) {
            Map<String, Set<DynamicObject>> kept = new HashMap<>();
            boolean found = false;
            for (Map<String, DynamicObject> bound : combinations(data, new ArrayList<>(entries))) {
                if (matches(data, filters, bound)) {
                    found = true;
                    bound.forEach((entry, row) -> kept.computeIfAbsent(entry, k -> new HashSet<>()).add(row));
                }
            }
            if (found) {
                for (String entry : entries) {
                    data.getDynamicObjectCollection(entry).removeIf(row -> !kept.get(entry).contains(row));
                }
                result.add(data);
            }
        }
        return result;
    }

    /** Flat rows keyed by the selected fields ("path" or "path key"), references given as pks. */
    public static List<DynamicObject> query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        List<String[]> selects = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        Set<String> collections = new LinkedHashSet<>();
        for (String select : selectFields.split(",")) {
            String[] parts = select.trim().split("\\s+");
            String key = parts.length > 1 ? parts[1] : parts[0];
            selects.add(new String[] {parts[0], key});
            rowType.addProperty(new FieldProp(key, "value", key, key));
            collections.addAll(collectionsOn(type, parts[0]));
        }
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                for (String path : filter.getProperties()) {
                    collections.addAll(collectionsOn(type, path));
                }
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject data : loadAll(entity)) {
            for (Map<String, DynamicObject> bound : combinations(data, new ArrayList<>(collections))) {
                if (!matches(data, filters, bound)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] select : selects) {
                    List<Object> values = reach(data, select[0], bound);
                    // A path through an entry or multi-reference without rows is left-joined: it selects null.
                    boolean unjoined = collectionsOn(type, select[0]).stream().anyMatch(c -> bound.get(c) == null);
                    Object value = values.isEmpty() && !unjoined ? emptyValue(type, select[0]) : values.isEmpty() ? null : values.get(0);
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    } else if (value instanceof LocaleString) {
                        value = ((LocaleString) value).getLocaleValue();
                    }
                    row.set(select[1], value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The values a path reaches from a record; a bound entry gives only its bound row. */
    public static List<Object> reach(DynamicObject data, String path, Map<String, DynamicObject> bound) {
        List<Object> current = new ArrayList<>();
        current.add(data);
        String prefix = "";
        for (String segment : path.split("\\.")) {
            prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                Object value = ((DynamicObject) item).get(segment);
                if (value instanceof DynamicObjectCollection) {
                    if (bound.containsKey(prefix)) {
                        if (bound.get(prefix) != null) {
                            next.add(bound.get(prefix));
                        }
                    } else {
                        next.addAll((DynamicObjectCollection) value);
                    }
                } else if (value != null) {
                    next.add(value);
                }
            }
            current = next;
        }
        return current;
    }

    private static boolean matches(DynamicObject data, QFilter[] filters, Map<String, DynamicObject> bound) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(path -> reach(data, path, bound))) {
                return false;
            }
        }
        return true;
    }

    private static List<String> collectionsOn(MainEntityType type, String path) {
        List<String> found = new ArrayList<>();
        IDataEntityProperty property = type.getProperty(path.split("\\.")[0]);
        if (property instanceof FieldProp && ((FieldProp) property).isCollection()) {
            found.add(property.getName());
        }
        return found;
    }

    private static List<Map<String, DynamicObject>> combinations(DynamicObject data, List<String> collections) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String collection : collections) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = data.getDynamicObjectCollection(collection);
            for (Map<String, DynamicObject> bound : result) {
                for (DynamicObject row : rows.isEmpty() ? java.util.Collections.<DynamicObject>singletonList(null) : rows) {
                    Map<String, DynamicObject> more = new HashMap<>(bound);
                    more.put(collection, row);
                    next.add(more);
                }
            }
            result = next;
        }
        return result;
    }

    /** What a path that reaches nothing in the record's own fields selects: 0 for a reference or a long, else the field's default. */
    private static Object emptyValue(MainEntityType type, String path) {
        DynamicObjectType current = type;
        FieldProp property = null;
        for (String segment : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            property = (FieldProp) current.getProperty(segment);
            if (property == null) {
                return null;
            }
            current = property.isReference() ? MetadataServiceHelper.getDataEntityType(property.getRefEntity()) : property.getItemType();
        }
        return property.isReference() ? Long.valueOf(0L) : property.isCollection() ? null : property.getDefValue();
    }

    private static void assignIds(DynamicObject data) {
        if (data.getLong("id") == 0L) {
            data.set("id", DB.genLongId(data.getDataEntityType().getAlias()));
        }
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (((FieldProp) property).isCollection()) {
                String pkName = "entry".equals(((FieldProp) property).getKind()) ? "id" : "pkid";
                int seq = 1;
                for (DynamicObject row : data.getDynamicObjectCollection(property.getName())) {
                    if (row.getLong(pkName) == 0L) {
                        row.set(pkName, DB.genLongId(property.getAlias()));
                    }
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    assignIds(row, pkName);
                }
            }
        }
    }

    private static void assignIds(DynamicObject row, String pkName) {
        if (!"id".equals(pkName)) {
            return;
        }
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            if (((FieldProp) property).isCollection()) {
                for (DynamicObject item : row.getDynamicObjectCollection(property.getName())) {
                    if (item.getLong("pkid") == 0L) {
                        item.set("pkid", DB.genLongId(property.getAlias()));
                    }
                }
            }
        }
    }

    /** References are kept as their pks, so a load resolves them afresh. */
    private static void keepPks(DynamicObject data) {
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            FieldProp field = (FieldProp) property;
            if (field.isReference()) {
                data.set(field.getName(), data.getLong(field.getName() + "_id"));
            } else if (field.isCollection()) {
                for (DynamicObject row : data.getDynamicObjectCollection(field.getName())) {
                    keepPks(row);
                }
            }
        }
    }

    private static DynamicObject fresh(String entity, DynamicObject stored) {
        DynamicObject copy = (DynamicObject) COPIER.clone(stored.getDataEntityType(), stored);
        readColumns(MetadataServiceHelper.getDataEntityType(entity), copy);
        return copy;
    }

    /**
     * Writes the header's columns (merged by fid) and, for each entry whose table is in the DDL, one row per entry row:
     * fid, the row's own columns and, where the entry shares the header's table, the header's columns.
     */
    private static void writeColumns(MainEntityType type, DynamicObject data) {
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        boolean headerWritten = false;
        for (FieldProp entry : entries(type)) {
            boolean shared = entry.getAlias().equalsIgnoreCase(type.getAlias());
            headerWritten |= shared;
            DB.execute(route, "delete from " + entry.getAlias() + " where fid = ?", new Object[] {data.getLong("id")});
            List<DynamicObject> rows = new ArrayList<>(data.getDynamicObjectCollection(entry.getName()));
            if (rows.isEmpty() && shared) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("fid", data.getLong("id"));
                if (shared) {
                    columnValues(type, data, values);
                }
                if (row != null) {
                    columnValues(entry.getItemType(), row, values);
                }
                write(route, "insert into " + entry.getAlias(), "", values);
            }
        }
        if (!headerWritten && !columns(type.getAlias()).isEmpty()) {
            Map<String, Object> values = new LinkedHashMap<>();
            columnValues(type, data, values);
            write(route, "merge into " + type.getAlias(), " key (fid)", values);
        }
    }

    /** The entries whose table is in the DDL. */
    private static List<FieldProp> entries(MainEntityType type) {
        List<FieldProp> entries = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            if ("entry".equals(field.getKind()) && !columns(field.getAlias()).isEmpty()) {
                entries.add(field);
            }
        }
        return entries;
    }

    /** Adds, by column, the values of the fields whose column is in the type's table. */
    private static void columnValues(DynamicObjectType type, DynamicObject data, Map<String, Object> values) {
        Set<String> columns = columns(type.getAlias());
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            if (field.isCollection() || !columns.contains(field.getAlias().toLowerCase())) {
                continue;
            }
            Object value = field.isReference() ? data.getLong(field.getName() + "_id") : data.get(field.getName());
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof LocaleString) {
                value = ((LocaleString) value).getLocaleValue();
            } else if (value instanceof Date) {
                value = new Timestamp(((Date) value).getTime());
            }
            values.put(field.getAlias(), value);
        }
    }

    private static void write(DBRoute route, String into, String key, Map<String, Object> values) {
        String marks = String.join(",", Collections.nCopies(values.size(), "?"));
        DB.execute(route, into + " (" + String.join(",", values.keySet()) + ")" + key + " values (" + marks + ")", values.values().toArray());
    }

    /** Reads the header's columns from its table, and each entry row's columns from its entry's table. */
    private static void readColumns(MainEntityType type, DynamicObject data) {
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        Object[] fid = {data.getLong("id")};
        if (!columns(type.getAlias()).isEmpty()) {
            Iterator<Row> header = DB.queryDataSet("store", route, "select * from " + type.getAlias() + " where fid = ?", fid).iterator();
            if (header.hasNext()) {
                readRow(type, header.next(), data);
            }
        }
        for (FieldProp entry : entries(type)) {
            Map<Long, DynamicObject> rows = new HashMap<>();
            data.getDynamicObjectCollection(entry.getName()).forEach(row -> rows.put(row.getLong("id"), row));
            for (Row stored : DB.queryDataSet("store", route, "select * from " + entry.getAlias() + " where fid = ?", fid)) {
                DynamicObject row = rows.get(stored.getLong("fentryid"));
                if (row != null) {
                    readRow(entry.getItemType(), stored, row);
                }
            }
        }
    }

    private static void readRow(DynamicObjectType type, Row stored, DynamicObject data) {
        Set<String> columns = columns(type.getAlias());
        for (IDataEntityProperty property : type.getProperties()) {
            FieldProp field = (FieldProp) property;
            if (!field.isCollection() && !"id".equals(field.getName()) && columns.contains(field.getAlias().toLowerCase())) {
                Object value = stored.get(field.getAlias());
                if (value != null) {
                    data.set(field.getName(), "locale".equals(field.getKind()) ? new LocaleString(value.toString()) : value);
                }
            }
        }
    }

    private static Set<String> columns(String table) {
        return COLUMNS.computeIfAbsent(String.valueOf(table).toLowerCase(), name -> {
            Set<String> found = new HashSet<>();
            try (ResultSet rs = DB.connection().getMetaData().getColumns(null, null, name.toUpperCase(), null)) {
                while (rs.next()) {
                    found.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            } catch (SQLException e) {
                throw new IllegalStateException(name, e);
            }
            return found;
        });
    }

    static long toLong(Object pk) {
        if (pk instanceof DynamicObject) {
            return toLong(((DynamicObject) pk).getPkValue());
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }
}
