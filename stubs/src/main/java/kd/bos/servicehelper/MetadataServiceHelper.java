/* Stand-in for the host platform: entity definitions, read from plain definition files on the classpath. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String name) {
        throw new UnsupportedOperationException("stand-in data core");
    }
}
