/*
 * Plain holder for one resource entry; every field starts as an empty string and is stored as
 * given, with no parsing or checks.
 */
package com.elmelix.hypermedia.data;

/**
 * ResourceList.xml 의 리소스 한 건 (id, 경로, checksum, 파일 크기)
 *
 */
public class ResData {
    private String resId = "";
    private String resPath = "";
    private String checksum = "";
    /**
     * The size is held as text like the other fields, not as a number.
     */
    private String resSize = "";

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getResSize() {
        return resSize;
    }

    public void setResSize(String resSize) {
        this.resSize = resSize;
    }
}
