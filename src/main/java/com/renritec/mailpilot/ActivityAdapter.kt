/*
 * Shows a list of SentRow entries in a RecyclerView, inflating one row_activity item per entry and
 * filling its recipient, subject and status text. The whole list is replaced at once through
 * update rather than edited item by item.
 */
package com.renritec.mailpilot

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ActivityAdapter(private var rows: List<SentRow>) :
    RecyclerView.Adapter<ActivityAdapter.Holder>() {

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val to: TextView = v.findViewById(R.id.toView)
        val subject: TextView = v.findViewById(R.id.subjectView)
        val status: TextView = v.findViewById(R.id.statusView)
    }

    fun update(newRows: List<SentRow>) {
        rows = newRows
        // Redraws every visible row, because no per-item difference is computed between the old
        // and new lists.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_activity, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // position comes from the range reported by getItemCount, so it stays inside the current
        // rows.
        val r = rows[position]
        holder.to.text = r.to
        holder.subject.text = r.subject
        holder.status.text = r.status
    }

    override fun getItemCount(): Int = rows.size
}
