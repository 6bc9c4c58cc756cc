package cz.tallevio.s7plchmi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "cz.tallevio.s7plchmi";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.92";
    public static final int VERSION_CODE = 35;
}
