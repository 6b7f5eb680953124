package com.eldezo.android.activity.filetransfer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Chats.ActivityChatDetails;
import com.eldezo.android.Colors;
import com.eldezo.android.RosterItem;
import com.eldezo.android.adp.SearchAdapter;
import com.eldezo.android.nawrs.MelodyService;

public class SendToActivity extends AppCompatActivity
{
	private SearchAdapter	adapter;
	private MelodyService service;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		service = MelodyService.getInstance();
		final Intent intent = getIntent();

		setContentView(R.layout.send_to);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		if(intent!=null&&intent.getBooleanExtra("toll",false))
			toolbar.setTitle("اعادة توجيه");
		LinearLayout	linear	= (LinearLayout) findViewById(R.id.linear);
		linear.setBackgroundColor(Colors.BACKGROUND);

		adapter = new SearchAdapter(this);
		final TextView label = (TextView) findViewById(R.id.label);
		final EditText search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				updateList(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		final ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				String mime = intent.getType();

				RosterItem item = (RosterItem) parent.getItemAtPosition(position);
				String group = item.getName();
				String account = item.getAccount();
				if (item.isGroup() || item.isAccount())
				{
					// Toggle the collapsed state of the group and refresh
					if (item.isCollapsed())
					{
						while (service.getCollapsedGroups().contains(group))
							service.getCollapsedGroups().remove(group);
						item.setCollapsed(false);
					}
					else
					{
						service.getCollapsedGroups().add(group);
						item.setCollapsed(true);
					}
					updateList(search.getText().toString());
				}
				else if (item.isEntry() || item.isMuc())
				{
					String toJID = "";
					if (item.isMuc())
					{
						toJID = item.getName();
					}
					else
					{
						toJID = item.getEntry().getUser();
					}

					if (mime.equals("text/plain"))
					{
						String text = intent.getStringExtra(Intent.EXTRA_TEXT);
						service.setText(toJID,text);
						Intent chat = new Intent(SendToActivity.this,ActivityChatDetails.class);
						chat.putExtra("account", account);
						chat.putExtra("jid", toJID);
						chat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(chat);
					}
					else
					{
						Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
						Intent chat = new Intent(SendToActivity.this,ActivityChatDetails.class);
						chat.putExtra("account", account);
						chat.putExtra("jid", toJID);
						chat.putExtra("file",true);
						chat.setAction(Intent.ACTION_SEND);
						chat.setData(uri);
						chat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(chat);
					}
					finish();
				}
			}
		});
		if (service != null && service.isAuthenticated())
		{
			label.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			updateList("");
		}
		else
		{
			label.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		}
	}
    private void updateList(String filter){
		adapter.update(filter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			default:
				return true;
		}
	}
}
