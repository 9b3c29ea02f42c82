/*
 * Holds the minimal reply shape: a success flag and a message.
 */
package com.echo.geotag.responses;

public class SimpleJSON {
    public boolean success;
    public String message;
}
