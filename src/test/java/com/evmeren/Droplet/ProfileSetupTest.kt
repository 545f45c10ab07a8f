/*
 * Walks a signed-in user who has already accepted the privacy policy through the setup screens:
 * name, birth date, gender, interest and photo. Each choice is read back from the database right
 * after Continue is pressed. Photo picking is answered by hand: the pick intent gets a PNG on
 * disk, and the crop activity is built and run on its own so its result can be passed back. Native
 * graphics mode gives real bitmaps, so the picked PNG and the stored crop have true sizes. The
 * other tests check that back on the first or photo screen signs out and that an under-age birth
 * date deletes the user.
 */
package com.evmeren.Droplet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import com.alvovia.dropletsdk.Services.AuthService
import com.evmeren.Droplet.Fragments.Auth.DOBEntryFragment
import com.evmeren.Droplet.Fragments.Auth.LoginFragment
import com.evmeren.Droplet.Fragments.Auth.NameEntryFragment
import com.evmeren.Droplet.Fragments.Auth.PictureEntryFragment
import com.evmeren.Droplet.Fragments.HomeFragment
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Date

/** A new user sets up a profile: name, birth date, gender, interest, photo. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileSetupTest : AppTest() {

    @Before
    fun located() = locate()

    /** Signs in a user who has accepted the policy and opens the app on the first setup screen. */
    private fun startSetup(stored: Map<String, Any?> = emptyMap()): String {
        // The given fields are stored together with a privacyAccepted time in seconds, so launch
        // opens past the privacy screen.
        val uid = signIn("new-user")
        set("users/$uid", stored + ("privacyAccepted" to 1_500_000_000L))
        launch()
        return uid
    }

    private fun enterBirthDate(year: Int, month: Int = 4, day: Int = 15) {
        // DatePicker months count from 0, so the default month 4 is May.
        screen()!!.view!!.findViewById<DatePicker>(R.id.dobDatePicker).updateDate(year, month, day)
        clickText("Continue")
    }

    /** Taps the photo button, answers the pick with a 60x40 PNG, runs the crop activity and hands its result back. */
    private fun pickPhoto() {
        activity.findViewById<View>(R.id.selectPictureButton).performClick()
        val png = File(activity.cacheDir, "picked.png")
        png.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The pick is answered with the file's URI, and the screen then starts the cropper with
        // it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        idle()
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        // The crop activity is created from the intent the screen started, and its result code and
        // intent are taken from its shadow.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop).create().get())
        shadowOf(activity).receiveResult(crop, cropper.resultCode, cropper.resultIntent)
        idle()
    }

    @Test
    fun newUserWalksTheFiveScreensToHome() {
        val uid = startSetup()
        assertTrue("${screen()}", screen() is NameEntryFragment)
        assertFalse(activity.findViewById<View>(R.id.continueButton).isEnabled)
        activity.findViewById<EditText>(R.id.nameEntryField).setText("Ann")
        clickText("Continue")
        assertEquals("Ann", get("users/$uid/name"))

        // Born on today's month and day in the latest leap year at least 18 years back: the birthday has come.
        val today = Calendar.getInstance()
        // Searches back from 18 years ago to the first leap year, so a birth date on today's month
        // and day exists even on 29 February; when the year 18 back is one past a leap year, the
        // search stops one year further back.
        val leap = (today[Calendar.YEAR] - 18 downTo 1).first { GregorianCalendar().isLeapYear(it) }
        enterBirthDate(leap, today[Calendar.MONTH], today[Calendar.DAY_OF_MONTH])
        // The birth date is stored in seconds, hence the factor of 1000.
        val birth = Calendar.getInstance().apply { time = Date(1000 * get("users/$uid/filters/birthdate") as Long) }
        assertEquals(listOf(leap, today[Calendar.MONTH], today[Calendar.DAY_OF_MONTH]), listOf(birth[Calendar.YEAR], birth[Calendar.MONTH], birth[Calendar.DAY_OF_MONTH]))
        // The birthday falls today, so the age is exactly the difference in years.
        assertEquals(today[Calendar.YEAR] - leap, AuthService.currentUser!!.age)

        clickText("Woman")
        clickText("Continue")
        // Choices are stored as codes: Woman as 2, and Men and women as 3.
        assertEquals(2L, get("users/$uid/filters/gender"))
        clickText("Men and women")
        clickText("Continue")
        assertEquals(3L, get("users/$uid/filters/interestedIn"))

        assertTrue("${screen()}", screen() is PictureEntryFragment)
        pickPhoto()
        val path = (get("users/$uid/images") as List<*>).single() as String
        assertTrue(path, path.startsWith("user_profile_images/$uid/"))
        val stored = File(activity.filesDir, "firebase-storage/$path").inputStream().use { BitmapFactory.decodeStream(it) }
        // The 60x40 picture is stored as a 40x40 square, the length of its shorter edge.
        assertEquals(listOf(40, 40), listOf(stored.width, stored.height))
        assertTrue("${screen()}", screen() is HomeFragment)
    }

    @Test
    fun backOnNameEntryLogsOutAndUnderAgeUserIsDeleted() {
        startSetup(mapOf("name" to "Kim"))
        activity.onBackPressed(); idle()
        assertNull(AuthService.currentUser)
        assertTrue("${screen()}", screen() is LoginFragment)

        val uid = signIn("new-user")
        assertTrue("${screen()}", screen() is NameEntryFragment)
        assertEquals("Kim", activity.findViewById<EditText>(R.id.nameEntryField).text.toString())
        clickText("Continue")
        // Born in May of the year 17 years back, the user is 16 or 17, and so under 18.
        enterBirthDate(Calendar.getInstance()[Calendar.YEAR] - 17)
        assertTrue("${screen()}", screen() is DOBEntryFragment)
        // The under-age alert has the tag Dialog; closing it deletes the user and signs out once
        // its exit animation has run.
        val alert = dialog("Dialog")!!
        clickText("Close", alert.dialog.window.decorView)
        idleFor(400)
        assertNull(get("users/$uid"))
        assertNull(AuthService.currentUser)
        assertTrue("${screen()}", screen() is LoginFragment)
    }

    @Test
    fun failedUploadShowsImageUploadFailedAndBackLogsOut() {
        val uid = startSetup(profile("Ann", 30, 2, 1, images = emptyList()))
        assertTrue("${screen()}", screen() is PictureEntryFragment)
        // A file where the user's storage folder should be makes the upload fail.
        File(activity.filesDir, "firebase-storage/user_profile_images").apply { parentFile!!.mkdirs(); writeText("") }
        pickPhoto()
        // Gives the failed upload time to show its alert.
        idleFor(500)
        assertTrue(shownText().toString(), "Image Upload Failed" in shownText())
        // The failed upload leaves no images list stored.
        assertNull(get("users/$uid/images"))
        assertTrue("${screen()}", screen() is PictureEntryFragment)
        activity.onBackPressed(); idle()
        assertNull(AuthService.currentUser)
        assertTrue("${screen()}", screen() is LoginFragment)
    }
}
