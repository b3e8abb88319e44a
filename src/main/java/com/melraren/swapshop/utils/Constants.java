/*
 * Shared compile-time values: the class and column names the app reads and writes in its Parse
 * backend for users, chats, items, messages and installations, keys for push payloads and Facebook
 * Graph profile fields, query limits, and the distances used by the wave drawable. Every member is
 * a public static final constant, so callers refer to them directly and the class holds no state.
 */
package com.melraren.swapshop.utils;

public class Constants {

    public static final String USER = "User";
    public static final String USER_NAME = "user_name";
    public static final String USER_FACEBOOK_ID = "user_fid";
    public static final String USER_PIC = "user_pic";
    public static final String USER_GENDER = "user_gender";
    public static final String USER_INCOME = "user_income";
    public static final String USER_LNG = "user_lng";
    public static final String USER_LAT = "user_lat";
    public static final String USER_SUBSCRIPTION = "user_subscription";
    public static final String USER_LOCATION = "user_location";
    public static final String USER_ITEMS = "user_items";
    public static final String USER_CHATS = "user_chats";

    // chat
    public static final String CHAT_CLASS = "Chats";
    public static final String CHAT_CREATOR = "chat_creator";
    public static final String CHAT_CREATOR_NAME = "chat_cname";
    public static final String CHAT_CREATOR_PIC = "chat_cphoto";
    public static final String CHAT_RECEIVER = "chat_receiver";
    public static final String CHAT_RECEIVER_NAME = "chat_rname";
    public static final String CHAT_RECEIVER_PIC = "chat_rphoto";
    public static final String CHAT_INCOME = "income_id";

    // item
    public static final String ITEM_CLASS = "Goods";
    public static final String ITEM_NAME = "name";
    public static final String ITEM_PHOTO = "photo";
    public static final String ITEM_PRICE = "price";
    public static final String ITEM_LOCATION = "location";
    public static final String ITEM_DESCRIPTION = "description";
    public static final String ITEM_USER_ID = "userId";
    public static final String ITEM_USER_PHOTO = "userPhoto";
    public static final String ITEM_USERNAME = "userName";
    /**
     * ITEM_ID, ITEM_TIME and ITEM_TIME_CREATED name fields that Parse keeps on every object rather
     * than app-defined columns, and CHAT_MESSAGE_CREATED_AT names the same creation field for
     * messages.
     */
    public static final String ITEM_ID = "objectId";
    public static final String ITEM_TIME = "updatedAt";
    public static final String ITEM_TIME_CREATED = "createdAt";

    public static final int SETTINGS_MAX_DATA = 100;

    // PUSH keys (JSON extra)
    public static final String PUSH_ALERT = "alert";
    public static final String PUSH_ADD_CHAT = "add_chat";
    /**
     * PUSH_DATA is the Intent extra key under which the Parse push library delivers the JSON
     * payload, and PUSH_ALERT is the standard alert field inside that payload.
     */
    public static final String PUSH_DATA = "com.parse.Data";
    public static final String PUSH_CHANNEL = "swap_shop_push";
    public static final String PUSH_RECEIVER = "data_receiver";
    public static final String PUSH_SENDER_NAME = "userpush_name";

    // for fb graph
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_GENDER = "gender";
    /**
     * The three FIELD_ names joined with commas, the format the Graph API takes for a fields
     * parameter, so a request asks for id, name and gender.
     */
    public static final String FIELDS_LIST = "id,name,gender";
    public static final String FIELDS = "fields";
    //for image path
    public static final String IMAGE_PATH_START = "http://graph.facebook.com/";
    public static final String IMAGE_PATH_END = "/picture?type=large";
    public static final String IMAGE_PATH_FILE = "-profile.jpg";

    //settings max data limit
    public static final int SETTINGS_LIMIT = 500;

    public static final int ITEMS_LIMIT = 20;

    // messages constants
    public static final String MESSAGE_CLASS = "Messages";
    public static final String MESSAGE_ID = "message_id";
    public static final String MESSAGES_CHAT_ID = "chat_id";
    public static final String MESSAGE_DATA = "message_content";
    public static final String MESSAGES_PHOTO = "photo_data";
    public static final String CHAT_MESSAGE_CREATED_AT = "createdAt";
    public static final String CHAT_INCOME_BODY = "income_body";

    public static final int MESSAGE_LIMIT = 50;

    public static final int SKIP_ZERO = 0;

    // installations
    public static final String INSTALLATION_USER_ID = "user_id";

    /**
     * EVERYWHERE and DEFAULT_DISTANCE hold the same value, 10000, so before any save the distance
     * read from Preference equals EVERYWHERE.
     */
    public static final int EVERYWHERE =  10000;

    // create items
    public static final int MAX_ITEMS_TO_CREATE = 3;

    /**
     * The distance Preference.getUserDistance returns until one has been saved.
     */
    public static final int DEFAULT_DISTANCE = 10000;

    //performance for map
    public static final String[] PERFORMANCE = {"performance/ic_shop.png", "performance/ic_map.png", "performance/ic_message.png",
            "performance/ic_chat.png"};

    // definitions for push-waves

    public static final int MAX_DISTANCE = 500;
    /**
     * With MAX_DISTANCE 500 and MIN_POSITION 70, WaveAnimator's inner radius is radiusMax*70/430,
     * so a radiusMax of 430 gives 70 pixels.
     */
    public static final int MIN_POSITION = 70;

    public static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
    public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
}
