/*
 * Holds a client lookup reply: a success flag, a message and the Client found.
 */
package com.echo.geotag.responses;

import com.echo.geotag.objects.Client;

public class ClientLookupResponseJSON {
    public boolean success;
    public String message;
    public Client client;
}
