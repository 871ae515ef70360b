// Stand-in for the phone's media store, which Robolectric lacks: each item
// inserted under content://media is a file in a temporary folder, so a save
// can be written and read back.
package com.dalsavel.travelapp

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files

class MediaFiles : ContentProvider() {

  private val dir: File = Files.createTempDirectory("media").toFile()
  private val rows = LinkedHashMap<Uri, ContentValues>()
  // Ids are never reused, so a deleted item's id never names a later one.
  private var last = 0L

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri =
    ContentUris.withAppendedId(uri, ++last).also { rows[it] = ContentValues(values) }

  override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?): Int =
    rows[uri]?.let { it.putAll(values); 1 } ?: 0

  override fun delete(uri: Uri, sel: String?, args: Array<String>?): Int =
    if (rows.remove(uri) != null) 1 else 0

  override fun getType(uri: Uri): String? = rows[uri]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

  override fun query(uri: Uri, cols: Array<String>?, sel: String?, args: Array<String>?,
                     order: String?) = null

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

  // What the store holds for `uri`: its columns and its bytes.
  fun row(uri: String): ContentValues? = rows[Uri.parse(uri)]
  fun bytes(uri: String): ByteArray = file(Uri.parse(uri)).readBytes()

  private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
}
