package com.obvavel.lab.notistory.constant;

public class AppConstants {
    // Notification Channel
    public static final String NOTIFICATION_CHANNEL = "notification_channel";
    public static final String NOTIFICATION_BADGE_CHANNEL = "notification_badge_channel";

    public static final int CONFIG_VERSION = 20160501;
    public static final String SUPPORT_EMAIL = "support@mail.example";

    public static class EventNames{
        public static final String NOTI_EVENT = "NotiEvent";
        public static final String VALUE_PARAM = "Value";

        public static final String COUNT_EVENT = "CountEvent";
        public static final String SELECT_COUNT_PARAM = "SelectCount";

        public static final String KEYWORD_EVENT = "KeywordEvent";
        public static final String KEYWORD_NAME_PARAM = "KeywordName";

        public static final String APP_NAME_EVENT = "AppNameEvent";
        public static final String APP_NAME_PARAM = "AppName";

        public static final String SEARCH_EVENT = "SearchEvent";
        public static final String SEARCH_NAME_PARAM = "SearchName";

    }
    public static class EventCodes{
        public static final int EVENT_CODE_1050 = 1050;

        public static final int EVENT_CODE_1001 = 1001;
        public static final int EVENT_CODE_1002 = 1002;
        public static final int EVENT_CODE_1003 = 1003;

        public static final int EVENT_CODE_1011 = 1011;
        public static final int EVENT_CODE_1012 = 1012;
        public static final int EVENT_CODE_1013 = 1013;

        public static final int EVENT_CODE_1022 = 1022;
        public static final int EVENT_CODE_1021 = 1021;

        public static final int EVENT_CODE_1032 = 1032;
        public static final int EVENT_CODE_1031 = 1031;
        public static final int EVENT_CODE_1033 = 1033;

        public static final int EVENT_CODE_1042 = 1042;
        public static final int EVENT_CODE_1041 = 1041;
        public static final int EVENT_CODE_1043 = 1043;

        public static final int EVENT_CODE_1051 = 1051;
        public static final int EVENT_CODE_1052 = 1052;
        public static final int EVENT_CODE_1053 = 1053;

        public static final int EVENT_CODE_1061 = 1061;
        public static final int EVENT_CODE_1062 = 1062;
        public static final int EVENT_CODE_1063 = 1063;

    }

    public static final int REQUEST_NOTI_ACCESS = 2000;
    public static final int REQUEST_OVERLAY = 2001;

    public static final int TYPE_KEYWORD = 1;
    public static final int TYPE_APP = 2;

    public static class AdConfig{
        public static final String AD_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    }

    public static class PrivacyKeys{
        public static final String PRIVACY_KEY = "PRIVACY";
        public static final String PRIVACY_AGREE_KEY = "PRIVACY_AGREE";
    }
}
