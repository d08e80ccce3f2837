/*
 * Lets the user drag items up or down and swipe them left in a RecyclerView, and passes each
 * gesture to an ItemMoveListener.
 */
package com.obvavel.lab.notistory.helper

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag and swipe events are forwarded to the listener as adapter positions of the touched view holders.
 */
class ItemTouchCallback(private val itemMoveListener: ItemMoveListener) : ItemTouchHelper.Callback() {


    interface ItemMoveListener {
        /**
         * Its Boolean result is ignored by onMove below.
         */
        fun onMove(from: Int, to: Int): Boolean
        fun onSwiped(position: Int)
    }

    /**
     * Every item can be dragged, but the item at position 0 cannot be swiped, so only positions 1
     * and higher allow LEFT.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            if (viewHolder.adapterPosition != 0) ItemTouchHelper.LEFT else 0
        )

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        itemMoveListener.onMove(viewHolder.adapterPosition, target.adapterPosition)
        // Always reports the move as done, whatever the listener returns.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        itemMoveListener.onSwiped(viewHolder.adapterPosition)
    }
}
