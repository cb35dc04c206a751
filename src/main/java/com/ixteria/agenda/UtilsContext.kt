/*
 * Top-level Android helpers: they start other apps through intents (image picker, viewers, email,
 * store, settings, calculator), read resources, show or hide the soft keyboard, open shared
 * preferences and save images to files. Many helpers come in pairs, an extension function and a
 * plain function carrying a @JvmName that delegates to it, so Java callers get a separate name for
 * each. Most resource, preference and system-service helpers read through the top-level `app`
 * value rather than a receiver, so `app` must be set before they run. The app launchers call
 * feedback first and then startActivity, and only some of them catch ActivityNotFoundException.
 */
package com.ixteria.agenda

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.support.annotation.IntegerRes
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashMap

/**
 * Opens the system document picker limited to images with multiple selection allowed, wrapped in a
 * chooser, so the result comes back to this fragment rather than to its activity.
 */
fun Fragment.launchImageGallery(){
            feedback(getAct(),"Launching Gallery app")
            val intent = Intent()
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true)
            // Results arrive in onActivityResult with request code IMAGE_GALLERY_RC. With multiple
            // selection they may come as clip data rather than a single Uri.
            startActivityForResult(
                Intent.createChooser(
                    intent,
                    "Select Picture"
                ), IMAGE_GALLERY_RC
            )
        }
/**
 * Shares all Uris through one ACTION_SEND_MULTIPLE chooser. The MIME type comes only from the
 * first Uri, so the list must not be empty and mixed types are labelled with the first one's type.
 */
fun Activity.openExternally(uris: ArrayList<Uri>){
    val intent = Intent()
    intent.action = Intent.ACTION_SEND_MULTIPLE
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    val mimeType = contentResolver.getType(uris[0])
    intent.type = mimeType
    startActivity(Intent.createChooser(intent, "View files in .."))
}



/**
 * Views one Uri with ACTION_VIEW. The type comes from the content resolver, or else from the
 * path's extension: for a path ending "report.pdf", the extension "pdf" maps to "application/pdf".
 */
fun Activity.openExternally(uri: Uri){
    val intent = Intent()
    intent.action = Intent.ACTION_VIEW
    var type: String? = contentResolver.getType(uri)
    if (type == null) {
        // fall back to the mime type of the file extension
        var extension = MimeTypeMap.getFileExtensionFromUrl(uri.path)
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
    if (type == null) {
        // Only warns; the intent below is still started with a null type.
        warn(this,"Mime type not found")
    }
    intent.setDataAndType(uri, type)
    startActivity(intent)
}

/**
 * These casts throw ClassCastException when the activity is a different class. The Fragment
 * versions also fail when the fragment has no activity.
 */
fun Activity.getMainActivity() = this as MainActivity
fun Activity.getMyActivity() =this as MyActivity
fun Fragment.myActivity() = activity as MyActivity
fun Fragment.getMainActivity() = activity as MainActivity
/**
 * Reads an integer resource through `app` and widens it to Long.
 */
fun getLongRes(@IntegerRes int:Int):Long {
    return app.resources.getInteger(int).toLong()
}
/**
 * Converts a color resource id to a color int, using Context.getColor on API 23 and later and the
 * older Resources.getColor below that.
 */
fun Int.getColor(): Int {
    return if (Build.VERSION.SDK_INT >= 23) app.getColor(this)else
        app.resources.getColor(this)
}
/**
 * Throws when the fragment is not attached to an activity.
 */
fun Fragment.getAct() = activity !!
fun getApp() = app
/**
 * getIdentifier returns 0 when no font resource has that name, and this helper maps that to null.
 */
fun Context.getIdForFont(filenameWithoutExtension:String): Int? {
        val  id= resources.getIdentifier(filenameWithoutExtension, "font", packageName)
    return if (id == 0) null else id
}
/**
 * Loads this font resource. If it is missing, it falls back to the font named by the
 * defNoteFontKey string, and throws if that name has no font either.
 */
fun Int.fontRes(): Typeface {
    return try{
            ResourcesCompat.getFont(app,this)!!
    }catch (e:Resources.NotFoundException){
                processCaughtError(e)
                ResourcesCompat.getFont(app, app.getIdForFont(R.string.defNoteFontKey.stringRes())!!)!!
    }

}
@JvmName("fontResOf")
fun fontRes(id: Int) = id.fontRes()
/**
 * The top-level value uses `app`, while the Context version below uses its receiver.
 */
val keyBoard get() = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
val Context.keyBoard get()= getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
fun View.showKeyboard(fromBubbleDropdown:Boolean = false) {
        // The view takes focus first so that the input method has a target.
        focus()
        val keyboard = context.keyBoard
        if(fromBubbleDropdown){
            // toggleSoftInput toggles, so calling it while the keyboard is already showing hides
            // the keyboard.
            keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }else{
            keyboard.showSoftInput(this, 0)
        }
    }
@JvmName("showKeyboardOf")
fun showKeyboard(view: View, fromBubbleDropdown: Boolean = false) = view.showKeyboard(fromBubbleDropdown)

/**
 * Does nothing on a null receiver. Without `et`, it hides the keyboard for each fragment's root
 * window and then for the currently focused view. A null token is passed on as is.
 */
fun FragmentActivity?.hideKeyboard(et: View? =null) {
    if(this==null)return
    val keyboard = this.keyBoard
    if (et == null) {
        ///hide keyboard for all fragments
        val fragmentManager = this.supportFragmentManager
        for (frag in fragmentManager.fragments) {
            val token = frag.view?.rootView?.windowToken
            keyboard.hideSoftInputFromWindow(token, 0)
        }
        val focusedView = this.currentFocus
        keyboard.hideSoftInputFromWindow(focusedView?.windowToken, 0)
    }else{
        keyboard.hideSoftInputFromWindow(et.windowToken, 0)
    }

}
@JvmName("hideKeyboardOf")
fun hideKeyboard(activity: FragmentActivity?, et: View? = null) = activity.hideKeyboard(et)
/**
 * On API 21 and later the app theme is applied, so themed attributes in the drawable resolve.
 */
fun Int.drawableRes(): Drawable {
  return  if (Build.VERSION.SDK_INT >= 21)
    app.resources.getDrawable(
        this, app
            .theme
    )!!
    else
      app.resources.getDrawable(
        this
    )!!

}
@JvmName("drawableResOf")
fun drawableRes(id: Int) = id.drawableRes()

/**
 * ACTION_SENDTO with "mailto:" data limits handlers to email apps. The subject joins the app name,
 * Device.os and a fixed suffix. A missing email app gives feedback instead of a crash.
 */
fun launchEmail(activity: Activity){
    feedback(activity,"Launching email app")
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    emailIntent.data = Uri.parse("mailto:")
    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "${activity.getString(R.string.app_name)}; Android API ${Device.os}; v13")
    try {
        activity.startActivity(emailIntent)
    } catch (e: ActivityNotFoundException) {
        feedback(activity,"No email app found")
    }
}
@JvmName("launchEmailOf")
fun Activity.launchEmail(): Unit = launchEmail(this)

fun launchPlaystore(activity: Activity){
    feedback(activity,"Launching Playstore")
    val appPackageName = activity.packageName
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
    } catch (anfe: ActivityNotFoundException) {
        feedback(activity,"Playstore not found")
    }
}
@JvmName("launchPlaystoreOf")
fun Activity.launchPlaystore(): Unit = launchPlaystore(this)

/**
 * Opens this package's system details page. No exception is caught here, unlike the other
 * launchers.
 */
fun launchAppSettings(activity: Activity){
    feedback(activity,"Launching app settings")
    val i = Intent()
    i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    i.data = Uri.fromParts("package", activity.packageName, null)
    activity.startActivity(i)
}

/**
 * Shows an explanation dialog first. Only the OK button calls requestPermissions with
 * READ_STORAGE_RC, so the result reaches this fragment, and dismissing the dialog requests
 * nothing.
 */
fun Fragment.askUserPermission(permissions: Array<String>, msg: String){
                    activity!!.alert().apply {
                    setTitle("Grant Permission")
                    setMessage("$msg\n\nYou can grant these permissions in the next dialog")
                    setPositiveButton(
                        "OK",
                        DialogInterface.OnClickListener { _, _ -> requestPermissions(permissions, READ_STORAGE_RC) })
                    show() }
    }

/**
 * Compares the class name with every running service and returns true at the first match.
 */
fun isServiceRunning(serviceClass: Class<*>, activity: Activity): Boolean {
    val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (service in manager.getRunningServices(Integer.MAX_VALUE))
        if (serviceClass.name == service.service.className)
            return true

    return false
}

/**
 * Picks calculator apps by package name, collects them, and launches only the first match.
 */
fun launchCalculator(activity: Activity)
{
    feedback(activity,"Launching calculator app")
    try{
        val apps = ArrayList<HashMap<String, Any>>()
        val packageManager = activity.packageManager
        val packList = packageManager.getInstalledPackages(0)
        for (i in packList.indices) {
            val packInfo = packList[i]
            // A match is by substring of the lower-cased package name, so
            // "com.android.calculator2" qualifies while a calculator with another package name
            // does not.
            if (packInfo.packageName.toString().toLowerCase().contains("calcul")) {
                val appInfo = HashMap<String, Any>()
                appInfo["appName"] = packInfo.applicationInfo.loadLabel(packageManager)
                appInfo["packageName"] = packInfo.packageName
                apps.add(appInfo)
            }
        }
        if (apps.size >= 1) {
            val intent: Intent? =packageManager.getLaunchIntentForPackage(apps[0]["packageName"] as String)
            // When the package has no launch intent, nothing starts and no feedback is shown.
            if (intent != null) {
                ContextCompat.startActivity(activity, intent, null)
            }
        }else{
            feedback(activity,"No calculator app found")
        }
    }catch (ex:ActivityNotFoundException){
        feedback(activity,"No calculator app found")
    }
}

/**
 * attachToRoot is false, so the parent only supplies layout params and the returned view is not
 * added to it.
 */
fun Activity.inflate(@LayoutRes layoutId: Int, parent: ViewGroup? = null): View = layoutInflater.inflate(layoutId,parent,false)
fun Fragment.inflate(@LayoutRes layoutId: Int, parent: ViewGroup? = null) = activity!!.inflate(layoutId,parent)
@JvmName("inflateOf")
fun inflate(activity: Activity, @LayoutRes layoutId: Int, parent: ViewGroup? = null) = activity.inflate(layoutId, parent)
@JvmName("inflateOf")
fun inflate(fragment: Fragment, @LayoutRes layoutId: Int, parent: ViewGroup? = null) = fragment.inflate(layoutId, parent)

/**
 * The parameterless preference helpers all resolve to the default shared preferences of `app`.
 */
fun getPref() = app.getPref()
val pref: SharedPreferences @JvmName("pref") get() = getPref()
val Context.pref: SharedPreferences @JvmName("pref") get() = getPref()
fun Int.stringRes() = app.getString(this)!!
@JvmName("stringResOf")
fun stringRes(id: Int) = id.stringRes()
fun Int.stringArrayRes() = app.resources.getStringArray(this)!!

/**
 * Named preferences are private to the app. The overload below returns the default preferences of
 * this Context.
 */
fun Context.getPref(name:String): SharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)
fun Context.getPref(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

/**
 * Returns an editor without committing it, so the caller must call apply or commit for changes to
 * persist.
 */
@SuppressLint("CommitPrefEdits")
fun Context.editPref(name:String):SharedPreferences.Editor = getPref(name).edit()
@SuppressLint("CommitPrefEdits")
fun Context.editPref(): SharedPreferences.Editor =getPref().edit()

/**
 * Checks the permission against `app`, not against any activity.
 */
fun checkPermission(permission: String) = ContextCompat.checkSelfPermission(app,permission)==
        PackageManager.PERMISSION_GRANTED
/**
 * Returns silently when VIBRATE is not granted. The default length is 50 ms.
 */
fun vibrate(miliSeconds:Long=50){
    if(!checkPermission(android.Manifest.permission.VIBRATE))return
    (app
            .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(miliSeconds)

}
/**
 *  Sets hex transparency to color id, ignores current alpha channel
 *  @param alphaHex  "FF" to "00"
 */
fun Int.getColor(alphaHex:String) =  Color.parseColor(this.getColor().toColorHex(alphaHex))
/**
 * Goes through getText, and toString then drops any styling spans.
 */
fun Int.getStringRes():String{
        return getStringResCS().toString()
        }

fun Int.getStringResCS():CharSequence{
    return app.resources.getText(this)
}
fun Int.getStringArrRes():Array<String>{
    return app.resources.getStringArray(this)
}
/**
 * getDimensionPixelSize rounds and keeps nonzero sizes at least 1 px, while dimenResPx below
 * truncates: 10.6 px gives 11 here and 10 there.
 */
fun Int.getDimen()=app.resources.getDimensionPixelSize(this)
fun Int.getTypedArrRes(): TypedArray =app.resources.obtainTypedArray(this)

fun Int.getDrawableRes(): Drawable = if (Build.VERSION.SDK_INT >= 21)app.getDrawable(this) else app.resources.getDrawable(this)
@JvmName("getDrawableResOf")
fun getDrawableRes(id: Int) = id.getDrawableRes()
fun Int.dimenResPx():Int {
    val res = app.resources
    return res.getDimension(this).toInt()
}
@JvmName("dimenResPxOf")
fun dimenResPx(id: Int) = id.dimenResPx()

/**
 * Writes a JPEG at quality 100 into the app's external Pictures directory under a name from
 * newRandomFile, and returns the absolute path.
 */
fun Activity.saveBitmapToFile(bitmap:Bitmap):String{
    val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES).absolutePath
    val file = newRandomFile(dir,"jpeg")
    val out = BufferedOutputStream(FileOutputStream(file))
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
    out.close()
    return file.absolutePath
}
/**
 * Decodes the whole image into a bitmap and saves a JPEG copy. The returned path belongs to that
 * copy, not to the source.
 */
fun Activity.saveImageFromUri(uri:Uri):String{
    val bm = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
    return saveBitmapToFile(bm)
}
@JvmName("saveImageFromUriOf")
fun saveImageFromUri(activity: Activity, uri: Uri) = activity.saveImageFromUri(uri)

/**
 * Treats the Uri path as a local file path and ignores the result of delete.
 */
fun Activity.deleteFile(uri:Uri){
        if(uri.path==null) return
    File(uri.path!!).delete()
}

fun Activity.getFileName(uri: Uri): String{
    fun getUriName():String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = this.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) result = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            }
        }
        return result
    }
    // without a display name, use the last path segment
    return getUriName() ?: (uri.path ?: uri.toString()).let { result ->
        val cut = result.lastIndexOf('/')
        if (cut != -1) {
            result.substring(cut + 1)
        } else
            result
    }
}
/**
 * Strips both the directory and the extension, so "/x/photo.jpeg" gives "photo".
 */
fun Activity.getFileName(path:String): String {
    return File(path).nameWithoutExtension
}
@SuppressLint("Recycle")
fun Activity.getBitmapRotationDeg(contentUri:Uri):Float{
    return try {
        val cursor =  this.contentResolver.query(contentUri, arrayOf(MediaStore.Images.ImageColumns.ORIENTATION), null, null, null)
        if (cursor == null || cursor.count != 1) {
            cursor?.close()
            return 0f
        }
        cursor.moveToFirst()
        val i = cursor.getInt(0)
        cursor.close()
        i.toFloat()
    }catch (e:SecurityException){
        processCaughtError(e)
        0f
    }
}
