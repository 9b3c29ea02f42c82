/*
 * Builds and sends one multipart/form-data request over HttpURLConnection. The constructor opens
 * the connection and its output stream right away, so each part is written as soon as it is added.
 * Callers add fields and files, then call execute once. execute writes the closing boundary, reads
 * the status and stores the body in response on HTTP 200. A 401 logs the user out and restarts the
 * app; any other status is passed to firebase.recordException and thrown as an IOException.
 */
package com.echo.geotag.helpers

import android.content.Intent
import com.echo.geotag.App
import com.echo.geotag.Constants
import com.echo.geotag.EAPref
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * requests to a web server.
 */
class HttpRequest(method: String, url: String) {

    private var connection: HttpURLConnection
    private val lineFeed = "\r\n"
    private val hyphens = "--"
    /**
     * Every part starts with the two hyphens plus this boundary, and this value must match the
     * boundary in the Content-Type header.
     */
    private val boundary = "*****"
    private val charset = "UTF-8"
    private var outputStream: DataOutputStream
    /**
     * Set only when execute gets HTTP 200; otherwise it stays null.
     */
    var response: String? = null

    init {
        // relative paths are resolved against the test or live server
        val computedUrl = if (url.startsWith("/"))
            "https://" + (if (Constants.use_test_domain) Constants.test_domain_base else Constants.domain_base) + url
        else
            url

        val url = URL(computedUrl)
        this.connection = url.openConnection() as HttpURLConnection
        this.connection.doInput = true
        this.connection.doOutput = true
        this.connection.useCaches = false
        this.connection.setRequestMethod(method)
        this.connection.setRequestProperty("Connection", "Keep-Alive")
        this.connection.setRequestProperty("User-Agent", "Field Agent " + EAPref.auth_eid)
        this.connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")
        // Both timeouts are in milliseconds: 10 s to connect and 60 s per read.
        this.connection.connectTimeout = 10000
        this.connection.readTimeout = 60000

        // Getting the output stream connects, so all request headers must be set before this line.
        outputStream = DataOutputStream(connection.getOutputStream())
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    fun addFormField(name: String, value: String?) {
        // A null value adds no part at all, so the server never sees that field name.
        if (value == null) {
            return
        }

        // writeBytes keeps only the low byte of each char, so the header text here is written as
        // single bytes.
        outputStream.writeBytes(hyphens + boundary + lineFeed)
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineFeed)
        outputStream.writeBytes("Content-Type: text/plain; charset=" + charset + lineFeed)
        outputStream.writeBytes(lineFeed)
        // The value is sent as UTF-8, the charset its part declares.
        outputStream.write((value + lineFeed).toByteArray(Charsets.UTF_8))

        outputStream.flush()
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName name attribute in <input type="file" name="..." />
     * @param file      a File to be uploaded
     */
    fun addFile(fieldName: String, file: File) {
        val fileName = file.name
        // The content type is guessed from the file name's extension, not from the file's bytes.
        val fileType = URLConnection.guessContentTypeFromName(fileName)

        outputStream.writeBytes(hyphens + boundary + lineFeed)
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + lineFeed)
        outputStream.writeBytes("Content-Type: $fileType$lineFeed")
        outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineFeed)
        outputStream.writeBytes(lineFeed)
        // readBytes loads the whole file into memory before writing it.
        outputStream.write(file.readBytes())
        outputStream.writeBytes(lineFeed)
        outputStream.flush()
    }

    /**
     * Reads the entire response body as one string, then closes the reader.
     */
    private fun setResponse()
    {
        val reader = BufferedReader(InputStreamReader(this.connection.inputStream))
        response = reader.readText()
        reader.close()
    }

    /**
     * Completes the request and receives response from the server.
     */
    fun execute() {
        // The boundary followed by two hyphens ends the body, so it must come after every part.
        outputStream.writeBytes(hyphens + boundary + hyphens + lineFeed)
        outputStream.flush()

        // Reading responseCode blocks until the status line arrives or a timeout expires.
        val status = connection.responseCode


            when (status) {
                HttpURLConnection.HTTP_OK ->
                    {
                        setResponse()
                    }
                HttpURLConnection.HTTP_UNAUTHORIZED ->
                {
                    // Does not return normally, because logoutAndRelaunch ends the process.
                    logoutAndRelaunch()
                }
            else -> {
                val exception = IOException(
                    "${connection.requestMethod} to ${connection.url} failed with " +
                            "status ${connection.responseCode} - ${connection.responseMessage}"
                )
                firebase.recordException(exception)
                // Thrown before the close and disconnect below, so those two lines run only after
                // a 200.
                throw exception
                }
            }
        outputStream.close()
        connection.disconnect()
    }

    private fun logoutAndRelaunch()
    {
        val app = App.getInstance()
        app.doLogout(null)
        val packageManager = app.packageManager
        val intent = packageManager.getLaunchIntentForPackage(app.packageName)
        val componentName = intent?.component
        // Restarts the app at its launch activity in a fresh task; exit(0) then ends this process,
        // so no in-memory state carries over.
        val mainIntent = Intent.makeRestartActivityTask(componentName)
        app.startActivity(mainIntent)
        Runtime.getRuntime().exit(0)
    }
}
