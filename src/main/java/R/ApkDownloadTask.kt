/*
 * Downloads an update APK on a worker thread into a sibling ".part" file, follows redirects by
 * hand, then checks the size, the ZIP signature and an optional SHA-256 before moving the file to
 * targetFile. Progress is posted to the UI thread through ProgressUpdater, and state.cancelled is
 * polled between reads. Every returned Result, and any Exception thrown on the way, ends in one
 * ApkInstallCallback posted on the UI thread.
 */
package R

import android.app.AlertDialog
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import update.AppState
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class ApkDownloadTask(
    val update: UpdateInfo,
    val targetFile: File,
    val userAgent: String,
    val cookie: String?,
    val state: AppState,
    val progressBar: ProgressBar,
    val statusView: TextView,
    val actionButton: Button,
    val dialog: AlertDialog
) : Runnable {
    override fun run() {
        val activity = state.activity
        // The partial download goes to "<name>.part" so that an interrupted transfer never leaves
        // a truncated file under the final name.
        val tmpFile = File(targetFile.parentFile, targetFile.name + ".part")
        val result: Result<File> = try {
            run download@{
                targetFile.parentFile?.mkdirs()
                if (tmpFile.exists()) tmpFile.delete()

                var currentUrl = update.apkUrl
                var redirect = 0
                var responseCode: Int
                var connection: HttpURLConnection
                while (true) {
                    // The check runs before each request, so at most six requests are made; if the
                    // sixth response is also a redirect, the download fails.
                    if (redirect >= 6) return@download Result.failure(IllegalStateException("تعداد انتقال\u200cهای لینک بیش از حد مجاز است."))
                    val url = URL(currentUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    // Redirects are followed here rather than by HttpURLConnection so that each
                    // hop is counted and its host is checked again before the cookie is attached.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 15000
                    connection.readTimeout = 45000
                    connection.setRequestProperty("User-Agent", userAgent)
                    connection.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
                    connection.setRequestProperty("Referer", "https://updates.example/")

                    // The cookie is only sent to the app's own host
                    if (!cookie.isNullOrBlank() && try {
                            url.host.equals(URL("https://updates.example").host, ignoreCase = true)
                        } catch (e: Exception) {
                            false
                        }) {
                        connection.setRequestProperty("Cookie", cookie)
                    }

                    responseCode = connection.responseCode
                    // A relative Location header is resolved against the current URL at the next
                    // step, so "/a.apk" keeps the current scheme and host.
                    if (responseCode in setOf(301, 302, 303, 307, 308)) {
                        val location = connection.getHeaderField("Location").orEmpty().trim()
                        connection.disconnect()
                        if (location.isEmpty()) return@download Result.failure(IllegalStateException("لینک دانلود معتبر نیست."))
                        currentUrl = URL(url, location).toString()
                        redirect += 1
                        continue
                    }
                    break
                }

                try {
                    // After the loop, connection is the final non-redirect response, and the
                    // finally block disconnects it on every exit path.
                    if (responseCode !in 200..299) {
                        return@download Result.failure(IllegalStateException("خطا در دانلود فایل بروزرسانی (کد $responseCode)"))
                    }

                    val contentType = connection.contentType.orEmpty().lowercase()
                    // Hosts that serve an HTML error or landing page often answer 200, so that
                    // case is rejected here before anything is written.
                    if (contentType.contains("text/html")) {
                        return@download Result.failure(IllegalStateException("فایل بروزرسانی در دسترس نیست (پاسخ HTML از هاست)."))
                    }

                    // A missing Content-Length (-1) or 0 falls back to the size advertised in the
                    // update. If both are 0 or less, progress is reported as -1.
                    val totalBytes = connection.contentLengthLong.takeIf { it > 0 } ?: update.sizeBytes
                    val digest = MessageDigest.getInstance("SHA-256")
                    var downloadedBytes = 0L
                    val buffer = ByteArray(16 * 1024)
                    var lastProgress = -1

                    connection.inputStream.use { input ->
                        FileOutputStream(tmpFile).use { output ->
                            while (true) {
                                // Returning from inside both use blocks still closes the streams
                                // and runs the finally disconnect.
                                if (state.cancelled.get()) return@download Result.failure(IllegalStateException("دانلود لغو شد."))
                                val read = input.read(buffer)
                                if (read <= 0) break
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                downloadedBytes += read
                                val progress = when {
                                    // For example, 5,000,000 of 20,000,000 bytes gives 25.
                                    // coerceIn caps the value at 100 when the server sends more
                                    // than the announced size.
                                    totalBytes > 0 -> ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
                                    else -> -1
                                }
                                // Posting only on a change of percentage keeps UI-thread work to
                                // about 101 updates for a known size, and to a single -1 update
                                // when the size is unknown.
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    activity.runOnUiThread(ProgressUpdater(progress, progressBar, downloadedBytes, totalBytes, statusView))
                                }
                            }
                            output.flush()
                        }
                    }

                    // Any body under 100,000 bytes is treated as truncated and discarded.
                    if (downloadedBytes < 100_000L) {
                        tmpFile.delete()
                        return@download Result.failure(IllegalStateException("حجم فایل دانلودشده ناقص است."))
                    }
                    // An APK is a ZIP archive, so it must start with "PK\u0003\u0004"
                    val isZip = tmpFile.exists() && tmpFile.length() >= 4 && try {
                        val signature = ByteArray(4)
                        FileInputStream(tmpFile).use { it.read(signature) }
                        signature[0] == 'P'.code.toByte() && signature[1] == 'K'.code.toByte() && signature[2] == 3.toByte() && signature[3] == 4.toByte()
                    } catch (e: Exception) {
                        false
                    }
                    if (!isZip) {
                        tmpFile.delete()
                        return@download Result.failure(IllegalStateException("فایل دانلودشده یک بسته معتبر APK نیست."))
                    }

                    val expectedSha = update.sha256.trim().lowercase()
                    // The hash is enforced only when the expected value has exactly 64 characters;
                    // otherwise verification is skipped. Both sides are compared as lowercase hex.
                    if (expectedSha.length == 64 && digest.digest().joinToString("") { "%02x".format(it) } != expectedSha) {
                        tmpFile.delete()
                        return@download Result.failure(IllegalStateException("تطابق امنیتی فایل (SHA-256) ناموفق بود."))
                    }

                    if (targetFile.exists()) targetFile.delete()
                    // renameTo can fail, for example across filesystems, so the file is copied and
                    // the part file is then removed.
                    if (!tmpFile.renameTo(targetFile)) {
                        tmpFile.copyTo(targetFile)
                        tmpFile.delete()
                    }
                    // Reports 100% with the total set to the actual byte count, since the
                    // announced size may have differed.
                    activity.runOnUiThread(ProgressUpdater(100, progressBar, downloadedBytes, downloadedBytes, statusView))
                    Result.success(targetFile)
                } finally {
                    connection.disconnect()
                }
            }
        } catch (error: Exception) {
            // Any exception, including one from URL parsing or I/O, also discards the partial
            // file.
            tmpFile.delete()
            Result.failure(error)
        }

        activity.runOnUiThread(ApkInstallCallback(state, result, statusView, actionButton, dialog, progressBar, 0))
    }

}
