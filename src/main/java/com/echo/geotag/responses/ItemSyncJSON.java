/*
 * Holds an item sync reply that pairs an old key with its new key, plus status flags.
 */
package com.echo.geotag.responses;

public class ItemSyncJSON {
    public boolean success;
    public String old_key;
    public String new_key;
    public String message;
    public boolean duplicate_transaction;
}
