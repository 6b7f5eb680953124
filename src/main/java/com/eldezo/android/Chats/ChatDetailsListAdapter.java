/*
 * Shows one conversation's messages, one-to-one or group room, as list rows, and runs the file
 * transfers and audio playback started from those rows. The constructor and loadStory take the
 * message list that MelodyService keeps per account and jid; loadStory adds rows read from
 * MelodyProvider, and update copies that list into the adapter. getView reuses or inflates a row
 * and passes it to Room for group messages or to Chat for the rest. Both build styled text with
 * makeLinks or makeLinksroom and Smiles, and both pick image or audio widgets from the message
 * type and progress. Tapping a row's button starts an AsyncTask that keeps its progress in the
 * static UploadDownloadTasks table under the message id, writes the final state through MessageLog
 * and redraws, so rebound rows read the state back. Audio playback uses the static mediaPlayer1,
 * durationHandler1 and MeldiaTasks, which togglePlayback and updateSeekBarTime1 update together.
 */
package com.eldezo.android.Chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BuildConfig;
import com.dd.CircularProgressButton;
import com.eldezo.R;
import com.eldezo.android.Constants;
import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.MemberAdapter.Member;
import com.eldezo.android.MemberAdapter.profail.PageProfailShow;
import com.eldezo.android.MessageLog;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.emoji.EmojiTextViewz;
import com.eldezo.android.mymenu.CircleTransform;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.smiles.Smiles;
import com.eldezo.android.talk.Global;
import com.eldezo.android.talk.MeloDyTalkApp;
import com.eldezo.imageslider.FullScreenViewActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mbanje.kurt.fabbutton.FabButton;

import other.melody.ejabberd.packet.Presence;
import other.melody.xmpp.muc.MultiUserChat;
import other.melody.xmpp.packet.MUCUser;

/**
 * The super call passes no item list, so the adapter's own rows start empty and appear only when
 * update adds them. getItem reads those rows, while the static mMessages keeps a separate
 * reference to the service's list for the chat.
 */
public class ChatDetailsListAdapter extends ArrayAdapter<ChatsDetails> {
	/**
	 * Static, so each new adapter replaces the Activity that every instance, row listener and task
	 * uses for resources, inflation and starting activities.
	 */
	private static Activity ctx;
	private SharedPreferences prefs;

	/**
	 * Text size for message and nick text. It stays 0 when the FontSize preference is not a whole
	 * number, because the constructor ignores the parse failure.
	 */
	private int fontSize;
	/**
	 * Room of the current contact, looked up by jid in the account's conference table; Room reads
	 * occupant presence from it to color nicks.
	 */
	MultiUserChat muc;
	/**
	 * Static reference to the list the service keeps for this account and jid. The constructor and
	 * loadStory both assign it, so the last assignment wins across instances.
	 */
	public static List<ChatsDetails> mMessages;
	private static MelodyService service;
	/**
	 * One player shared by all rows and instances. togglePlayback replaces it on each new start,
	 * and Room checks whether it is playing to choose the pause icon.
	 */
	public static  MediaPlayer mediaPlayer1;
	/**
	 * Playback percent from 0 to 100, computed by the polling runnable in updateSeekBarTime1.
	 */
	public static  double timeElapsed1 ;
	public FabButton isshowbuten ;
	/**
	 * Runs the 100 ms progress runnable. Because it is static, its queued callbacks are not tied
	 * to any one adapter.
	 */
	final static Handler durationHandler1 = new Handler();
	/**
	 * Maps a message id to the latest progress text of a running upload or download. A key marks a
	 * transfer in flight: the click handlers check it so a second tap starts no second task, and
	 * Chat and Room parse its value so a recycled row shows the current percent. Hashtable accepts
	 * no null keys or values, so every message passed to a task needs an id.
	 */
	public static Hashtable<String, String> UploadDownloadTasks = new Hashtable<String, String>();
	/**
	 * Maps a message id to its playback percent. An entry exists from the first tap in
	 * togglePlayback until the end check or a later tap removes it, and Chat reads it to show
	 * pause and progress on that row.
	 */
	public static Hashtable<String, Integer> MeldiaTasks = new Hashtable<String, Integer>();
	public int[] recordingduration1 = new int[1];
	/**
	 * Sets smiles and the shared ctx, reads the font size, then takes the message list and the
	 * room from the MelodyService singleton for the current account. getView inflates
	 * row_chat_details itself rather than using the id given to super.
	 */
	@SuppressLint("ResourceType")
	public ChatDetailsListAdapter(Activity ctx, Contact rc) {
		super(ctx, R.id.chat1);
		 smiles =MelodyService.getSmiles(ctx);
		this.ctx = ctx;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	
		try {
			// Falls back to the DefaultFontSize resource string when the preference is absent;
			// both values are parsed as a whole number.
			fontSize = Integer.parseInt(prefs.getString("FontSize",
					ctx.getResources().getString(R.string.DefaultFontSize)));
		} catch (NumberFormatException ex) {
			
		}
		this.service = MelodyService.getInstance();
		// Keeps the list object the service returns; no copy is made here, and loadStory later
		// adds stored rows to the list the service returns.
		this.mMessages = MelodyService.getInstance().getMessageListNew(MelodyService.accuntsfull,rc.jid );
		muc = service.getConferencesHash(MelodyService.accuntsfull).get(rc.jid);
	}

	/**
	 * Expects mediaPlayer1 to be set, and togglePlayback calls it right after creating one. Every
	 * 100 ms the runnable stores the playback percent in MeldiaTasks and on the button, and stops
	 * once position reaches duration. With isback the player and the polling are stopped instead.
	 */
	public void updateSeekBarTime1(final ViewHolder holder,final boolean isback,final ChatsDetails msg) {
		Runnable finalUpdateSeekBarTime1 = null;
	try {
		
		if(mediaPlayer1!=null){
		 finalUpdateSeekBarTime1 = new Runnable() {
			
			public void run() {

				// Integer math happens before the cast. For example, 4500 ms of 18000 ms gives
				// 450000 / 18000 = 25, so the button shows 25.
				timeElapsed1 = mediaPlayer1.getCurrentPosition() * 100
						/ mediaPlayer1.getDuration();
				holder.playaudio.setProgress((int) timeElapsed1);
				// Stored per message so Chat can restore the pause icon and progress when the row
				// is rebound during playback.
				MeldiaTasks.put(msg.getId(), (int) timeElapsed1);
				// Playback counts as finished only when the position equals the duration exactly.
				// Until then the runnable posts itself again; the completion listener below also
				// removes it.
				if ((mediaPlayer1.getCurrentPosition()) == (mediaPlayer1
						.getDuration())) {
					durationHandler1.removeCallbacksAndMessages(this);
					MeldiaTasks.remove(msg.getId());
				} else {
					durationHandler1.postDelayed(this, 100);
				}

			}
		};
		}
		
	} catch (ArithmeticException e) {
		e.printStackTrace();
		
	} catch (IllegalStateException e) {
		durationHandler1.removeCallbacks(finalUpdateSeekBarTime1);
		e.printStackTrace();

	}
	// The listener can capture only a final local, and finalUpdateSeekBarTime1 is assigned twice,
	// so it is copied here first.
	final Runnable finalUpdateSeekBarTime = finalUpdateSeekBarTime1;
	// On completion the row returns to the play icon, the polling callback is removed and the
	// progress ring is hidden; this listener leaves the MeldiaTasks entry in place.
	mediaPlayer1
			.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				public void onCompletion(MediaPlayer player) {
					
					
					holder.playaudio.setIcon(
							ctx.getResources()
									.getDrawable(R.drawable.ic_fab_play), 
							ctx.getResources()
									.getDrawable(R.drawable.ic_fab_play));
					durationHandler1.removeCallbacks(finalUpdateSeekBarTime);
					holder.playaudio.showProgress(false);
				}
			});
	
	// With isback, the player stops and any queued tick is dropped. Otherwise the first tick runs
	// 100 ms from now and keeps rescheduling itself.
	if(isback)
	{
		 durationHandler1.removeCallbacks(finalUpdateSeekBarTime1);
		mediaPlayer1.stop();
		
	}else
	{
		
	 durationHandler1.postDelayed(finalUpdateSeekBarTime1, 100);
	}
}
	
	
	/**
	 * Reads this contact's stored messages from MelodyProvider in _id order and adds them to the
	 * list the service returns for the account and jid. It then stores that list back and makes it
	 * mMessages. The adapter's rows are not touched; update copies the list in afterwards. When no
	 * rows exist the list is still stored and assigned, so callers see the same state either way.
	 */
	public void loadStory(Context contx,Contact rc,boolean more) {
		List<ChatsDetails> mMessageslocal = MelodyService.getInstance().getMessageListNew(MelodyService.accuntsfull,rc.jid );
		
		ChatsDetails item = null;
		Cursor cursor;
		ContentResolver cr = contx
				.getContentResolver();

		// sqlEscapeString quotes the jid and doubles any single quotes, so the whole value is
		// matched as one literal.
		cursor = cr.query(MelodyProvider.CONTENT_URI, null,
				"jid = " + DatabaseUtils.sqlEscapeString(String.valueOf(rc.jid)),
				null, "_id");

		if (cursor != null && (cursor.getCount() > 0)) {
			// without "more" only the last 10 messages are loaded
			if(cursor.getCount()>10 && !more)
			{
				// Example: with 25 rows and more false, the cursor starts at position 15, so rows
				// 15 to 24 are read. With 10 or fewer rows, or with more true, every row is read.
				cursor.moveToPosition(cursor.getCount() - 10);
			}else
			{
			cursor.moveToFirst();
			}
			do {
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				String body = cursor.getString(cursor.getColumnIndex("body"));
				String time = cursor.getString(cursor.getColumnIndex("stamp"));
				// received must hold the exact name of a ChatsDetails.Reciv constant.
				// Reciv.valueOf throws IllegalArgumentException for other text and
				// NullPointerException for null, and nothing in this loop catches either.
				String received = cursor.getString(cursor
						.getColumnIndex("received"));
				// me and ismuc are stored as text. Boolean.valueOf gives true only for "true",
				// ignoring case, so null or any other text counts as false.
				boolean ismy = Boolean.valueOf(cursor.getString(cursor
						.getColumnIndex("me")));
				boolean ismuc = Boolean.valueOf(cursor.getString(cursor
						.getColumnIndex("ismuc")));
				// Stored transfer progress, as Chat and Room read it: 100 is finished, -1 failed,
				// 0 not started, and any other value in progress.
				int progres = cursor.getInt(cursor
						.getColumnIndex("progres"));

				String uri = cursor.getString(cursor
                        .getColumnIndex("uri"));
				
				item = new ChatsDetails(id, time, rc,
						body, ismy, type,
						ChatsDetails.Reciv.valueOf(received), false,
						ismuc,null,cursor.getString(cursor.getColumnIndex("nick")),
						uri,progres);
			
				
				// Items go onto the end of the list the service returned, after any messages it
				// already holds.
				mMessageslocal.add(item); 
				
			} while (cursor.moveToNext());
			// The cursor is closed before the list is stored back, on both branches.
			cursor.close();
			
			service.setMessageListNew(MelodyService.accuntsfull,rc.jid, mMessageslocal);
		
			mMessages = mMessageslocal;
			
		} else {
			if (cursor != null)
				cursor.close();
			service.setMessageListNew(MelodyService.accuntsfull,rc.jid, mMessageslocal);
			mMessages= mMessageslocal;

		}
	}


	/**
	 * Rebuilds the adapter's rows from the service's list for jid: clear empties them and each add
	 * appends one item. ArrayAdapter notifies observers on each of these changes unless
	 * setNotifyOnChange(false) was called, so the list view redraws.
	 */
	public void update(String jid) {
		
		  clear();
			List<ChatsDetails> mMessageslocal = MelodyService.getInstance().getMessageListNew(MelodyService.accuntsfull,jid );
			
		for(int i =0;i<mMessageslocal.size();i++)
		{
			add(mMessageslocal.get(i));
		}
	    
	}

	/**
	 * Downloads the audio named by msg.getUri() into BuildConfig.AUDIO_FILE_DWONLOAD as "0" +
	 * name. It returns the path on success and "error" on failure or a path outside the folder. It
	 * returns the path of a file already there without downloading it again; a failed download
	 * deletes what it wrote, so a retry fetches the file anew.
	 */
	public class loadPictureAudioTask extends AsyncTask<String, Integer, String> {

		private ViewHolder holder;
		private ChatsDetails msg;

		/**
		 * holder and msg are captured at tap time; the task draws on that holder and writes to
		 * that msg for its whole run.
		 */
		public loadPictureAudioTask(ViewHolder holder, ChatsDetails msg) {
			this.holder = holder;
			this.msg = msg;
		}

		@Override
		protected String doInBackground(String... params) {

			// Before the download, msg.getUri() holds the remote file name appended to the upload
			// path; on success onPostExecute replaces it with the local path.
			String Url = "http://chathost.example/upload/uploadaudio/"
					+ msg.getUri();

			File folder = new File(BuildConfig.AUDIO_FILE_DWONLOAD);
			if (!folder.exists()) {
				folder.mkdirs();
			}

			String fileName = "0" + msg.getUri();
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("MD5");

				digest.reset();
				byte[] bytes = Url.getBytes(Charset.forName("UTF8"));
				digest.update(bytes);
				digest.digest();

			} catch (NoSuchAlgorithmException e1) {
			}

			// The folder string is joined with no separator added, so it must end in one.
			// Otherwise the path lies beside the folder, isInsideFolder returns false, and the
			// task gives error.
			fileName = BuildConfig.AUDIO_FILE_DWONLOAD + fileName;
			// A remote name such as "/../../a" becomes "0/../../a", which resolves above the
			// folder, so the task returns error before opening any stream.
			if (!isInsideFolder(folder, fileName)) {
				return "error";
			}

			// An existing file is reused as it is, so the task returns its path without contacting
			// the server.
			if (!(new File(fileName)).exists()) {
				int count;
				try {
					URL url = new URL(Url);
					URLConnection conection = url.openConnection();
					// getting file length
					int lenghtOfFile = conection.getContentLength();
					// input stream to read file - with 8k buffer
					InputStream input = new BufferedInputStream(
							url.openStream(), 8192);
					// Output stream to write file
					OutputStream output = new FileOutputStream(fileName);
					// Reads in 1024-byte chunks from the stream, which has an 8192-byte buffer,
					// and publishes progress after each chunk before writing it.
					byte data[] = new byte[1024];
					long total = 0;
					while ((count = input.read(data, 0, 1024)) != -1) {
						// Percent is bytes read so far times 100, divided by the reported length:
						// 3072 of 10240 bytes gives 30. Integer.valueOf parses the decimal text of
						// that long quotient.
						total += count;
						// publishing the progress....

						publishProgress(new Integer[] { Integer
								.valueOf(total * 100 / lenghtOfFile + "") });
						// writing data to file
						output.write(data, 0, count);

					}
					// closing streams
					input.close();
					output.close();
					return fileName;

				} catch (Exception e) {
					new File(fileName).delete();
					return "error";
				}
			}

			return fileName;
		}

		/**
		 * Runs on the main thread. The same percent goes to the fab, to msg and to
		 * UploadDownloadTasks, so a row rebound during the download reads it back.
		 */
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			holder.playaudio.setProgress((Integer
					.parseInt(progress[0] + "")));

			msg.setProg((Integer
					.parseInt(progress[0] + "")));
			UploadDownloadTasks.put(msg.getId(),
					progress[0] + "");

		}

		@Override
		protected void onPreExecute() {

			// The id is registered before doInBackground starts, so taps in the meantime see a
			// transfer in flight and start nothing; an existing entry is kept.
			if (!UploadDownloadTasks
					.containsKey(msg.getId())) {
				UploadDownloadTasks.put(
						msg.getId(), "");
			}
		

			// Clears the fab icon and shows its ring at 1, so the row looks busy before the first
			// byte arrives.
			holder.playaudio.resetIcon();
			holder.playaudio.showProgress(true);
			holder.playaudio.setProgress(1);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);

			// Removing the entry first lets the next tap start a new transfer, and makes rebinding
			// fall back to msg's own progress.
			UploadDownloadTasks.remove(msg
					.getId());
			// With no path, the message is marked failed with progress -1 and state none, which
			// Chat shows as the download icon, ready for another tap.
			if (file_url == null || file_url.isEmpty()) {

				holder.playaudio.setProgress(0);
				msg.setProg(-1);
				MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(),
						ChatsDetails.Reciv.none, -1, null);
				notifyDataSetChanged();

			} else {
				// Any result without "error" is a local path. It becomes msg's uri and is stored
				// with state send and progress 100, and the fab is filled to 100.
				if (!file_url.contains("error")) {
					holder.playaudio.setProgress(100);

					msg.setUri(file_url);
					MessageLog.editMessageNewFile(msg.getFriend().jid,
							msg.getId(), ChatsDetails.Reciv.send, 100, file_url);
					notifyDataSetChanged();
				} else {
					holder.playaudio.setProgress(0);
					msg.setProg(-1);
					MessageLog.editMessageNewFile(msg.getFriend().jid,
							msg.getId(), ChatsDetails.Reciv.none, -1, null);
					notifyDataSetChanged();
				}

			}

		}

	}
	
	/**
	 * Downloads an image named by msg.getUri() into Constants.Imager as "0" plus the name. It
	 * reuses existing files, checks the folder and cleans up failures the same way as
	 * loadPictureAudioTask. Progress goes to the send button as "N %" text and to msg. On success
	 * msg gets progress 100 and the local path, so the next bind hides the button and loads the
	 * file.
	 */
	public class loadPictureTask extends AsyncTask<String, Integer, String> {

		private ViewHolder holder;
		private ChatsDetails msg;

		public loadPictureTask(ViewHolder holder, ChatsDetails msg) {
			this.holder = holder;
			this.msg = msg;
		}

		@Override
		protected String doInBackground(String... params) {

			String Url = "http://chathost.example/upload/upload/"
					+ msg.getUri();

			String fileName = "0" + msg.getUri();
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("MD5");

				digest.reset();
				byte[] bytes = Url.getBytes(Charset.forName("UTF8"));
				digest.update(bytes);
				digest.digest();

			} catch (NoSuchAlgorithmException e1) {
			}

			// Constants.Imager is joined without a separator, so it must end in one for the
			// isInsideFolder check to pass.
			File folder = new File(Constants.Imager);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			fileName = Constants.Imager + fileName;
			if (!isInsideFolder(folder, fileName)) {
				return "error";
			}
			// An image already in the folder is returned without a request.
			if (!(new File(fileName)).exists()) {

				int count;
				try {
					URL url = new URL(Url);
					URLConnection conection = url.openConnection();
					// getting file length
					int lenghtOfFile = conection.getContentLength();
					// input stream to read file - with 8k buffer
					InputStream input = new BufferedInputStream(
							url.openStream(), 8192);
					// Output stream to write file
					OutputStream output = new FileOutputStream(fileName);
					byte data[] = new byte[1024];
					long total = 0;
					// Same chunk loop as the audio task: 1024 bytes per read, with progress
					// computed as total * 100 / length.
					while ((count = input.read(data, 0, 1024)) != -1) {
						total += count;
						// publishing the progress....

						publishProgress(new Integer[] { Integer
								.valueOf(total * 100 / lenghtOfFile + "") });
						// writing data to file
						output.write(data, 0, count);

					}
					// closing streams
					input.close();
					output.close();
					return fileName;

				} catch (Exception e) {
					new File(fileName).delete();
					return "error";
				}
			}

			return fileName;
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// The button text shows the percent with a sign, such as "40 %". The table gets digits
			// only, which Chat parses unchanged.
			holder.send.setTextColor(ctx.getResources().getColor(R.color.white));

			holder.send.setText(progress[0] + " %");
			msg.setProg((Integer
					.parseInt(progress[0] + "")));
			holder.send.setProgress((Integer
					.parseInt(progress[0] + "")));
			UploadDownloadTasks.put(msg.getId(),
					Integer.parseInt(progress[0] + "") + "");

		}

		@Override
		protected void onPreExecute() {

			// "1" parses to 1, so a row rebound before the first progress update shows 1 rather
			// than 0.
			if (!UploadDownloadTasks.containsKey(msg.getId())) {
				UploadDownloadTasks.put(msg.getId(),
						"1");
			}
			// Progress 2 on msg puts the row in the in-progress branch of Chat and Room, not the
			// Download or Send states.
			holder.send.setProgress(2);
			msg.setProg(2);

			
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			// Cleared before the result is handled, so rebinding and taps stop treating the image
			// as in flight.
			UploadDownloadTasks.remove(msg
					.getId());

			holder.send.setTextColor(ctx.getResources().getColor(R.color.white));
			if (file_url == null || file_url.isEmpty()) {

				
				holder.send.setProgress(0);
				msg.setProg(-1);
				MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(),
						ChatsDetails.Reciv.none, -1, null);
				notifyDataSetChanged();

			} else {
				// On success, progress 100 and the local path make the next bind hide the button
				// and load the image file; setProgress(0) resets the button's own progress.
				if (!file_url.contains("error")) {
					holder.send.setProgress(0);
					msg.setProg((100));

					msg.setUri(file_url);
					MessageLog.editMessageNewFile(msg.getFriend().jid,
							msg.getId(), ChatsDetails.Reciv.send, 100, file_url);
					notifyDataSetChanged();
				} else {
					// An error result marks the message failed with progress -1 and state none,
					// the same as a missing result.
					holder.send.setProgress(0);
					msg.setProg(-1);
					MessageLog.editMessageNewFile(msg.getFriend().jid,
							msg.getId(), ChatsDetails.Reciv.none, -1, null);
					notifyDataSetChanged();
				}

			}

		}

	}

	/**
	 * Uploads the local image at msg.getUri() as multipart/form-data and treats the response body
	 * as the server's reference to the file. A non-empty response without "error" is sent as an
	 * img message, to the contact through MelodyService or to the room through
	 * ActivityChatDetails, and the message is stored with state send.
	 */
	private class UploadFileToServer extends AsyncTask<String, String, String> {
		private File sourceFile;
		private int totalSize = 0;
		private ViewHolder holder;
		private ChatsDetails msg;
		private MelodyService service;

		public UploadFileToServer(ViewHolder holder, ChatsDetails msg) {
			this.holder = holder;
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {

			 // The file and its size are read on the main thread before doInBackground, which
			 // divides by totalSize to get progress.
			 String uri =msg.getUri();

				 sourceFile =new File(uri);


			totalSize = (int) sourceFile.length();

			// 50 is shown before any byte is sent, so the row falls into the in-progress branch of
			// Chat and Room.
			holder.send.setProgress(50);
			msg.setProg((50));

			if (!UploadDownloadTasks.containsKey(msg.getId())) {
				UploadDownloadTasks.put(msg.getId(),
						"");
			}
			
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... progress) {

			// Only the text and msg change here. The text is the bare percent, such as "25", and
			// the table gets the same digits.
			holder.send.setTextColor(ctx.getResources().getColor(R.color.white));
			holder.send.setText(progress[0]);
			msg.setProg((Integer
					.parseInt(progress[0])));
			UploadDownloadTasks.put(msg.getId(),
					progress[0] + "");

		}

		@Override
		protected String doInBackground(String... args) {

			// setFollowRedirects is static, so this turns off redirect following for every
			// HttpURLConnection created afterwards in the process, not only this one.
			HttpURLConnection.setFollowRedirects(false);
			String name = sourceFile.getName();
			MelodyService.accuntsfull.split("\\@");

			// The millisecond count is put in front of the file name in the part header: 12345 and
			// photo.jpg give "12345photo.jpg".
			String timeStamp = System.currentTimeMillis() + "";

			String urlServer = "http://chathost.example/upload/uploadimage.php";

			HttpURLConnection conn = null;
			DataOutputStream dos = null;
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "---------------------------boundary";

			String filefield = "fileToUpload";
			String FilecContentType = "application/octet-stream";

			String connstr = null;

			try {
				URL url = new URL(urlServer);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");

				// Closing delimiter: CRLF, two hyphens, the boundary, two hyphens, CRLF; it comes
				// after the file bytes.
				String endsequence = lineEnd + twoHyphens + boundary
						+ twoHyphens + lineEnd;

				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);
				conn.setDoOutput(true);

				// The body opens with a metadata part whose value is empty, followed by the header
				// of the file part.
				String start = "--" + boundary + lineEnd
						+ "Content-Disposition: form-data; name=\"metadata\""
						+ lineEnd + lineEnd;
				String metadata = "" + lineEnd;

				start += metadata;
				// The file part's delimiter line is a literal, not built from boundary, so the two
				// must be kept consistent if either changes.
				connstr = "-----------------------------boundary"
						+ lineEnd + "Content-Disposition: form-data; name=\""
						+ filefield + "\"; filename=\"" + timeStamp
						+ name + "\"" + lineEnd
						+ "Content-Type: " + FilecContentType + lineEnd
						+ "Content-Transfer-Encoding: binary" + lineEnd;

				// file bytes plus the closing boundary
				long bytespart = sourceFile.length() + endsequence.length();

				// The part header carries its own Content-length (file bytes plus closing
				// delimiter), then a blank line before the data.
				connstr += "Content-length: " + bytespart + lineEnd;
				connstr += lineEnd;
				start += connstr;
				// writeBytes writes one byte per char, so start.length() equals the bytes written
				// for the headers. Example: a 2048-byte file gives bytespart = 2048 +
				// endsequence.length(), and byteall adds the header length. With fixed-length
				// streaming, the bytes written must equal this total exactly.
				long byteall = start.length() + bytespart;
				conn.setRequestProperty("Content-length", byteall + "");
				conn.setFixedLengthStreamingMode((int) byteall);
				conn.connect();

				dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(start);
				dos.flush();

				BufferedInputStream bis = new BufferedInputStream(
						new FileInputStream(sourceFile));
				int bytesread = 0;
				int bytessent = 0;
				byte[] b = new byte[1024];

				// Progress after each 1024-byte chunk is bytes sent times 100, divided by
				// totalSize: 512 of 2048 gives 25.
				while ((bytesread = bis.read(b)) != -1) {
					dos.write(b, 0, bytesread);
					dos.flush();

					bytessent += bytesread;
					publishProgress("" + (bytessent * 100 / totalSize));
				}
				dos.writeBytes(endsequence);
				dos.flush();
				dos.close();

				// The response lines are joined without separators, and that text is what
				// onPostExecute sends as the file reference.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String s;
				StringBuilder rez = new StringBuilder();

				while ((s = in.readLine()) != null) {
					rez.append(s);
				}

				return String.valueOf(rez);

			} catch (Exception ex) {

			} finally {
				// The connection is closed on both the success and the failure path.
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Any exception, including one from getInputStream on an error status, ends here with
			// null, which onPostExecute treats as failure.
			return null;

		}

		/**
		 * Clears the in-flight entry first. A null or empty response, or one containing "error",
		 * then marks the message failed with progress -1 and state none.
		 */
		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);

			UploadDownloadTasks.remove(msg
					.getId());
			holder.send.setTextColor(ctx.getResources().getColor(R.color.white));
			if (file_url == null || file_url.isEmpty()) {

				holder.send.setProgress(0);
				msg.setProg(-1);
				MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(),
						ChatsDetails.Reciv.none, -1, null);
				notifyDataSetChanged();

			} else {
				if (!file_url.contains("error")) {
					holder.send.setProgress(0);
					final String file = file_url;
					// onPostExecute already runs on the main thread; posting queues the send so it
					// runs after this callback returns. The response text is passed with type img.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {

						public void run() {
							if (!msg.IsMUC())
								MelodyService.getInstance().sendMessageFileNew(
										msg, file + "", "img"); // "media_id"
							else
								ActivityChatDetails.sendmessagemuc(
										file + "", "img", msg.getId()); // "media_id"
						}
					});
					// Recorded through MessageLog as sent with progress 100.
					MessageLog.editMessageNewFile(msg.getFriend().jid,
							msg.getId(), ChatsDetails.Reciv.send, 100, null);
					notifyDataSetChanged();
				} else {
					holder.send.setProgress(0);
					msg.setProg(-1);
					MessageLog.editMessageNewFile(msg.getFriend().jid,
							msg.getId(), ChatsDetails.Reciv.none, -1, null);
					notifyDataSetChanged();
				}

			}

		}

	}
	/**
	 * Audio version of UploadFileToServer. It builds the same multipart body under the same length
	 * rules, posts to a different upload script, shows progress on the fab, and on success sends
	 * an audio message.
	 */
	private class UploadAudioToServer extends AsyncTask<String, String, String> {
		private File sourceFile;
		private int totalSize = 0;
		private ViewHolder holder;
		private ChatsDetails msg;
		private MelodyService service;

		public UploadAudioToServer(ViewHolder holder, ChatsDetails msg) {
			this.holder = holder;
			this.msg = msg;
		}

		@Override
		protected void onPreExecute() {

			 // File and size are taken on the main thread, before doInBackground divides by
			 // totalSize.
			 sourceFile = new File(msg.getUri());

			totalSize = (int) sourceFile.length();

				// The fab shows its ring at 1 before the upload starts, as in the audio download.
				holder.playaudio.resetIcon();
			holder.playaudio.showProgress(true);
			holder.playaudio.setProgress(1);

			if (!UploadDownloadTasks.containsKey(msg.getId())) {
				UploadDownloadTasks.put(msg.getId(),
						"");
			}
	
			
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// The progress digits drive the fab ring, msg and the table alike.
			holder.playaudio.setProgress((Integer
                .parseInt(progress[0])));
					
			msg.setProg((Integer
					.parseInt(progress[0])));
			UploadDownloadTasks.put(msg.getId(),
					progress[0] + "");

		}

		@Override
		protected String doInBackground(String... args) {

			// Turns off redirect following for the whole process, as in the image upload.
			HttpURLConnection.setFollowRedirects(false);
			String name = sourceFile.getName();
			MelodyService.accuntsfull.split("\\@");

			String timeStamp = System.currentTimeMillis() + "";

			String urlServer = "http://chathost.example/upload/uploadaudio.php";

			HttpURLConnection conn = null;
			DataOutputStream dos = null;
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			String boundary = "---------------------------boundary";

			String filefield = "fileToUpload";
			String FilecContentType = "application/octet-stream";

			String connstr = null;

			try {
				URL url = new URL(urlServer);
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");

				String endsequence = lineEnd + twoHyphens + boundary
						+ twoHyphens + lineEnd;

				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);
				conn.setDoOutput(true);

				String start = "--" + boundary + lineEnd
						+ "Content-Disposition: form-data; name=\"metadata\""
						+ lineEnd + lineEnd;
				String metadata = "" + lineEnd;

				start += metadata;
				connstr = "-----------------------------boundary"
						+ lineEnd + "Content-Disposition: form-data; name=\""
						+ filefield + "\"; filename=\"" + timeStamp
						+ name + "\"" + lineEnd
						+ "Content-Type: " + FilecContentType + lineEnd
						+ "Content-Transfer-Encoding: binary" + lineEnd;

				// file bytes plus the closing boundary
				long bytespart = sourceFile.length() + endsequence.length();

				connstr += "Content-length: " + bytespart + lineEnd;
				connstr += lineEnd;
				start += connstr;
				// The declared length must equal header chars plus file bytes plus closing
				// delimiter, worked out as in the image upload.
				long byteall = start.length() + bytespart;
				conn.setRequestProperty("Content-length", byteall + "");
				conn.setFixedLengthStreamingMode((int) byteall);
				conn.connect();

				dos = new DataOutputStream(conn.getOutputStream());
				dos.writeBytes(start);
				dos.flush();

				BufferedInputStream bis = new BufferedInputStream(
						new FileInputStream(sourceFile));
				int bytesread = 0;
				int bytessent = 0;
				byte[] b = new byte[1024];

				while ((bytesread = bis.read(b)) != -1) {
					dos.write(b, 0, bytesread);
					dos.flush();

					bytessent += bytesread;
					// Same integer percent as the image upload: bytes sent times 100, divided by
					// totalSize.
					publishProgress("" + (bytessent * 100 / totalSize));
				}
				dos.writeBytes(endsequence);
				dos.flush();
				dos.close();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String s;
				StringBuilder rez = new StringBuilder();

				while ((s = in.readLine()) != null) {
					rez.append(s);
				}

				return String.valueOf(rez);

			} catch (Exception ex) {

			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Reached after any exception; null is handled as failure in onPostExecute.
			return null;

		}

		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);

			UploadDownloadTasks.remove(msg
					.getId());
		
			// Null, empty or error responses mark the message failed with progress -1 and state
			// none.
			if (file_url == null || file_url.isEmpty()) {

				holder.playaudio.setProgress(0);
			
				msg.setProg(-1);
				MessageLog.editMessageNewFile(msg.getFriend().jid, msg.getId(),
						ChatsDetails.Reciv.none, -1, null);
				notifyDataSetChanged();

			} else {
				if (!file_url.contains("error")) {
					// A usable response fills the ring and is sent as an audio message to the
					// contact or the room, queued on the main looper; MessageLog records state
					// send with progress 100.
					holder.playaudio.setProgress(100);
					final String file = file_url;
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {

						public void run() {
							if (!msg.IsMUC())
								MelodyService.getInstance().sendMessageFileNew(
										msg, file + "", "audio"); // "media_id"
							else
								ActivityChatDetails.sendmessagemuc(
										file + "", "audio", msg.getId()); // "media_id"
						}
					});
					MessageLog.editMessageNewFile(msg.getFriend().jid,
							msg.getId(), ChatsDetails.Reciv.send, 100, null);
				} else {
					holder.playaudio.setProgress(0);
					msg.setProg(-1);
					MessageLog.editMessageNewFile(msg.getFriend().jid,
							msg.getId(), ChatsDetails.Reciv.none, -1, null);
				}

			}

		}

	}
	
	
	/**
	 * Views found once per inflated row and kept as the row's tag, so recycled rows skip
	 * findViewById. timeElapsed1 is written by togglePlayback from the player position and read by
	 * Room while the shared player plays.
	 */
	private static class ViewHolder {
		EmojiTextViewz message;
		ImageView avater;
		ImageView avaterme;
		CircularProgressButton send;
		FabButton playaudio;
		ImageView image_status;
		LinearLayout lyt_parent;
		ImageView imageView;
		CardView lyt_thread;
		View username_message_divider;
		TextView room_message_jid;
		View selct;
		double finalTime1 = 0;
		double timeElapsed1 = 0;
		
	}

  	

	/**
	 * Adds the conference suffix when the address lacks it, then opens ActivityChatDetails for the
	 * room only if the account has already joined it; for any other room the tap does nothing.
	 * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing ActivityChatDetails in the task
	 * instead of stacking another, and any exception from starting it is ignored.
	 */
	private void goRoom(String room) {

		if (!room.contains("@conference.chat.example"))
			room = room + "@conference.chat.example";
		if (service.getJoinedConferences(MelodyService.accuntsfull)
				.containsKey(room)) {
			try {
				Intent i = new Intent(ctx, ActivityChatDetails.class);
				i.putExtra("jid", room);
				i.putExtra("account", MelodyService.accuntsfull);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				ctx.startActivity(i);

			} catch (Exception e) {
			}

		}

	}

	/**
	 * Address taps that are not rooms open Member's add dialog for that address.
	 */
	private void addFrind(String finalWord) {
		Member.addDialog(ctx, finalWord);
	}

	/**
	 * Compares canonical paths, which resolve ".." and links. The base gets a trailing separator
	 * so that a sibling sharing the prefix fails: for folder /a/img, /a/img2/x is rejected while
	 * /a/img/x passes. An IOException while resolving returns false.
	 */
	private static boolean isInsideFolder(File folder, String path) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	

	/**
	 * Set from MelodyService in the constructor; Chat and Room pass their styled text through its
	 * parseSmiles.
	 */
	private Smiles smiles;


	/**
	 * True when every char is a letter by Character.isLetter, which includes non-Latin letters; an
	 * empty string returns true because the loop never runs.
	 */
	public boolean isAlpha(String name) {
		char[] chars = name.toCharArray();

		for (char c : chars) {
			if (!Character.isLetter(c)) {
				return false;
			}
		}

		return true;
	}


    /**
     * Builds a Picasso Target that writes the loaded bitmap as a JPEG at quality 80 to
     * Constants.Imager plus fileName, then sets msg's progress to 100 and its uri to that path.
     * Load failures and write errors leave msg unchanged. The adapter is not notified, so the row
     * changes on its next bind. Picasso keeps only a weak reference to a Target, so the caller
     * must hold the returned object until the load ends.
     */
    private static Target getTarget(final Activity ctx2,final String fileName, final ChatsDetails msg ) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // Picasso delivers the bitmap on the main thread, so compressing and writing the
                // file run on a separate thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                    	 
                        File fileLoc = new File(Constants.Imager);
                        if(!fileLoc.exists())
                        {
                        	fileLoc.mkdirs();
                        }
                       
                        String uri1 = Constants.Imager + fileName;
                        try {
                            FileOutputStream ostream = new FileOutputStream(uri1);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, ostream);
                            ostream.flush();
                            ostream.close();
                           
                            msg.setProg((100));
                            msg.setUri(uri1);
                            
                        } catch (IOException e) {
                          
                        }

                    }
                }).start();

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
               
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
               
            }
        };
        return target;
    }
	/**
	 * Starts or pauses the shared player for msg. First tap, with no MeldiaTasks entry: the entry
	 * is set to 1, a new player is created from msg's uri and started, the pause icon shows, and
	 * polling begins. Next tap while playing: play icon and pause, entry kept. The tap after that
	 * finds the player not playing, so it removes the entry, and the following tap creates a new
	 * player from the start.
	 */
	private void togglePlayback(final ViewHolder holder,final  ChatsDetails msg) {

		new File(msg.getUri());

		if(!MeldiaTasks.containsKey(msg.getId()))
		{

			// The entry is made before the player exists, so Chat shows this row as playing from
			// the first bind.
			MeldiaTasks.put(msg.getId(), 1);
		mediaPlayer1 = MediaPlayer.create(ctx, Uri.parse(msg.getUri()));

		mediaPlayer1.start();

		holder.playaudio.setIcon(
				ctx.getResources().getDrawable(R.drawable.ic_fab_paus),
				ctx.getResources().getDrawable(R.drawable.ic_fab_paus));

		// Stores the start position in milliseconds on the holder; Room reads it when the row is
		// rebound during playback.
		holder.timeElapsed1 = mediaPlayer1.getCurrentPosition();
		holder.playaudio.showProgress(true);
		// With isback false, the polling runnable starts 100 ms later.
		updateSeekBarTime1(holder,false, msg);
		}else
		{
			holder.playaudio.setIcon(
					ctx.getResources().getDrawable(R.drawable.ic_fab_play),
					ctx.getResources().getDrawable(R.drawable.ic_fab_play));
			if (mediaPlayer1 != null && mediaPlayer1.isPlaying()) {
				mediaPlayer1.pause();
				holder.playaudio.showProgress(false);
				
			}else
			{
				MeldiaTasks.remove(msg.getId());
			}
		}
		
	}

	/**
	 * Styles chat addresses and hashtags in textToFilter. Each address match becomes a bold,
	 * enlarged, colored ClickableSpan: room addresses, those containing the conference suffix,
	 * open the room through goRoom, and others open the add dialog. Hashtag words come from temp
	 * but are located in textToFilter, so temp's words must occur in it; Room passes the message
	 * content for both.
	 */
	public SpannableStringBuilder makeLinksroom(String textToFilter,String temp,TextView r) {

		SpannableStringBuilder ss = new SpannableStringBuilder(textToFilter);
		textToFilter.split(" ");
		String[] parts = temp.split("\\ ");

		Pattern email = Pattern
				.compile("(?:[^.\\s])+@(?:[^.\\s]+\\.)+\\w{2,}\\b");
		Matcher matcher = email.matcher(textToFilter);
		while (matcher.find()) {
			final String finalWord = matcher.group();
			// A movement method is set only when an address is found; without one a ClickableSpan
			// receives no taps.
			r.setMovementMethod(LinkMovementMethod.getInstance());
				// only the first occurrence of the address is styled
				int spaBefore = textToFilter.indexOf(matcher.group());
			int spaAfter = spaBefore + matcher.group().length();
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (!finalWord.contains("@conference.chat.example"))
						addFrind(finalWord);
					else
						goRoom(finalWord);

				}

			};
			ss.setSpan(clickSpan, spaBefore, spaAfter,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Text grows by 5 px over the view's current size: 42 px text gives 47 px spans.
			ss.setSpan(new AbsoluteSizeSpan(
					(int) (r.getTextSize() + 5)), spaBefore, spaAfter,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
					spaBefore, spaAfter,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new TextAppearanceSpan(ctx,
					R.style.MyTextAppearance), spaBefore, spaAfter,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ss.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3344ff")),
					spaBefore, spaAfter,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		// Words are split on single spaces. A word is a hashtag when it starts with # and has at
		// least one more char, so a lone # is skipped and trailing punctuation stays in the span,
		// as in "#news,". Only the first occurrence of a repeated hashtag is styled, because
		// indexOf finds that one each time.
		for (String word : parts) {
			if (word.startsWith("#") && word.length() >= 2) {
				
				int spaBefore = textToFilter.indexOf(word);
				int spaAfter = spaBefore + word.length();
				ss.setSpan(new AbsoluteSizeSpan(
						(int) (r.getTextSize() + 5)), spaBefore, spaAfter,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
						spaBefore, spaAfter,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new TextAppearanceSpan(ctx,
						R.style.MyTextAppearance), spaBefore, spaAfter,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				ss.setSpan(
						new ForegroundColorSpan(Color.parseColor("#3344ff")),
						spaBefore, spaAfter,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				
			}
		}
		return ss;
	}

	/**
	 * Same address and hashtag styling as makeLinksroom, but the hashtag words come from
	 * textToFilter itself, so each one is found in it. Chat passes the text with the time
	 * appended.
	 */
	public SpannableStringBuilder makeLinks(String textToFilter,
			TextView r) {

		SpannableStringBuilder ss = new SpannableStringBuilder(textToFilter);
		// Splitting on single spaces keeps newlines inside words, so in "hi\n#tag" the word
		// "hi\n#tag" does not start with # and gets no styling.
		String[] array = textToFilter.split(" ");

		Pattern email = Pattern
				.compile("(?:[^.\\s])+@(?:[^.\\s]+\\.)+\\w{2,}\\b");
		Matcher matcher = email.matcher(textToFilter);
		while (matcher.find()) {
			final String finalWord = matcher.group();
			r.setMovementMethod(LinkMovementMethod.getInstance());
				// only the first occurrence of the address is styled
				int spaBefore = textToFilter.indexOf(matcher.group());
			int spaAfter = spaBefore + matcher.group().length();
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (!finalWord.contains("@conference.chat.example"))
						addFrind(finalWord);
					else
						goRoom(finalWord);

				}

			};
			ss.setSpan(clickSpan, spaBefore, spaAfter,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			ss.setSpan(new AbsoluteSizeSpan(
					(int) (r.getTextSize() + 5)), spaBefore, spaAfter,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
					spaBefore, spaAfter,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new TextAppearanceSpan(ctx,
					R.style.MyTextAppearance), spaBefore, spaAfter,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ss.setSpan(
					new ForegroundColorSpan(Color.parseColor("#3344ff")),
					spaBefore, spaAfter,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		for (String word : array) {
			if (word.startsWith("#") && word.length() >= 2) {
				
				int spaBefore = textToFilter.indexOf(word);
				int spaAfter = spaBefore + word.length();
				ss.setSpan(new AbsoluteSizeSpan(
						(int) (r.getTextSize() + 5)), spaBefore, spaAfter,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
						spaBefore, spaAfter,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new TextAppearanceSpan(ctx,
						R.style.MyTextAppearance), spaBefore, spaAfter,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				ss.setSpan(
						new ForegroundColorSpan(Color.parseColor("#3344ff")),
						spaBefore, spaAfter,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				
			}
		}
		return ss;
	}

	/**
	 * Binds a group-room row. A row whose type contains status becomes a centered notice of the
	 * content followed by the nick, with no bubble, smaller text and no media. Any other row gets
	 * a bold nick header colored by a stored color name or by the sender's room affiliation, a
	 * body styled by makeLinksroom and smiles, a layout by sender, and image or audio widgets
	 * chosen by type and progress.
	 */
	public void Room(final ViewHolder holder,final ChatsDetails msg, final int position) {
		holder.avater.setVisibility(View.GONE);
		holder.avaterme.setVisibility(View.GONE);
		holder.room_message_jid.setVisibility(View.GONE);
		holder.username_message_divider.setVisibility(View.GONE);
		// 50 dp in pixels: at density 2.0 this is 100 px, the indent used when consecutive
		// messages share one header.
		int marginleft = (int) (50 * ctx.getResources().getDisplayMetrics().density);
		if(msg.getType().contains("status"))
		{
			
			String nick =msg.getNick();
		

		   String datetxt =" "+Tools.createTimeString(msg.getDate());
					
           String statusText=msg.getContent()+" "+nick;

        		
        		    SpannableStringBuilder sb = new SpannableStringBuilder();
        		    sb.append(statusText);
        		    holder.message.setText(sb);
        		    holder.message.setGravity(Gravity.CENTER);
		    holder.lyt_parent.setPadding(30, 0, 30, 0);
		    holder.lyt_parent.setGravity(Gravity.CENTER);
			holder.lyt_thread.setBackgroundResource(0);
			holder.image_status.setVisibility(View.GONE);
			// Three sizes below normal; getView resets the size on each bind, so a recycled row
			// does not keep it.
			holder.message.setTextSize(fontSize-3);
			holder.send.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
			holder.playaudio.setVisibility(View.GONE);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.lyt_thread
					.getLayoutParams();
			params.setMargins(20, 0, 20, 0);
			holder.lyt_thread.setLayoutParams(params);
		}else
		{

		Presence presence = null;
		// For a contact that is not a joined room, muc can be null. The caught exception leaves presence
		// null, and the nick falls back to black.
		try {
			presence = muc.getOccupantPresence(msg.getFriend().jid + "/"
					+ msg.getNick());
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}
			holder.message.setTextSize(fontSize);

			String user = "";

			// A missing or empty nick shows ":" in the header.
			user = msg.getNick() != null ? msg.getNick().length() < 1 ? ":" : msg.getNick() : ":";
			
			String text = msg.getContent();
		
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			SpannableStringBuilder ssbu = new SpannableStringBuilder();
			ssbu.append(user);
			// Both arguments are the content, so every hashtag word is found in the styled text.
			SpannableStringBuilder sscont = makeLinksroom(text,msg.getContent(),holder.message);
			
			ssb.append(sscont);
			
			SpannableStringBuilder ssbSmiles =smiles.parseSmiles(holder.message,ssb, 0,MelodyService.accuntsfull,msg.getFriend().jid);
			
			// highlight messages that mention my name
			if(ActivityChatDetails.myNick!=null&&text.contains(ActivityChatDetails.myNick)&&!msg.isFromMe())
			{
				
				// text is the content itself, so spaBefore is 0 and the blue bold span covers the
				// whole message.
				int spaBefore= text.indexOf(msg.getContent());
			
				ssbSmiles.setSpan(new ForegroundColorSpan(Color.BLUE), spaBefore, (msg.getContent().length()+spaBefore),  Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				ssbSmiles.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), spaBefore, (msg.getContent().length()+spaBefore),  Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			holder.message.setText(ssbSmiles);
			
			// Colors user name
			int ss = user.indexOf(user);
			// ss is 0, since any string's indexOf of itself is 0, so each nick span covers the
			// whole nick. A stored color name without "@" takes priority over presence: names are
			// tested by case-sensitive substring in this order, and an unmatched name falls to
			// red. Without a stored name, the occupant's presence decides the color.
			if(msg.getMsgColor()!=null&&!msg.getMsgColor().contains("@"))
			{
			
			    if (msg.getMsgColor().contains("GREY")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-3684409), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.getMsgColor().contains("Deep_purple")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-8513903), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.getMsgColor().contains("BLUE")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-16737844), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.getMsgColor().contains("GREEN")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-11751600), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.getMsgColor().contains("PURPLE")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-6736948), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.getMsgColor().contains("Pink")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-1499549), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.getMsgColor().contains("Golden")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-30720), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.getMsgColor().contains("Dark_Red")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-5303276), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.getMsgColor().contains("Amber")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-2466770), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.getMsgColor().contains("Black")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-15790321), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else if (msg.getMsgColor().contains("Star")) {
					ssbu.setSpan(
							new ForegroundColorSpan(-16738680), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				} else {
					ssbu.setSpan(
							new ForegroundColorSpan(Color.RED), ss,
							(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}else if(presence != null && presence.isAvailable())
			{				Log.e("ppp",presence.toXML());	

			MUCUser mucUser = null;
								
			  // The muc#user extension carries the occupant's affiliation: owner gives red, admin
			  // blue, and anything else or a missing extension black.
			  mucUser = (MUCUser) presence.getExtension("x","http://jabber.org/protocol/muc#user");
					 
			  
				if(mucUser != null) {
					Log.e("mucUser",mucUser.toXML());			
		    String affilition =mucUser.getItem().getAffiliation();
        Log.e("aff", String.valueOf(affilition));			
				if (affilition != null&&affilition.equals("owner")) {
				ssbu.setSpan(
						new ForegroundColorSpan(Color.RED), ss,
						(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			} else if(affilition != null&&affilition.equals("admin")) {
				ssbu.setSpan(
						new ForegroundColorSpan(Color.BLUE), ss,
						(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		    }else{
			  ssbu.setSpan(
						new ForegroundColorSpan(Color.BLACK), ss,
						(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		    }}else{
		    	Log.e("mucUser","null");		
		    	  ssbu.setSpan(
  						new ForegroundColorSpan(Color.BLACK), ss,
  						(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		    	
		    }
				}else
				{
			    Log.e("pppzz","null");	
				ssbu.setSpan(
						new ForegroundColorSpan(Color.BLACK), ss,
						(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		    }
			// The nick is bold whichever color branch ran.
			ssbu.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ss,
					(user.length() + ss), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

			// A message to send from me
			if (msg.isFromMe()) {
				
				// My messages align right with a delivery icon: state none shows waiting, send
				// shows server-received, and stlam shows client-received.
				holder.message.setGravity(Gravity.RIGHT);
				holder.lyt_parent.setPadding(100, 10, 15, 0);
				holder.lyt_parent.setGravity(Gravity.RIGHT);
				holder.lyt_thread.setBackgroundResource(R.drawable.room_message_bg);
				holder.image_status.setVisibility(View.VISIBLE);
				if (msg.getReceived() == ChatsDetails.Reciv.none) {
					holder.image_status.setImageResource(R.drawable.msg_status_gray_waiting);
				}
				if (msg.getReceived() == ChatsDetails.Reciv.send) {
					holder.image_status
							.setImageResource(R.drawable.msg_status_server_receive);
				}
				if (msg.getReceived() == ChatsDetails.Reciv.stlam) {
					holder.image_status
							.setImageResource(R.drawable.msg_status_client_received);
				}

				// consecutive messages from me share one header
				if (position > 0 && getItem(position - 1).isFromMe()) {

					// For a follow-up message from me, the header is hidden and the bubble is
					// indented on the right by marginleft.
					holder.avaterme.setVisibility(View.GONE);
					
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.lyt_thread
					.getLayoutParams();
					params.setMargins(0, 0, marginleft, 0);
					holder.lyt_thread.setLayoutParams(params);
				} else {
					// On the first message of a run, shows the nick header and my avatar. The
					// avatar is loaded from Constants.PATH plus the account when that file exists,
					// and from the default drawable otherwise.
					holder.room_message_jid.setVisibility(View.VISIBLE);
					holder.username_message_divider.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 5.0f);
					lp.setMargins(4, 2, 4, 2);
					lp.gravity = Gravity.RIGHT;
					holder.room_message_jid.setLayoutParams(lp);
					holder.room_message_jid.setText(ssbu);
					holder.avaterme.setVisibility(View.VISIBLE);
					String fileLoca=Constants.PATH+"/"+MelodyService.accuntsfull;
					
					File f = new File(fileLoca);

					if (f.exists()) {
						
						    // Picasso loads are skipped once the Activity is finishing.
						    if(!ctx.isFinishing())
						    {
						    	Picasso.with(ctx).load(f).resize(100, 100).transform(new CircleTransform())
								.into(holder.avaterme);
						    }
					} else {
						 if(!ctx.isFinishing())
						    {
						Picasso.with(ctx).load(R.drawable.avatar_contact).resize(100, 100).transform(new CircleTransform())
								.into(holder.avaterme);
						    }
					}

					
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.lyt_thread
					.getLayoutParams();
					params.setMargins(10, 0, 10, 0);
					holder.lyt_thread.setLayoutParams(params);

				}

			} else {
				// consecutive messages from the same nick share one header
			if (getItem(position).getNick()!=null && position > 0
							&& getItem(position).getNick().equals(getItem(position - 1).getNick())) {

					// A follow-up from the same nick hides the avatar. Nicks are compared with
					// equals, and a null nick on this row starts a new header.
					holder.avater.setVisibility(View.GONE);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.lyt_thread
							.getLayoutParams();
					params.setMargins(marginleft, 0, 10, 0);

				} else {
					holder.room_message_jid.setVisibility(View.VISIBLE);
					holder.username_message_divider.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
					lp.setMargins(4, 2, 4, 2);
					lp.gravity = Gravity.LEFT;
					holder.room_message_jid.setLayoutParams(lp);
					holder.room_message_jid.setText(ssbu);
	             ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.lyt_thread
					.getLayoutParams();
			params.setMargins(10, 0, 0, 0);
			holder.lyt_thread.setLayoutParams(params);
				
					holder.avater.setVisibility(View.VISIBLE);
					// Occupant avatars are looked up under Constants.PATH as the room jid and the
					// nick joined by %.
					String fileLoca=Constants.PATH+"/"+msg.getFriend().jid+"%"+msg.getNick();

					File f = new File(fileLoca);
					if (f.exists()) {
						
						 if(!ctx.isFinishing())
						    {
						Picasso.with(ctx).load(f).resize(100, 100).transform(new CircleTransform())
								.into(holder.avater);
						 }
					} else {
						 if(!ctx.isFinishing())
						    {
						Picasso.with(ctx).load(R.drawable.avatar_contact).resize(100, 100).transform(new CircleTransform())
								.into(holder.avater);
						 }
					}
		 }
			
			
				holder.message.setGravity(Gravity.LEFT);
				holder.lyt_parent.setPadding(15, 10, 100, 0);
				holder.lyt_parent.setGravity(Gravity.LEFT);
				holder.lyt_thread.setBackgroundResource(R.drawable.room_message_bg);
				holder.image_status.setVisibility(View.GONE);

			}
			// Image rows. For my messages, progress 100 hides the button, -1 offers Resend, 0
			// offers Send and other values show the percent; the image always loads from msg's
			// uri. For received messages the button reads Download, and the file is shown only at
			// 100, with the gallery placeholder otherwise.
			if(msg.getType().contains("img")) {
				
			holder.send.setTextColor(ctx.getResources().getColor(R.color.white));

			holder.playaudio.setVisibility(View.GONE);
			holder.send.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.VISIBLE);
			
				holder.send.setIndeterminateProgressMode(true);
				if (msg.isFromMe()) {
					if (msg.getProg() == 100)
					{
						holder.send.setVisibility(View.GONE);
					}else
					if (msg.getProg() == -1)
					{

						holder.send
								.setText(R.string.Resend);
					}
					else if (msg.getProg() == 0) {

						holder.send.setText(R.string.Send);
					} else {
						// While a transfer runs, the table's value is shown; otherwise msg's
						// stored progress is, such as 50 right after an upload starts.
						int procentage = 0;
						if (UploadDownloadTasks.containsKey(msg.getId())) {
							 try {

								     // Non-digits are stripped, so "37" and "37 %" both give 37.
								     // The initial "" fails to parse and shows the message's own progress.
								     procentage=Integer.parseInt(UploadDownloadTasks.get(msg.getId()).replaceAll("[\\D]", ""));
								    } catch (NumberFormatException e) {
								    	procentage = msg.getProg();
								        
								    }
							
							
						}else
							procentage = msg.getProg();
							holder.send.setText(procentage+ "");
							holder.send.setProgress(procentage);
						

					}
					
					File f = new File(msg.getUri());
					 if(!ctx.isFinishing())
					    {
					Picasso.with(ctx).load(f).resize(400, 400).into(holder.imageView);
					    }
				} else {

					holder.send.setText(MeloDyTalkApp.myGetString(R.string.Download));

					if (msg.getProg() == 100) {
					
						holder.send.setVisibility(View.GONE);
						
						File f = new File(msg.getUri());
						 if(!ctx.isFinishing())
						    {
						Picasso.with(ctx).load(f).resize(400, 400).into(holder.imageView);
						    }
					} else if (msg.getProg() == -1 || msg.getProg() == 0) {
						
						 if(!ctx.isFinishing())
						    {
						Picasso.with(ctx).load(R.drawable.attach_gallery).resize(400, 400).into(holder.imageView);
						    }
					} else {
						
						 if(!ctx.isFinishing())
						    {
						Picasso.with(ctx).load(
                                R.drawable.attach_gallery).resize(400, 400).into(holder.imageView);
						    }
						
						
						    int procentage = 0;
							if (UploadDownloadTasks.containsKey(msg.getId())) {
								 try {

									     // Parsed the same way as in the branch for my own images.
									     procentage=Integer.parseInt(UploadDownloadTasks.get(msg.getId()).replaceAll("[\\D]", ""));
									    } catch (NumberFormatException e) {
									    	procentage = msg.getProg();
									        
									    }
								
								
							}else
								procentage = msg.getProg();
								holder.send.setText(procentage+ "");
								holder.send.setProgress(procentage);
							
						
					}
				}
			}else if(msg.getType().contains("audio")) {
				// Audio rows. Progress 100 shows play; -1 or 0 shows an upload arrow for my
				// messages and a download arrow for others. A running transfer's table value
				// drives the ring, and without one the ring is hidden.
				holder.send.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.GONE);
				holder.playaudio.setVisibility(View.VISIBLE);
				if (msg.getProg() == 100)
				{
					holder.playaudio.setIcon(
							ctx.getResources().getDrawable(R.drawable.ic_fab_play),
							ctx.getResources().getDrawable(R.drawable.ic_fab_play));
				}else if (msg.getProg() == -1 || msg.getProg() == 0) {
if(msg.isFromMe())
{
	holder.playaudio.setIcon(
					ctx.getResources().getDrawable(R.drawable.ic_up),
					ctx.getResources().getDrawable(R.drawable.ic_up));
}else
{
	holder.playaudio.setIcon(
			ctx.getResources().getDrawable(R.drawable.ic_dwon),
			ctx.getResources().getDrawable(R.drawable.ic_dwon));
}
					
				}
				int procentage = 0;
				if (UploadDownloadTasks.containsKey(msg.getId())) {
					 try {

						     procentage=Integer.parseInt(UploadDownloadTasks.get(msg.getId()).replaceAll("[\\D]", ""));
						    } catch (NumberFormatException e) {
						    	procentage = msg.getProg();
						        
						    }
					
					holder.playaudio.setProgress(procentage);
				}
				else
				{
					holder.playaudio.showProgress(false);
					holder.playaudio.setProgress(0);
				}

				// The pause icon and ring follow the shared player's state and the position stored
				// on the holder.
				if(mediaPlayer1!=null)
				{
				if (mediaPlayer1.isPlaying()) {
					
					holder.playaudio.showProgress(true);
                    holder.playaudio.setProgress((float) (holder.timeElapsed1));
                    
                    holder.playaudio.setIcon(
        					ctx.getResources().getDrawable(R.drawable.ic_fab_paus),
                    ctx.getResources().getDrawable(R.drawable.ic_fab_paus));
                    
                    
				}
				}
				
				// Tapping unfinished audio uploads my own file or downloads another's, but only
				// when no transfer is in flight; finished audio plays through
				// ActivityChatDetails.StartPlaye. The listener is set again on each bind,
				// replacing the recycled row's old one, so it acts on the current msg.
				holder.playaudio.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
							if(msg.getProg()!=100)
						    {
								if (!UploadDownloadTasks.containsKey(msg
										.getId())){
									if(msg.isFromMe())
									{
										new UploadAudioToServer(holder, msg).execute();
									}else
									{
										
										 new loadPictureAudioTask(holder, msg)
										.execute();
										
									}
									
								}
						     }else
						     {
						    	ActivityChatDetails.StartPlaye(msg);
						    }
					}
					
				});
				
			    }
		else
		{
			// Text-only rows hide every media widget a recycled row may have shown.
			holder.playaudio.setVisibility(View.GONE);
			holder.send.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
		}

		}

	}

    /**
     * Reuses the row's ViewHolder when convertView is given and inflates row_chat_details
     * otherwise. It then resets text sizes, lets Room or Chat bind by IsMUC, applies selection,
     * and replaces every listener so each acts on this position's message.
     */
    @Override
    public View getView(final int position,final View convertView, final ViewGroup parent) {
        final ViewHolder holder;
		final ChatsDetails msg =getItem(position);
		View rowView = convertView;
		if (convertView == null) {
			holder = new ViewHolder();
			  rowView = LayoutInflater.from(ctx). inflate(R.layout.row_chat_details, parent, false);
				holder.imageView = (ImageView) rowView
						.findViewById(R.id.image_content);
				
				holder.room_message_jid =	(TextView) rowView.findViewById(R.id.room_message_jid);
				holder.username_message_divider =	(View) rowView.findViewById(R.id.username_message_divider);
		
				holder.avater = (ImageView) rowView
						.findViewById(R.id.avater);
				holder.avaterme = (ImageView) rowView
						.findViewById(R.id.avaterme);
			
				holder.message = (EmojiTextViewz) rowView
						.findViewById(R.id.text_content);
				 
				holder.lyt_thread = (CardView) rowView
						.findViewById(R.id.lyt_thread);
				 
				holder.lyt_parent = (LinearLayout) rowView
						.findViewById(R.id.lyt_parent);
				holder.image_status = (ImageView) rowView
						.findViewById(R.id.image_status);
				 
				holder.selct = rowView
						.findViewById(R.id.viow);
				 
				holder.playaudio = (FabButton) rowView
						.findViewById(R.id.playaudio);
				 
				holder.send = 	(CircularProgressButton) rowView.findViewById(R.id.send);
				
				rowView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Sizes are reset on every bind because status rows shrink the text and recycled rows
		// would keep it.
		holder.room_message_jid.setTextSize(fontSize-1);

		holder.message.setTextSize(fontSize);
		if (msg.IsMUC()) {
			Room(holder, msg, position);
		} else {
			holder.room_message_jid.setVisibility(View.GONE);
			holder.username_message_divider.setVisibility(View.GONE);
			Chat(holder, msg);
		}
        if(msg.isSelected()){
            holder.selct.setVisibility(View.VISIBLE);
        }else {
            holder.selct.setVisibility(View.GONE);
        }
		if(msg.isSelected())
		{
			holder.lyt_parent.setBackgroundColor(ctx.getResources().getColor(R.color.colorPrimaryvioe));
		}else
		{
			// This int has no alpha byte, so the unselected background is fully transparent.
			holder.lyt_parent.setBackgroundColor(0xFCF2F2);
		}
		// Image button: when no transfer is in flight, my images are uploaded and others
		// downloaded; the task reports to this holder and message.
		holder.send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			
				 if(!UploadDownloadTasks.containsKey(msg.getId()))
		            {
				if(msg.isFromMe())
							{
					
								new UploadFileToServer(holder, msg).execute();
							}else
							{
								
								 new loadPictureTask(holder, msg)
								.execute();
								
							}
		            }
			}
		});

		holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only msg and status rows react. Outside multi mode a tap opens the message
				// actions. In multi mode it toggles selection, redraws and sends event 16 with the
				// contact jid.
				if (msg.getType().contains("msg")||msg.getType().contains("status")) {
					if(ActivityChatDetails.viewMode != ActivityChatDetails.ViewMode.multi) {
					ActivityChatDetails.showMessageActions( holder.lyt_thread, getItem(position).getContent(), getItem(position));
				}else 
				{
					if(msg.isSelected())
					{
						msg.select(false);
						notifyDataSetChanged();
					}else
					{
						msg.select(true);
						notifyDataSetChanged();
					}
					Bundle b =new Bundle();
					b.putString("jid", msg.getFriend().jid);
			      	Global.eventListener.sendEvent(16,"",b,null);
				}
				
				}
			}
		});
		// A long press on a msg or status row switches to multi mode and toggles that row.
		// Returning true consumes the press, so the click listener does not also run.
		holder.lyt_parent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				
				if (msg.getType().contains("msg")||msg.getType().contains("status")) {
					ActivityChatDetails.viewMode = ActivityChatDetails.ViewMode.multi;
				
						if(msg.isSelected())
						{
							msg.select(false);
							notifyDataSetChanged();
						}else
						{
							msg.select(true);
							notifyDataSetChanged();
						}
						
						Bundle b =new Bundle();
					
						b.putString("jid", msg.getFriend().jid);
				      	Global.eventListener.sendEvent(16,"",b,null);
			    }
				return true;
			}
		});
		// Opens the full-screen viewer, passing the image file's name in the position extra.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				File f = new File(msg.getUri());
				Intent intent = new Intent(ctx,
						FullScreenViewActivity.class);
				intent.putExtra("position", f.getName());
				ctx.startActivity(intent);
			}
		});

		// Opens the profile of the room jid plus nick, but only for nicks longer than one char.
		holder.avater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(msg.getNick()!=null&&msg.getNick().length()>1)
				{
				Intent i = new Intent(ctx, PageProfailShow.class);
				i.putExtra("jid", msg.getFriend().jid+"/"+msg.getNick());
				ctx.startActivity(i);
				}
			}
		});
		holder.avaterme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(msg.getNick()!=null&&msg.getNick().length()>1)
				{
				Intent i = new Intent(ctx, PageProfailShow.class);
				i.putExtra("jid", msg.getFriend().jid+"/"+msg.getNick());
				ctx.startActivity(i);
				}
			}
		});
		return rowView;
	}

	/**
	 * Binds a one-to-one row: the content with the time appended, links and hashtags from
	 * makeLinks, a smaller grey time span, smiles, a bubble by sender, and media widgets chosen by
	 * type and progress as in Room. The one difference is that audio play state comes from each
	 * message's MeldiaTasks entry.
	 */
	public void Chat(final ViewHolder holder,final ChatsDetails msg) {
		holder.avater.setVisibility(View.GONE);
		holder.avaterme.setVisibility(View.GONE);

			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// The leading space separates the time from the text and is part of the grey span.
			String datetxt =" "+Tools.createTimeString(msg.getDate());

		   String textWithTime=msg.getContent()+datetxt;

			ssb.append(makeLinks(textWithTime,holder.message));
			// The first occurrence of the time text is used. Example: "hi" plus a 6-char time
			// gives timeStart 2 and spans 2 to 8. Out-of-range spans are dropped by the catch.
			int timeStart = textWithTime.indexOf(datetxt);
			
			// smaller grey time stamp after the text
			try {
				// The time is drawn at 70 percent of the text size.
				ssb.setSpan(	new RelativeSizeSpan(0.7f), timeStart, (datetxt.length()+timeStart),
					    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
   		ssb.setSpan(new ForegroundColorSpan(Color.GRAY), timeStart, (datetxt.length()+timeStart),  Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
   		
   		
			} catch (IndexOutOfBoundsException e) {
			}
			SpannableStringBuilder withSmiles = smiles.parseSmiles(holder.message,ssb, 0,MelodyService.accuntsfull,msg.getFriend().jid);
			holder.message.setText(withSmiles);

			// A message to send from me
			if (msg.isFromMe()) {
               
				holder.message.setGravity(Gravity.RIGHT);
				holder.lyt_parent.setPadding(100, 0, 15, 0);
				holder.lyt_parent.setGravity(Gravity.RIGHT);
				holder.lyt_thread.setBackgroundResource(R.drawable.bg_chitchat_send);
				holder.image_status.setVisibility(View.VISIBLE);

				if (msg.getReceived() == ChatsDetails.Reciv.none) {
					holder.image_status.setImageResource(R.drawable.msg_status_gray_waiting);
				}
				if (msg.getReceived() == ChatsDetails.Reciv.send) {
					holder.image_status
							.setImageResource(R.drawable.msg_status_server_receive);
				}
				if (msg.getReceived() == ChatsDetails.Reciv.stlam) {
					holder.image_status
							.setImageResource(R.drawable.msg_status_client_received);
				}
				// Only one-to-one rows show the read state.
				if (msg.getReceived() == ChatsDetails.Reciv.red) {
					holder.image_status
							.setImageResource(R.drawable.message_got_read_receipt_from_target);
				}
			} else {

				 
				// Received bubbles get a 10 px left margin and a 1 px bottom margin, and sit on
				// the left without a status icon.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.lyt_thread
						.getLayoutParams();
				params.setMargins(10, 0, 0, 1);
				holder.lyt_thread.setLayoutParams(params);
				
				holder.message.setGravity(Gravity.LEFT);
				holder.lyt_parent.setPadding(15, 0, 100, 0);
				holder.lyt_parent.setGravity(Gravity.LEFT);
				holder.lyt_thread.setBackgroundResource(R.drawable.bg_chitchat_receive);
				holder.image_status.setVisibility(View.GONE);

			}
			
			if(msg.getType().contains("img")) {
			holder.send.setTextColor(ctx.getResources().getColor(R.color.white));

			holder.playaudio.setVisibility(View.GONE);
			holder.send.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.VISIBLE);
			
				holder.send.setIndeterminateProgressMode(true);
				if (msg.isFromMe()) {
					if (msg.getProg() == 100)
					{
						holder.send.setVisibility(View.GONE);
					}else
					if (msg.getProg() == -1)
					{

						holder.send
								.setText(R.string.Resend);
					}
					else if (msg.getProg() == 0) {

						holder.send.setText(R.string.Send);
					} else {
						
						 int procentage = 0;
						 
							if (UploadDownloadTasks.containsKey(msg.getId())) {
								 try {

									     procentage=Integer.parseInt(UploadDownloadTasks.get(msg.getId()).replaceAll("[\\D]", ""));
									    } catch (NumberFormatException e) {
									    	procentage = msg.getProg();
									        
									    }
								
								
							}else
								procentage = msg.getProg();

							holder.send.setText(procentage+ "");
							holder.send.setProgress(procentage);
					}
					
					File f = new File(msg.getUri());
					 if(!ctx.isFinishing())
					    {
					Picasso.with(ctx).load(f).resize(400, 400).into(holder.imageView);
					    }
				} else {

					holder.send.setText(R.string.Download);

					if (msg.getProg() == 100) {
					
						holder.send.setVisibility(View.GONE);
						
						File f = new File(msg.getUri());
						 if(!ctx.isFinishing())
						    {
						Picasso.with(ctx).load(f).resize(400, 400).into(holder.imageView);
						    }
					} else if (msg.getProg() == -1 || msg.getProg() == 0) {
						
						 if(!ctx.isFinishing())
						    {
						Picasso.with(ctx).load(R.drawable.attach_gallery).resize(400, 400).into(holder.imageView);
						    }
					} else {
						
						 if(!ctx.isFinishing())
						    {
						Picasso.with(ctx).load(
                                R.drawable.attach_gallery).resize(400, 400).into(holder.imageView);
						    }
						
						
						    int procentage = 0;
							if (UploadDownloadTasks.containsKey(msg.getId())) {
								 try {

									     procentage=Integer.parseInt(UploadDownloadTasks.get(msg.getId()).replaceAll("[\\D]", ""));
									    } catch (NumberFormatException e) {
									    	procentage = msg.getProg();
									        
									    }
								
								
							}else
								procentage = msg.getProg();
								holder.send.setText(procentage+ "");
								holder.send.setProgress(procentage);
							
						
					}
				}
			}else if(msg.getType().contains("audio")) {
				holder.send.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.GONE);
				holder.playaudio.setVisibility(View.VISIBLE);
				// Progress 100 sets no icon here; the playback block below chooses play or pause.
				if (msg.getProg() == -1 || msg.getProg() == 0) {
					if(msg.isFromMe())
					{
						holder.playaudio.setIcon(
								ctx.getResources().getDrawable(R.drawable.ic_up),
								ctx.getResources().getDrawable(R.drawable.ic_up));
					}else
					{
						holder.playaudio.setIcon(
								ctx.getResources().getDrawable(R.drawable.ic_dwon),
								ctx.getResources().getDrawable(R.drawable.ic_dwon));
					}
				}
				int procentage = 0;
				if (UploadDownloadTasks.containsKey(msg.getId())) {
					 try {

						     procentage=Integer.parseInt(UploadDownloadTasks.get(msg.getId()).replaceAll("[\\D]", ""));
						    } catch (NumberFormatException e) {
						    	procentage = msg.getProg();
						        
						    }
					
					holder.playaudio.setProgress(procentage);
				}else
				{
					holder.playaudio.showProgress(false);
					holder.playaudio.setProgress(0);
				}
	
			
				if (msg.getProg() == 100) {
					// a running playback shows its position
					if(MeldiaTasks.containsKey(msg.getId()) )
					{
						holder.playaudio.showProgress(true);
	                    holder.playaudio.setProgress((float) (MeldiaTasks.get(msg.getId())));
	                    
	                    holder.playaudio.setIcon(
	        					ctx.getResources().getDrawable(R.drawable.ic_fab_paus),
	                    ctx.getResources().getDrawable(R.drawable.ic_fab_paus));
					}else
					{
						// Finished audio with no playback entry shows play and no ring.
						holder.playaudio.showProgress(false);
						holder.playaudio.setIcon(
							ctx.getResources().getDrawable(R.drawable.ic_fab_play),
							ctx.getResources().getDrawable(R.drawable.ic_fab_play));
					}
					
				}
				
				// Same tap rules as in Room: a transfer when unfinished and idle, playback when
				// finished.
				holder.playaudio.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
							if(msg.getProg()!=100)
						    {
								if (!UploadDownloadTasks.containsKey(msg
										.getId())){
									if(msg.isFromMe())
									{
										new UploadAudioToServer(holder, msg).execute();
									}else
									{
										
										 new loadPictureAudioTask(holder, msg)
										.execute();
										
									}
									
								}
						     }else
						     {
						    	ActivityChatDetails.StartPlaye(msg);
						    }
					}
					
				});
				
			    }
		else
		{
			holder.playaudio.setVisibility(View.GONE);
			holder.send.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
		}

	}

}
