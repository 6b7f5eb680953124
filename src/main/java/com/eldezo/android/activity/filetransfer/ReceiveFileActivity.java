package com.eldezo.android.activity.filetransfer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Colors;
import com.eldezo.android.Notify;
import com.eldezo.android.nawrs.MelodyService;

import java.io.File;

import other.melody.xmpp.filetransfer.FileTransfer;
import other.melody.xmpp.filetransfer.FileTransferRequest;
import other.melody.xmpp.filetransfer.IncomingFileTransfer;

public class ReceiveFileActivity extends Activity implements android.view.View.OnClickListener
{
	private FileTransferRequest	request;
	private Button				ok;
	private Button				cancel;
	private static final String	path	= Environment.getExternalStorageDirectory()
												.getAbsolutePath()
												+ "/Download";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(Colors.isLight ? R.style.AppThemeLight : R.style.AppThemeDark);
		setContentView(R.layout.receive_file);
		setTitle(R.string.AcceptFile);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		LinearLayout	linear	= (LinearLayout) findViewById(R.id.linear);
		linear.setBackgroundColor(Colors.BACKGROUND);
		Log.e("RECEIVEFILE", "sdfsdf");
		request = MelodyService.getInstance().getIncomingRequest();
		if (request != null)
		{
			((TextView) findViewById(R.id.from)).setText("" + request.getRequestor());
			((TextView) findViewById(R.id.name)).setText("" + request.getFileName());
			((TextView) findViewById(R.id.size)).setText("" + request.getFileSize());
			((TextView) findViewById(R.id.mime)).setText("" + request.getMimeType());
			((TextView) findViewById(R.id.desc)).setText("" + request.getDescription());
			ok = (Button) findViewById(R.id.ok);
			ok.setOnClickListener(this);
			cancel = (Button) findViewById(R.id.cancel);
			cancel.setOnClickListener(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				if (request != null)
				{
					request.reject();
				}
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onClick(View v)
	{
		if (v == ok)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						new File(path).mkdirs();
						File file = new File(path, new File(request.getFileName()).getName());
						IncomingFileTransfer transfer = request.accept();
						transfer.recieveFile(file);
						String file_name = request.getFileName();
						// Report progress once a second until the transfer ends
						while (!transfer.isDone())
						{
							Notify.incomingFileProgress(file_name,
									transfer.getStatus());
							try
							{
								Thread.sleep(1000);
							}
							catch (InterruptedException e)
							{
							}
						}
						Notify.incomingFileProgress(file_name,
								transfer.getStatus());
					}
					catch (Exception e)
					{
						Notify.incomingFileProgress(request.getFileName(),FileTransfer.Status.error);
					}
				}
			}.start();
			finish();
		}
		else if (v == cancel)
		{
			request.reject();
			finish();
		}
	}
}
