/*
 * Fetches an archive over the network on a worker thread, unpacks it into the app's files
 * directory and reports back on the UI thread. run builds and shows a dialog, so it must be called
 * on a thread with a looper, normally the UI thread. While data arrives, the worker writes the
 * running byte count into that dialog. The closing UI-thread block dismisses the dialog and picks
 * the outcome. Success means every step inside the try finished, and any exception on the way
 * makes it a failure.
 */
package com.sylanix.apps.tamil.leaders

import android.app.Activity
import android.app.ProgressDialog
import java.io.File
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Downloads a zip of fonts or themes into filesDir, showing the progress against the expected
 * size, unpacks it there and then runs the handler on the UI thread, or the fail handler on any
 * failure. Without handlers the user is told how it went.
 */
@Suppress("DEPRECATION")
internal class DownloadAssetsTask(
    private val activity: Activity,
    private val fileName: String,
    hashIndicator: String,
    private val fileSize: Int,
    private val handler: (() -> Unit)?,
    private val failHandler: (() -> Unit)?,
    private val url: String
) : Runnable {

    override fun run() {
        val progress = ProgressDialog(activity)
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progress.setMessage("Downloading $fileName")
        // The maximum is the expected byte count, so the running total can be set as progress
        // without any scaling.
        progress.max = fileSize
        // Not cancelable, so the dialog stays up until the result block on the UI thread dismisses
        // it.
        progress.setCancelable(false)
        progress.show()

        Thread {
            val downloaded = try {
                val zipFile = File(activity.filesDir, fileName)
                URL(url).openStream().use { input ->
                    zipFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var total = 0
                        // read returns -1 only at the end of the stream, and only the count it
                        // reports is written each time.
                        var count = input.read(buffer)
                        while (count >= 0) {
                            output.write(buffer, 0, count)
                            total += count
                            progress.progress = total
                            count = input.read(buffer)
                        }
                    }
                }
                ZipInputStream(zipFile.inputStream()).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        // Entry names are resolved against filesDir, so an entry named fonts/a.ttf
                        // lands in filesDir/fonts/a.ttf.
                        val file = File(activity.filesDir, entry.name)
                        if (entry.isDirectory) {
                            file.mkdirs()
                        } else {
                            // Parents are made for every file, because a file entry may come
                            // before its directory entry or without one.
                            file.parentFile?.mkdirs()
                            file.outputStream().use { zip.copyTo(it) }
                        }
                        entry = zip.nextEntry
                    }
                }
                // The archive is removed only after a full unpack; when any step throws, the
                // downloaded file is left in filesDir.
                zipFile.delete()
                true
            } catch (e: Exception) {
                log("Download of $url failed: $e")
                false
            }

            activity.runOnUiThread {
                progress.dismiss()
                val done = if (downloaded) handler else failHandler
                if (done != null) {
                    done()
                } else {
                    showMessage(activity, "Download", if (downloaded) "$fileName has been downloaded." else "The download of $fileName failed.") {}
                }
            }
        }.start()
    }
}
