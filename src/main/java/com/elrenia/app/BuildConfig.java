package com.elrenia.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elrenia.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LICENSE_ACTIVATION_CODE_PREFIX = "QBACT";
    public static final int LICENSE_DEVICE_CODE_GROUP_SIZE = 4;
    public static final String LICENSE_DEVICE_CODE_PREFIX = "QBDEV";
    public static final String LICENSE_ENTITLEMENT = "AD_FREE";
    public static final String LICENSE_PAYLOAD_PREFIX = "QB_LICENSE";
    public static final String LICENSE_PUBLIC_KEY_BASE64 = "MFkwEwHNKjUJzt9NYENZUbBZsa7GWVdSPsRPBhwF/3lEQrP8fGFZ2187GBk02netT6u1mz2borrchz0qgZz0oWyVMcNr/h+2jUCHg0TtVM+5VEVQH+GlGxlCoX==";
    public static final int LICENSE_SCHEME_VERSION = 1;
    public static final String SAVE_TRANSFER_ARCHIVE_FORMAT = "QB_SAVE_ARCHIVE";
    public static final int SAVE_TRANSFER_ARCHIVE_VERSION = 1;
    public static final String SAVE_TRANSFER_FILE_EXTENSION = "qbsave";
    public static final String SAVE_TRANSFER_FILE_NAME_PREFIX = "elrenia-save";
    public static final String SAVE_TRANSFER_KEY_BASE64 = "pDZKH8YVSjjqnpPG4x4Gu/qQDnolKyQ9CK4vai81R4U=";
    public static final String SAVE_TRANSFER_MAGIC = "QBST";
    public static final String SAVE_TRANSFER_MIME_TYPE = "application/octet-stream";
    public static final int VERSION_CODE = 138;
    public static final String VERSION_NAME = "1.5";
}
