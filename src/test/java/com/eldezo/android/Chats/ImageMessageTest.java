/*
 * Tests image messages between the user and a second XMPP account. A picked image is compressed to
 * a jpg under Constants.Imager, uploaded, and sent as a file message. An incoming image downloads
 * when its row button is tapped, can be retried after a failure, needs no download when the file
 * is already on disk, and opens full screen. The same flow also runs through a room. pick answers
 * the image chooser through Robolectric's activity result, and picture writes a solid-colour
 * bitmap for it to pick.
 */
package com.eldezo.android.Chats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.eldezo.R;
import com.eldezo.android.Constants;
import com.eldezo.imageslider.FullScreenViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import other.melody.ejabberd.PacketCollector;
import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.muc.MultiUserChat;

public class ImageMessageTest extends ChatScreens {
    /**
     * One user name per test instance, taken from uniqueName.
     */
    private final String me = uniqueName("im");

    @Test
    public void aPickedImageIsCompressedUploadedAndSent() throws Exception {
        XMPPConnection peer = newUser(uniqueName("ip"), "secret1");
        PacketCollector toPeer = messages(peer);
        ActivityChatDetails chat = chatWith(login(me), peer, me).get();
        int rows = shown(chat).size();
        // A cancelled pick adds no row.
        pick(chat, null);
        assertEquals(rows, shown(chat).size());

        pick(chat, Uri.fromFile(picture(1600, 1200, Bitmap.CompressFormat.PNG)));
        ChatsDetails image = last(chat, "img", true);
        // The picked PNG ends up stored as a jpg under the Imager path.
        assertTrue(image.getUri().startsWith(Constants.Imager) && image.getUri().endsWith(".jpg"));
        // The compressed bytes are kept so they can be compared with the bytes the server
        // received.
        byte[] compressed = Files.readAllBytes(new File(image.getUri()).toPath());
        View send = rowView(chat, image).findViewById(R.id.send);
        assertEquals(text(R.string.Send), textOf(send));
        send.performClick();
        Message got = next(toPeer, m -> m.getFile() != null);
        assertEquals("img", got.getFileType());
        assertEquals(text(R.string.image), got.getBody());
        // The file named in the message, read back from UPLOADS + "upload/" + that name, must
        // match byte for byte.
        assertArrayEquals(compressed, read(new URL(UPLOADS + "upload/" + got.getFile()).openStream()));
        waitUntil(() -> image.getProg() == 100);
    }

    @Test
    public void theOtherSidesImageDownloadsOnRetryAndOpensFullScreen() throws Exception {
        XMPPConnection peer = newUser(uniqueName("ip"), "secret1");
        ActivityChatDetails chat = chatWith(login(me), peer, me).get();
        String name = uniqueName("pic") + ".jpg";
        peer.sendPacket(fileMessage(me + "@" + HOST, Message.Type.chat, name, "img"));
        ChatsDetails image = last(chat, "img", false);
        assertEquals(name, image.getUri());

        // not uploaded yet: the download fails, the button stays
        View download = rowView(chat, image).findViewById(R.id.send);
        assertEquals(text(R.string.Download), textOf(download));
        download.performClick();
        // Progress -1 marks the failed download. The uri stays the bare name and the button stays
        // visible, so the same row can be retried.
        waitUntil(() -> image.getProg() == -1);
        assertEquals(name, image.getUri());
        download = rowView(chat, image).findViewById(R.id.send);
        assertEquals(View.VISIBLE, download.getVisibility());

        // Once the file is uploaded under that name, the second tap succeeds.
        upload("uploadimage.php", name, Files.readAllBytes(picture(800, 600, Bitmap.CompressFormat.JPEG).toPath()));
        download.performClick();
        waitUntil(() -> image.getProg() == 100);
        // A downloaded image is stored as Imager + "0" + name; for a name "x.jpg" the uri becomes
        // Imager + "0x.jpg".
        assertEquals(Constants.Imager + "0" + name, image.getUri());
        View row = rowView(chat, image);
        // After a successful download the row no longer shows its button.
        assertEquals(View.GONE, row.findViewById(R.id.send).getVisibility());

        row.findViewById(R.id.image_content).performClick();
        // The full-screen viewer is started with a "position" extra that holds the stored file
        // name without the directory.
        assertEquals("0" + name, started().getStringExtra("position"));
        Activity full = follow(FullScreenViewActivity.class);
        // Waits until the viewer's first page has a drawable.
        waitUntil(() -> shownFullScreen(full) != null);
    }

    @Test
    public void anImageAlreadyOnDiskIsShownWithoutADownload() throws Exception {
        XMPPConnection peer = newUser(uniqueName("ip"), "secret1");
        ActivityChatDetails chat = chatWith(login(me), peer, me).get();
        String name = uniqueName("pic") + ".jpg";
        // The file is placed at the path a download would write, Imager + "0" + name. The tap then
        // reaches progress 100 even though nothing was uploaded under that name.
        new File(Constants.Imager).mkdirs();
        Files.copy(picture(80, 60, Bitmap.CompressFormat.JPEG).toPath(), new File(Constants.Imager + "0" + name).toPath());
        peer.sendPacket(fileMessage(me + "@" + HOST, Message.Type.chat, name, "img"));
        ChatsDetails image = last(chat, "img", false);
        rowView(chat, image).findViewById(R.id.send).performClick();
        waitUntil(() -> image.getProg() == 100);
        assertEquals(Constants.Imager + "0" + name, image.getUri());
    }

    @Test
    public void imagesGoThroughARoomToo() throws Exception {
        XMPPConnection peer = newUser(uniqueName("ip"), "secret1");
        String room = uniqueName("room") + ROOMS;
        MultiUserChat peerRoom = createRoom(peer, room, "peer");
        PacketCollector toPeer = messages(peer);
        ActivityChatDetails chat = joinFromRoomsTab(login(me), room).get();

        pick(chat, Uri.fromFile(picture(640, 480, Bitmap.CompressFormat.PNG)));
        ChatsDetails image = last(chat, "img", true);
        rowView(chat, image).findViewById(R.id.send).performClick();
        Message got = next(toPeer, m -> m.getFile() != null);
        // A room message comes from room/nick, not from the bare account.
        assertEquals(room + "/" + me, got.getFrom());
        // The sent image row reaches the received state stlam.
        waitUntil(() -> image.getReceived() == ChatsDetails.Reciv.stlam);

        String name = uniqueName("pic") + ".jpg";
        upload("uploadimage.php", name, Files.readAllBytes(picture(320, 240, Bitmap.CompressFormat.JPEG).toPath()));
        peerRoom.sendMessage(fileMessage(room, Message.Type.groupchat, name, "img"));
        ChatsDetails received = last(chat, "img", false);
        // "peer" is the nick under which the peer created the room.
        assertEquals("peer", received.getNick());
        rowView(chat, received).findViewById(R.id.send).performClick();
        // File.length() is 0 for a file that does not exist, so this check also requires the
        // download to be written.
        waitUntil(() -> received.getProg() == 100 && new File(received.getUri()).length() > 0);
    }

    /** The image button, then the picker: an image, or none (cancelled). */
    private static void pick(ActivityChatDetails chat, Uri image) {
        chat.findViewById(R.id.imsgsend).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals("image/*", ((Intent) asked.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A null image answers RESULT_CANCELED, and setData(null) still gives a data intent.
        shadowOf(chat).receiveResult(asked.intent, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(image));
    }

    /**
     * Writes a width by height bitmap filled with one opaque colour to a temp file in the app's
     * cache dir. The suffix is the format name in lower case, so PNG gives ".png". The quality of
     * 90 only affects lossy formats such as JPEG.
     */
    private static File picture(int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF1E78C8);
        File f = File.createTempFile("picture", "." + format.name().toLowerCase(), RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(format, 90, out);
        }
        return f;
    }

    /**
     * Takes the first child of the first child of the content view as the pager. Returns its first
     * page's drawable, or null while the pager has no pages yet.
     */
    private static Object shownFullScreen(Activity full) {
        ViewGroup pager = (ViewGroup) ((ViewGroup) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return pager.getChildCount() == 0 ? null : ((ImageView) pager.getChildAt(0)).getDrawable();
    }
}
