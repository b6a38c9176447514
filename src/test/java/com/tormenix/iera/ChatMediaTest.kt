/*
 * Exercises the attachment paths of an open DM: photos, view-once photos, videos, files, locations
 * and voice notes. Each item is sent from the UI and then checked in the server's message list as
 * the other peer reads it. Robolectric shadows supply granted permissions, a simulated GPS fix, a
 * recorder that writes no file, a media player told the length of a note, and a record of the
 * activities the app starts. chat() has to run first in each test, because it launches the app and
 * opens the conversation; sent() then polls until the newest message has the expected type.
 */
package com.tormenix.iera

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile

/** The chat's attachments: photo (and view-once), video, file, location, voice notes. */
class ChatMediaTest : Harness() {
    /**
     * The Robolectric application context, used for the cache dir, for permission grants and for
     * reading started activities.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Created on first use, so chat() and the test body share the same peer within one test.
     */
    val bob by lazy { peer("Bob") }

    /** Opens my DM with Bob (who said hi) through the chat list; returns its id. */
    fun chat(me: Peer, extra: (String) -> Unit = {}): String {
        // extra runs after the greeting but before launch, so anything it seeds is already on the
        // server when the app loads the chat.
        val c = bob.dm(me); bob.send(c, "hi"); extra(c)
        launch(me); tap(bob.name)
        waitUntil { vm().openConvId == c }
        return c
    }

    /**
     * Takes the last entry as the newest message; an empty list would throw, because the index
     * would be -1.
     */
    fun last(p: Peer, c: String): JSONObject = p.call("GET", "/api/conversations/$c/messages").getJSONArray("messages")
        .let { it.getJSONObject(it.length() - 1) }

    fun sent(p: Peer, c: String, type: String): JSONObject {
        // Sending and uploading finish asynchronously, so the test polls for up to 15000 ms and
        // then reads the message once more to return it.
        waitUntil(15000) { last(p, c).getString("type") == type }
        return last(p, c)
    }

    fun attach(item: String) { tap(t("x_attach")); tap(t(item)) }

    /** A file of [size] bytes in the cache dir, as a file Uri. */
    fun blob(name: String, size: Long): android.net.Uri = File(app.cacheDir, name)
        .also { RandomAccessFile(it, "rw").use { f -> f.setLength(size) } }.let(android.net.Uri::fromFile)

    /**
     * idle() first lets the click's activity start run; nextStartedActivity hands over the next
     * recorded intent, or null if there is none.
     */
    fun opened(): Intent? { idle(); return shadowOf(app).nextStartedActivity }

    @Test fun sendPhotoAndViewOncePhoto() {
        val me = peer("Ann"); val c = chat(me)
        attach("x_photo"); answerPick(pngUri())
        tap(t("send_photo"))
        val m = sent(bob, c, "image")
        assertTrue(m.getString("media_url").contains("/media/"))
        // The first photo goes through send_photo, so view_once must be false; the second uses the
        // view-once button.
        assertEquals(false, m.getBoolean("view_once"))
        attach("x_photo"); answerPick(pngUri())
        tap(t("send_as_view_once"))
        waitUntil(15000) { last(bob, c).getBoolean("view_once") }
        waitFor(t("x_sent"))
    }

    @Test fun viewOncePhotoOpensOnceThenShowsOpened() {
        val me = peer("Ann")
        var id = ""
        // Seeds a view-once image through the API before launch and keeps its id, to check later
        // that it is still the last message.
        val c = chat(me) { c -> id = bob.call("POST", "/api/conversations/$c/messages", JSONObject().put("type", "image")
            .put("media_url", "/media/none.png").put("view_once", true)).getJSONObject("message").getString("id") }
        tap(t("tap_to_view"))
        waitFor(t("this_photo_disappears_after_you_close_it"))
        tap(t("close"))
        waitFor(t("view_once_photo_opened"))
        // Closing the viewer must set viewed_at on the server for that message.
        waitUntil { !last(bob, c).isNull("viewed_at") }
        assertEquals(id, last(bob, c).getString("id"))
    }

    @Test fun videoAndFileSendAndOpenInOtherApps() {
        val me = peer("Ann"); val c = chat(me)
        attach("video"); answerPick(blob("clip.mp4", 2000))
        val v = sent(bob, c, "video")
        tap(t("tap_to_play"))
        // Tapping must hand the file to another app as an ACTION_VIEW intent whose data is the URL
        // that mediaUrl builds from the stored media_url.
        val i = opened()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(mediaUrl(v.getString("media_url")), i.dataString)
        attach("file"); answerPick(blob("notes.txt", 3000))
        val f = sent(bob, c, "file")
        tap(t("tap_to_open"))
        assertEquals(mediaUrl(f.getString("media_url")), opened()!!.dataString)
    }

    @Test fun tooBigVideoAndFileAreRefused() {
        val me = peer("Ann"); val c = chat(me)
        // 25_000_001 is one byte more than 25,000,000, and 15_000_001 is one byte more than
        // 15,000,000; both picks must be refused.
        attach("video"); answerPick(blob("big.mp4", 25_000_001))
        waitFor(t("video_too_big_max_25_mb"))
        attach("file"); answerPick(blob("big.bin", 15_000_001))
        waitFor(t("file_too_big_max_15_mb"))
        // Nothing was sent, so the newest message is still the text greeting from chat().
        assertEquals("text", last(bob, c).getString("type"))
    }

    @Test fun sendMyLocationAndOpenItInMaps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.0444; longitude = 31.2357 })
        val me = peer("Ann"); val c = chat(me)
        attach("location")
        // The body is latitude then longitude, each with six decimals: 30.0444 becomes 30.044400,
        // and the map intent repeats the pair in a geo: URI.
        assertEquals("30.044400,31.235700", sent(bob, c, "location").getString("body"))
        tap(t("tap_to_open_map"))
        assertEquals("geo:30.044400,31.235700?q=30.044400,31.235700", opened()!!.dataString)
    }

    /** The recorder is shadowed and writes nothing: the file it would have written is put in its place. */
    fun micReady() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 4000 bytes of a repeating byte pattern give the send step a non-empty file to upload.
        File(app.cacheDir, "rec.m4a").writeBytes(ByteArray(4000) { it.toByte() })
    }

    /** Lets [ms] pass on both clocks the app reads: the looper's (recorder sampling) and the wall clock (duration). */
    fun pass(ms: Long) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); Thread.sleep(ms) }

    @Test fun holdMicToRecordSendsVoiceWithWaveformButNotUnder700ms() {
        micReady()
        val me = peer("Ann"); val c = chat(me)
        val mic = waitFor(t("hold_to_record"))
        // Presses down, advances the Compose clock 400 ms so the press becomes a hold and
        // recording starts, keeps it held for ms, then lifts.
        fun hold(ms: Long) {
            mic.performTouchInput { down(center) }
            ui.mainClock.advanceTimeBy(400); idle()
            waitFor(t("recording_release_to_send"))
            pass(ms)
            mic.performTouchInput { up() }; idle()
            waitGone(t("recording_release_to_send"))
        }
        // hold(0) stays under the 700 ms minimum and must send nothing, while hold(900) must send
        // one note; the count below checks there is exactly one.
        hold(0); hold(900)
        val m = sent(bob, c, "voice")
        // The waveform travels in body as 24 comma-separated values.
        assertEquals(24, m.getString("body").split(",").size)
        assertTrue(m.getLong("duration_ms") >= 700)
        assertTrue(m.getString("media_url").contains("/media/"))
        val all = bob.call("GET", "/api/conversations/$c/messages").getJSONArray("messages")
        assertEquals(1, (0 until all.length()).count { all.getJSONObject(it).getString("type") == "voice" })
    }

    @Test fun tapMicLatchesThenPlaybackWithProgressAndSpeed() {
        micReady()
        val me = peer("Ann"); val c = chat(me)
        tap(t("hold_to_record"))
        waitFor(t("recording_tap_the_mic_to_send"))
        pass(900)
        tap(t("hold_to_record"))
        val m = sent(bob, c, "voice")
        // Registers a 4000 ms length for the note's URL with the shadow player, so playback can
        // start and report its position.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mediaUrl(m.getString("media_url"))), ShadowMediaPlayer.MediaInfo(4000, 0))
        val d = m.getLong("duration_ms")
        // The play control is found by its m:ss label; for example 1500 ms gives 1500/60000 = 0
        // and 1500/1000 % 60 = 1, so "0:01".
        waitFor(String.format("%d:%02d", d / 60000, d / 1000 % 60)).performClick(); idle()
        waitUntil { vm().playingId == m.getString("id") }
        // Advancing the main looper by one second moves playback forward, so playPos must be above
        // 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(vm().playPos() > 0f)
        // Each tap hits the label currently shown, cycling 1x to 1.5x to 2x and back to 1x.
        tap("1x"); tap("1.5x"); tap("2x"); waitFor("1x")
        assertEquals(1f, vm().playSpeed)
        // Closing the app in the middle of a note releases the recorder.
        tap(t("hold_to_record")); waitFor(t("recording_tap_the_mic_to_send"))
        // Reads AppVm's private recorder field by reflection, so its state can be checked after
        // close().
        val rec = AppVm::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(vm()) as android.media.MediaRecorder
        close()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(rec).state)
    }
}
