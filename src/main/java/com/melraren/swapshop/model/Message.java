package com.melraren.swapshop.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chat message. id is the sender's user id; an empty message with a photoUrl is a photo.
 * Parcelable, because the push receiver hands it to MainActivity in an Intent.
 */
public class Message implements Parcelable {
    //*** VARIABLES ***
    private String id;
    private String message;
    private String chatId;
    private String photoUrl;

    public Message() {
    }

    protected Message(Parcel in) {
        id = in.readString();
        message = in.readString();
        chatId = in.readString();
        photoUrl = in.readString();
    }

    //*** GETTERS / SETTERS ***
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    //*** PARCELABLE ***
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(message);
        dest.writeString(chatId);
        dest.writeString(photoUrl);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
