package com.eldezo.android.adp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldezo.R;
import com.eldezo.android.Colors;
import com.eldezo.android.DiscoItem;
import com.eldezo.android.dbsqlitfor.MelodyProvider;
import com.eldezo.android.nawrs.MelodyService;
import com.eldezo.android.nawrs.SDiscovery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.provider.ProviderManager;
import other.melody.xmpp.Form;
import other.melody.xmpp.ReportedData;
import other.melody.xmpp.search.UserSearch;
import other.melody.xmpp.search.UserSearchManager;

public class DiscoveryAdapter extends ArrayAdapter<DiscoItem> {
    private MelodyService service;
    private Context context;

    public DiscoveryAdapter(Context context, List<DiscoItem> list) {
        super(context, R.id.name);
        this.context = context;
        service = MelodyService.getInstance();
        for (DiscoItem item : list) {
            add(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int textSize;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        try {
            textSize = Integer
                    .parseInt(preferences.getString("FontSize", context
                            .getResources().getString(R.string.DefaultFontSize)));
        } catch (NumberFormatException e) {
            textSize = Integer.parseInt(context.getResources().getString(
                    R.string.DefaultFontSize));
        }
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.entrydico, null, false);
        }
        String input = "";
        input = ((SDiscovery) context).input;
        final DiscoItem listItem = getItem(position);
        listItem.getJid();
        listItem.getNode();
        String name = listItem.getName();
            LinearLayout layout = (LinearLayout) convertView
                    .findViewById(R.id.entry_layout);

            TextView nameLabel = (TextView) convertView
                    .findViewById(R.id.name);
            nameLabel.setTextSize(textSize);
            nameLabel.setText(name);
            nameLabel.setTextColor(Colors.PRIMARY_TEXT);
        return convertView;

    }
    public static List<String> getUserListBySearch(XMPPConnection connection,
                                                   String text) {
        ProviderManager.getInstance().addIQProvider("query",
                "jabber:iq:search", new UserSearch.Provider());
        List<String> users = new ArrayList<String>();
        try {
            UserSearchManager usm = new UserSearchManager(connection);
            Form searchForm = usm.getSearchForm("vjud."+ connection.getServiceName());
            Form answerForm = searchForm.createAnswerForm();
            answerForm.setAnswer("user", text);
            ReportedData data = usm.getSearchResults(answerForm,
                    "vjud."+connection.getServiceName());
            if (data.getRows() != null) {
                Iterator<ReportedData.Row> rows = data.getRows();
                while (rows.hasNext()) { 
                    ReportedData.Row row = rows.next();
                    System.out.println(row);
                    Iterator<?> values = row.getValues("jid");
                    if (values.hasNext()) {
                        String user = values.next().toString();  
                        users.add(user);
                        System.out.println("Iteartor values......" + user);
                    }
                }
                System.out.println("UserName Exists");
            }
        } catch (Exception e) {
            System.out.println("Exception in Loading user search" + e);
        }
        return users;
    }

    public static String getAccount(){
        MelodyService service=MelodyService.getInstance();
        ContentResolver cr = service.getContentResolver();
        Cursor accountCursor = cr.query(MelodyProvider.ACCOUNT_URI,
                null, "enabled = '1'", null,
                null);
        if (accountCursor != null && accountCursor.getCount() > 0) {
            accountCursor.moveToFirst();
                String account = accountCursor.getString(accountCursor
                        .getColumnIndex("jid")).trim();
            accountCursor.close();
            return account;
            }
        if (accountCursor != null)
            accountCursor.close();
        return null;
    }
    public   static String getName(String username){
        String[] parts = username.split ("\\@");
        return parts[0];
    }
}
