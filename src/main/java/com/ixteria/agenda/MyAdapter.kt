/*
 * Base RecyclerView adapter that pads the list to a minimum row count and routes the framework's
 * callbacks to simpler hooks. getItemCount reports at least minCount rows, while onBindViewHolder
 * hides positions past getActualCount and passes the rest to onBind. Layouts come from
 * getLayoutId(viewType), with getLayoutId() as the fallback, and each new holder goes to
 * onHolderCreated. onViewAttached runs both when a holder is bound and when it is attached to the
 * window, and onViewDetached runs when it is detached.
 */
package com.ixteria.agenda

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

abstract class MyAdapter<T>( activity: FragmentActivity ) : RecyclerView.Adapter<MyHolder>() {
	var activity        = activity
	var context         = activity
	var minCount        = 0
	var version         = 1
	/**
	 * This is built while the base class is being initialized, so an overriding
	 * createLayoutManager runs before any subclass property initializer.
	 */
	var manager         = createLayoutManager()
	lateinit var recyclerView: RecyclerView


	final override fun onCreateViewHolder( parent: ViewGroup, viewType: Int ): MyHolder {
		// A per-type override returns -1 to mean it has no layout for that type. For example, if
		// getLayoutId(2) returns -1, the layout comes from getLayoutId().
		val layoutId = getLayoutId( viewType ).let { if( it == -1 ) getLayoutId() else it }
		return MyHolder( activity.inflate( layoutId, parent )).apply {
			onHolderCreated(this)
		}
	}

	open fun onHolderCreated( h: MyHolder ){}

	abstract fun getLayoutId(): Int
	open fun getLayoutId( viewType: Int ): Int = -1

	final override fun onBindViewHolder( h: MyHolder, position: Int ) {
		onBindViewHolder( h, position, arrayListOf() )
	}


	final override fun onBindViewHolder( h: MyHolder, position: Int, payloads: MutableList<Any>) {
		// Positions from getActualCount up to minCount are padding rows. With 3 real items and
		// minCount 5, positions 3 and 4 are hidden and never reach onBind.
		if( position >= getActualCount() ) {
			h.itemView.setVisible( false, -2 )
			return
		}

		// This is needed because a recycled holder may have been hidden as a padding row earlier.
		h.itemView.setVisible( true, -2 )

		// holders no longer bound to an adapter position get no attach callback
		if( h.adapterPosition != RecyclerView.NO_POSITION ) {
			onViewAttached( h, h.layoutPosition, payloads )
		}

		onBind( h, position, payloads )
	}


	open fun createLayoutManager(): RecyclerView.LayoutManager {
		return LinearLayoutManager( activity )
	}


	final override fun onViewAttachedToWindow( h: MyHolder ) {
		super.onViewAttachedToWindow(h)
		onViewAttached( h, h.layoutPosition, emptyList )
	}


	open fun onViewAttached( h: MyHolder, position: Int, payloads: MutableList<Any>) {}


	final override fun onViewDetachedFromWindow( h: MyHolder ) {
		super.onViewDetachedFromWindow(h)
		onViewDetached( h, h.layoutPosition )
	}


	open fun onViewDetached( h: MyHolder, position: Int ) {}


	open fun getMaxRecycledViews( position: Int ): Int = -1


	fun refresh( dataSetChanged: Boolean = true ) {
		// When dataSetChanged is false, every position below itemCount is reported as changed,
		// padding rows included.
		version++

		if( dataSetChanged ) notifyDataSetChanged()
		else notifyItemRangeChanged(0, itemCount)
	}


	abstract fun onBind( h: MyHolder, position: Int, payloads: MutableList<Any>)


	abstract fun getActualCount(): Int
	final override fun getItemCount(): Int {
		val actualCount = getActualCount()
		// This gives the larger of actualCount and minCount. With minCount 0, the real count is
		// returned unchanged.
		if( actualCount < minCount ) {
			val add = minCount - actualCount
			return actualCount + add
		}
		return actualCount
	}


	/**
	 * This is the last index including padding rows, and -1 when itemCount is 0.
	 */
	val lastPos: Int
		get() = itemCount - 1


	open fun getItem( position: Int ): T?{
		// getItem throws unless a subclass overrides it.
		throw IllegalStateException("Not overriden!")
	}

}
