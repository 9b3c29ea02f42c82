package com.echo.geotag.interfaces;

/**
 * Implementers receive the id of the dialog button that was clicked, the positive one.
 */
public interface BasicCallbackInterface {
    void onPositiveClick(int which);
}
