/*
 * Converts fetched Parse records into the app's plain model objects for goods, chats and messages.
 * Each static method reads named fields from one ParseObject and copies them into a fresh model.
 * Callers such as the goods loaders can then map query results one record at a time without
 * handling Parse keys themselves.
 */
package com.melraren.swapshop.item;

import com.melraren.swapshop.model.ChatModel;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.model.Message;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

public class ItemMaker {
    /**
     * Placeholder for missing text fields, so most string fields of the built models hold an empty
     * string rather than null.
     */
    public static final String EMPTY = "";

    /**
     * Builds a Good from a goods record. Missing strings become EMPTY, missing files stay null,
     * and the id is taken directly from the record's object id.
     */
    public static Good makeItem(final ParseObject item) {
        Good good = new Good();

        good.setName(item.getString("name") != null ? item.getString("name") : EMPTY);
        good.setPrice(item.getString("price") != null ? item.getString("price") : EMPTY);
        good.setDescription(item.getString("description") != null ? item.getString("description") : EMPTY);
        good.setUserName(item.getString("userName") != null ? item.getString("userName") : EMPTY);
        good.setUserId(item.getString("userId") != null ? item.getString("userId") : EMPTY);
        good.setPhoto(item.getParseFile("photo") != null ? item.getParseFile("photo") : null);
        good.setUserPhoto(item.getParseFile("userPhoto") != null ? item.getParseFile("userPhoto") : null);
        // A missing location becomes the point at latitude 0.0, longitude 0.0 instead of null, so
        // a Good built here always carries a point.
        good.setLocation(item.getParseGeoPoint("location") != null ? item.getParseGeoPoint("location") : new ParseGeoPoint(0.0, 0.0));
        good.setTime(item.getCreatedAt() != null ? item.getCreatedAt() : null);
        good.setId(item.getObjectId());

        return good;
    }

    /**
     * Builds a ChatModel from a chat record, reading each C and R field pair from the matching
     * chat_c and chat_r keys. Unlike the other strings, a missing income_id stays null.
     */
    public static ChatModel makeChatItem(final ParseObject item) {
        ChatModel chat = new ChatModel();

        chat.setChatCreator(item.getString("chat_creator") != null ? item.getString("chat_creator") : EMPTY);
        chat.setChatReceiver(item.getString("chat_receiver") != null ? item.getString("chat_receiver") : EMPTY);
        chat.setChatCName(item.getString("chat_cname") != null ? item.getString("chat_cname") : EMPTY);
        chat.setChatRName(item.getString("chat_rname") != null ? item.getString("chat_rname") : EMPTY);
        chat.setChatCPhoto(item.getParseFile("chat_cphoto") != null ? item.getParseFile("chat_cphoto") : null);
        chat.setChatRPhoto(item.getParseFile("chat_rphoto") != null ? item.getParseFile("chat_rphoto") : null);
        chat.setChatId(item.getObjectId() != null ? item.getObjectId() : null);
        chat.setIncomeId(item.getString("income_id") != null ? item.getString("income_id") : null);

        return chat;
    }

    /**
     * Builds a Message from a message record. Only the photo's URL string is kept, and it stays
     * null when the record has no photo file.
     */
    public static Message makeMessageItem(final ParseObject item) {
        Message message = new Message();

        message.setId(item.getString("message_id") != null ? item.getString("message_id") : EMPTY);
        message.setMessage(item.getString("message_content") != null ? item.getString("message_content") : EMPTY);
        message.setChatId(item.getString("chat_id") != null ? item.getString("chat_id") : EMPTY);
        message.setPhotoUrl(item.getParseFile("photo_data") != null ? item.getParseFile("photo_data").getUrl() : null);

        return message;
    }
}
