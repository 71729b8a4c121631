package com.elmelix.hypermedia.data;

/**
 * DBPlayer 버전명 및 MD4KJ 버전명 기록
 */
public class BuildStr {
    /**
     * The trailing space is part of the string value.
     */
    public static final String androidVer = "3.5.46.35 ";   //DBPlayer 버전
    public static final String Tag = "DBPlayer";
    public static final String coreVer = "47";              //MD4KJ Core 버전
}
