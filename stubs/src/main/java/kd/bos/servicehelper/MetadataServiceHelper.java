/* Stand-in for the host platform: entity definitions, read from plain definition files on the classpath
 * (entities/<name>.txt); blank lines and lines starting with # are skipped. The first line is
 * "entity <name> <table> <db route> <display name> [master id property]";
 * then one line per property, "<name> <kind> <column> <display name> [default]", where kind is text, locale, long,
 * int, decimal, boolean, date, ref:<entity>, mulref:<entity> (column: the item table), flex:<base property> or
 * entry (column: the entry table), and "group:<table group>" may follow; an entry's own properties follow it,
 * indented, until "end". Every entity has id (fid); entry rows have id (fentryid) and seq (fseq); multi-reference
 * items hold fbasedataid. A file entities/<name>.ext.txt, where present, adds its property lines to the entity. */
package kd.bos.servicehelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Each definition is parsed once from classpath text files and then kept until the class is
 * unloaded, so file edits made after the first call are not seen; the platform builds definitions
 * from its own metadata instead.
 */
public class MetadataServiceHelper {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = read(name);
            TYPES.put(name, type);
        }
        return type;
    }

    private static MainEntityType read(String name) {
        List<String> lines = lines("entities/" + name + ".txt");
        if (lines == null) {
            throw new IllegalArgumentException("No definition of entity " + name);
        }
        List<String> extension = lines("entities/" + name + ".ext.txt");
        if (extension != null) {
            lines.addAll(extension);
        }
        String[] head = lines.get(0).trim().split("\\s+");
        MainEntityType type = new MainEntityType(head[1], head[2], head[3], head[4], head.length > 5 ? head[5] : "masterid");
        type.addProperty(new FieldProp("id", "long", "fid", "ID"));
        Deque<DynamicObjectType> owners = new ArrayDeque<>();
        owners.push(type);
        for (String line : lines.subList(1, lines.size())) {
            String[] parts = line.trim().split("\\s+");
            if ("end".equals(parts[0])) {
                owners.pop();
                continue;
            }
            FieldProp property = property(parts);
            owners.peek().addProperty(property);
            if ("entry".equals(property.getKind())) {
                owners.push(property.getItemType());
            }
        }
        return type;
    }

    private static List<String> lines(String resource) {
        InputStream in = MetadataServiceHelper.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return reader.lines().filter(line -> !line.trim().isEmpty() && !line.trim().startsWith("#"))
                    .collect(Collectors.toCollection(ArrayList::new));
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    private static FieldProp property(String[] parts) {
        String name = parts[0];
        String kind = parts[1];
        String target = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        kind = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
        FieldProp property;
        if ("flex".equals(kind)) {
            property = new FlexProp(name, parts[2], parts[3], target);
        } else if ("mulref".equals(kind)) {
            property = new MulBasedataProp(name, parts[2], parts[3]);
            DynamicObjectType item = new DynamicObjectType(name, parts[2]);
            item.addProperty(new FieldProp("pkid", "long", "fpkid", "ID"));
            FieldProp basedata = new FieldProp("fbasedataid", "ref", "fbasedataid", parts[3]);
            basedata.setRefEntity(target);
            item.addProperty(basedata);
            property.setItemType(item);
        } else {
            property = new FieldProp(name, kind, parts[2], parts[3]);
            property.setRefEntity(target);
            if ("entry".equals(kind)) {
                DynamicObjectType row = new DynamicObjectType(name, parts[2]);
                row.addProperty(new FieldProp("id", "long", "fentryid", "ID"));
                row.addProperty(new FieldProp("seq", "int", "fseq", "Seq"));
                property.setItemType(row);
            }
        }
        for (int i = 4; i < parts.length; i++) {
            if (parts[i].startsWith("group:")) {
                property.setTableGroup(parts[i].substring(6));
            } else {
                property.setDefValue("boolean".equals(kind) ? Boolean.valueOf(parts[i]) : parts[i]);
            }
        }
        return property;
    }
}
