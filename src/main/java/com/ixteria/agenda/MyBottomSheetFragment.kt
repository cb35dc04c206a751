/*
 * Defines an abstract bottom-sheet dialog fragment whose sheet hides instead of resting at a peek
 * height, dims the screen behind it and drives optional animations of views outside the sheet. A
 * subclass supplies the layout, view setup and optional toolbar, list, bar and fab views. The
 * nested dialog wraps that content in a CoordinatorLayout with MyBottomSheetBehavior and sends
 * every slide event back to the fragment's onSlide and onSlide2 callbacks. The animateBy and
 * animateLikeInbox builders set the dialog theme and install those slide and dismiss callbacks, so
 * they must be called before the dialog is created. Closing always goes through the hidden state:
 * hiding cancels the dialog, and onDestroyView then runs the stored dismiss action.
 */
package com.ixteria.agenda

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.AccessibilityDelegateCompat
import android.support.v4.view.ViewCompat
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat
import android.support.v7.app.AppCompatDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Subclasses implement showKeyboardInitial, initView and getLayoutId and may override the open
 * hooks; the chainable setters return the fragment so they can follow construction.
 */
abstract class MyBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Set by the root-animating builders to the view they move; nothing in this class reads it
     * back.
     */
    var animatedRootView: View? = null

    /**
     * Each callback slot holds one function, so a later setter or animate call replaces what an
     * earlier one stored.
     */
    private var onDismiss: (() -> Unit)? = null
    /**
     * Receives the sheet's top edge in pixels on every slide.
     */
    private var onSlide: ((Int) -> Unit)? = null
    /**
     * Receives the sheet top and the behavior's slide offset shifted down by one, so the resting
     * position reads 0.
     */
    private var onSlide2: ((Int, Float) -> Unit)? = null

    /**
     * Read only in onCreateDialog, so changes made by the animate builders after the dialog exists
     * have no effect.
     */
    private var dialogTheme = R.style.SheetDialogTheme

    /**
     * When non-null, animateLikeInbox2 moves the expanded view into this container after entering
     * and back to its original parent before exiting.
     */
    open val containerView: ViewGroup? get() = null
    open fun fullScreen() = false
    open fun getToolbar(v: View) : View? = null
    open fun getBottombar(v: View) : View? = null
    open fun getFab(v: View) : View? = null
    open fun getList(v: View) : RecyclerView? = null
    /**
     * Returning true makes onStart expand the sheet fully and skip the collapsed state.
     */
    open fun shouldDisablePeek() = true
    /**
     * Peak alpha, between 0 and 1, of the touch-outside dim; the dialog scales it by the slide
     * position.
     */
    open val maxDim: Float get() = 0.6f
    abstract fun showKeyboardInitial(): Boolean
    abstract fun initView(view: View)
    abstract fun getLayoutId(): Int

    /**
     * The result of super.onCreateView is discarded; the view always comes from the subclass
     * layout.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                    savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflate(getLayoutId(), container)
    }

    /**
     * Final so the restore fallback, keyboard mode, initView call and scroll hiding always run in
     * this order.
     */
    final override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            super.onActivityCreated(savedInstanceState)
        } catch (e: IllegalStateException) {
            e.processCaughtError()
            // Retries with no saved state, so on this path any restored dialog state is dropped
            // rather than failing the whole fragment.
            super.onActivityCreated(null)
        }
        // Relies on onCreateView having returned a view; the inflated root is what initView and
        // the getters receive.
        val root = view!!

        // Applied before initView, so the window's soft input mode is set by the time the subclass
        // wires its views.
        dialog.setAdjustResize(showKeyboardInitial())

        initView(root)

        //Hide the toolbar, bottom bar and fab while the list scrolls
        if(getList(root) != null && getToolbar(root) != null){
            // Scroll hiding needs both a list and a toolbar; bottom bar and fab may be null and
            // are passed as they are.
            val list = getList(root)!!
            val toolbar = getToolbar(root)!!

            hideUiOnScroll(list, toolbar, getBottombar(root), getFab(root))
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart has shown the dialog, so it overrides the collapsed state set
        // in the dialog's own onStart.
        if(shouldDisablePeek()) disablePeek()
    }

    @Suppress("Unused")
    fun setOnDismiss(function: () -> Unit) = this.apply {
        onDismiss = function
    }

    @Suppress("Unused")
    fun setOnSlide(onSlide: (Int) -> Unit) = this.apply {
        this.onSlide = onSlide
    }

    @Suppress("Unused")
    fun setOnSlide2(onSlide: (Int, Float) -> Unit) = this.apply {
        this.onSlide2 = onSlide
    }

    /**
     * Moves root upward as the sheet opens and follows the slide while dragging; both callbacks
     * replace any set before.
     */
    @Suppress("Unused")
    fun animateByTranslatingRoot(root: View) = this.apply {

        dialogTheme = R.style.SheetDialogThemeFacebook
        animatedRootView = root

        // Example: a root measured at 1000 px gets maxTranslation -200, i.e. it is lifted by a
        // fifth of its height.
        val maxTranslation = -root.measuredHeight * 0.20f
        enableHardwareLayer(true, root)
        val duration = app.resources.getInteger(R.integer.animDuration).toLong()
        syncAnimators(duration, { enableHardwareLayer(false, root) },
                root.animate().translationY(maxTranslation))

        // The offset is the behavior's slide offset minus one, so 0 is the resting position,
        // negative values come from dragging down and positive ones from dragging past it.
        setOnSlide2 {_, offset ->
            when {
                offset < 0f -> {
                    // Before mapping, a translation left on the wrong side of zero is snapped to
                    // the opposite extreme so the value does not jump across the rest position.
                    if (root.translationY > 0) root.translationY = maxTranslation
                    root.translationY = calculateYForXLinear(offset, 0f, maxTranslation, -1f, 0f)
                }
                else -> {
                    if (root.translationY < 0) root.translationY = -maxTranslation
                    root.translationY = calculateYForXLinear(offset, 0f, -maxTranslation, 1f, 0f)
                }
            }
        }

        // On dismiss the root animates back to zero translation whatever the slide left behind.
        setOnDismiss { root.anim().translationY(0f).start() }
    }

    /**
     * Dismissal is routed through the hidden state so the sheet slides away; onStateChanged then
     * cancels the dialog.
     */
    override fun dismiss() = animateClose()

    @Suppress("Unused")
    fun animateClose(){
        // Does nothing while the fragment's view is not yet inside the bottom sheet, since
        // behavior is then null.
        behavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Scales root down (0.85) or up (1.1) as the sheet opens; endAction runs once the opening
     * animation ends.
     */
    @Suppress("Unused")
    fun animateByScalingRoot(root: View, shrink: Boolean = true, endAction: (() -> Unit)? = null) = this.apply {

        dialogTheme = R.style.SheetDialogThemeFacebook
        animatedRootView = root

        val finalScale = if (shrink) 0.85f else 1.1f
        // Pivot at the top edge keeps the root's top anchored while it scales on opening.
        root.pivotY = root.top.toFloat()
        enableHardwareLayer(true, root)
        val duration = app.resources.getInteger(R.integer.animDuration).toLong()
        syncAnimators(duration, {
            enableHardwareLayer(false, root)
            endAction?.invoke()
        },
                root.animate().scaleY(finalScale).scaleX(finalScale))

        setOnSlide2 {_, offset ->

            when {
                offset < 0f -> {
                    root.pivotY = root.top.toFloat()
                    root.scaleX = calculateYForXLinear(offset, 0f, finalScale, -1f, 1f)
                    root.scaleY = calculateYForXLinear(offset, 0f, finalScale, -1f, 1f)
                }
                offset > 0f -> {
                    // While the sheet is dragged past its rest position the pivot moves to the
                    // bottom edge, so the root scales toward its bottom instead.
                    root.pivotY = root.bottom.toFloat()
                    root.scaleX = calculateYForXLinear(offset, 0f, finalScale, 1f, 1f)
                    root.scaleY = calculateYForXLinear(offset, 0f, finalScale, 1f, 1f)
                }
                else -> { }
            }
        }

        // Dismiss restores scale 1 on both axes.
        setOnDismiss { root.anim().scaleX(1f).scaleY(1f).start() }
    }

    /**
     * Grows the tapped card into a full-screen view while scrolling the list so the item reaches
     * the top, then reverses everything on dismiss; afterEntering runs after the grow,
     * beforeExiting before the shrink.
     */
    @Suppress("Unused")
    fun animateLikeInbox2(list: RecyclerView,
                          view: View,
                          itemView: View,
                          title: TextView? = null,
                          afterEntering: (() -> Unit)? = null,
                          beforeExiting: (() -> Unit)? = null) = this.apply {

        dialogTheme = R.style.SheetDialogThemeInbox2

        // Example: an item whose top is at 300 px gives scrollY -300.
        val scrollY = -itemView.top

        val margins = view.layoutParams as ViewGroup.MarginLayoutParams

        // Layout-param sizes may be constants such as WRAP_CONTENT, so they are kept separately
        // from the measured pixel sizes used as animation targets.
        val h = margins.height
        val w = margins.width

        val mH = view.measuredHeight
        val mW = view.measuredWidth

        val mL = margins.leftMargin
        val mT = margins.topMargin
        val mR = margins.rightMargin
        val mB = margins.bottomMargin

        val parent = (view.parent as ViewGroup)


        // The parent's own layout-param size is kept so it can be restored when the view is moved
        // back on dismiss.
        val params = parent.layoutParams
        val parentHeight = params.height
        val parentWidth = params.width


        val card = view as? CardView
        val radius = card?.radius
        val elevation = card?.cardElevation

        val duration = app.resources.getInteger(R.integer.longAnimDuration).toLong()

        // After the animations, pixel sizes and zero margins are fixed on the view and card
        // corners and elevation are flattened so it fits the full screen.
        syncAnimators(duration, {
            view.setWidthPx(Device.screenWidth)
            view.setHeightPx(Device.screenHeight)

            view.setMargin(0, 0, 0, 0)
            card?.radius = 0f

            card?.cardElevation = 0f

            containerView
                    ?.also {
                        // The parent is pinned to its measured size before its child is removed,
                        // so it keeps its space in the list while the view lives in containerView.
                        parent.setHeightPx(parent.measuredHeight)
                        parent.setWidthPx(parent.measuredWidth)

                        view.setHeightPx(ViewGroup.LayoutParams.MATCH_PARENT)
                        view.setWidthPx(ViewGroup.LayoutParams.MATCH_PARENT)

                        parent.removeView(view)
                        it.addView(view)
                    }
            afterEntering?.invoke()
        },
                list.scrollYAnimator(scrollY),

                view.marginAnimator(0, 0, 0, 0),
                view.heightAnimator(Device.screenHeight),
                view.widthAnimator(Device.screenWidth),
                card?.cornerAnimator(0f) ?: ValueAnimator.ofInt(0, 0)
        )

        // previous is the last sheet top seen; totalDiff is the list scroll accumulated by slide
        // handling, kept as a negative number while dragging down.
        var previous = 0
        var totalDiff = 0
        // Only tops between 0 and the screen height adjust the list; slides outside that range
        // only update previous.
        setOnSlide {

            val diff = it - previous
            when {
                it >= 0 && Device.screenHeight >= it -> { //Normal Sliding
                    when {
                        diff > 0 -> { //dragging down
                            if(Math.abs(totalDiff) < Math.abs(scrollY)){
                                // Example with scrollY -300: totalDiff -280 and diff 50 gives dy
                                // -50, which would pass 300, so dy becomes -20 and totalDiff stops
                                // at -300.
                                var dy = -Math.abs(diff)
                                //never scroll the list further than the item offset
                                if(Math.abs(totalDiff + dy) > Math.abs(scrollY)) dy = -(Math.abs(scrollY) - Math.abs(totalDiff))
                                list.scrollBy(0, dy)
                                totalDiff += dy
                            }
                        }
                        else -> { //dragging up
                            // Dragging back up scrolls the list forward once the top is closer
                            // than the scrolled amount; totalDiff -300 and top 100 give dy 200,
                            // leaving totalDiff -100.
                            if(it < Math.abs(totalDiff)) {
                                val dy = (Math.abs(totalDiff) - it)
                                list.scrollBy(0, dy)
                                totalDiff += dy
                            }
                        }
                    }
                }
            }
            previous = it
        }

        // The view returns to its original parent with the parent's saved size before the reverse
        // animations start.
        setOnDismiss {
            beforeExiting?.invoke()

            // Item animations are switched off during the shrink and the saved animator is put
            // back in the end action.
            val itemAnimator = list.itemAnimator
            list.itemAnimator = null


            containerView
                    ?.also {
                        parent.setHeightPx(parentHeight)
                        parent.setWidthPx(parentWidth)

                        it.removeView(view)
                        parent.addView(view)
                    }

            // The list scroll target is totalDiff - scrollY, so scroll already applied during
            // slides is subtracted: totalDiff -300 with scrollY -300 gives 0.
            syncAnimators(LONG_ANIM_DURATION, {
                list.itemAnimator = itemAnimator

                view.setHeightPx(h)
                view.setWidthPx(w)

                view.setMargin(mL,mT,mR,mB)

                // Restores the card's original corner radius and elevation captured before
                // entering.
                if(card != null) card.radius = radius!!
                if(card != null) card.cardElevation = elevation!!
            },
                    list.scrollYAnimator(totalDiff - scrollY),

                    view.marginAnimator(mL,mT,mR,mB),
                    view.heightAnimator(mH),
                    view.widthAnimator(mW),
                    card?.cornerAnimator(radius!!) ?: ValueAnimator.ofInt(0, 0)
            )
        }
    }

    /**
     * Scrolls the list so itemView reaches the top while stretching it to screen height; the item
     * is made transparent until dismiss.
     */
    @Suppress("Unused")
    fun animateLikeInbox(list: RecyclerView,
                         view: View?,
                         itemView: View,
                         endAction: (() -> Unit)? = null) = this.apply {

        dialogTheme = R.style.SheetDialogThemeInbox

        // h is the item's measured height, the size it animates back to on dismiss.
        val scrollY = -itemView.top
        val h = itemView.measuredHeight
        enableHardwareLayer(true, list)
        val duration = app.resources.getInteger(R.integer.longAnimDuration).toLong()
        syncAnimators(duration, {
            enableHardwareLayer(false, list)
            endAction?.invoke()
                },
                list.scrollYAnimator(scrollY),
                itemView.heightAnimator(Device.screenHeight)
        )

        var previous = 0
        var totalDiff = 0

        itemView.alpha = 0f

        setOnSlide {
            val diff = it - previous
            when {
                // A top above the screen stretches or shrinks the item; a top below the screen
                // height changes nothing but previous.
                it < 0 || Device.screenHeight < it -> { //Slide is outside regular range
                    when {
                        it < 0 -> when {
                            diff > 0 -> { //dragging down
                                // Example: screen 2000, item height 1800 and top -100 give
                                // freeSpace 200, so the height becomes 1900.
                                val freeSpace = Device.screenHeight - itemView.layoutParams.height
                                if(freeSpace > Math.abs(it)) itemView.setHeightPx(itemView.layoutParams.height + freeSpace - Math.abs(it))
                            }

                            else -> { //dragging up
                                // Shrinking stops once the height is no longer above h plus the
                                // scroll distance.
                                if(itemView.layoutParams.height > h + Math.abs(scrollY))
                                    itemView.setHeightPx(itemView.layoutParams.height - Math.abs(diff))
                            }
                        }
                    }
                }

                // Same capped list scrolling as animateLikeInbox2: the list never scrolls past the
                // item offset.
                diff > 0 -> { //dragging down
                    if (Math.abs(totalDiff) < Math.abs(scrollY)) {
                        var dy = -Math.abs(diff)
                        //never scroll the list further than the item offset
                        if (Math.abs(totalDiff + dy) > Math.abs(scrollY)) dy = -(Math.abs(scrollY) - Math.abs(totalDiff))
                        list.scrollBy(0, dy)
                        totalDiff += dy
                    }
                }

                else -> { //dragging up
                    if(it < Math.abs(totalDiff)) {
                        val dy = (Math.abs(totalDiff) - it)
                        list.scrollBy(0, dy)
                        totalDiff += dy
                    }
                }

            }

            previous = it
        }

        // Dismiss makes the item visible again, animates it back to h, then sets WRAP_CONTENT so
        // later content changes resize it.
        setOnDismiss {

            val itemAnimator = list.itemAnimator
            list.itemAnimator = null

            itemView.alpha = 1f
            syncAnimators(LONG_ANIM_DURATION, {
                list.itemAnimator = itemAnimator
                itemView.setHeightPx(ViewGroup.LayoutParams.WRAP_CONTENT)
            },
                    list.scrollYAnimator(totalDiff - scrollY),
                    itemView.heightAnimator(h)
            )
        }
    }

    /**
     * The fragment view's parent is the bottom-sheet FrameLayout; its CoordinatorLayout params
     * carry the behavior installed in wrapInBottomSheet.
     */
    private val behavior: MyBottomSheetBehavior<*>? get() {
        return ((view?.parent as? View)
                ?.layoutParams as? CoordinatorLayout.LayoutParams)
                ?.behavior as? MyBottomSheetBehavior<*>
    }

    /**
     * Opens fully, lets the sheet hide and skips the collapsed state, so dragging down closes it
     * instead of stopping at a peek.
     */
    private fun disablePeek() {
        val bottomSheetBehavior = this.behavior
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetBehavior.isHideable = true
            bottomSheetBehavior.skipCollapsed = true
            bottomSheetBehavior.peekHeight = Device.screenHeight
        }
    }

    /**
     * Hides the keyboard and runs the dismiss callback, which is where the animate builders
     * restore the views they changed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        hideKeyboard(activity)
        onDismiss?.invoke()
    }

    /**
     * Full-screen mode is forced when the subclass asks for it, otherwise it follows the
     * activity's fullscreenOn result.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return MyBottomSheetDialog(this, context!!, dialogTheme).apply { window!!.enableFullscreen(
                (if (!fullScreen()) activity!!.fullscreenOn() else true)
        )
        }
    }

    /**
     * Also serves as the behavior callback, turning slide events into dim changes and fragment
     * callbacks.
     */
    private class MyBottomSheetDialog : AppCompatDialog, MyBottomSheetBehavior.BottomSheetCallback {
        /**
         * Created in wrapInBottomSheet; stays null until content is set.
         */
        private var mBehavior: MyBottomSheetBehavior<FrameLayout>? = null
        private var mCancelable: Boolean = false
        private var mCanceledOnTouchOutset: Boolean = false
        /**
         * False until the outside-touch setting has been read or set explicitly, which makes
         * shouldWindowCloseOnTouchOutside compute it only once.
         */
        private var mCanceledOnTouchOutsideSet: Boolean = false
        private lateinit var touchOutsideDrawable: Drawable
        private val fragment: MyBottomSheetFragment

        /**
         * A theme of 0 is resolved by getThemeResId to the bottomSheetDialogTheme attribute or the
         * library's light bottom sheet theme.
         */
        constructor(
                fragment: MyBottomSheetFragment,
                context: Context,
                theme: Int) : super(context, getThemeResId(context, theme)) {
            this.fragment = fragment
            this.mCancelable = true
            this.mCanceledOnTouchOutset = true
            this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        internal constructor(
                fragment: MyBottomSheetFragment,
                context: Context,
                cancelable: Boolean,
                cancelListener: DialogInterface.OnCancelListener) :
                super(context, cancelable, cancelListener) {
            this.fragment = fragment
            this.mCancelable = true
            this.mCanceledOnTouchOutset = true
            this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
            // The caller's cancelable value overrides the true assigned above.
            this.mCancelable = cancelable
        }

        /**
         * Uses theme 0, so the theme comes from getThemeResId.
         */
        constructor(
                fragment: MyBottomSheetFragment, context: Context) : this(fragment, context, 0)

        /**
         * The activity must be a MainActivity; when triggerBackObservable returns true the press
         * is consumed, otherwise the sheet slides closed.
         */
        override fun onBackPressed() = when{
            (fragment.activity as MainActivity).triggerBackObservable() -> {}
            else -> fragment.animateClose()
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (window != null) {
                // Dim behind is cleared because the touchOutside background provides the dimming
                // and follows the slide.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }

        /**
         * Hiding the sheet is the only path here that cancels the dialog.
         */
        override fun onStateChanged(bottomSheet: View, @MyBottomSheetBehavior.State newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) this.cancel()
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // Offsets above 1 fold back, so the dim fades both ways from 1: 1.4 gives 0.6 and 0.5
            // stays 0.5; with maxDim 0.6 these become 0.36 and 0.3 before alphaToInt.
            val alphaFactor = if(slideOffset > 1f) 2 - slideOffset else slideOffset
            this.touchOutsideDrawable.alpha = (fragment.maxDim * alphaFactor).alphaToInt()
            fragment.onSlide?.invoke(bottomSheet.top)
            fragment.onSlide2?.invoke(bottomSheet.top, slideOffset - 1f)

        }

        override fun setContentView(layoutResId: Int) {
            super.setContentView(this.wrapInBottomSheet(layoutResId, null, null))
        }

        override fun setContentView(view: View) {
            super.setContentView(this.wrapInBottomSheet(0, view, null))
        }

        override fun setContentView(view: View, params: ViewGroup.LayoutParams?) {
            super.setContentView(this.wrapInBottomSheet(0, view, params))
        }

        override fun setCancelable(cancelable: Boolean) {
            super.setCancelable(cancelable)
            // Hideability follows cancelability so a non-cancelable sheet cannot be swiped away.
            if (this.mCancelable != cancelable) {
                this.mCancelable = cancelable
                if (this.mBehavior != null) {
                    this.mBehavior!!.isHideable = cancelable
                }
            }

        }

        /**
         * Starts collapsed; the fragment's onStart may immediately expand it when peek is
         * disabled.
         */
        override fun onStart() {
            super.onStart()
            if (this.mBehavior != null) {
                this.mBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
            }

        }

        override fun setCanceledOnTouchOutside(cancel: Boolean) {
            super.setCanceledOnTouchOutside(cancel)
            // Enabling cancel on outside touch also makes the dialog cancelable.
            if (cancel && !this.mCancelable) {
                this.mCancelable = true
            }

            this.mCanceledOnTouchOutset = cancel
            this.mCanceledOnTouchOutsideSet = true
        }

        /**
         * Every setContentView path ends here with the content placed in the bottom-sheet
         * FrameLayout of a fresh my_bottom_sheet layout.
         */
        @SuppressLint("PrivateResource")
        private fun wrapInBottomSheet(layoutResId: Int, view: View?, params: ViewGroup.LayoutParams?): View {
            val container = fragment.activity!!.inflate(R.layout.my_bottom_sheet) as ViewGroup
            val coordinator = container.findViewById<CoordinatorLayout>(R.id.coordinator)
            var contentView = view
            // A passed view wins over a layout id; with neither, contentView stays null.
            if (layoutResId != 0 && contentView == null) {
                contentView = fragment.activity!!.inflate(layoutResId, coordinator)
            }

            val bottomSheet = container.findViewById<FrameLayout>(R.id.bottomSheet)
            // The behavior gets this dialog as callback and starts hideable only when cancelable.
            this.mBehavior = MyBottomSheetBehavior.from(bottomSheet)
            this.mBehavior!!.setBottomSheetCallback(this)
            this.mBehavior!!.isHideable = this.mCancelable
            if (params == null) {
                bottomSheet.addView(contentView)
            } else {
                bottomSheet.addView(contentView, params)
            }

            // Tapping the dim area cancels only when cancelable, showing and allowed to close on
            // outside touch.
            container.findViewById<View>(R.id.touchOutside).setOnClickListener{
                if (mCancelable && this.isShowing && this.shouldWindowCloseOnTouchOutside()) {
                    this.cancel()
                }
            }

            // The touchOutside view must have a background; it starts at full maxDim alpha.
            this.touchOutsideDrawable = (container.findViewById<View>(R.id.touchOutside).background!!)
            touchOutsideDrawable.alpha = (fragment.maxDim).alphaToInt()

            ViewCompat.setAccessibilityDelegate(bottomSheet, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    if (mCancelable) {
                        info.addAction(AccessibilityNodeInfoCompat.ACTION_DISMISS)
                        info.isDismissable = true
                    } else {
                        info.isDismissable = false
                    }

                }

                override fun performAccessibilityAction(host: View, action: Int, args: Bundle): Boolean {
                    return if (action == AccessibilityNodeInfoCompat.ACTION_DISMISS && mCancelable) {
                        cancel()
                        true
                    } else {
                        super.performAccessibilityAction(host, action, args)
                    }
                }
            })
            // The sheet consumes every touch so taps on it never fall through to the touchOutside
            // view below.
            bottomSheet.setOnTouchListener { _, _ -> true }
            return container
        }

        @SuppressLint("ObsoleteSdkInt")
        private fun shouldWindowCloseOnTouchOutside(): Boolean {
            // On SDK below 11 the default is true; otherwise windowCloseOnTouchOutside from the
            // theme is read, defaulting to true.
            if (!mCanceledOnTouchOutsideSet) {
                if (Build.VERSION.SDK_INT < 11) {
                    mCanceledOnTouchOutset = true
                } else {
                    val attributes = context
                            .obtainStyledAttributes(intArrayOf(android.R.attr.windowCloseOnTouchOutside))
                    mCanceledOnTouchOutset = attributes.getBoolean(0, true)
                    attributes.recycle()
                }

                mCanceledOnTouchOutsideSet = true
            }

            return mCanceledOnTouchOutset
        }
    }

    companion object {

        /**
         * Any nonzero theme id is returned unchanged.
         */
        fun getThemeResId(context: Context, themeId: Int): Int {
            var themeId = themeId
            if (themeId == 0) {
                val outValue = TypedValue()
                if (context.theme.resolveAttribute(R.attr.bottomSheetDialogTheme, outValue, true)) {
                    themeId = outValue.resourceId
                } else {
                    themeId = R.style.Theme_Design_Light_BottomSheetDialog
                }

            }

            return themeId
        }

    }

}
