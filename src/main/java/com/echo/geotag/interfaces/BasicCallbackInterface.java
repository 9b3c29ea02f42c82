package com.echo.geotag.interfaces;

/**
 * Implementers receive the integer code of the task that raised the positive click.
 */
public interface BasicCallbackInterface {
    void onPositiveClick(int from_task_code);
}
