/*
 * Builds an activity report of ClientSurveys entries, grouped by local calendar day and survey,
 * and exposes it as LiveData. The picker list comes from SurveyNameCache and always starts with
 * the "all" entry. Callers set selectedIndex, startDate and endDate, then call
 * queryActivityReport, which reruns the grouped query on a background thread and posts the rows.
 * syncQueryCases lists the individual entries for one survey key on one day, given a day-start
 * timestamp such as a report row's dayTs.
 */
package com.echo.geotag.activityReport

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.echo.geotag.helpers.DatabaseHelper
import com.echo.geotag.helpers.Util
import com.echo.geotag.objects.Syncable

import org.jetbrains.anko.doAsync

class ActivityReportViewModel : ViewModel() {

    private val dbHelper = DatabaseHelper.getInstance(null)
    val surveyNameCache = SurveyNameCache()
    /**
     * Index into surveysList; 0 is the "all" entry that surveysList() always puts first.
     */
    var selectedIndex = 0
    /**
     * The default window starts 30 days (2,592,000 seconds) before now, passed through
     * Util.alignToTimezoneDayStart.
     */
    var startDate = Util.alignToTimezoneDayStart(Util.nowTimestamp().toInt() - 30 * 24 * 3600)
    /**
     * The end of the default window is the aligned current value plus 86,399 seconds.
     */
    var endDate = Util.alignToTimezoneDayStart(Util.nowTimestamp().toInt()) + 24 * 3600 - 1
    /**
     * Loaded once on the first query and reused afterwards, so names cached later appear only if
     * this list is emptied again.
     */
    var surveysList = listOf<Map<String, String>>()

    /**
     * The first access creates the LiveData and starts the query; its result arrives later through
     * postValue.
     */
    val activityReportItems: MutableLiveData<Collection<@JvmSuppressWildcards Map<String, @JvmSuppressWildcards Any>>> by lazy {
        MutableLiveData<Collection<@JvmSuppressWildcards Map<String, @JvmSuppressWildcards Any>>>().also {
            queryActivityReport()
        }
    }

    fun queryActivityReport() {
        doAsync {
            if (surveysList.isEmpty()) {
                // Loaded here because the cache read touches the database, and this block already
                // runs off the main thread.
                surveysList = surveyNameCache.surveysList()
            }

            val selectedSurveyKey = surveysList[selectedIndex]["key"]
            // CreateDay shifts each timestamp by the zone offset, floors it to a day, and shifts
            // it back. With a 3,600 s offset, CSCreateTS 90000 gives 93600/86400 = 1, then 86400 -
            // 3600 = 82800, the local midnight. The LEFT JOIN keeps entries whose key has no
            // cached name.
            val query = """
                SELECT
                    CSSurveyKey,
                    SurveyName,
                    (
                        cast(((CSCreateTS + ${Util.timeZoneOffset() / 1000})/86400) as int) * 86400 - ${Util.timeZoneOffset() / 1000}
                    ) as CreateDay,
                    SUM(CASE WHEN (LocalStatus=5 OR LocalStatus=6) THEN 1 ELSE 0 END) as Synced,
                    SUM(CASE WHEN (LocalStatus=7 OR LocalStatus=3) THEN 1 ELSE 0 END) as Syncing,
                    SUM(CASE WHEN LocalStatus=2 THEN 1 ELSE 0 END) as Unsynced,
                    SUM(CASE WHEN LocalStatus=4 THEN 1 ELSE 0 END) as Error
                FROM ClientSurveys
                LEFT JOIN SurveyNameCache ON ClientSurveys.CSSurveyKey = SurveyNameCache.SurveyKey
                WHERE ${
                    if (selectedSurveyKey == "all") "CSCreateTS>=$startDate AND CSCreateTS<$endDate"
                    else "CSSurveyKey=? AND CSCreateTS>=$startDate AND CSCreateTS<$endDate"
                } AND LocalStatus IN (
                    5, 6, 7,
                    3, 2, 4
                )
                GROUP BY
                    CreateDay,
                    SurveyName,
                    CSSurveyKey
                ORDER BY
                    CreateDay DESC,
                    SurveyName
            """.trimIndent()
            // The "all" query has no ? placeholder, so no argument may be bound.
            val selectionArgs = if (selectedSurveyKey == "all") null else arrayOf(selectedSurveyKey.toString())
            val db = dbHelper.sqLiteDatabase
            val activityReportItems = mutableListOf<Map<String, Any>>()
            val cursor = db.rawQuery(query, selectionArgs)
            var lastDate = ""

            while (cursor.moveToNext()) {

                val dayTs = cursor.getInt(cursor.getColumnIndex("CreateDay"))
                val date = Util.epoch_to_date(dayTs, "yyyy-MM-dd")
                // A null name means the LEFT JOIN found no cached name for this key.
                val surveyName = if (cursor.isNull(cursor.getColumnIndex("SurveyName"))) {
                    "[Survey Deleted - Download again]"
                } else cursor.getString(cursor.getColumnIndex("SurveyName"))

                // isNewDate is false on the first row and true on each row whose day differs from
                // the previous row's day; rows arrive newest day first.
                val row = mapOf(
                    "name" to surveyName,
                    "key" to cursor.getString(cursor.getColumnIndex("CSSurveyKey")),
                    "dayTs" to dayTs,
                    "date" to date,
                    "synced" to cursor.getInt(cursor.getColumnIndex("Synced")),
                    "syncing" to cursor.getInt(cursor.getColumnIndex("Syncing")),
                    "error" to cursor.getInt(cursor.getColumnIndex("Error")),
                    "unSynced" to cursor.getInt(cursor.getColumnIndex("Unsynced")),
                    "isNewDate" to (lastDate.isNotEmpty() && lastDate != date)
                )
                activityReportItems.add(row)
                lastDate = date
            }
            cursor.close()
            // Uses postValue because this runs on the background thread.
            this@ActivityReportViewModel.activityReportItems.postValue(activityReportItems)
        }
    }

    /**
     * Runs on the caller's thread and selects entries in [date, date + 86400). A header map is
     * added only when the first row is read. So an empty day returns an empty list, while a day
     * with only incomplete entries returns just the header.
     */
    fun syncQueryCases(surveyKey: String, name: String, date: Int): Collection<Map<String, Any>> {
        val query = "SELECT CSCreateTS, LocalStatus, ClientPhone FROM ClientSurveys WHERE CSSurveyKey=? AND CSCreateTS>=$date AND CSCreateTS<${86400 + date} ORDER BY CSCreateTS DESC"
        val rows = mutableListOf<Map<String, Any>>()
        val cursor = dbHelper.sqLiteDatabase.rawQuery(query, arrayOf(surveyKey))
        while (cursor.moveToNext()) {
            if (cursor.isFirst) {
                rows.add(
                    mapOf(
                        "start_date" to Util.epoch_to_date(date, "yyy-MM-dd"),
                        "name" to name
                    )
                )
            }
            val createTs = cursor.getInt(cursor.getColumnIndex("CSCreateTS"))
            val status = cursor.getInt(cursor.getColumnIndex("LocalStatus"))
            // A null phone is shown as "Anonymous".
            val phone = cursor.getString(cursor.getColumnIndex("ClientPhone")) ?: "Anonymous"
            val time = Util.epoch_to_date(createTs, "hh:mm a")
            // Status 1 entries are left out of the list
            if (Syncable.ST_INCOMPLETE == status) continue
            rows.add(mapOf("status" to status, "date" to time, "phone" to phone))
        }
        cursor.close()
        return rows
    }
}
