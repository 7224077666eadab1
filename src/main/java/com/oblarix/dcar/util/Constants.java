/*
 * Holds app-wide settings as static fields: the debug flag, server addresses and OAuth
 * credentials, shared-preference keys and intent-action strings, push timing, validation regexes,
 * page sizes and timeouts. Fields without final can be reassigned at run time. COM and BitmapCache
 * copy DEBUG into their own final fields when they are first loaded, so a change to it must happen
 * before then to reach their logging.
 */
package com.oblarix.dcar.util;

public class Constants {
    
    public static boolean DEBUG = false;
    
    public static boolean LOC_LIMIT_NUMBER_ORDERS = true;
    
    public static String URL = "http://server.example/Interface";
    
    public static String MOP_URL = "http://api.molifang.com/oauth/access_token";
    
    /**Mop 公钥.*/
    public static String OAUTH_CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";
    
    /**Mop 私钥.*/
    public static String OAUTH_CONSUMER_SECRET = "YOUR_OAUTH_CONSUMER_SECRET";
    
    public final static int APP_ID = 3;
    
    public static final String SHARED_PREFERENCE_NAME = "com.oblarix.dcar.push";
    public static final String NOTIFICATION_MSG = "notification_msg";
    
    //活动个数是否降为2个
    public static final int ACTIVITY_NUMBER = 2;
    //推送机制
    public static boolean udpControl = false;//是否启动udp
    
    public static final String USER_NAME = "user_name";
    
    public static final String USER_PASSWORD = "user_password";
    
    public static final String UDP_WAKE_START = "com.oblarix.dcar.start";
    
    public static final String PUSH_WAKE_DCAR = "com.oblarix.dcar.wake.DCAR_RECOMMEND";
    
    public static final String PUSH_WAKE_DCAR_USER = "com.oblarix.dcar.wake.DCAR_RECOMMEND_USER";
    
    public static final String UDP_SHOW_NOTIFICATION = "com.oblarix.dcar.show.notification";
    
    public static final int UDP_FOLLOW_TIME = 3*1000;
    public static final int UDP_UDPFREQ_TIME = 30*1000;
    
    public static final int ERROR_LIMIT = 10;
    
    /**
     * Eleven digits starting with 13, 14, 15 or 18.
     */
    public static final String MATCHES_PHONE = "^(13|14|15|18)\\d{9}$";
    
    /**
     * Six to sixteen ASCII letters or digits; having no anchors, it covers the whole input only
     * when used with String.matches.
     */
    public static final String MATCHES_PASSWORD = "[0-9a-zA-Z]{6,16}";
    
    public static final String MATCHES_LONGITUDE = "^3[8-9].*\\d{0,6}$|^4[0-9].*\\d{0,6}$|^50.*\\d{0,6}$";
    
    public static final String MATCHES_LATITUDE = "^3[8-9].*\\d{0,6}$|^4[0-9].*\\d{0,6}$|^50.*\\d{0,6}$";
    
    /**
     * Optional area code (0 plus two or three digits and a hyphen), a number starting 2–9 of seven
     * or eight digits, and an optional hyphen with a one- to four-digit extension.
     */
    public static final String MATCHES_PHONE_1 = "^(0[0-9]{2,3}\\-)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?$";
    
    /**
     * Hour 0–23 and minute 0–59, each allowing one or two digits, so "9:5" and "23:59" match but
     * "24:00" does not.
     */
    public static final String MATCHES_TIME = "^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])$";

    /**
     * Optional minus, at least one digit, then an optional dot and digits: "-3", "3." and "3.14"
     * match, ".5" does not.
     */
    public static final String MATCHES_NUMBER = "^\\-?\\d+\\.?\\d*$";
    
    public final static int ORDER_PAGE_SIZE = 20;
    
    public final static int COMMENT_PAGE_SIZE = 20;
    
    public final static int MERCHANT_PAGE_SIZE = 10;
    
    public final static int GOOD_PAGE_SIZE = 20;
    
    public final static String DCAR_SID = "dcar_sid";
    
    public final static String USER_FILTER = "user_filter";
    
    public final static String USER_ADDRESS = "user_address";
    
    public final static String DATA = "DCAR_DATA";
    
    public final static String DATA_APP = "DCAR_DATA_APP";
    
    public final static String DATA_APP_DATA = "DCAR_DATA_APP_DATA";
    
    public static final String SENT_DATA = "DCAR_SENT_DATA";

    public static final int socket_time_out = 20 * 1000;

    /**Server链接超时设置*/
    public static final int connect_time_out = 20 * 1000;
    
    /**压缩质量，图片存储的质量，默认是100*/
    public static final int DEFAULT_QUALITY = 100;
}
