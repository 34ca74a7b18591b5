/*
 * Binds a list of Note items to notes_row rows in a RecyclerView. Protected notes get masked text
 * and a lock badge, selected notes are shaded, and taps and long presses go to optional listeners.
 * The adapter keeps its own list, which addList replaces as a whole. Each bound row stores its
 * position in the view tag, and the click handlers use that tag to look up the current note.
 */
package com.belrivan.notes.adapter

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belrivan.notes.R
import com.belrivan.notes.utils.Note
import com.belrivan.notes.utils.gone
import com.belrivan.notes.utils.visible
import kotlinx.android.synthetic.main.notes_row.view.*

class NotesAdapter(
        private var clickListener: OnItemClick?,
        private var longClickListener: OnItemLongClick?) : RecyclerView.Adapter<NotesAdapter.NotesViewHolder>()
{
    // The adapter's own list; addList copies elements into it, so later changes to the caller's
    // list are not seen until addList runs again.
    private val list: ArrayList<Note> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.notes_row, parent, false)
        return NotesViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotesViewHolder, position: Int) {
        holder.onBind(position)
    }

    override fun getItemCount(): Int
    {
        return list.size
    }

    // Clearing and refilling, then calling notifyDataSetChanged, rebinds every visible row, and
    // any position tags are refreshed on rebind.
    fun addList(newList: ArrayList<Note>) {
        this.list.clear()
        this.list.addAll(newList)
        notifyDataSetChanged()
    }

    interface OnItemClick {
        fun onClick(bean: Note)
    }
    interface OnItemLongClick {
        fun onLongClick(bean: Note)
    }

    inner class NotesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        fun onBind(position: Int) {
            // This must be set on every bind because holders are recycled. A stale tag would make
            // a click report another row's note.
            itemView.tag = position
            val note = list[position]
            itemView.tvTitle.text = note.title
            itemView.tvDate.text = note.date
            // The protection flag is the string "1"; any other value, including null, shows the
            // remarks.
            itemView.tvMsg.text = if (note.isProtected == "1") "*****" else note.remarks
            if (note.isProtected == "1")
                itemView.rlLocked.visible()
            else
                itemView.rlLocked.gone()

            // White is set explicitly so that a recycled row that was selected does not keep its
            // shade.
            itemView.setBackgroundColor(if (note.isSelected) Color.parseColor("#88000000") else Color.WHITE)
        }

        override fun onClick(v: View) {
            // A null listener makes the tap a no-op.
            clickListener?.onClick(list[v.tag as Int])
        }

        override fun onLongClick(v: View?): Boolean {
            longClickListener?.onLongClick(list[v?.tag as Int])
            // Returning true consumes the long press, so the click listener does not also fire for
            // it.
            return true
        }
    }
}
