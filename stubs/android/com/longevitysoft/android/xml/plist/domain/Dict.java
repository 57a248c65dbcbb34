// Stand-in for the unpublished android-plist-parser library: a plist <dict>.
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/** The typed getters give null when the key is absent or holds another type. */
public class Dict extends PListObject {
    private static final long serialVersionUID = 1L;

    private final Map<java.lang.String, PListObject> configMap = new LinkedHashMap<>();

    public Dict() {
        super(PListObjectType.DICT);
    }

    public Map<java.lang.String, PListObject> getConfigMap() {
        return configMap;
    }

    public PListObject getConfigurationObject(java.lang.String key) {
        return configMap.get(key);
    }

    public Array getConfigurationArray(java.lang.String key) {
        return typed(key, Array.class);
    }

    public Integer getConfigurationInteger(java.lang.String key) {
        return typed(key, Integer.class);
    }

    public String getConfiguration(java.lang.String key) {
        return typed(key, String.class);
    }

    private <T extends PListObject> T typed(java.lang.String key, Class<T> clazz) {
        PListObject o = configMap.get(key);
        return clazz.isInstance(o) ? clazz.cast(o) : null;
    }
}
