/*
 * Searches the server's user directory over XMPP and lists the results through SearshAdapter. A
 * search starts from the keyboard search action or from buyClick on the search button, and only
 * when the query has at least three characters. getUserListBySearch shows the progress bar and, in
 * the background, submits the query with a trailing wildcard to "vjud." plus the connection host.
 * It maps each result row that has a jid to a Searsh, then hides the progress bar, shows a toast
 * for no or failed results, and loads any list it got into the adapter.
 */
package com.eldezo.android.MemberAdapter.SerashUser;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eldezo.R;
import com.eldezo.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.Form;
import other.melody.xmpp.ReportedData;
import other.melody.xmpp.search.UserSearchManager;

public class SerashUsers extends AppCompatActivity {
    private EditText search_friends_edit;
    private ImageView friends_search_button;
    private MelodyService service;
    /**
     * Public and static, replaced each time initView runs, and holds this activity as its context.
     */
    public static SearshAdapter mAdapter;
    private ProgressBar search_friends_progress;
    private ListView search_friends_rv;

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before initView because the search task reads it for the connection.
        service = MelodyService.getInstance();
        setContentView(R.layout.activity_search_friends);
        initView();

    }

    private void initView() {
        search_friends_edit = (EditText) findViewById(R.id.search_friends_edit);
        friends_search_button = (ImageView) findViewById(R.id.friends_search_button);
        search_friends_progress = (ProgressBar) findViewById(R.id.search_friends_progress);
        search_friends_rv = (ListView) findViewById(R.id.search_friends_rv);

        mAdapter = new SearshAdapter(SerashUsers.this);

        search_friends_rv.setAdapter(mAdapter);


        search_friends_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes the search action even when the query is too short, so nothing else
                // handles it; other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // do Search
                    if (search_friends_edit.length() >= 3 && search_friends_edit.getText().toString().length() >= 3) {
                        new getUserListBySearch().execute(search_friends_edit.getText().toString());
                    }
                    return true;
                }

                return false;
            }
        });


    }

    public void buyClick(View view) {
        // Views other than the search button that are routed here are ignored.
        if (view == friends_search_button) {
            // do Search
            if (search_friends_edit.length() >= 3 && search_friends_edit.getText().toString().length() >= 3) {
                new getUserListBySearch().execute(search_friends_edit.getText().toString());
            }
        }
    }

    /**
     * Takes the query as its first argument and yields the result list, or null when nothing could
     * be read.
     */
    private class getUserListBySearch extends AsyncTask<String, String, List<Searsh>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            search_friends_progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Searsh> doInBackground(final String... strings) {
            // Uses the connection of the account in MelodyService.accuntsfull; every later call in
            // this method depends on it.
            XMPPConnection connection = service.getConnection(MelodyService.accuntsfull);
            List<Searsh> results = new ArrayList<>();

            results.clear();
            UserSearchManager searchManager = new UserSearchManager(connection);

            ReportedData.Row row=null;
            try {
                // The form is fetched from a fixed service address and used only as a template for
                // the answer.
                Form searchForm = searchManager.getSearchForm("vjudchat.example");

                ReportedData data;

                Form answerForm = searchForm.createAnswerForm();
                // A trailing "*" makes the query a prefix match, so "ali" is sent as "ali*".
                answerForm.setAnswer("user", strings[0] + "*");

                System.out.println("search form");
                // Results come from "vjud." plus the host; a host of "chat.example" gives
                // "vjud.chat.example".
                data = searchManager.getSearchResults(answerForm, "vjud." + connection.getHost());

                // If the result has no rows, control falls to the final return null.
                if (data.getRows() != null) {


                    Iterator<ReportedData.Row> it = data.getRows();

                    while(it.hasNext()){

                        System.out.println("row");

                        row = it.next();
                        Iterator<String> jids = row.getValues("jid");
                        Iterator<String> countries = row.getValues("ctry");
                        Iterator<String> nicks = row.getValues("nick");
                        Iterator<String> orgnames = row.getValues("orgname");
                        Iterator<String> bdays = row.getValues("bday");

                        // only the first value of each field is used
                        if (jids.hasNext()) {
                            String jid = jids.next().toString();
                            // a field left empty in the user's vCard comes without a value
                            String country = countries.hasNext() ? countries.next() : "";
                            String nick = nicks.hasNext() ? nicks.next() : "";
                            String orgname = orgnames.hasNext() ? orgnames.next() : "";
                            String bday = bdays.hasNext() ? bdays.next() : "";


                            Searsh ser = new Searsh();
                            ser.jid = jid;
                            // The country goes into bld, the nick into nick, the orgname into gns
                            // and the birthday into mylad; SearshAdapter shows them in the
                            // country, display-name, gender and age views.
                            ser.bld = country;
                            ser.nick = nick;
                            ser.gns = orgname;
                            ser.mylad=bday;

                            results.add(ser);

                            Log.e("Iteartor values......", " " + jid);
                            Log.e("nick......", " " + nick);
                        }

                    }


                    // Can be empty when no row had a jid; onPostExecute then shows the toast and
                    // still loads the empty list, clearing earlier results.
                    return results;

                }

            } catch (XMPPException e) {
                e.printStackTrace();
                // Any failure returns null, so onPostExecute shows the toast and leaves the
                // previous results on screen.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }


        @Override
        protected void onPostExecute(List<Searsh> searshList) {
            super.onPostExecute(searshList);
            search_friends_progress.setVisibility(View.GONE);
            // Null and empty both produce the toast, but only a non-null list reaches the adapter
            // below.
            if (searshList == null || searshList.isEmpty()) {
                showToast(getString(R.string.Noinformationavailable));
            }
            if (searshList != null) {

                for (int i = 0; i < searshList.size(); i++) {
                    Log.e("lissst.", searshList.get(i).jid);
                }

                // load replaces the adapter's items, and the explicit notify also covers an empty
                // list.
                mAdapter.load(searshList);
                mAdapter.notifyDataSetChanged();


            }
        }
    }

}
