package com.elririo.voice;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elririo.voice";
    public static final String BASE_URL = System.getProperty("voice.baseUrl", "https://api.example/prod/");
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final String PROFILE_IMG_URL = System.getProperty("voice.profileImgUrl", "https://profile-img.example/prod/");
    public static final String SOCKET_URL = System.getProperty("voice.socketUrl", "wss://socket.example/prod");
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "2.0";
    public static final String VOICE_REGISTRATION_URL = "https://registration.example/public/register";
}
