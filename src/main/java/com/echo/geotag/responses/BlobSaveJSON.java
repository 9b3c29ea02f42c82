/*
 * Holds a blob save reply: a success flag, a local id and a message.
 */
package com.echo.geotag.responses;

public class BlobSaveJSON {
    public boolean success;
    public String local_id;
    public String message;

    BlobSaveJSON() {}
}
