/*
 * Holds one chat between two users as plain fields, filled by ItemMaker.makeChatItem from a chat
 * record. Names and photos come in pairs with a C and an R variant. These sit alongside the
 * creator and receiver values, the chat's own id and the income_id value.
 */
package com.melraren.swapshop.model;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;

public class ChatModel {
    //*** VARIABLES ***
    private String chatCreator;
    private String chatReceiver;
    private String chatCName;
    private String chatRName;
    /**
     * The object id of the chat record, as copied by makeChatItem.
     */
    private String chatId;
    /**
     * Copied from income_id, which MakeNewMessage sets to the object id of the user who sent the
     * latest message. It may be null.
     */
    private String incomeId;
    private ParseFile chatCPhoto;
    private ParseFile chatRPhoto;
    /**
     * makeChatItem does not set this, so it stays null until setMessages is called.
     */
    private ArrayList<ParseObject> messages;

    //*** GETTERS / SETTERS ***
    public String getChatCreator() {
        return chatCreator;
    }

    public void setChatCreator(String chatCreatorId) {
        this.chatCreator = chatCreatorId;
    }

    public String getChatReceiver() {
        return chatReceiver;
    }

    public void setChatReceiver(String chatReceiverId) {
        this.chatReceiver = chatReceiverId;
    }

    public String getChatCName() {
        return chatCName;
    }

    public void setChatCName(String chatCName) {
        this.chatCName = chatCName;
    }

    public String getChatRName() {
        return chatRName;
    }

    public void setChatRName(String chatRName) {
        this.chatRName = chatRName;
    }

    public ParseFile getChatCPhoto() {
        return chatCPhoto;
    }

    public void setChatCPhoto(ParseFile chatCPhoto) {
        this.chatCPhoto = chatCPhoto;
    }

    public ParseFile getChatRPhoto() {
        return chatRPhoto;
    }

    public void setChatRPhoto(ParseFile chatRPhoto) {
        this.chatRPhoto = chatRPhoto;
    }

    public ArrayList<ParseObject> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<ParseObject> messages) {
        this.messages = messages;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getIncomeId() {
        return incomeId;
    }

    public void setIncomeId(String incomeId) {
        this.incomeId = incomeId;
    }
}
