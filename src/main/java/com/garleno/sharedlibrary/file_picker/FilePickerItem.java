/*
 * Holds one listing entry and orders entries so that plain files come first, then folders that
 * have children, then empty folders, each group by case-sensitive name.
 */
package com.garleno.sharedlibrary.file_picker;

public class FilePickerItem implements Comparable<FilePickerItem> {
    boolean isDirectory;
    String name;
    long lastModified;
    long length;
    int childCount;
    FilePickerItem(boolean isDirectory, String name, long lastModified, long length, int childCount) {
        this.isDirectory = isDirectory;
        this.name = name;
        this.lastModified = lastModified;
        this.length = length;
        this.childCount = childCount;
    }
    /**
     * String.compareTo puts uppercase before lowercase, so "Zeta" sorts before "alpha".
     */
    @Override public int compareTo(FilePickerItem other) {
        if (isDirectory) {
            if (other.isDirectory) {
                if (childCount == 0) {
                    if (other.childCount == 0) {
                        return name.compareTo(other.name);
                    } else return 1;
                } else if (other.childCount == 0) {
                    return -1;
                } else return name.compareTo(other.name);
            } else return 1;
        } else if (other.isDirectory) {
            return -1;
        } else return name.compareTo(other.name);
    }
}
