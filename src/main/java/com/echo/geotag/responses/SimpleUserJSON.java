/*
 * Holds a reply with success and password-changed flags, a message and a user that has only an
 * email.
 */
package com.echo.geotag.responses;

public class SimpleUserJSON {
    public boolean success;
    public boolean passwordChanged;
    public String message;
    public User user;

    public class User {
        public String email;
    }
}
