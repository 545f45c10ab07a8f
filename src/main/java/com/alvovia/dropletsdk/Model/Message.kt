/*
 * Models a chat message and converts it to and from the string-keyed maps stored in Firebase
 * Realtime Database. Three constructors build outgoing text, location or attachment messages, each
 * with an empty messageId and the current local time. The map constructor rebuilds a stored record
 * under a known id and throws IllegalArgumentException when a required field is missing. toHashMap
 * writes under the same keys that the map constructor reads.
 */
package com.alvovia.dropletsdk.Model

import com.firebase.geofire.GeoLocation
import com.google.firebase.database.ServerValue
import java.util.Date

/**
 * Called alone, this constructor leaves the lateinit fields unset, and reading any of them before
 * assignment throws.
 */
class Message(val messageId: String) {
    lateinit var chatId: String
    lateinit var senderId: String
    var senderName: String? = null
    lateinit var receiverId: String
    lateinit var timestamp: Date
    lateinit var type: MessageType
    var text: String? = null
    var location: GeoLocation? = null
    var attachmentThumbRef: String? = null
    var attachmentRef: String? = null

    constructor(chatId: String, senderId: String, senderName: String?, receiverId: String, text: String) : this("") {
        this.chatId = chatId
        this.senderId = senderId
        // A null sender name becomes an empty string here, unlike in the map constructor, which
        // keeps null.
        this.senderName = senderName ?: ""
        this.receiverId = receiverId
        this.text = text
        type = MessageType.text
        // The time comes from the device clock; toHashMap may replace it with server time.
        timestamp = Date()
    }

    constructor(chatId: String, senderId: String, senderName: String?, receiverId: String, location: GeoLocation) : this("") {
        this.chatId = chatId
        this.senderId = senderId
        this.senderName = senderName ?: ""
        this.receiverId = receiverId
        this.location = location
        type = MessageType.location
        timestamp = Date()
    }

    constructor(chatId: String, senderId: String, senderName: String?, receiverId: String, attachmentRef: String, attachmentThumbRef: String?, type: MessageType) : this("") {
        this.chatId = chatId
        this.senderId = senderId
        this.senderName = senderName ?: ""
        this.receiverId = receiverId
        this.attachmentRef = attachmentRef
        this.attachmentThumbRef = attachmentThumbRef
        this.type = type
        timestamp = Date()
    }

    constructor(messageId: String, obj: Map<*, *>) : this(messageId) {
        chatId = obj["chat_id"] as? String ?: throw IllegalArgumentException("chat_id must be set!")
        senderId = obj["sender_id"] as? String ?: throw IllegalArgumentException("Sender_id must be set!")
        senderName = obj["sender_name"] as? String
        receiverId = obj["receiver_id"] as? String ?: throw IllegalArgumentException("receiver_id must be set!")
        // Only a Long passes this cast, so a timestamp of any other numeric type is rejected as if
        // it were missing.
        val time = obj["timestamp"] as? Long ?: throw IllegalArgumentException("timestamp must be set!")
        timestamp = Date(time)
        val typeStr = obj["type"] as? String ?: throw IllegalArgumentException("type must be set!")
        // valueOf is case-sensitive, so the stored string must be a lowercase constant name such
        // as "text"; any other string is reported as missing.
        type = try { MessageType.valueOf(typeStr) } catch (e: Exception) { throw IllegalArgumentException("type must be set!") }
        when (type) {
            MessageType.text -> {
                text = obj["text"] as? String ?: ""
            }
            MessageType.location -> {
                val lat = obj["lat"] as? Double
                val lon = obj["lon"] as? Double
                // Both coordinates must be Doubles; if either is absent or has another type,
                // location stays null and no error is raised.
                if (lat != null && lon != null) {
                    location = GeoLocation(lat, lon)
                }
            }
            MessageType.image, MessageType.video -> {
                // Both references are optional here, unlike the attachment constructor, which
                // requires attachmentRef.
                attachmentRef = obj["attachment_ref"] as? String
                attachmentThumbRef = obj["attachment_thumb_ref"] as? String
            }
        }
    }

    /**
     * When useServerTime is true, the timestamp is written as the ServerValue.TIMESTAMP
     * placeholder, which the database fills with server time. Null optional fields are left out,
     * except sender_name.
     */
    fun toHashMap(useServerTime: Boolean): HashMap<String, Any?> {
        val map = hashMapOf<String, Any?>(
            "chat_id" to chatId,
            "sender_id" to senderId,
            "sender_name" to senderName,
            "receiver_id" to receiverId,
            "timestamp" to (if (useServerTime) ServerValue.TIMESTAMP else this.timestamp),
            "type" to type.name
        )
        text?.let { map["text"] = it }
        location?.let {
            map["lat"] = it.latitude
            map["lon"] = it.longitude
        }
        attachmentRef?.let { map["attachment_ref"] = it }
        attachmentThumbRef?.let { map["attachment_thumb_ref"] = it }
        return map
    }
}
