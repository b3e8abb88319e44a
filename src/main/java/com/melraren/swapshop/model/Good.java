/*
 * Holds one good as plain fields with getters and setters and no logic. It keeps the good's own
 * text, its owner's name and id, two Parse picture files, a Parse geo point and a date. Nothing is
 * checked or defaulted, so every field is null until it is set.
 */
package com.melraren.swapshop.model;

import com.parse.ParseFile;
import com.parse.ParseGeoPoint;

import java.util.Date;

public class Good {
    //*** VARIABLES ***
    private String id;
    private String name;
    /**
     * Kept as text just as it was given; nothing here parses it or checks that it is a number.
     */
    private String price;
    private String description;
    private String userName;
    private String userId;
    private ParseFile photo;
    private ParseFile userPhoto;
    /**
     * May be null. Nothing here checks that the latitude and longitude are set.
     */
    private ParseGeoPoint location;
    /**
     * The same Date object is stored and returned without a copy, so changing it elsewhere changes
     * this good.
     */
    private Date time;

    //*** GETTERS / SETTERS ***
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public ParseFile getPhoto() {
        return photo;
    }

    public void setPhoto(ParseFile photo) {
        this.photo = photo;
    }

    public ParseFile getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(ParseFile userPhoto) {
        this.userPhoto = userPhoto;
    }

    public ParseGeoPoint getLocation() {
        return location;
    }

    public void setLocation(ParseGeoPoint location) {
        this.location = location;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
