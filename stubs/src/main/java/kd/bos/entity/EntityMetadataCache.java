/* Stand-in for the host platform: entity definitions, read from plain definition files on the classpath. */
package kd.bos.entity;

import kd.bos.servicehelper.MetadataServiceHelper;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return MetadataServiceHelper.getDataEntityType(name);
    }
}
