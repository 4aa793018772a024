/*
 * Holds one category's counts in final fields set once by the constructor, so a value never
 * changes after it is built; being Serializable, it can be written out along with the object that
 * carries it.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.Objects;

/**
 * Files and bytes of one category, total and done, as shown in progress and summary lists and
 * carried by a progress Status.
 */
public class ItemCategory implements Serializable {

    private final String name;
    private final int totalFiles;
    private final int completedFiles;
    /**
     * Counted apart from completedFiles.
     */
    private final int errorFiles;
    private final long totalBytes;
    private final long completedBytes;

    /**
     * Takes every count as given, with no range check, so nothing stops completed values from
     * exceeding totals.
     */
    public ItemCategory(String name, int totalFiles, int completedFiles, int errorFiles, long totalBytes,
            long completedBytes) {
        this.name = name;
        this.totalFiles = totalFiles;
        this.completedFiles = completedFiles;
        this.errorFiles = errorFiles;
        this.totalBytes = totalBytes;
        this.completedBytes = completedBytes;
    }

    public String getName() {
        return name;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public int getCompletedFiles() {
        return completedFiles;
    }

    public int getErrorFiles() {
        return errorFiles;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getCompletedBytes() {
        return completedBytes;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemCategory)) {
            return false;
        }
        ItemCategory other = (ItemCategory) o;
        // Equal only when the name and all five counts match; the same name with completedFiles 3
        // and 4 is unequal.
        return Objects.equals(name, other.name)
                && totalFiles == other.totalFiles && completedFiles == other.completedFiles
                && errorFiles == other.errorFiles && totalBytes == other.totalBytes
                && completedBytes == other.completedBytes;
    }

    @Override
    public int hashCode() {
        // Hashes only the name, which equal objects always share, so it stays consistent with
        // equals.
        return name == null ? 0 : name.hashCode();
    }
}
