/*
 * Shows the cases of one activity report on the detail screen. The host activity passes a bundle
 * under "data", and its "cases" entry is handed to a RecyclerView through the nested adapter once
 * the fragment's view exists. Each entry is a map. One with a "start_date" key is drawn as a
 * header showing the report name and date. Any other entry is a case row whose colour, icon and
 * label follow its sync status.
 */
package com.echo.geotag.activityReport

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.echo.geotag.R
import com.echo.geotag.objects.Syncable

/**
 * A fragment representing a single activityreport detail screen,
 * hosted by [ActivityReportDetailActivity].
 */
class ActivityReportDetailFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activityreport_detail, container, false)
    }

    /**
     * Runs after onCreateView, so the inflated view that renderCases looks up already exists. A
     * "cases" entry that is missing or of another type makes the cast throw.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val data = arguments?.getBundle("data")
        if (data != null) {
            val cases = data["cases"] as Collection<Map<String, Any>>
            renderCases(cases)
        }
    }

    /**
     * Needs an attached context and a created view, since both are dereferenced with !!.
     */
    fun renderCases(cases: Collection<Map<String, Any>>) {
        val layoutManager = LinearLayoutManager(context)
        val adapter = ActivityReportItemsAdapter(cases, context!!)

        view!!.findViewById<RecyclerView>(R.id.activityReportCases).apply {
            setHasFixedSize(false)
            this.layoutManager = layoutManager
            this.adapter = adapter
        }
    }

    /**
     * Rows are read by position with elementAt, so the collection's iteration order is the order
     * on screen.
     */
    class ActivityReportItemsAdapter(
            private val items: Collection<Map<String, Any>>,
            val context: Context) : RecyclerView.Adapter<ActivityReportItemsAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        // Header and case rows get holders of their own, so neither keeps the other's looks.
        override fun getItemViewType(position: Int): Int {
            // Type 1 marks a header and type 0 a case row, matching the key check in
            // onBindViewHolder.
            return if (items.elementAt(position).containsKey("start_date")) 1 else 0
        }

        /**
         * Both view types inflate the same item layout, and only binding sets them apart.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityReportItemsAdapter.ViewHolder {
            val v = LayoutInflater.from(context).inflate(R.layout.activityreport_case_item, parent, false) as RelativeLayout
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ActivityReportItemsAdapter.ViewHolder, position: Int) {
            val report = items.elementAt(position)
            // Rows carrying a start date are the report header
            val isHeaderView = report.containsKey("start_date")
            // Header rows need String values under "name" and "start_date". Their 18sp text sets
            // them apart from case rows.
            if (isHeaderView) {
                val name = report["name"] as String
                holder.caseDescription.text = name
                holder.caseDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
                val startDate = report["start_date"] as String
                holder.caseStatus.text = startDate
                holder.caseStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
            } else {
                // Stripes count every adapter position, the header included. With a header at 0,
                // case rows at 1, 3 and 5 are tinted, while 2 and 4 are plain. The other branch
                // clears the background because a recycled holder may still carry the tint.
                if (position % 2 == 1) {
                    val color = ContextCompat.getColor(context, R.color.alt_white);
                    holder.caseLayout.setBackgroundColor(color)
                } else {
                    holder.caseLayout.background = null
                }

                // Case rows must carry a String "date", an Int "status" and a String "phone". A
                // missing or differently typed value makes its cast throw.
                val timestamp = report["date"] as String
                val status = report["status"] as Int
                val phone = report["phone"] as String

                val textDraw: Drawable?
                val textColor: Int
                val statusText: String

                // Archived rows share the synced colour and icon, and waiting-for-media rows share
                // the syncing ones; only the label differs. A status outside these cases gets no
                // icon, an empty label and colour value 0.
                when (status) {
                    Syncable.ST_UNSYNCED -> {
                        textColor = ContextCompat.getColor(context, R.color.status_unsynced)
                        textDraw = ContextCompat.getDrawable(context, R.drawable.status_syncable)
                        statusText = "Unsynced"
                    }
                    Syncable.ST_SYNCING -> {
                        textColor = ContextCompat.getColor(context, R.color.status_syncing)
                        textDraw = ContextCompat.getDrawable(context, R.drawable.status_syncing)
                        statusText = "Syncing"
                    }
                    Syncable.ST_SYNC_ERROR -> {
                        textColor = ContextCompat.getColor(context, R.color.status_error)
                        textDraw = ContextCompat.getDrawable(context, R.drawable.status_sync_error)
                        statusText = "Error"
                    }
                    Syncable.ST_SYNCED -> {
                        textColor = ContextCompat.getColor(context, R.color.status_synced)
                        textDraw = ContextCompat.getDrawable(context, R.drawable.status_synced)
                        statusText = "Synced"
                    }
                    Syncable.ST_ARCHIVED -> {
                        textColor = ContextCompat.getColor(context, R.color.status_synced)
                        textDraw = ContextCompat.getDrawable(context, R.drawable.status_synced)
                        statusText = "Archived"
                    }
                    Syncable.ST_WAITING_FOR_MEDIA -> {
                        textColor = ContextCompat.getColor(context, R.color.status_syncing)
                        textDraw = ContextCompat.getDrawable(context, R.drawable.status_syncing)
                        statusText = "Waiting for media"
                    }
                    else -> {
                        textColor = 0;
                        textDraw = null;
                        statusText = ""
                    }
                }

                // setCompoundDrawablesRelative draws with the drawable's own bounds, so they are
                // set first, to 40 by 40 pixels. Without bounds the icon would not show.
                textDraw?.setBounds(0, 0, 40, 40)
                holder.caseDescription.text = "Case for $phone started  $timestamp"
                holder.caseDescription.setCompoundDrawablesRelative(textDraw, null, null, null)
                holder.caseDescription.setTextColor(textColor)

                holder.caseStatus.text = statusText
                holder.caseStatus.setTextColor(textColor)
            }
        }

        /**
         * Looks up the three child views once per holder, so binding does not search the layout
         * again.
         */
        class ViewHolder(val layout: RelativeLayout) : RecyclerView.ViewHolder(layout) {
            val caseLayout: RelativeLayout = layout.findViewById(R.id.caseLayout)
            val caseStatus: TextView = layout.findViewById(R.id.caseStatus)
            val caseDescription: TextView = layout.findViewById(R.id.caseDescription)
        }
    }
}
