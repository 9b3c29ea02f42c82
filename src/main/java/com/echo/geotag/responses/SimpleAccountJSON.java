/*
 * Holds a reply carrying success and password-changed flags, a message and an Account.
 */
package com.echo.geotag.responses;

import com.echo.geotag.objects.Account;

public class SimpleAccountJSON {
    public boolean success;
    public boolean passwordChanged;
    public String message;

    public Account account;
}
