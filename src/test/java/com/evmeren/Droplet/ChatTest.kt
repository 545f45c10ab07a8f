/*
 * Robolectric tests drive chat c1 with Ben through the real screens, then check what lands in the
 * Firebase database and storage. Each test calls open first: it seeds the data, brings the
 * database online, opens the chat and sets me, which later assertions read. The helpers read state
 * back out. newest gives the last stored message, list and lastRow reach the message rows, attach
 * works the attachment sheet, pick answers the gallery request with a file, and markers reads the
 * map's markers by reflection. The tests cover text, incoming messages, photos, locations, offline
 * mode, a failed upload, a content Uri and unmatching.
 */
package com.evmeren.Droplet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Vibrator
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.LocationService
import com.evmeren.Droplet.Fragments.Chat.ChatFragment
import com.evmeren.Droplet.Fragments.Chat.ImageAttachmentFragment
import com.evmeren.Droplet.Fragments.Chat.LocationAttachmentFragment
import com.evmeren.Droplet.Fragments.HomeFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Marker
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.storage.FirebaseStorage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** A conversation. */
class ChatTest : AppTest() {

    /**
     * The signed-in user's id, used as sender and receiver id in the stored messages; reading it
     * before open has run throws UninitializedPropertyAccessException.
     */
    private lateinit var me: String

    private fun messages() = FirebaseDatabase.getInstance().getReference("messages/c1")

    /**
     * Builds a text message in the shape the database stores it for chat c1. time is Any so a test
     * can pass a Long or ServerValue.TIMESTAMP, the placeholder the server swaps for its own
     * clock.
     */
    private fun text(from: String, to: String, text: String, time: Any) =
            mapOf("chat_id" to "c1", "sender_id" to from, "sender_name" to "", "receiver_id" to to, "timestamp" to time, "type" to "text", "text" to text)

    /** The newest stored message, without its server timestamp (checked to be set). */
    @Suppress("UNCHECKED_CAST")
    private fun newest(): Map<String, Any?> {
        // Takes the last value as the newest message. This holds when the returned map keeps the
        // database's key order, since Firebase push keys sort by time of creation.
        val message = (get("messages/c1") as Map<String, Map<String, Any?>>).values.last()
        assertTrue(message["timestamp"] is Long)
        // The server time varies, so it is dropped and whole messages can be compared against a
        // literal map.
        return message - "timestamp"
    }

    private fun chatView() = (screen() as ChatFragment).view!!

    private fun list() = chatView().findViewById<RecyclerView>(R.id.chatRecyclerView)

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the bottom
     * row (itemCount - 1) must be on screen, which is why the location step scrolls first.
     */
    private fun lastRow() = list().let { it.findViewHolderForAdapterPosition(it.adapter!!.itemCount - 1)!!.itemView }

    /**
     * Opens the sheet, then clicks the given button in the newest dialog; the first idle lets the
     * sheet appear, the second lets the click's work finish.
     */
    private fun attach(button: Int) {
        chatView().findViewById<View>(R.id.attachmentButton).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        idle()
    }

    /** The markers of the shown location screen's map, as latitude-longitude pairs. */
    @Suppress("UNCHECKED_CAST")
    private fun markers(): List<Pair<Double, Double>> {
        // Reads the private map field of the shown screen's MapView, then that map's private
        // markers list, so the test sees what the screen placed on the map.
        val map = MapView::class.java.getDeclaredField("map").apply { isAccessible = true }.get(screen()!!.view!!.findViewById(R.id.mapView))
        val markers = GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as List<Marker>
        return markers.map { it.position.latitude to it.position.longitude }
    }

    /** Opens the chat c1 with Ben (31 stored messages from him with [history]), with the database online. */
    private fun open(history: Boolean) {
        // Seeds the data before home shows: Ben's profile, chat c1 with Old 30 as its last text
        // and 3 unread, and with history 31 messages Old 0 to Old 30 stamped 1000 to 31000 ms,
        // from 1000L * (it + 1).
        me = launchHome { me ->
            set("users/ben", profile("Ben", 28, 1, 2))
            chat("c1", me, "ben", 1000, "Old 30", unread = 3)
            if (history) repeat(31) { messages().push().setValue(text("ben", me, "Old $it", 1000L * (it + 1))) }
        }
        awaitDeck()
        // Sending needs the database online, which the licence check refuses here.
        setLicenceActivated(true)
        FirebaseDatabase.getInstance().goOnline()
        openChat("Ben")
    }

    /** Sends a photo from the attachment sheet: the pick is answered with [picked]; returns the crop's request. */
    private fun pick(picked: File): Intent {
        attach(R.id.sendImageButton)
        // The image button must start an ACTION_GET_CONTENT request. The answer carries the file's
        // Uri, and the next activity started for a result is the crop, whose intent the caller
        // answers.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    @Test
    fun conversation() {
        open(history = true)
        assertEquals("Ben", chatView().findViewById<TextView>(R.id.chatNameLabel).text)
        // Opening the chat resets this user's unread count from the seeded 3 to 0.
        assertEquals(0L, get("chats/c1/occupants/$me"))
        // Only the newest 15 of the 31 stored messages load at first.
        assertEquals(15, list().adapter!!.itemCount)
        assertTrue(shownText(list()).contains("Old 30"))
        // Scrolled to the top: the page of 15 up to the oldest shown, which is already listed.
        list().smoothScrollToPosition(0)
        idle()
        // 15 + 15 - 1 = 29 rows, leaving 2 of the 31 messages unloaded.
        assertEquals(29, list().adapter!!.itemCount)

        val field = chatView().findViewById<EditText>(R.id.newMessageField)
        val send = chatView().findViewById<View>(R.id.sendButton)
        val attachment = chatView().findViewById<View>(R.id.attachmentButton)
        // With the field empty, Send is disabled and the attachment button shows; typing swaps the
        // two.
        assertTrue(!send.isEnabled && attachment.visibility == View.VISIBLE)
        field.setText("Hello Ben")
        assertTrue(send.isEnabled && attachment.visibility == View.GONE)
        send.performClick()
        idle()
        // The sent copy carries the sender name Anna, where text() stores an empty one.
        assertEquals(text(me, "ben", "Hello Ben", 0) - "timestamp" + ("sender_name" to "Anna"), newest())
        assertEquals("Hello Ben", get("chats/c1/last_message_text"))
        assertEquals(1L, get("chats/c1/occupants/ben"))
        // updated_at must move past the seeded 1000.
        assertTrue(get("chats/c1/updated_at") as Long > 1000)
        assertEquals("", field.text.toString())
        assertTrue(shownText(lastRow()).contains("Hello Ben"))
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // Sending your own message makes no vibration.
        assertEquals(0L, vibrator.milliseconds)

        // An incoming message, while the chat is open, is shown and read at once.
        set("chats/c1/occupants/$me", 1L)
        // Stamped by the server, so newest() and the list see a Long time.
        messages().push().setValue(text("ben", me, "Hi Anna", ServerValue.TIMESTAMP))
        idle()
        assertTrue(shownText(lastRow()).contains("Hi Anna"))
        // The arrival vibrates for 400 ms and resets this user's unread count from the 1 set above
        // to 0.
        assertEquals(400L, vibrator.milliseconds)
        assertEquals(0L, get("chats/c1/occupants/$me"))

        // A photo: picked, cropped, uploaded with a thumbnail, then opened full size.
        val png = File(activity.cacheDir, "picked.png")
        // A 400 by 300 PNG written to the cache directory is the picked file.
        png.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val crop = pick(png)
        // Runs the real CropImageActivity on the crop request and passes its result code and
        // intent back to the app.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get())
        shadowOf(activity).receiveResult(crop, cropper.resultCode, cropper.resultIntent)
        idle()
        val image = newest()
        val ref = image["attachment_ref"] as String
        assertTrue(ref, ref.startsWith("chat_uploads/c1/"))
        assertEquals(mapOf("chat_id" to "c1", "sender_id" to me, "sender_name" to "Anna", "receiver_id" to "ben", "type" to "image",
                "attachment_ref" to ref, "attachment_thumb_ref" to ref + "thumb"), image)
        // Reads the stored thumbnail, allowing up to 1 shl 20 = 1,048,576 bytes.
        val thumb = FirebaseStorage.getInstance().getReference(ref + "thumb").getBytes(1 shl 20).result!!
        // The thumbnail is scaled to 250 pixels wide.
        assertEquals(250, BitmapFactory.decodeByteArray(thumb, 0, thumb.size).width)
        // The chat keeps a key, not text; the chats list shows it as Sent a photo.
        assertEquals("CHAT_LAST_MESSAGE_ATTACHMENT", get("chats/c1/last_message_text"))
        // No dialog from sending is left showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        lastRow().performClick()
        idle()
        assertEquals(ref, (screen() as ImageAttachmentFragment).arguments?.getString("attachmentRef"))
        up()

        // The current location: shown on the map, sent, then opened at its point without Send.
        attach(R.id.sendLocationButton)
        // Before sending, the map marks the point 51.5, -0.12.
        assertEquals(listOf(51.5 to -0.12), markers())
        screen()!!.view!!.findViewById<View>(R.id.locationAttachmentSendButton).performClick()
        idle()
        assertEquals(mapOf("chat_id" to "c1", "sender_id" to me, "sender_name" to "Anna", "receiver_id" to "ben", "type" to "location",
                "lat" to 51.5, "lon" to -0.12), newest())
        assertEquals("CHAT_LAST_MESSAGE_LOCATION_ATTACHMENT", get("chats/c1/last_message_text"))
        // Ben's unread count is now 3: the text, the photo and the location.
        assertEquals(3L, get("chats/c1/occupants/ben"))
        // The current location moves to Paris, so the marker checked below must come from the
        // stored message and not from where the user now is.
        LocationService.currentLocation = LabelledLocation("Paris", 48.85, 2.35)
        // The chat screen comes back as its own message arrives, so its list may stop one row short.
        list().scrollToPosition(list().adapter!!.itemCount - 1)
        // Gives the scroll 100 ms of looper time so the last row is laid out.
        idleFor(100)
        lastRow().performClick()
        idle()
        assertTrue(screen() is LocationAttachmentFragment)
        assertEquals(listOf(51.5 to -0.12), markers())
        // A received or opened location offers no Send.
        assertEquals(View.GONE, screen()!!.view!!.findViewById<View>(R.id.locationAttachmentSendButton).visibility)
        up()

        // Offline: the connecting banner, no Send and no attachments.
        assertEquals(View.GONE, chatView().findViewById<View>(R.id.connectingBanner).visibility)
        FirebaseDatabase.getInstance().goOffline()
        idle()
        // Text is typed so the disabled Send comes from being offline, not from an empty field.
        chatView().findViewById<EditText>(R.id.newMessageField).setText("Still there?")
        assertEquals(View.VISIBLE, chatView().findViewById<View>(R.id.connectingBanner).visibility)
        assertTrue(!chatView().findViewById<View>(R.id.sendButton).isEnabled)
        assertEquals(View.GONE, chatView().findViewById<View>(R.id.attachmentButton).visibility)
    }

    @Test
    fun aFailedUploadSendsNothing() {
        open(history = false)
        // The crop's file is gone before the upload reads it.
        val crop = pick(File(activity.cacheDir, "picked.png"))
        // The crop answers with a Uri of gone.jpg, which was never written, so reading it for
        // upload fails.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(activity.cacheDir, "gone.jpg"))))
        idle()
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shownText().contains("Error sending image"))
        // Nothing is stored under messages/c1, and the chat keeps its seeded last text.
        assertNull(get("messages/c1"))
        assertEquals("Old 30", get("chats/c1/last_message_text"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: a content Uri's path is no file
    fun aPickedImageGivenAsContentIsSent() {
        open(history = false)
        val picked = Uri.parse("content://media/external/images/1")
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The content resolver serves the PNG bytes for this Uri, so the image can be read only as
        // a stream.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) { png.toByteArray().inputStream() }
        (screen() as ChatFragment).getChat()!!.sendImage(picked, null, null, null)
        idle()
        assertEquals("image", newest()["type"])
    }

    @Test
    fun unmatchingClosesTheChat() {
        open(history = false)
        // Another chat of the user, unmatched by its other person, leaves this one open.
        chat("c2", me, "cid", 500)
        set("chats/c2/deleted", true)
        assertTrue(screen() is ChatFragment)
        chatView().findViewById<View>(R.id.chatOptionsButton).performClick()
        idle()
        clickText("Unmatch", ShadowDialog.getLatestDialog().window!!.decorView)
        val confirm = dialog("UnmatchAlertDialogFragment")!!
        confirm.view!!.findViewById<View>(R.id.destructiveButton).performClick()
        idle()
        // Confirming marks c1 deleted and returns home, where Ben no longer appears on the chats
        // page.
        assertEquals(true, get("chats/c1/deleted"))
        assertTrue(screen() is HomeFragment)
        assertTrue("Ben" !in shownText(chatsPage().view!!))
    }
}
