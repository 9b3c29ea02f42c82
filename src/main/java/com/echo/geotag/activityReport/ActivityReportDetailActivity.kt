package com.echo.geotag.activityReport

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.echo.geotag.R

/**
 * Hosts one ActivityReportDetailFragment in activityReportDetail and passes it the "data" bundle
 * from the launching intent.
 */
class ActivityReportDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activityreport_detail)
        setSupportActionBar(findViewById(R.id.detail_toolbar))

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Null if the intent has no "data" extra. The fragment then gets a null entry and renders
        // nothing.
        val startingArguments = intent?.extras?.getBundle("data")
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            val fragment = ActivityReportDetailFragment()

            val bundle = Bundle()
            bundle.putBundle("data", startingArguments)

            fragment.arguments = bundle
            supportFragmentManager.beginTransaction()
                    .add(R.id.activityReportDetail, fragment)
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // This ID represents the Home or Up button.
                onBackPressed()
                // Returning true marks the Up press as handled after going back.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
