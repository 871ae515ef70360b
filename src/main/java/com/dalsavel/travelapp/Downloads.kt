package com.dalsavel.travelapp

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

// Files the page hands over, saved into the phone's Downloads, and links
// the web view downloads.
//
object Downloads {

  // Writes `bytes` into Downloads as `name`; returns the saved item's content URI.
  fun saveBytes(ctx: Context, name: String, mime: String, bytes: ByteArray): String {
    val cr = ctx.contentResolver
    val values = ContentValues().apply {
      put(MediaStore.Downloads.DISPLAY_NAME, name)
      put(MediaStore.Downloads.MIME_TYPE, mime)
      put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
      // Pending until written, so no other app sees half a file.
      put(MediaStore.Downloads.IS_PENDING, 1)
    }
    val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
      ?: throw IllegalStateException("The file could not be saved.")
    try {
      cr.openOutputStream(uri)!!.use { it.write(bytes) }
    } catch (e: Exception) {
      cr.delete(uri, null, null)
      throw e
    }
    cr.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
    return uri.toString()
  }

  // Saves, then offers the file to other apps.
  fun share(act: Activity, name: String, mime: String, bytes: ByteArray, title: String) {
    val uri = Uri.parse(saveBytes(act, name, mime, bytes))
    val send = Intent(Intent.ACTION_SEND)
      .setType(mime)
      .putExtra(Intent.EXTRA_STREAM, uri)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    act.startActivity(Intent.createChooser(send, title))
  }

  // A download the web view started. The site's cookies go along only to the site itself.
  fun fromUrl(ctx: Context, url: String, userAgent: String?, disposition: String?,
              mime: String?, ours: Boolean) {
    val name = URLUtil.guessFileName(url, disposition, mime)
    try {
      val req = DownloadManager.Request(Uri.parse(url))
        .setMimeType(mime)
        .addRequestHeader("User-Agent", userAgent)
        .setTitle(name)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
      if (ours) CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
      (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
    } catch (_: IllegalArgumentException) {
      // DownloadManager takes http and https only; blob: and data: links end here.
      Toast.makeText(ctx, "This file can't be downloaded here.", Toast.LENGTH_SHORT).show()
    }
  }
}
