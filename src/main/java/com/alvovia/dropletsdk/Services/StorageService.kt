/*
 * Uploads an image from a Uri to Firebase Storage under a given folder, optionally followed by a
 * 250x250 JPEG thumbnail stored beside it. uploadImage builds JPEG metadata with any custom
 * entries and starts the main upload. Its complete listener either reports the stored path or
 * uploads the thumbnail bytes from resizeImage, calling completion with both paths once that
 * second upload succeeds. Progress is a 0 to 1 fraction, split into halves when a thumbnail is
 * made, and failure or cancellation of either upload goes to failed.
 */
package com.alvovia.dropletsdk.Services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import com.alvovia.dropletsdk.DropletBaseApp

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata

import java.io.ByteArrayOutputStream
import java.util.UUID

object StorageService {

    init {
        // Initialize ConnectionService here
        ConnectionService.connected
    }

    fun uploadImage(imageUri: Uri, toLocation: String, name: String?, createThumb: Boolean, customMeta: Map<String, String>?,
                    completion: ((filePath: String, thumbnail: String?) -> Unit),
                    progress: ((Float) -> Unit)?,
                    failed: (() -> Unit)) {
        // A null name gets a random UUID, so repeated uploads without a name do not overwrite each
        // other.
        val fileName = name ?: UUID.randomUUID().toString()
        val metaBuilder = StorageMetadata.Builder().setContentType("image/jpeg")
        customMeta?.forEach {
            metaBuilder.setCustomMetadata(it.key, it.value)
        }

        val metadata = metaBuilder.build()

        FirebaseStorage.getInstance().getReference(toLocation).child(fileName)
                .putFile(imageUri, metadata)
                .addOnSuccessListener {

                }.addOnCompleteListener { it ->
                    val path = if (it.isSuccessful) it.result?.metadata?.path else null
                    // Firebase runs the complete listener on failure and cancellation too, so a
                    // failed main upload reaches failed here as well as through the listeners
                    // below.
                    if (path != null && it.isSuccessful) {
                        val bytes = resizeImage(imageUri, 250, 250)
                        if(createThumb) {
                            // The thumbnail name is the file name with "thumb" appended and no
                            // separator, so "abc" becomes "abcthumb" in the same folder. It reuses
                            // the original's metadata, including the JPEG content type and any
                            // custom entries.
                            FirebaseStorage.getInstance().getReference(toLocation).child(fileName + "thumb")
                                    .putBytes(bytes, metadata)
                                    .addOnCompleteListener {
                                        // Both paths are passed: the original's and the
                                        // thumbnail's. A failed thumbnail upload calls failed below.
                                        if (it.isSuccessful) completion(path, it.result?.metadata?.path)
                                    }
                                    .addOnProgressListener {
                                        if (progress != null) {
                                            // The thumbnail upload covers the second half of the progress range
                                            val progValue = ((it.bytesTransferred.toFloat() / it.totalByteCount)) / 2 + 0.5f
                                            progress(progValue)
                                        }
                                    }
                                    .addOnCanceledListener {
                                        failed()
                                    }
                                    .addOnFailureListener {
                                        failed()
                                    }
                        } else {
                            completion(path, null)
                        }

                    } else {
                        failed()
                    }
                }
                .addOnProgressListener {
                    // For example, 500 of 1000 bytes gives 0.5, which becomes 0.25 when a
                    // thumbnail follows, keeping the main upload in the first half of the range.
                    var progValue = (it.bytesTransferred.toFloat() / it.totalByteCount)
                    if(createThumb) {
                        progValue /= 2
                    }
                    if (progress != null) {
                        progress(progValue)
                    }
                }
                .addOnCanceledListener {
                    failed()
                }
                .addOnFailureListener {
                    failed()
                }


    }

    fun resizeImage(imageUri: Uri, height: Int, width: Int): ByteArray {
        // The Uri is read through the content resolver, so file and content Uris both work, and the
        // bitmap is center-cropped to the given size.
        val bmap = ThumbnailUtils.extractThumbnail(DropletBaseApp.getAppContext().contentResolver.openInputStream(imageUri).use { BitmapFactory.decodeStream(it) }, width, height)
        val baos = ByteArrayOutputStream()
        // JPEG at quality 100 matches the image/jpeg content type set on the metadata that the
        // thumbnail upload reuses.
        bmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos.toByteArray()
    }
}
