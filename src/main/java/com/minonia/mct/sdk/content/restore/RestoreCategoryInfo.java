/*
 * Carries one restore category's name with the file path and optional folder path its importer
 * reads; RestoreManager stores these keyed by name.
 */
package com.minonia.mct.sdk.content.restore;

import java.io.Serializable;

public class RestoreCategoryInfo implements Serializable {

    private static final long serialVersionUID = 5749401799017886355L;

    private String mCategoryName;
    private String mFilePath;
    /**
     * Read only for MMS, as the attachment directory.
     */
    private String mFolderPath;

    public RestoreCategoryInfo(String categoryName, String filePath, String folderPath) {
        mCategoryName = categoryName;
        mFilePath = filePath;
        mFolderPath = folderPath;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

}
