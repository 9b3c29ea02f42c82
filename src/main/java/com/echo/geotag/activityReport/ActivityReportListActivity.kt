package com.echo.geotag.activityReport

import androidx.appcompat.app.AppCompatActivity

class ActivityReportListActivity : AppCompatActivity()
