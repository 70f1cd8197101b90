package de.zalnevex.design;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "atelier.lumen.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "store";
    public static final int VERSION_CODE = 36;
    public static final String VERSION_NAME = "2.11.1";

    public static final boolean STORE = true;
    public static final String MARKE = "Lumen Atelier";
    public static final boolean SELBSTUPDATE = true;
}
