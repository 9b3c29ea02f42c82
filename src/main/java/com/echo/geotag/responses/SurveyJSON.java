/*
 * Holds a survey reply: a success flag, a message, one Survey and its list of Question objects.
 */
package com.echo.geotag.responses;

import com.echo.geotag.objects.Question;
import com.echo.geotag.objects.Survey;

import java.util.List;

public class SurveyJSON {
    public boolean success;
    public String message;
    public Survey survey;
    public List<Question> sqs;
}
