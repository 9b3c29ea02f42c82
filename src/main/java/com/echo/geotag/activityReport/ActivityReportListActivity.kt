package com.echo.geotag.activityReport

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.echo.geotag.R
import com.echo.geotag.helpers.Util
import com.echo.geotag.widgets.DateDisplayPicker

/**
 * Per-day, per-survey case counts from ActivityReportViewModel, narrowed by a survey filter and a
 * date range. A tap on a row opens ActivityReportDetailActivity with that day's cases.
 */
class ActivityReportListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_list)
        val model = ViewModelProvider(this).get(ActivityReportViewModel::class.java)
        val survey = findViewById<Spinner>(R.id.reportSurvey)
        val list = findViewById<ListView>(R.id.reportList)
        val start = findViewById<DateDisplayPicker>(R.id.reportStart)
        val end = findViewById<DateDisplayPicker>(R.id.reportEnd)

        start.text = Util.epoch_to_date(model.startDate, "yyyy-MM-dd")
        end.text = Util.epoch_to_date(model.endDate, "yyyy-MM-dd")
        start.setOnChangeListener { ts ->
            model.startDate = Util.alignToTimezoneDayStart(ts.toInt())
            model.queryActivityReport()
        }
        end.setOnChangeListener { ts ->
            model.endDate = Util.alignToTimezoneDayStart(ts.toInt()) + 24 * 3600 - 1
            model.queryActivityReport()
        }
        survey.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position != model.selectedIndex) {
                    model.selectedIndex = position
                    model.queryActivityReport()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // surveysList is filled by the first query, so the filter gets its names with the first rows.
        model.activityReportItems.observe(this) { items ->
            if (survey.adapter == null) {
                survey.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, model.surveysList.map { it["name"] })
                survey.setSelection(model.selectedIndex)
            }
            list.adapter = object : ArrayAdapter<Map<String, Any>>(this, 0, items.toList()) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val row = getItem(position)!!
                    val v = convertView ?: layoutInflater.inflate(R.layout.activity_report_row, parent, false)
                    v.findViewById<TextView>(R.id.rowDate).apply {
                        text = row["date"] as String
                        // Only the first row of each day shows its date.
                        visibility = if (position == 0 || row["isNewDate"] == true) View.VISIBLE else View.GONE
                    }
                    v.findViewById<TextView>(R.id.rowName).text = row["name"] as String
                    v.findViewById<TextView>(R.id.rowCounts).text =
                        "Synced ${row["synced"]}  Syncing ${row["syncing"]}  Unsynced ${row["unSynced"]}  Error ${row["error"]}"
                    return v
                }
            }
        }

        list.setOnItemClickListener { parent, _, position, _ ->
            val row = parent.getItemAtPosition(position) as Map<String, Any>
            val cases = model.syncQueryCases(row["key"] as String, row["name"] as String, row["dayTs"] as Int)
            val data = Bundle().apply { putSerializable("cases", ArrayList(cases)) }
            startActivity(Intent(this, ActivityReportDetailActivity::class.java).putExtra("data", data))
        }
    }
}
