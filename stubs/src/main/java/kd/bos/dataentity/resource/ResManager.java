/* Stand-in for the host platform: localized texts: the text given, formatted with its arguments. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    /**
     * Key and project are never read, so the given text comes back untranslated; the platform
     * looks the key up for the current language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0}") ? MessageFormat.format(text, args) : String.format(text, args);
    }
}
