/*
 * Fills a RecyclerView with the saved locations between two fixed rows: a current-location row on
 * top and an add-location row at the bottom. getItemViewType turns a position into one of three
 * view types, onCreateViewHolder inflates the matching cell, and onBindViewHolder fills in its
 * label and check mark. The row count comes from the adapter's own locations list, but the bound
 * labels read UserSettings.locations directly. The two line up only while reloadLocations has
 * copied the latest list. Every row passes its clicks to the listener.
 */
package com.evmeren.Droplet.Fragments.Settings

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.UserSettings
import com.evmeren.Droplet.FragmentCallbacks.ChatClickListener
import com.evmeren.Droplet.R

class LocationListAdapter(
        private val fragment: Fragment,
        private var locations: List<LabelledLocation>,
        private val listener: ChatClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // The first row shows the current location, the last row adds a new location.
    override fun getItemViewType(position: Int): Int {
        // With three locations, itemCount is 5, so row 0 gives type 0, rows 1 to 3 give type 1 and
        // row 4 gives type 2; with no locations, itemCount is 2 and only types 0 and 2 appear.
        return when {
            position == 0 -> 0
            position == itemCount - 1 -> 2
            else -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> CurrentLocationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.currentlocation_cell, parent, false))
            1 -> ExplorerLocationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.explorer_location_cell, parent, false))
            else -> AddLocationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.add_new_location_cell, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Log.d("DROPLETDEBUG", "Binding Chat View Holder: $position")

        // Type 2 rows get no binding and stay as they were inflated.
        when (holder.itemViewType) {
            0 -> (holder as CurrentLocationViewHolder).apply {
                locationLabel.text = LocationService.currentLocation?.name
                checkMark.visibility = if (UserSettings.activeLocation == -1) View.VISIBLE else View.GONE
            }
            // Row numbers are shifted down by one to index the settings list, so row 1 shows
            // location 0; an index past the end gives a null label.
            1 -> UserSettings.locations.getOrNull(position - 1).let { location ->
                (holder as ExplorerLocationViewHolder).apply {
                    locationLabel.text = location?.name
                    checkMark.visibility = if (UserSettings.activeLocation == position - 1) View.VISIBLE else View.GONE
                }
            }
        }

        // The position is read when the click happens rather than at bind time, so it follows rows
        // that moved after binding.
        holder.itemView.setOnClickListener {
            listener.onItemClick(holder.itemView, holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int {
        // The two extra rows are the fixed current-location and add-location cells.
        return locations.count() + 2
    }

    fun reloadLocations() {
        locations = UserSettings.locations
        notifyDataSetChanged()
    }

    class CurrentLocationViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val locationLabel: TextView = itemView.findViewById(R.id.currentLocationLabel)
        val checkMark: ImageView = itemView.findViewById(R.id.currentLocationCheckMark)
    }

    class ExplorerLocationViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val locationLabel: TextView = itemView.findViewById(R.id.explorerLocationLabel)
        val checkMark: ImageView = itemView.findViewById(R.id.explorerCheckMark)
    }

    class AddLocationViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val attachmentImageView: ImageView = itemView.findViewById(R.id.outgoingAttachmentImageView)
        private val messageDateLabel: TextView = itemView.findViewById(R.id.outgoingAttachmentMessageDateLabel)
    }

    companion object {
        fun getListener(adapter: LocationListAdapter) = adapter.listener
    }

}
