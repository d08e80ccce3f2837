/*
 * Shared constants: notification channel ids, analytics event names with their parameter keys,
 * numeric event codes, request codes, item-type values, an ad app id and privacy preference keys.
 * Each is a compile-time constant that other classes compare against directly.
 */
package com.obvavel.lab.notistory.constant;

public class AppConstants {
    // Notification Channel
    public static final String NOTIFICATION_CHANNEL = "notification_channel";
    public static final String NOTIFICATION_BADGE_CHANNEL = "notification_badge_channel";

    public static final int CONFIG_VERSION = 20160501;
    public static final String SUPPORT_EMAIL = "support@mail.example";

    /**
     * Each event name is paired with the parameter key declared after it, e.g. NOTI_EVENT with
     * VALUE_PARAM.
     */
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
    /**
     * Codes fall in blocks of ten from 1001 to 1063. Most blocks end in 1 for created, 2 for
     * updated and 3 for deleted. The recent-search pair uses 1021 and 1022, and EVENT_CODE_1050
     * sits alone at the start of the group-app block.
     */
    public static class EventCodes{
        public static final int EVENT_CODE_1050 = 1050;

        public static final int HEADER_CREATED = 1001;
        public static final int HEADER_UPDATED = 1002;
        public static final int HEADER_DELETED = 1003;

        public static final int NOTI_CREATED = 1011;
        public static final int NOTI_UPDATED = 1012;
        public static final int NOTI_DELETED = 1013;

        public static final int RECENT_SEARCH_DELETED = 1022;
        public static final int RECENT_SEARCH_CREATED = 1021;

        public static final int KEYWORD_UPDATED = 1032;
        public static final int KEYWORD_CREATED = 1031;
        public static final int KEYWORD_DELETED = 1033;

        public static final int GROUP_UPDATED = 1042;
        public static final int GROUP_CREATED = 1041;
        public static final int GROUP_DELETED = 1043;

        public static final int GROUP_APP_CREATED = 1051;
        public static final int GROUP_APP_UPDATED = 1052;
        public static final int GROUP_APP_DELETED = 1053;

        public static final int CHAT_CREATED = 1061;
        public static final int CHAT_UPDATED = 1062;
        public static final int CHAT_DELETED = 1063;

    }

    /**
     * Request codes start at 2000, above every event code, so the two sets share no value.
     */
    public static final int REQUEST_NOTI_ACCESS = 2000;
    public static final int REQUEST_OVERLAY = 2001;

    /**
     * Item-type values; 1 and 2 must stay distinct.
     */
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
