/*
 * Holds a reply that gives an upload URL and a message, with no success flag.
 */
package com.echo.geotag.responses;

public class UploadURLJSON {
    public String url;
    public String message;

    UploadURLJSON() {}
}
