package com.inet.viewer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only the capacity, load factor and access order are passed on. Entries leave only when other
 * code clears them, because removeEldestEntry always returns false.
 */
class SwingReportScrollView$PageCache extends LinkedHashMap {
    private final SwingReportScrollView scrollView;
    
    /**
     * With accessOrder true, a get or put moves the entry to the end, so iteration runs from the
     * least to the most recently used page.
     */
    SwingReportScrollView$PageCache(final SwingReportScrollView scrollView, final int initialCapacity, final float loadFactor, final boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        this.scrollView = scrollView;
    }

    // Never evicts directly; only flags the view for garbage collection when memory use exceeds the limit.
    public boolean removeEldestEntry(final Map.Entry entry) {
        // Used heap is total minus free memory. The size check keeps a single cached entry from
        // raising the flag.
        if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > ViewerUtils.memoryMax && this.scrollView.cache.size() > 1) {
            // Only a flag is set here. The entry just put stays in the map, so the cache itself
            // never shrinks in this method.
            this.scrollView.collectGarbage = true;
        }
        return false;
    }
}
