package com.eldezo.android.adp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Chats.Block;
import com.eldezo.android.Colors;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.talk.Global;

import java.util.List;

public class BlockUsersAdapter extends ArrayAdapter<Block>{
	private MelodyService service = MelodyService.getInstance();

	public static List<Block> blocks; 
	public class Item{
		String	ItemString;
		boolean	checked;

		public boolean isChecked(){
			return checked;
		}
	}

	public BlockUsersAdapter(Context context) {
		super(context, R.id.item);
		updateContact(Global.contactListenerblock.mContactList);
	}


	public void updateContact(List<Block> list) {
		blocks = list;
		Log.e("bvbvbzzzzd", String.valueOf(blocks));
		for (int i = 0; i < blocks.size(); i++) {
			add(blocks.get(i));
		}
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		service.getIconPicker();
	final	String jid = getItem(position).jid;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) service
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.listblock, null);
		}
		TextView nameLabel = (TextView) convertView.findViewById(R.id.item);
		final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.msg);

		nameLabel.setText(jid);
		// a recycled row shows this item's tick, not the one it was built for
		checkBox.setChecked(getItem(position).checked);

		nameLabel.setTextColor(Colors.PRIMARY_TEXT);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				blocks.get(position).checked=checkBox.isChecked();

			}
		});

		return convertView;
	}



}
