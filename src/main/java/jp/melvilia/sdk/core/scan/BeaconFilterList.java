/*
 * Maps each UUID to its registered filter keys, with the broadest patterns first. Key -1 (any
 * major and minor) goes at the head, major-only wildcards next, and exact keys at the end.
 * containsIdentifier tests a concrete beacon against those keys with the same rules as
 * BeaconFilter.matches.
 */
package jp.melvilia.sdk.core.scan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

class BeaconFilterList extends HashMap<UUID, ArrayList<Long>> {

    private static final String tagPrefix = BeaconFilterList.class.getSimpleName() + ".";

    synchronized boolean addKey(UUID uuid, long filterKey) {
        ArrayList<Long> filters = this.get(uuid);
        if (filters == null) {
            filters = new ArrayList<>();
            Long key = filterKey;
            filters.add(key);
            this.put(uuid, filters);
        } else if (filters.contains(filterKey)) {
            // A duplicate key is refused with false and leaves the list unchanged.
            return false;
        } else {
            Long newKey = filterKey;
            if (filterKey == -1) {
                filters.add(0, newKey);
            } else if (BeaconFilter.isWildcard(filterKey)) {
                // A stored list is never empty, because removeIdentifier drops the UUID with its
                // last key, so get(0) always exists here.
                Object firstMatcher = filters.get(0);
                if (firstMatcher.equals(-1l)) {
                    filters.add(1, newKey);
                } else {
                    filters.add(0, newKey);
                }
            } else {
                filters.add(newKey);
            }
        }
        return true;
    }

    boolean addIdentifier(BeaconFilter id) {
        return addKey(id.uuid, id.key);
    }

    synchronized boolean removeIdentifier(BeaconFilter id) {
        UUID uuid = id.uuid;
        ArrayList<Long> filters = this.get(uuid);
        // The long is boxed, so this removes by value, not by index.
        if (filters == null || !filters.remove(id.key)) {
            return false;
        } else if (filters.isEmpty()) {
            this.remove(uuid);
        }
        return true;
    }

    synchronized boolean containsIdentifier(BeaconFilter id) {
        UUID uuid = id.uuid;
        ArrayList<Long> keyList = this.get(uuid);
        if (keyList != null) {
            long orMask = 0xffffffffl;
            long key = id.key;
            // Example: beacon major 5 minor 7 yields matcher 0x00000005FFFFFFFF, which equals a
            // stored major-5 wildcard.
            long matcher = id.key | orMask;
            for (long item : keyList) {
                if (item == key || item == matcher || item == -1l) {
                    return true;
                }
            }
        }
        return false;
    }

}
