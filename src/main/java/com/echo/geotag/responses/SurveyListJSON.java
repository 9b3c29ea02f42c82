/*
 * Holds a reply that lists surveys, with a success flag and a message.
 */
package com.echo.geotag.responses;

import com.echo.geotag.objects.Survey;

import java.util.List;

public class SurveyListJSON {
    public boolean success;
    public String message;
    public List<Survey> surveys;
}
