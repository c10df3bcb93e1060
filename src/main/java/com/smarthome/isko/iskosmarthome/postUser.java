/*
 * Holds a user's full name, tlp value, email, username and password as plain strings; the empty
 * constructor leaves all five null.
 */
package com.smarthome.isko.iskosmarthome;

public class postUser {

    public String fullName;
    public String tlp;
    public String email;
    public String username;
    public String password;

    public postUser() {
    }

    public postUser(String fullName, String tlp, String email, String username,String password)
    {
        this.fullName = fullName;
        this.tlp = tlp;
        this.email = email;
        this.username = username;
        this.password = password;
    }

}
