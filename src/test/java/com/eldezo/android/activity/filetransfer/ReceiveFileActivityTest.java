/*
 * Runs incoming file transfers end to end. A signed-in user gets an offer from a second account
 * made on the server. The offer raises a notification titled with the AcceptFile string, and
 * sending that notification's intent opens ReceiveFileActivity, which shows sender, name, size and
 * description. Each test then taps accept or cancel and waits on the sender's
 * OutgoingFileTransfer. Accepting must write the same bytes into the activity's static path
 * folder, a name with a parent-folder part must still land inside that folder, and declining must
 * leave the transfer refused and the screen finishing. offerFile stores peer, offer and fileName
 * in fields that the tests read afterwards.
 */
package com.eldezo.android.activity.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.SignedInTest;
import com.eldezo.android.nawrs.MelodyService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import other.melody.ejabberd.XMPPConnection;
import other.melody.xmpp.filetransfer.FileTransfer;
import other.melody.xmpp.filetransfer.FileTransferManager;
import other.melody.xmpp.filetransfer.OutgoingFileTransfer;

public class ReceiveFileActivityTest extends SignedInTest {
    /**
     * The text is 25 ASCII bytes in UTF-8, so the size field must read "25".
     */
    private final byte[] content = "bytes of a shared note\n".getBytes(StandardCharsets.UTF_8);
    private XMPPConnection peer;
    private OutgoingFileTransfer offer;
    /**
     * The name the receiver must show and save under: the temp file's own name, or the offered
     * name when one is given.
     */
    private String fileName;

    /** A peer offers a file; the user taps the notification that announces it. */
    private ReceiveFileActivity offerFile() throws Exception {
        return offerFile(null);
    }

    /**
     * With null, the file is sent through sendFile under its temp name; otherwise its bytes are
     * streamed under offeredName, which also replaces fileName for the checks.
     */
    private ReceiveFileActivity offerFile(String offeredName) throws Exception {
        signIn(uniqueName("recv"));
        // The receiver's full address comes from the live connection, so the offer reaches the
        // session that signIn just opened.
        String user = MelodyService.getInstance().getConnection(MelodyService.accuntsfull).getUser();
        peer = newUser(uniqueName("send"), PASSWORD);
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), content);
        fileName = file.getName();
        offer = new FileTransferManager(peer).createOutgoingFileTransfer(user);
        if (offeredName == null) offer.sendFile(file, "a note");
        else offer.sendStream(Files.newInputStream(file.toPath()), fileName = offeredName, content.length, "a note");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String title = RuntimeEnvironment.getApplication().getString(R.string.AcceptFile);
        // Waits for any notification and then takes the first one as the offer, so a notification
        // left over from before would be read here instead.
        waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        // Firing the PendingIntent does what a tap on the notification does; follow then picks up
        // the activity it started.
        n.contentIntent.send();
        ReceiveFileActivity screen = follow(ReceiveFileActivity.class);
        assertEquals(peer.getUser(), ((TextView) screen.findViewById(R.id.from)).getText().toString());
        assertEquals(fileName, ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals(String.valueOf(content.length), ((TextView) screen.findViewById(R.id.size)).getText().toString());
        assertEquals("a note", ((TextView) screen.findViewById(R.id.desc)).getText().toString());
        return screen;
    }

    @Test
    public void acceptedFileIsSaved() throws Exception {
        offerFile().findViewById(R.id.ok).performClick();
        // The decline test also waits on isDone, so it must end on refusal as well; only the
        // status tells the two outcomes apart.
        waitUntil(() -> offer.isDone());
        assertEquals(FileTransfer.Status.complete, offer.getStatus());
        // the folder is fixed when the class loads; Robolectric gives each test its own external storage
        Field folder = ReceiveFileActivity.class.getDeclaredField("path");
        folder.setAccessible(true);
        File saved = new File((String) folder.get(null), fileName);
        // The sender finishing does not mean every byte is on disk, so the saved file's length is
        // polled until it matches.
        waitUntil(() -> saved.length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        peer.disconnect();
    }

    @Test
    public void offeredFolderPartsStayOutOfTheSavedPath() throws Exception {
        // e.g. "../up….txt": the offered name points one folder above the save folder.
        offerFile("../" + uniqueName("up") + ".txt").findViewById(R.id.ok).performClick();
        waitUntil(() -> offer.isDone());
        Field folder = ReceiveFileActivity.class.getDeclaredField("path");
        folder.setAccessible(true);
        // getName drops the "../" part, which leaves the bare name inside the folder, where the
        // bytes must arrive.
        File inside = new File((String) folder.get(null), new File(fileName).getName());
        waitUntil(() -> inside.length() == content.length);
        // getCanonicalFile resolves the "..", so this checks the folder's parent, which must hold
        // no copy.
        assertEquals(false, new File((String) folder.get(null), fileName).getCanonicalFile().exists());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // the last progress report comes after the file is whole; the next test must not get it
        waitUntil(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> FileTransfer.Status.complete.toString().equals(n.extras.getString(Notification.EXTRA_TEXT))));
        peer.disconnect();
    }

    @Test
    public void declinedFileIsRefused() throws Exception {
        ReceiveFileActivity screen = offerFile();
        screen.findViewById(R.id.cancel).performClick();
        waitUntil(() -> offer.isDone());
        // Cancel must refuse the stream on the sender's side and also close the screen.
        assertEquals(FileTransfer.Status.refused, offer.getStatus());
        assertEquals(true, screen.isFinishing());
        peer.disconnect();
    }
}
