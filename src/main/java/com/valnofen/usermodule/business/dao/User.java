package com.valnofen.usermodule.business.dao;

/**
 * The logged-in user. Field names are those of the account server's JSON.
 */
public class User {
    private String username;
    private String nickname;
    /**
     * A URL or null, never "": Picasso refuses an empty path.
     */
    private String avatarUrl;
    /**
     * 1 man, 2 woman.
     */
    private int sex;
    private int age;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
