/*
 * Lets the user submit an email address to a fixed HTTPS endpoint and shows the server's reply as
 * a toast. onCreate wires the toolbar arrow to finish the screen and the send button to start
 * MyAsyncTask with the typed text. The task posts that text as the form field "email" on a worker
 * thread, reads the whole response body and hands it to onPostExecute on the UI thread. Failures
 * while sending, opening or reading the response yield the fixed text "Network problem", and a
 * protocol error leaves the initial "Error".
 */
package com.eldezo.android.nawrs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eldezo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class restpas  extends AppCompatActivity {

    private Button send_pin_button;
    /**
     * Static, so it refers to the field of the most recently created instance of this screen.
     */
    public static EditText pin_email_tv;
    private void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_email);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarii);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.hideOverflowMenu();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setSubtitle(R.string.restore_account_title);
        send_pin_button= (Button) findViewById(R.id.send_pin_button);
        pin_email_tv=(EditText)findViewById(R.id.pin_email_tv);

        send_pin_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task starts only when at least one character is typed; an empty field shows
                // the toast "Error" and sends nothing.
                if(pin_email_tv.getText().length() >=1 && pin_email_tv.getText()!=null) {

                    new MyAsyncTask().execute(pin_email_tv.getText().toString());
                }else{
                    showToast("Error");
                }

            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();

    }


    private class MyAsyncTask extends AsyncTask<String, String, String>
    {
        /**
         * Returned unchanged when a ClientProtocolException is caught, since that catch block
         * returns nothing itself.
         */
        String responseStr="Error" ;
        @Override
        protected String doInBackground(String... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://service.example/rest.php");

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("email", params[0]));
                // The pair is URL-encoded as a form body, so an @ in the address is sent as %40.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpClient.execute(httppost);
                BufferedReader reader = null;
                try
                {
                    reader = new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent()));
                } catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    return "Network problem";
                } catch (IOException e)
                {
                    e.printStackTrace();
                    return "Network problem";
                }

                StringBuffer body = new StringBuffer("");
                String line = "";

                // Each line is re-terminated with the platform separator, so a one-line reply "OK"
                // comes back as "OK" plus a trailing newline.
                String NL = System.getProperty("line.separator");
                try
                {
                    while ((line = reader.readLine()) != null)
                    {
                        body.append(line + NL);
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                    return "Network problem";
                }
                try
                {
                    // A close failure is only logged; the body already read is still returned.
                    reader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                responseStr = body.toString();
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
                // An I/O failure while sending replaces the body with this fixed text, as a failure
                // to open or read the body does above; close errors are caught there too.
                return "Network problem";
            }

            return responseStr;
        }



        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread with whatever doInBackground returned, body text or error text
            // alike.
            if(result!=null) {
                Toast.makeText(restpas.this, result.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }


}
