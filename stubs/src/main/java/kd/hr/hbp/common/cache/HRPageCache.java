// Stand-in for the platform's HRPageCache: a page cache that keeps any value as JSON text.
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class HRPageCache {

    private final IPageCache pageCache;

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void put(String key, Object value) {
        pageCache.put(key, value == null ? null : JSON.toJSONString(value));
    }
}
