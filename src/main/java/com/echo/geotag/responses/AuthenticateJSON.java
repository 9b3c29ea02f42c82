/*
 * Holds the fields of an authentication reply: outcome flag, message, enterprise and user details,
 * and group names.
 */
package com.echo.geotag.responses;

import java.util.List;

import org.json.JSONObject;

public class AuthenticateJSON {
    public boolean success;
    public String eid;
    public String message;
    public String currency;
    public String def_group;
    public JSONObject user;
    public boolean has_linked_accounts;
    public List<String> groups;
}
