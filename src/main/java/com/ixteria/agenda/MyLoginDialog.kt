/*
 * Shows a sign-in dialog whose flipper holds a landing page, a username/password page and an
 * account-creation page, and signs the user into Realm Object Server with Facebook, Google or
 * username credentials. Facebook and Google results reach the dialog through observables on
 * MainActivity; the dialog subscribes to them in initLanding and releases them in onDestroyView.
 * Every login path ends in tryLogin, which calls SyncUser.logInAsync against AUTH_URL. On success,
 * tryLogin records analytics, stores the name in App.username, dismisses the dialog and tells
 * MainActivity the user changed. The companion object provides logout and the helpers that clear
 * any Facebook or Google session.
 */
package com.ixteria.agenda

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.disposables.CompositeDisposable
import io.realm.ErrorCode
import io.realm.ObjectServerError
import io.realm.SyncCredentials
import io.realm.SyncUser

import kotlinx.android.synthetic.main.my_login_dialog.view.*

@SuppressLint("RestrictedApi")
class MyLoginDialog : MyDialogFragment() {

    // Holds the subscriptions to MainActivity's Facebook profile and Google result streams;
    // onDestroyView clears it so they stop calling into a destroyed view.
    val disposables = CompositeDisposable()
    // Assigned in initLanding and reused by the Google button's click handler, so it must be set
    // before that button can be tapped.
    lateinit var googleSignInClient: GoogleSignInClient

    override fun getLayoutId() = R.layout.my_login_dialog

    override fun showKeyboardInitial() = false

    // Styles the shared title bar, hides the overflow button and makes the close button dismiss
    // the dialog, then wires each flipper page.
    override fun initView(v: View) {
        v.findViewById<View>(R.id.titlebar).setBackgroundResource(R.drawable.dialog_rounded_title)

        v.findViewById<AppCompatTextView>(R.id.titleDialog).text = stringRes(R.string.app_name)
        v.findViewById<AppCompatImageButton>(R.id.overflow).visibility = View.INVISIBLE

        val close = v.findViewById<AppCompatImageButton>(R.id.close)
        close.setOnClickBorderless {
            dismiss()
        }

        initLanding(v)
        initLogin(v)
        initCreate(v)
        initLogout(v)
    }

    fun initLogout(v: View) {

    }

    fun initLanding(v: View) {

        // Realm login for Facebook starts here, when MainActivity emits a profile, and not in the
        // LoginManager success callback below. The profile's first and last name become the
        // displayed username.
        disposables.add((activity as MainActivity).fbProfileObservable.subscribe { profile ->
            val accessToken = AccessToken.getCurrentAccessToken()
            val credentials = SyncCredentials.facebook(accessToken.token)
            tryLogin(credentials, profile.firstName + " " + profile.lastName, "")
        })

        val loginManager = LoginManager.getInstance()
        // Only errors are acted on here; they are shown to the user and passed to
        // processCaughtError.
        loginManager.registerCallback((activity as MainActivity).fbManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {}
            override fun onCancel() {}
            override fun onError(error: FacebookException) {
                error.printStackTrace()
                warn(activity!!, "Failed to login with Facebook: ${error.localizedMessage}")
                error.processCaughtError()
            }
        })

        v.findViewById<LinearLayout>(R.id.facebook).setOnClickListener {
            // Any existing Facebook session is closed first, so each tap starts a new login
            // instead of reusing the previous token.
            ensureFacebookLoggedOut()
            loginManager.logInWithReadPermissions(activity, arrayListOf("public_profile"))
        }


        //google login
        val gso = GoogleSignInOptions.Builder()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestProfile()
                .build()
        googleSignInClient = GoogleSignIn.getClient(activity!!, gso)

        // handleGoogleResult receives results that MainActivity forwards on this stream. An
        // ApiException raised on the stream gives short feedback, and any other error goes to
        // processCaughtError.
        disposables.add((activity as MainActivity).googleObservable.subscribe({ data ->
            handleGoogleResult(data)
        }) { t ->
            if (t is ApiException) {
                feedback(activity!!, "Failed to login with Google")
            } else {
                t.processCaughtError()
            }
        })

        v.findViewById<LinearLayout>(R.id.google).setOnClickListener {
            // Signing out first means the next sign-in does not silently reuse the last Google
            // account.
            ensureGoogleLoggedOut(activity!!, googleSignInClient)
            activity!!.startActivityForResult(googleSignInClient.signInIntent, GOOGLE_AUTH_RC)
        }
        //google login

        v.findViewById<LinearLayout>(R.id.goLogin).setOnClickListener {
            switchPage(LOGIN_LOGIN)
        }

        v.findViewById<LinearLayout>(R.id.goCreate).setOnClickListener {
            switchPage(LOGIN_CREATE)
        }
    }

    fun initLogin(v: View) {
        v.findViewById<TextView>(R.id.login).setOnClick {
            val username = v.findViewById<EditText>(R.id.username).trimmed()
            val password = v.findViewById<EditText>(R.id.password).trimmed()

            // Both fields are trimmed before the check, so input made only of spaces counts as
            // blank.
            if (username.isBlank() || password.isBlank()) {
                feedback(activity!!, "Username or password is blank")
                return@setOnClick
            }

            // The false flag asks Realm to log into an existing account rather than create one.
            val credentials = SyncCredentials.usernamePassword(username, password, false)
            tryLogin(credentials, username, "Invalid username or password")
        }

        v.findViewById<TextView>(R.id.back).setOnClick {
            switchPage(LOGIN_LANDING)
        }
    }

    fun initCreate(v: View) {
        v.findViewById<TextView>(R.id.create).setOnClick {
            val minUsern = 4
            val minPassw = 4
            // The checks run in order: username length, password length, then match. Each check
            // stops at the first failure; for example, "abc" trims to 3 characters, which is under
            // 4, so only the username warning appears.
            if (v.findViewById<EditText>(R.id.usernameCreate).trimmed().length < minUsern) {
                warn(activity!!, "Username must be at least $minUsern characters long.")
                return@setOnClick
            }

            if (v.findViewById<EditText>(R.id.passwordCreate).trimmed().length < minPassw) {
                warn(activity!!, "Password must be at least $minPassw characters long.")
                return@setOnClick
            }

            if (v.findViewById<EditText>(R.id.passwordCreate).trimmed() != v.findViewById<EditText>(R.id.passwordCreate2).trimmed()) {
                warn(activity!!, "Passwords do not match")
                return@setOnClick
            }

            // The true flag asks Realm to create the account. If the name is taken, tryLogin shows
            // the "already exists" message built here.
            val credentials = SyncCredentials.usernamePassword(v.findViewById<EditText>(R.id.usernameCreate).trimmed(), v.findViewById<EditText>(R.id.passwordCreate).trimmed(), true)
            tryLogin(credentials, v.findViewById<EditText>(R.id.usernameCreate).trimmed(), "${v.findViewById<EditText>(R.id.usernameCreate).trimmed()} already exists")
        }

        v.findViewById<TextView>(R.id.backCreate).setOnClick {
            switchPage(LOGIN_LANDING)
        }
    }

    fun handleGoogleResult(data: Intent) {
        // The ApiException catch returns early, so the code after it runs only when getResult
        // succeeded.
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        val account: GoogleSignInAccount? = try {
            task.getResult(ApiException::class.java) // throws ApiException on failure
        } catch (e: ApiException) {
            // handled here so that the subscription stays for the next attempt
            feedback(activity!!, "Failed to login with Google")
            return
        }
        // The ID token and display name are force-unwrapped; the token comes from the
        // requestIdToken option built in initLanding.
        val token = account!!.idToken
        val credentials = SyncCredentials.google(token!!)
        tryLogin(credentials, account.displayName!!, "")
    }

    fun switchPage(pageId: Int) {
        with(view!!) {
            // The sign of the index difference picks the slide direction. Going from child 0 to
            // child 1 gives 1, so pages slide left. Going back from 1 to 0 gives -1 and slides
            // right, and a difference of 0 also uses the right-slide animations.
            val direction = pageId - flipper.displayedChild
            if (direction > 0) {
                flipper.setOutAnimation(app, R.anim.slide_out_left)
                flipper.setInAnimation(app, R.anim.slide_in_left)
            } else {
                flipper.setOutAnimation(app, R.anim.slide_out_right)
                flipper.setInAnimation(app, R.anim.slide_in_right)
            }
            flipper.displayedChild = pageId
        }
    }

    fun tryLogin(credentials: SyncCredentials, username: String, errorMsg: String) {

        // The callback runs after the async login finishes and uses activity!!, so it expects the
        // dialog to still be attached.
        SyncUser.logInAsync(credentials, AUTH_URL, object : SyncUser.Callback<SyncUser> {
            override fun onSuccess(result: SyncUser) {
                var analytics = FirebaseAnalytics.getInstance(app)
                // The property is set from SyncUser.current() after login, so it records "true"
                // when a current user exists.
                analytics.setUserProperty("IsLoggedIn", (SyncUser.current() != null).toString())
                logEvent("Login", credentials.identityProvider)

                App.username = username
                dismiss()

                (activity as MainActivity).onUserChanged(true)

                feedback(activity!!, "Logged in as $username")
            }

            override fun onError(error: ObjectServerError) {
                when (error.errorCode) {
                    // Bad credentials and an existing account show the caller's errorMsg as plain
                    // feedback and stop. Any other error shows the server message, or errorMsg
                    // when that is null, and is then passed to processCaughtError.
                    ErrorCode.INVALID_CREDENTIALS, ErrorCode.EXISTING_ACCOUNT -> {
                        feedback(activity!!, errorMsg)
                        return
                    }
                    else -> {
                    }
                }

                warn(activity!!, error.errorMessage ?: errorMsg)
                error.processCaughtError()
            }
        })
    }

    companion object {
        /**
         * Closes any Facebook and Google sessions, logs out the current Realm user, and updates
         * the analytics property. It then clears App.username and tells MainActivity the user is
         * gone.
         */
        fun logout(mainActivity: MainActivity) {
            ensureFacebookLoggedOut()

            val gso = GoogleSignInOptions.Builder()
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestProfile()
                    .build()
            val googleSignInClient = GoogleSignIn.getClient(mainActivity, gso)

            ensureGoogleLoggedOut(mainActivity, googleSignInClient)

            SyncUser.current().logOut()

            var analytics = FirebaseAnalytics.getInstance(app)
            analytics.setUserProperty("IsLoggedIn", (SyncUser.current() != null).toString())

            App.username = ""
            mainActivity.onUserChanged(false)

            feedback(mainActivity, "Logged-out")
        }

        fun ensureGoogleLoggedOut(activity: FragmentActivity, client: GoogleSignInClient) {
            // signOut is called only when Google reports a last signed-in account.
            val account = GoogleSignIn.getLastSignedInAccount(activity)

            if (account != null) {
                client.signOut()
            }
        }

        fun ensureFacebookLoggedOut() {
            val accessToken = AccessToken.getCurrentAccessToken()
            // Facebook logOut is called only when a current access token exists.
            if (accessToken != null) {
                LoginManager.getInstance().logOut()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()

        // After the subscriptions are cleared, the user is reminded to log in if closing the
        // dialog left no current Realm user.
        if (SyncUser.current() == null) {
            warn(activity!!, "Login to sync new notes online")
        }
    }
}
