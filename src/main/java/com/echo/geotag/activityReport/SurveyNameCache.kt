/*
 * Keeps a local table mapping SurveyKey to name; the activity report joins against it, and it
 * supplies the survey picker list. Creating an instance ensures the table exists. cacheSurveyNames
 * fills the table from a survey list response in the background, and surveysList reads it back
 * after an "all" entry.
 */
package com.echo.geotag.activityReport

import com.echo.geotag.helpers.DatabaseHelper
import com.echo.geotag.responses.SurveyListJSON

import org.jetbrains.anko.doAsync

class SurveyNameCache {

    private val dbHelper = DatabaseHelper.getInstance(null)

    /**
     * Runs on construction, so the table exists before either method or the report's LEFT JOIN
     * uses it.
     */
    init {
        dbHelper.sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS SurveyNameCache(SurveyKey VARCHAR PRIMARY KEY, SurveyName NVARCHAR)")
    }

    fun cacheSurveyNames(response: SurveyListJSON) {
        // Nothing signals when the writes finish, so a read made right after this call may not see
        // them yet.
        doAsync {
            val db = dbHelper.sqLiteDatabase
            response.surveys.forEach { survey ->
                survey?.let {
                    // OR REPLACE on the primary key overwrites the name when a key is cached
                    // again, so no duplicate key is stored.
                    val query = """
                        INSERT OR REPLACE INTO SurveyNameCache(SurveyKey, SurveyName) values(?, ?)
                    """.trimIndent()
                    db.execSQL(query, arrayOf(survey.key, survey.name))
                }
            }
        }
    }

    fun surveysList(): List<Map<String, String>> {
        val surveysList = mutableListOf<Map<String, String>>()
        // The report query checks for the "all" key and drops the survey filter when it is
        // selected.
        surveysList.add(
            mapOf(
                "key" to "all",
                "name" to "All Surveys"
            )
        )
        // Sorted by name in descending order.
        val query = "SELECT SurveyKey, SurveyName FROM SurveyNameCache ORDER BY SurveyName DESC"
        val db = dbHelper.sqLiteDatabase
        val cursor = db.rawQuery(query, null)
        while (cursor.moveToNext()) {
            val key = cursor.getString(cursor.getColumnIndex("SurveyKey"))
            val name = cursor.getString(cursor.getColumnIndex("SurveyName"))
            surveysList.add(
                mapOf(
                    "key" to key,
                    "name" to name
                )
            )
        }
        cursor.close()
        return surveysList
    }
}
