/*
 * Drives voice notes end to end in a chat screen under Robolectric, against a live chat server
 * reached through the inherited ChatScreens helpers. Each test calls enter() first, which fixes
 * every played clip's length, creates a peer account with a collector for what it receives, and
 * opens the chat with that peer. Pressing the send button records, and the Microphone shadow puts
 * VOICE into the recorder's output file. Uploads, downloads and local copies can then all be
 * checked byte for byte against that one array. Chat-state messages in both directions are built
 * and read by the two state helpers at the bottom.
 */
package com.eldezo.android.Chats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.BuildConfig;
import com.eldezo.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.ejabberd.packet.PacketExtension;
import other.melody.xmpp.ChatState;
import other.melody.xmpp.packet.ChatStateExtension;

/**
 * Registers Microphone in place of Robolectric's own MediaRecorder shadow for every test here.
 */
@Config(shadows = VoiceNoteTest.Microphone.class)
public class VoiceNoteTest extends ChatScreens {
    /**
     * Fixed bytes the recorder shadow writes; recorded, uploaded and downloaded files are all
     * compared against this array.
     */
    static final byte[] VOICE = "#!AMR\n\4\0\0\0\0\0\0\0\0\0\0\0\0".getBytes();

    /** Robolectric's recorder writes nothing; this one writes what it hears. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Calls the parent first so its recorder state advances as usual, then fills the
            // output file the app chose.
            super.start();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(VOICE);
            } catch (Exception e) {
                // A write failure surfaces inside the app's start() call as an unchecked exception
                // rather than leaving an empty note.
                throw new IllegalStateException(e);
            }
        }
    }

    private final String me = uniqueName("vn");
    private XMPPConnection peer;
    private PacketCollector toPeer;
    private ActivityChatDetails chat;
    private View button;

    private void enter() throws Exception {
        // Set before the chat opens so any player the app creates reports the same length; the
        // seek bar maximum and shown times in test two depend on this 75000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0)); // every clip: 75 s
        peer = newUser(uniqueName("vp"), "secret1");
        // The collector is made before the chat opens so chat states sent on entry are not missed.
        toPeer = messages(peer);
        chat = chatWith(login(me), peer, me).get();
        button = chat.findViewById(R.id.SendButton);
    }

    private void record() throws Exception {
        touch(button, MotionEvent.ACTION_DOWN, 0);
        View clock = chat.findViewById(R.id.recording_time_text);
        // The recording clock leaving 00:00 shows the recording has run long enough; releasing
        // earlier gives the too-short toast instead.
        waitUntil(() -> !"00:00".equals(textOf(clock)));
    }

    @Test
    public void holdingSendRecordsAndReleasingSendsTheVoiceNote() throws Exception {
        enter();
        record();
        // While recording, the peer is sent the chat state whose element name is play.
        next(toPeer, m -> "play".equals(state(m)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.record_panel).getVisibility());
        touch(button, MotionEvent.ACTION_UP, 0);
        // Releasing ends the recording, sends the active state and hides the panel.
        next(toPeer, m -> "active".equals(state(m)));
        assertEquals(View.GONE, chat.findViewById(R.id.record_panel).getVisibility());

        ChatsDetails note = last(chat, "audio", true);
        // The note file on disk holds exactly what the Microphone shadow wrote.
        assertArrayEquals(VOICE, Files.readAllBytes(new File(note.getUri()).toPath()));
        // Pressing play on our own note is what sends it: the peer then gets a file message whose
        // upload is fetched back from the server and compared.
        rowView(chat, note).findViewById(R.id.playaudio).performClick();
        Message got = next(toPeer, m -> m.getFile() != null);
        assertEquals("audio", got.getFileType());
        assertEquals(text(R.string.Audiorecording), got.getBody());
        assertArrayEquals(VOICE, read(new URL(UPLOADS + "uploadaudio/" + got.getFile()).openStream()));
        waitUntil(() -> note.getProg() == 100);
    }

    @Test
    public void theOtherSideSeesTheRecordingThenPlaysTheNoteWithItsSeekBarAndTimes() throws Exception {
        enter();
        View status = chat.findViewById(R.id.action_bar_title_2);
        peer.sendPacket(state(me, ChatState.play));
        // A play state from the peer puts the recorder notice in the title bar; active clears it
        // again.
        waitUntil(() -> text(R.string.VoiceRecorder).equals(textOf(status)));
        peer.sendPacket(state(me, ChatState.active));
        waitUntil(() -> !text(R.string.VoiceRecorder).equals(textOf(status)));

        String name = uniqueName("voice") + ".3gpp";
        // The file is on the server before the message naming it arrives, so pressing play can
        // download it.
        upload("uploadaudio.php", name, VOICE);
        peer.sendPacket(fileMessage(me + "@" + HOST, Message.Type.chat, name, "audio"));
        ChatsDetails note = last(chat, "audio", false);
        rowView(chat, note).findViewById(R.id.playaudio).performClick();
        waitUntil(() -> note.getProg() == 100);
        // Downloads land under AUDIO_FILE_DWONLOAD with a "0" before the file name.
        assertEquals(BuildConfig.AUDIO_FILE_DWONLOAD + "0" + name, note.getUri());
        assertArrayEquals(VOICE, Files.readAllBytes(new File(note.getUri()).toPath()));

        // A second press on the now local note starts playback and shows the player.
        rowView(chat, note).findViewById(R.id.playaudio).performClick();
        View player = chat.findViewById(R.id.player_layout);
        SeekBar seek = (SeekBar) chat.findViewById(R.id.media_seekbar);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(75000, seek.getMax());
        // 75000 ms is 75 s, shown as 1:15 with a trailing space.
        assertEquals("1:15 ", textOf(chat.findViewById(R.id.total_time)));
        // Advancing the main looper's clock by 1.1 s moves playback on; the range leaves room for
        // how often the seek bar is refreshed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(seek.getProgress() >= 1000 && seek.getProgress() < 1500);
        int left = (75000 - seek.getProgress()) / 1000;
        // Remaining time is shown without zero padding, e.g. progress 1200 leaves 73800 ms, so 73
        // s, shown as "1:13 ".
        assertEquals(left / 60 + ":" + left % 60 + " ", textOf(chat.findViewById(R.id.run_time)));
        // 74 more seconds take the total past the 75 s clip, so playback ends and the player
        // hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(74));
        assertEquals(View.GONE, player.getVisibility());
    }

    @Test
    public void aNoteAlreadyOnDiskIsTakenWithoutADownload() throws Exception {
        enter();
        String name = uniqueName("voice") + ".3gpp";
        // The same path a download would use; with the file already there and nothing uploaded
        // under this name, reaching 100 shows the local copy was taken.
        new File(BuildConfig.AUDIO_FILE_DWONLOAD).mkdirs();
        Files.write(new File(BuildConfig.AUDIO_FILE_DWONLOAD + "0" + name).toPath(), VOICE);
        peer.sendPacket(fileMessage(me + "@" + HOST, Message.Type.chat, name, "audio"));
        ChatsDetails note = last(chat, "audio", false);
        rowView(chat, note).findViewById(R.id.playaudio).performClick();
        waitUntil(() -> note.getProg() == 100);
        assertEquals(BuildConfig.AUDIO_FILE_DWONLOAD + "0" + name, note.getUri());
    }

    @Test
    public void aTooShortHoldOrASlideToTheLeftSendsNothing() throws Exception {
        enter();
        // Row count before either attempt, to show that neither adds a note.
        int rows = shown(chat).size();
        touch(button, MotionEvent.ACTION_DOWN, 0);
        // Down then up with no clock tick between them counts as too short; the toast's first
        // child holds its text.
        touch(button, MotionEvent.ACTION_UP, 0);
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        assertEquals(text(R.string.Longpresstoregister), textOf(toast.getChildAt(0)));

        record();
        // Sliding 500 px left cancels the recording and hides the panel before release.
        touch(button, MotionEvent.ACTION_MOVE, -500);
        assertEquals(View.GONE, chat.findViewById(R.id.record_panel).getVisibility());
        touch(button, MotionEvent.ACTION_UP, -500);
        // Even a cancelled recording ends with the active state sent to the peer.
        next(toPeer, m -> "active".equals(state(m)));
        assertEquals(rows, shown(chat).size());
        String[] left = new File(Environment.getExternalStorageDirectory(), "EldeZo/Audio/Sent").list();
        // No recording is kept in the sent folder; list() gives null when the folder was never
        // made, counted as empty.
        assertEquals(0, left == null ? 0 : left.length);
    }

    private static void touch(View button, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at the given x with y fixed at 10 and no meta
        // state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, 10, 0);
        button.dispatchTouchEvent(e);
        e.recycle();
        // Runs the main-thread work the touch queued so callers see its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String state(Message m) {
        PacketExtension e = m.getExtension("http://jabber.org/protocol/chatstates");
        // Element name of the chat-state extension, such as active or play, or null for a message
        // without one.
        return e == null ? null : e.getElementName();
    }

    private static Message state(String me, ChatState state) {
        // Addressed to the signed-in user's bare address so it reaches the chat under test.
        Message m = new Message(me + "@" + HOST, Message.Type.chat);
        m.addExtension(new ChatStateExtension(state));
        return m;
    }
}
