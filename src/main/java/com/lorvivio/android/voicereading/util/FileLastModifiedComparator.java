/*
 * Wraps a file together with its modification time, read once at construction, so arrays of
 * wrappers can be sorted by age: oldest first by default, newest first when sortDesc is set.
 */
package com.lorvivio.android.voicereading.util;

import java.io.File;

public class FileLastModifiedComparator implements Comparable<Object> {
    public File file;
    public long time;
    public boolean sortDesc = false;
    
    public FileLastModifiedComparator(File file) {
        this.file = file;
        this.time = file.lastModified();
    }
    
    public FileLastModifiedComparator(File file, boolean sortDesc) {
        this(file);
        this.sortDesc = sortDesc;
    }
    
    @Override
    public int compareTo(Object another) {
        // Only this object's sortDesc counts, and an argument of any other type throws
        // ClassCastException.
        long t = ((FileLastModifiedComparator) another).time;
        if (sortDesc) {
            return time > t ? -1 : time == t ? 0 : 1;
        } else {
            return time < t ? -1 : time == t ? 0 : 1;
        }
    }
    
}
