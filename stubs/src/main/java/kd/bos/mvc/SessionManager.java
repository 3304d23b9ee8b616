/* Stand-in for the host platform: the session: page caches by page id. */
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IPageCache> caches = new HashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IPageCache getPageCache(String pageId) {
        return caches.computeIfAbsent(pageId, k -> {
            Map<String, String> values = new HashMap<>();
            return new IPageCache() {
                @Override
                public String get(String key) {
                    return values.get(key);
                }

                @Override
                public void put(String key, String value) {
                    values.put(key, value);
                }

                @Override
                public void remove(String key) {
                    values.remove(key);
                }
            };
        });
    }
}
