/*
 * Pairs an item id with its update time so items can be sorted by time, ascending by default or
 * newest first with sortDesc, with the id deciding ties.
 */
package com.lorvivio.android.voicereading.util;

public class ItemUpdatedTimeComparator implements Comparable<Object> {

    public long id;
    public long updatedTime;
    public boolean sortDesc = false;
    
    public ItemUpdatedTimeComparator(long id, long updatedTime) {
        this.id = id;
        this.updatedTime = updatedTime;
    }
    
    public ItemUpdatedTimeComparator(long id, long updatedTime, boolean sortDesc) {
        this(id, updatedTime);
        this.sortDesc = sortDesc;
    }
    
    @Override
    public int compareTo(Object another) {
        long aid = ((ItemUpdatedTimeComparator) another).id;
        long t = ((ItemUpdatedTimeComparator) another).updatedTime;
        if (sortDesc) {
            // Ties on time are ordered by id in the opposite direction. With sortDesc, (id 3, t
            // 10) against (id 5, t 10) gives -1, so id 3 comes first; without sortDesc, id 5 comes
            // first.
            return updatedTime > t ? -1 : updatedTime == t ? (id < aid ? -1 : id == aid ? 0 : 1)
                    : 1;
        } else {
            return updatedTime < t ? -1 : updatedTime == t ? (id > aid ? -1 : id == aid ? 0 : 1)
                    : 1;
        }
    }
    
    @Override
    public String toString() {
        return String.valueOf(id);
    }
    
}
