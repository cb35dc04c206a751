/*
 * MainActivity is the main screen: a tabbed pager of content pages, a side drawer menu, a login
 * header and two arrows that show sync activity. onCreate sets things up in a fixed order:
 * billing, the stored app version, the database, the Facebook objects, then the UI. The UI step in
 * turn wires the tabs and pager, search, the note button, the overflow menu, the drawer, the login
 * header and the sync arrows. Login results arrive through onActivityResult, which hands them to
 * the Facebook callback manager and googleObservable. onUserChanged later swaps the databases and
 * rebuilds every page and the sync arrows. Overflow menu queries are answered by whichever page is
 * showing.
 */
package com.ixteria.agenda

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.CallbackManager
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.google.firebase.analytics.FirebaseAnalytics
import com.ogaclejapan.smarttablayout.SmartTabLayout

import io.reactivex.subjects.PublishSubject
import io.realm.ProgressListener
import io.realm.ProgressMode
import io.realm.SyncConfiguration
import io.realm.SyncManager
import io.realm.SyncSession
import io.realm.SyncUser

/**
 * The four menu hooks near the end come from MyActivity and are answered by the pager's current
 * page.
 */
class MainActivity : MyActivity() {

    /**
     * Created in initLogin, so it must not be read before initUi has run; it emits the Intent of
     * each Google sign-in result that has data.
     */
    lateinit var googleObservable: PublishSubject<Intent>
    /**
     * Created in initFacebook; every activity result is passed to it.
     */
    lateinit var fbManager: CallbackManager
    /**
     * Emits each non-null profile that fbTracker reports.
     */
    lateinit var fbProfileObservable: PublishSubject<Profile>
    /**
     * Stopped in onDestroy.
     */
    lateinit var fbTracker: ProfileTracker

    // Falls back to a fresh pool (up to 40 views of type 0) when none has been set
    var noteDialogViewPool: RecyclerView.RecycledViewPool? = null
        get() = field ?: RecyclerView.RecycledViewPool().apply { setMaxRecycledViews(0, 40) }

    var handler: Handler = Handler()

    /**
     * initDatabase runs before initUi because the pages and the sync session read app.realm.
     * initFacebook also runs before initUi, and it sets the lateinit fields that onActivityResult
     * and onDestroy use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBilling(this)
        setLocalAppVersion(getLocalAppVersion())
        initDatabase()
        initFacebook()
        initUi()
        // The property is stored as the string "true" or "false".
        FirebaseAnalytics.getInstance(app).setUserProperty("IsLoggedIn", (SyncUser.currentUser() != null).toString())
        FirebaseAnalytics.getInstance(app).setUserProperty("IsPremium", isPremium()!!.toString())
    }

    /**
     * Both arrows start red. Only when a user is logged in are progress listeners attached to that
     * user's sync session to recolor them. Called again from onUserChanged, so a new session gets
     * its own listeners and handlers.
     */
    fun initSyncUi() {
        // Context.getColor exists from API 23; older devices go through Resources.getColor.
        val blue = if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.blue) else app.resources.getColor(R.color.blue)
        val red = if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.red) else app.resources.getColor(R.color.red)
        val black = if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorIconToolbar) else app.resources.getColor(R.color.colorIconToolbar)

        findViewById<ImageView>(R.id.download).setColorFilter(red)
        findViewById<ImageView>(R.id.upload).setColorFilter(red)

        val listeners = ArrayList<ProgressListener>()
        if (SyncUser.currentUser() != null) {
            val session = SyncManager.getSession(app.realm.configuration as SyncConfiguration)
            // These statuses have three states. true means black is shown and false means blue is
            // shown. null means red was forced and the next report of either value must repaint.
            // Both start at false, so a first "incomplete" report matches and is skipped: the
            // arrow stays red and no timeout is posted. A first "complete" report turns it black.
            var lastDownloadStatus: Boolean? = false
            var lastUploadStatus: Boolean? = false
            val downloadHandler = Handler()
            val uploadHandler = Handler()
            // An unfinished transfer turns the arrow red after a minute
            val downloadListener = ProgressListener { progress ->
                if (session.state != SyncSession.State.ACTIVE) {
                    // When the session is not active, any pending timeout is dropped and the
                    // status reset to null. The arrow is painted red.
                    downloadHandler.removeCallbacksAndMessages(null)
                    lastDownloadStatus = null
                    runOnUiThread {
                        findViewById<ImageView>(R.id.download).setColorFilter(red)
                    }
                } else {
                    val status = progress.isTransferComplete
                    if (status) {
                        // Completion cancels a pending red timeout before the repeat check, so
                        // even a repeated "complete" clears it.
                        downloadHandler.removeCallbacksAndMessages(null)
                    }
                    // A repeated status repaints nothing and posts no new timeout. The one-minute
                    // timer therefore counts from the first incomplete report, not the latest one.
                    if (status == (lastDownloadStatus)) {
                        return@ProgressListener
                    }
                    lastDownloadStatus = status
                    // Recoloring is posted to the UI thread, whatever thread delivers the progress
                    // report.
                    runOnUiThread {
                        findViewById<ImageView>(R.id.download).setColorFilter(
                                if (status) black else blue)
                    }
                    if (!status) {
                        // 60000 ms is one minute. If no completion cancels it, the status becomes
                        // null and the arrow red.
                        downloadHandler.postDelayed({
                            lastDownloadStatus = null
                            runOnUiThread {
                                findViewById<ImageView>(R.id.download).setColorFilter(red)
                            }
                        }, 60000L)
                    }
                }
            }
            // Mirrors the download listener with its own handler and status, so one direction's
            // timeout never touches the other arrow.
            val uploadListener = ProgressListener { progress ->
                if (session.state != SyncSession.State.ACTIVE) {
                    uploadHandler.removeCallbacksAndMessages(null)
                    lastUploadStatus = null
                    runOnUiThread {
                        findViewById<ImageView>(R.id.upload).setColorFilter(red)
                    }
                } else {
                    val status = progress.isTransferComplete
                    if (status) {
                        uploadHandler.removeCallbacksAndMessages(null)
                    }
                    if (status == (lastUploadStatus)) {
                        return@ProgressListener
                    }
                    lastUploadStatus = status
                    runOnUiThread {
                        findViewById<ImageView>(R.id.upload).setColorFilter(
                                if (status) black else blue)
                    }
                    if (!status) {
                        uploadHandler.postDelayed({
                            lastUploadStatus = null
                            runOnUiThread {
                                findViewById<ImageView>(R.id.upload).setColorFilter(red)
                            }
                        }, 60000L)
                    }
                }
            }
            // INDEFINITELY keeps reporting for as long as the listener stays registered, rather
            // than stopping after the current transfer completes.
            session.addDownloadProgressListener(ProgressMode.INDEFINITELY, downloadListener)
            session.addUploadProgressListener(ProgressMode.INDEFINITELY, uploadListener)
            listeners.addAll(arrayOf(downloadListener, uploadListener))

            // The explanation dialog is attached only when a user is logged in.
            findViewById<LinearLayout>(R.id.syncLayout).setOnClickBorderless {
                alert(cancelable = false)
                        .setTitle("Real-time Sync")
                        .setMessage("The arrows indicate syncing activity. If the down " +
                                "arrow is blue, it means that the app is downloading data online. If " +
                                "it's the up arrow that is blue, it means it is uploading data from this device.\n\n" +
                                "If red, it means there is problem connecting online (e.g., you are not logged-in, or " +
                                "there is no internet connection). The app w" +
                                "ill try to reconnect once every minute, but you may restart the app" +
                                " to manually reconnect. Dark gray color signifies no syncing activity.")
                        .setPositiveButton("OK", MyDialogCallback {})
                        .show()
            }
        }
    }

    /**
     * Must run before any activity result or onDestroy, since both use these lateinit fields.
     */
    fun initFacebook() {
        fbManager = CallbackManager.Factory.create()
        fbProfileObservable = PublishSubject.create()
        fbTracker = object : ProfileTracker() {
            override fun onCurrentProfileChanged(oldProfile: Profile?, currentProfile: Profile?) {
                // A null current profile is not emitted, so subscribers only ever receive a
                // Profile.
                if (currentProfile == null) return
                fbProfileObservable.onNext(currentProfile)
            }
        }
    }

    private fun initUi() {
        findViewById<SmartTabLayout>(R.id.tabLayout).setCustomTabView(MyTabProvider())
        val adapter = ContentPagerAdapter(supportFragmentManager, this)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // Keeps up to three pages on each side of the current one alive, not just the neighbors.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Any page change brings back the toolbar, bottom bar and note button.
                showHiddenToolbars(findViewById<ConstraintLayout>(R.id.toolbar),
                        findViewById<LinearLayoutCompat>(R.id.bottombar),
                        findViewById<FloatingActionButton>(R.id.note))
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float,
                                        positionOffsetPixels: Int) {}
        })
        // Linked after the adapter is set, because the tab layout builds its tabs from the pager's
        // adapter.
        findViewById<SmartTabLayout>(R.id.tabLayout).setViewPager(findViewById<ViewPager>(R.id.viewPager))

        findViewById<AutoCompleteTextView>(R.id.search).setAdapter(SearchAdapter(this, findViewById<AutoCompleteTextView>(R.id.search)))
        findViewById<FloatingActionButton>(R.id.note).setOnClick(View.OnClickListener {
            NoteDialog.inst().showWithAnimation(this@MainActivity, findViewById<ViewPager>(R.id.viewPager))
        })
        initOverflow(this, findViewById<AppCompatImageButton>(R.id.overflow))
        initMenu()
        initLogin()
        // Runs last, after initLogin has handled the login state.
        initSyncUi()
    }

    /**
     * The header text follows SyncUser.currentUser(). initLogin and onUserChanged call this to
     * refresh it.
     */
    fun initLoginText() {
        findViewById<AppCompatTextView>(R.id.login).text = if (SyncUser.currentUser() != null) "Logged-in as ${App.username}"
        else "Login to sync"
    }

    /**
     * Menu entries are keyed by number, and the same key indexes titles and icons. The click
     * callback receives the key and acts on it once the drawer has closed.
     */
    private fun initMenu() {
        findViewById<DrawerLayout>(R.id.drawer).setScrimColor(Color.TRANSPARENT)
        findViewById<DrawerLayout>(R.id.drawer).setDrawerShadow(R.drawable.drawer_shadow, Gravity.START)
        val titles = HashMap<Int, String>()
        val iconIds = HashMap<Int, Int>()
        titles.put(1, "Premium")
        titles.put(2, "Schedule")
        titles.put(3, "Done")
        titles.put(4, "Trash")
        titles.put(5, "Settings")
        titles.put(0, "Tips")
        iconIds.put(1, R.drawable.ic_lock)
        iconIds.put(2, R.drawable.ic_sun)
        iconIds.put(3, R.drawable.ic_check)
        iconIds.put(4, R.drawable.ic_trash)
        iconIds.put(5, R.drawable.ic_settings)
        iconIds.put(0, R.drawable.ic_help)
        // The Update entry (key 6) appears only for a logged-in user whose local version is lower
        // than the latest. For example, local 5 and latest 6 add it, while 6 and 6 do not.
        if (SyncUser.currentUser() != null && localAppVersion < latestAppVersion) {
            titles.put(6, "Update")
            iconIds.put(6, R.drawable.ic_cycle)
        }
        findViewById<RecyclerView>(R.id.menuList).setMyAdapter(MenuAdapter(this, titles, iconIds, {
            // Logs the clicked entry's title. A key missing from titles would throw here.
            logEvent("Main menu", titles[it]!!)
            // Declared lateinit before assignment so the listener can remove itself from inside
            // onDrawerClosed.
            lateinit var listener: DrawerLayout.DrawerListener
            listener = object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {}
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
                override fun onDrawerOpened(drawerView: View) {}
                override fun onDrawerClosed(drawerView: View) {
                    // Keys 3 and 4 both open GroupDialog, passing the key itself to pick which
                    // group is shown.
                    when (it) {
                        0 -> showWithAnimation(fragment = TipsDialog(), act = this@MainActivity,
                                anchor = findViewById<ViewPager>(R.id.viewPager))
                        1 -> showWithAnimation(fragment = PremiumDialog(), act = this@MainActivity,
                                anchor = findViewById<ViewPager>(R.id.viewPager))
                        2 -> showWithAnimation(fragment = ScheduleDialog.inst(),
                                act = this@MainActivity,
                                anchor = findViewById<ViewPager>(R.id.viewPager))
                        3 -> showWithAnimation(fragment = GroupDialog.inst(null, it),
                                act = this@MainActivity,
                                anchor = findViewById<ViewPager>(R.id.viewPager))
                        4 -> showWithAnimation(fragment = GroupDialog.inst(null, it),
                                act = this@MainActivity,
                                anchor = findViewById<ViewPager>(R.id.viewPager))
                        5 -> showWithAnimation(fragment = SettingsDialog.inst(),
                                act = this@MainActivity,
                                anchor = findViewById<ViewPager>(R.id.viewPager))
                        6 -> {
                            val msg = SpannableStringBuilder()
                            msg.append("New update is available! " +
                                    "Check the store for more info.\n")
                            msg.append2("Launch Store.", clickableSpanInst {
                                launchPlaystore(this@MainActivity)
                            })
                            val alertDialog = alert(cancelable = false)
                                    .setTitle("Update Available")
                                    .setMessage(msg)
                                    .setPositiveButton("OK", MyDialogCallback {  })
                                    .show()
                            (alertDialog.findViewById<TextView>(android.R.id.message))!!.movementMethod = LinkMovementMethod.getInstance()
                        }
                        else -> feedback(this@MainActivity, "todo")
                    }
                    // Removing itself makes the action run once. Without this, every later drawer
                    // close would repeat it.
                    findViewById<DrawerLayout>(R.id.drawer).removeDrawerListener(listener)
                }
            }
            // The chosen entry's action runs once the drawer has closed.
            findViewById<DrawerLayout>(R.id.drawer).addDrawerListener(listener)
            // Closing the drawer is what triggers onDrawerClosed above.
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
        }))
        findViewById<AppCompatImageButton>(R.id.menu).setOnClick(View.OnClickListener {
            findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.START)
        }, true)
    }

    /**
     * Recreates googleObservable on each call. A tap on the header asks before logging out when a
     * user is logged in, and opens the login dialog otherwise.
     */
    fun initLogin() {
        googleObservable = PublishSubject.create()
        findViewById<LinearLayout>(R.id.loginLayout).setOnClick {
            if (SyncUser.currentUser() != null) {
                alert()
                        .setTitle("Logout")
                        .setMessage("Your notes will not be synced online if you log out. " +
                                "Logout anyway?")
                        .setPositiveButton("Logout", MyDialogCallback { MyLoginDialog.logout(this@MainActivity) })
                        .show()
            } else {
                MyLoginDialog().show(this@MainActivity)
            }
        }
        initLoginText()
        findViewById<LinearLayout>(R.id.loginLayout).setSelectableBackground(
                if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorMenuHeader) else app.resources.getColor(R.color.colorMenuHeader),
                if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorRippleDark) else app.resources.getColor(R.color.colorRippleDark),
                true)
        // With no logged-in user, the login dialog opens right away at startup.
        if (SyncUser.currentUser() == null) {
            MyLoginDialog().show(this)
        }
    }

    /**
     * The Facebook manager sees the result before the superclass does.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        fbManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code GOOGLE_AUTH_RC with data reach googleObservable; every
        // result first goes to the Facebook callback manager.
        if (requestCode == GOOGLE_AUTH_RC && data != null) {
            googleObservable.onNext(data)
        }
    }

    /**
     * Each of these asks the page now shown in the pager, so the overflow menu changes with the
     * selected tab.
     */
    override fun getMenuId() = getPage(findViewById<ViewPager>(R.id.viewPager).currentItem).getMenuId()
    override fun onOverflowItemClicked(menuItem: MenuItem) = getPage(findViewById<ViewPager>(R.id.viewPager).currentItem).onOverflowItemClicked(menuItem)
    override fun getExIds() = getPage(findViewById<ViewPager>(R.id.viewPager).currentItem).getExIds()
    override fun getInIds() = getPage(findViewById<ViewPager>(R.id.viewPager).currentItem).getInIds()

    /**
     * keepLocal true closes the local database through tryCloseLocalRealm. Otherwise the synced
     * database is closed and its reference cleared. In both cases the search adapter is detached
     * before the databases change and rebuilt after initDatabase.
     */
    fun onUserChanged(keepLocal: Boolean) {
        initLoginText()
        findViewById<AutoCompleteTextView>(R.id.search).setAdapter(null)
        if (keepLocal)tryCloseLocalRealm() else {
            app.syncedRealm!!.close()
            app.syncedRealm = null
        }
        initDatabase()
        (0 until findViewById<ViewPager>(R.id.viewPager).adapter!!.count).map {
            (findViewById<ViewPager>(R.id.viewPager).adapter as ContentPagerAdapter).getItem(it) as MyFragment
        }.forEach { fragment ->
            try {
                fragment.initView(fragment.view!!)
            } catch (e: IllegalStateException) {
                processCaughtError(e)
            }
        }
        findViewById<AutoCompleteTextView>(R.id.search).setAdapter(SearchAdapter(this, findViewById<AutoCompleteTextView>(R.id.search)))
        // Reattaches the sync arrows to the current user's session, or leaves them red when no
        // user is logged in.
        initSyncUi()
        // After dropping the synced database, the login dialog opens again so another account can
        // be chosen.
        if (!keepLocal) MyLoginDialog().show(this@MainActivity)
    }

    /**
     * The pager moves to page 0 with a smooth scroll when it is elsewhere. The note is then handed
     * to the first page's NoteFragment adapter.
     */
    fun navigateToNote(note: Note) {
        if (findViewById<ViewPager>(R.id.viewPager).currentItem != 0)
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, true)
        (getPage(0) as NoteFragment).noteAdapter.u.navigateToNote(note)
    }

    /**
     * Looks the page up through the pager's ContentPagerAdapter and casts it to ContentFragment.
     */
    fun getPage(position: Int): ContentFragment {
        return (findViewById<ViewPager>(R.id.viewPager).adapter as ContentPagerAdapter).getItem(position)
                as ContentFragment
    }

    /**
     * Closes app.realm and stops the profile tracker, so this runs only after initFacebook has set
     * fbTracker.
     */
    override fun onDestroy() {
        super.onDestroy()
        app.realm.close()
        fbTracker.stopTracking()
    }

}
