/*
 * Exercises the login dialog of the main activity under Robolectric: creating accounts, logging in
 * and out, input checks, the facebook and google buttons, the sync arrows and the Update drawer
 * entry. The private helpers fill one page of the dialog, tap its button and call later() before
 * the tests assert on the toast and on the login label. Logging out always goes through the
 * AlertDialog opened by tapping the login row. Any test can leave a SyncUser logged in, so the
 * @After hook logs out whoever is current. The Update test writes a Config row into a synced Realm
 * and starts a fresh activity to see whether the entry appears.
 */
package com.ixteria.agenda

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import io.realm.Realm
import io.realm.SyncConfiguration
import io.realm.SyncUser
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 10: log in, create an account, log out, sync state, and the Update entry. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun createAccountLogOutAndLogInAgain() {
        val act = startMain()
        // Creating an account logs in at once; the toast and the label use different wording, and
        // no login dialog is left showing.
        create(loginDialog(act), "walter", "secret1", "secret1")
        assertEquals("Logged in as walter", lastToast())
        assertEquals("Logged-in as walter", act.findViewById<TextView>(R.id.login).text.toString())
        assertTrue(loginDialogs(act).isEmpty())
        // A note saved while logged in should vanish from the list after logout and come back
        // after logging in again.
        saveNote("Walter's own note")
        later()
        assertTrue(notesShown(act).toString(), notesShown(act).any { it.contains("Walter's own note") })

        // Tapping the login row while logged in opens a confirmation AlertDialog whose positive
        // button logs out, after which the label returns to "Login to sync".
        act.findViewById<View>(R.id.loginLayout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        later()
        assertEquals("Login to sync", act.findViewById<TextView>(R.id.login).text.toString())
        assertFalse(notesShown(act).any { it.contains("Walter's own note") })

        login(loginDialog(act), "walter", "secret1")
        assertEquals("Logged-in as walter", act.findViewById<TextView>(R.id.login).text.toString())
        assertTrue(notesShown(act).any { it.contains("Walter's own note") })
    }

    /**
     * The elvis turns a null current user into Unit, so the expression body type-checks and no
     * logout runs when nobody is logged in.
     */
    @After
    fun logOut() = SyncUser.current()?.logOut() ?: Unit

    @Test
    fun createFormAndLoginPageRefuseBadInput() {
        val act = startMain()
        val v = loginDialog(act)
        // Each bad form is refused with its own toast: a 3-character name, a 3-character password,
        // then passwords that differ; none of them logs anyone in.
        create(v, "abc", "secret1", "secret1")
        assertEquals("Username must be at least 4 characters long.", lastToast())
        create(v, "abcd", "abc", "abc")
        assertEquals("Password must be at least 4 characters long.", lastToast())
        create(v, "abcd", "secret1", "secret2")
        assertEquals("Passwords do not match", lastToast())
        assertNull(SyncUser.current())

        // Creates "taken" and logs out, so the second create with that name meets an existing
        // account.
        create(v, "taken", "secret1", "secret1")
        act.findViewById<View>(R.id.loginLayout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        later()
        val again = loginDialog(act)
        create(again, "taken", "other1", "other1")
        assertEquals("taken already exists", lastToast())

        // backCreate leaves the create page; login() switches to the login page itself. A
        // single-space password counts as blank, and a wrong password and an unknown name give the
        // same message.
        again.findViewById<View>(R.id.backCreate).performClick()
        login(again, "taken", " ")
        assertEquals("Username or password is blank", lastToast())
        login(again, "taken", "wrong1")
        assertEquals("Invalid username or password", lastToast())
        login(again, "nobody", "secret1")
        assertEquals("Invalid username or password", lastToast())
        assertNull(SyncUser.current())
        assertEquals("Login to sync", act.findViewById<TextView>(R.id.login).text.toString())
    }

    @Test
    fun facebookAndGoogleSignInWithTheNameTheyHandBack() {
        val act = startMain()
        loginDialog(act).findViewById<View>(R.id.facebook).performClick()
        later()
        assertEquals("Logged-in as Facebook User", act.findViewById<TextView>(R.id.login).text.toString())
        // the sync arrows are attached and show no error; the sync row explains them
        val red = app.getColor(R.color.red)
        // Each arrow's colour filter must be a PorterDuffColorFilter or the cast fails; its colour
        // must differ from the red resource.
        listOf(R.id.download, R.id.upload).forEach {
            assertNotEquals(red, (act.findViewById<ImageView>(it).colorFilter as PorterDuffColorFilter).color)
        }
        act.findViewById<View>(R.id.syncLayout).performClick()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Real-time Sync"))
        // Dismissed so the latest dialog is the logout prompt when the login row is tapped next.
        ShadowDialog.getLatestDialog().dismiss()

        act.findViewById<View>(R.id.loginLayout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        later()
        loginDialog(act).findViewById<View>(R.id.google).performClick()
        // The google button starts an activity for result; the same intent is used to deliver both
        // the cancelled and the successful result below.
        val signIn = shadowOf(act).nextStartedActivityForResult
        assertEquals(105, signIn.requestCode)
        // a sign-in that fails is reported and the next one still goes through
        shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_CANCELED, Intent())
        later()
        assertEquals("Failed to login with Google", lastToast())
        // RESULT_OK hands the sign-in intent back as data, which the test expects to log in as
        // Google User.
        shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent)
        later()
        assertEquals("Logged in as Google User", lastToast())
        assertEquals("Logged-in as Google User", act.findViewById<TextView>(R.id.login).text.toString())
    }

    @Test
    fun updateEntryOnlyWhenTheConfigNamesANewerVersion() {
        // the app's own version comes from its package
        val pm = RuntimeEnvironment.getApplication().packageManager
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().packageName).versionCode = 5
        val act = startMain()
        assertEquals(5, localAppVersion)
        // A logged-in user is needed because setConfigVersion opens a synced Realm for
        // SyncUser.current().
        create(loginDialog(act), "updater", "secret1", "secret1")
        assertFalse(menuTitles(act).contains("Update"))
        // A config version equal to the app's shows no entry and one higher does; a new activity
        // is started each time so its drawer is built after the config changes.
        setConfigVersion(localAppVersion)
        assertFalse(menuTitles(startMain()).contains("Update"))

        setConfigVersion(localAppVersion + 1)
        val newer = startMain()
        assertTrue(menuTitles(newer).contains("Update"))
        openDrawerEntry(newer, "Update")
        val dialogTexts = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(dialogTexts.toString(), dialogTexts.contains("Update Available"))
        assertTrue(dialogTexts.any { it.endsWith("Launch Store.") })

        // With nobody logged in, a fresh activity is expected to have no Update entry.
        SyncUser.current().logOut()
        assertFalse(menuTitles(startMain()).contains("Update"))
    }

    /**
     * Needs a current SyncUser. Replaces every Config row with one androidVersion row; toList()
     * walks a fixed copy, so deleting rows does not change the collection being iterated.
     */
    private fun setConfigVersion(version: Int) {
        val config = Realm.getInstance(SyncConfiguration.Builder(SyncUser.current(), CONFIG_REALM_URL).modules(ConfigModule()).build())
        config.executeTransaction { r ->
            r.where(Config::class.java).findAll().toList().forEach { it.deleteFromRealm() }
            r.copyToRealm(Config().apply { name = "androidVersion"; intValue = version })
        }
    }

    private fun menuTitles(act: MainActivity) = texts(act.findViewById<RecyclerView>(R.id.menuList))

    private fun notesShown(act: MainActivity) = texts(notesList(act))

    /**
     * Only MyLoginDialog fragments whose dialog is showing count, so a dismissed one still held by
     * the fragment manager is skipped.
     */
    private fun loginDialogs(act: MainActivity) =
        act.supportFragmentManager.fragments.filterIsInstance<MyLoginDialog>().filter { it.dialog?.isShowing == true }

    /**
     * Runs later() first so a dialog opened by the previous step is attached; last() throws when
     * none is showing.
     */
    private fun loginDialog(act: MainActivity): View {
        later()
        return loginDialogs(act).last().view!!
    }

    /**
     * Switches to the create page, fills the name, the password and its repeat, taps create and
     * waits; callers then read the toast.
     */
    private fun create(v: View, name: String, password: String, again: String) {
        v.findViewById<View>(R.id.goCreate).performClick()
        v.findViewById<EditText>(R.id.usernameCreate).setText(name)
        v.findViewById<EditText>(R.id.passwordCreate).setText(password)
        v.findViewById<EditText>(R.id.passwordCreate2).setText(again)
        v.findViewById<View>(R.id.create).performClick()
        later()
    }

    /**
     * Same flow on the login page; R.id.login here is the dialog's button, found inside v, not the
     * activity's label of the same id.
     */
    private fun login(v: View, name: String, password: String) {
        v.findViewById<View>(R.id.goLogin).performClick()
        v.findViewById<EditText>(R.id.username).setText(name)
        v.findViewById<EditText>(R.id.password).setText(password)
        v.findViewById<View>(R.id.login).performClick()
        later()
    }
}
