/*
 * Hosts a fragment container and a profile panel in one layout and swaps between them by toggling
 * visibility. On a fresh start it posts a fragment transaction, chosen by navItemIndex, into the
 * frame. If the "Prefs" store flags a new login, it also starts a background POST that pulls the
 * user's liked tracks into the local database. The profile panel's button works in two presses:
 * the first reveals the password fields, the second sends a change-password POST whose numeric
 * reply sets the UI. The application's in-profile flag ties profile() to onBackPressed, so Back
 * closes the panel before it leaves the activity.
 */
package syrelia.tdm.com.SyreLia;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import classes.Music;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class  MainActivityFull extends AppCompatActivity {

    private static final String TAG_HOME = "home";
    private static final String TAG_irani = "irani";
    private static final String TAG_khareji = "khareji";
    private static final String TAG_bikalam = "bikalam";
    /**
     * Static, so the selected tag and index are shared by every instance and outlive recreation of
     * the activity until onCreate resets them.
     */
    public static String CURRENT_TAG = TAG_HOME;
    public static int navItemIndex = 0;
    /**
     * Runs fragment transactions on the main looper after the current message finishes.
     */
    private Handler mHandler;
    String userName;
    /**
     * False means the next press of the set-password button reveals the fields; true means it
     * submits them.
     */
    private boolean setNewPassType;
    /**
     * Written on the UI thread before setNewPassTask starts, then read by that task's background
     * thread.
     */
    String newpass;
    String pass;
    String myuser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activity_full);

       getSupportActionBar().hide();
        mHandler = new Handler();
        // Only a first creation loads a fragment; on recreation the fragment manager restores the
        // one it had, so adding another here is unnecessary.
        if (savedInstanceState == null) {
            navItemIndex = 0;
            CURRENT_TAG = TAG_HOME;
            loadHomeFragment();
        }

        // The "logedInNow" flag triggers a one-off download of the user's liked tracks;
        // GetMyLikedMusics rewrites the flag once the reply arrives.
        SharedPreferences shared = getSharedPreferences("Prefs", MODE_PRIVATE);
        boolean logedInNow=shared.getBoolean("logedInNow",false);
        if(logedInNow){
            myuser=shared.getString("user",null);
            new GetMyLikedMusics().execute("http://musicsite.example/radio/api.php");
        }


    }


    private void loadHomeFragment() {

        // Nothing is done when a fragment with CURRENT_TAG is already attached, so repeated calls
        // do not stack copies.
        if (getSupportFragmentManager().findFragmentByTag(CURRENT_TAG) == null) {
            Runnable mPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = getHomeFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    fragmentTransaction.replace(R.id.frame, fragment, CURRENT_TAG);
                    // Allowing state loss lets the posted commit go through even if the activity
                    // has saved its state before the runnable runs.
                    fragmentTransaction.commitAllowingStateLoss();
                }
            };
            if (mPendingRunnable != null) {
                mHandler.post(mPendingRunnable);
            }
            invalidateOptionsMenu();
        }
    }

    private Fragment getHomeFragment() {
        Fragment fragment;

        // Indexes 0 to 3 pick the four content fragments, and any other value yields a blank
        // Fragment; for example, navItemIndex 2 gives a KharejiFragment tagged with CURRENT_TAG.
        switch (navItemIndex) {
            case 0:
                fragment= new HomeFragment();
                break;
            case 1:
                return new IraniFragment();
            case 2:
                return new KharejiFragment();
            case 3:
                return new BikalamFragment();
            default:
                fragment= new Fragment();
                break;
        }

        return fragment;
    }




    /**
     * With show true, the method fills the profile panel from the stored name, user and email,
     * hides the fragment frame and wires the two-step password button. With show false, it
     * restores the frame and resets the panel.
     */
    public void profile(boolean show) {
        Log.e("myapp", "profile: " );
        if(show){
            ((SyreLia) this.getApplication()).setisImInProfile(true);
            SharedPreferences shared = getSharedPreferences("Prefs", MODE_PRIVATE);
            String myname= shared.getString("name",null);
            // Stored in a field because setNewPassTask sends it as the account name.
            userName= shared.getString("user",null);
            String email= shared.getString("email",null);
            final MaterialEditText newpassEditText= findViewById(R.id.newpass);
            final MaterialEditText passEditText= findViewById(R.id.pass);
            final AVLoadingIndicatorView loading = findViewById(R.id.loading);
            final Button setNewPass =findViewById(R.id.setNewPass);

            final FrameLayout frame=findViewById(R.id.frame);
            final LinearLayout profile_layout=findViewById(R.id.profile_layout);
            frame.setVisibility(View.GONE);
            profile_layout.setVisibility(View.VISIBLE);
            final TextView userText=findViewById(R.id.userText);
            final TextView nameText=findViewById(R.id.nameText);
            final TextView emailText=findViewById(R.id.emailText);
            userText.setText(userName);
            nameText.setText(myname);
            emailText.setText(email);
            setNewPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // First press: reveal both fields and arm the flag. Second press: capture the
                    // old and new passwords, swap the button for the spinner and post the change.
                    if(!setNewPassType) {
                        newpassEditText.setVisibility(View.VISIBLE);
                        passEditText.setVisibility(View.VISIBLE);
                        setNewPassType=true;
                    }else {
                        newpass = newpassEditText.getText().toString();
                        pass = passEditText.getText().toString();
                        setNewPass.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);


                        new setNewPassTask().execute("http://musicsite.example/radio/api.php");
                    }
                }
            });
        }else {
            ((SyreLia) this.getApplication()).setisImInProfile(false);
            // Returns the panel to its initial state, with fields hidden, button visible and
            // spinner gone. Clearing the flag makes the next visit start at the reveal step again.
            final MaterialEditText newpassEditText = findViewById(R.id.newpass);
            final MaterialEditText passEditText = findViewById(R.id.pass);
            final AVLoadingIndicatorView loading = findViewById(R.id.loading);
            final Button setNewPass = findViewById(R.id.setNewPass);
            newpassEditText.setVisibility(View.GONE);
            passEditText.setVisibility(View.GONE);
            setNewPass.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            setNewPassType=false;
            final FrameLayout frame=findViewById(R.id.frame);
            final LinearLayout profile_layout=findViewById(R.id.profile_layout);
            frame.setVisibility(View.VISIBLE);
            profile_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Performs the same reset as profile(false). The View parameter matches the signature Android
     * uses for a layout click handler.
     */
    public void myClickBackFromAbaut(View v) throws IOException {
        ((SyreLia) this.getApplication()).setisImInProfile(false);
        final MaterialEditText newpassEditText = findViewById(R.id.newpass);
        final MaterialEditText passEditText = findViewById(R.id.pass);
        final AVLoadingIndicatorView loading = findViewById(R.id.loading);
        final Button setNewPass = findViewById(R.id.setNewPass);
        newpassEditText.setVisibility(View.GONE);
        passEditText.setVisibility(View.GONE);
        setNewPass.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        setNewPassType=false;
        final FrameLayout frame=findViewById(R.id.frame);
        final LinearLayout profile_layout=findViewById(R.id.profile_layout);
        frame.setVisibility(View.VISIBLE);
        profile_layout.setVisibility(View.GONE);

    }

    @Override
    public void onBackPressed() {
        if (((SyreLia) this.getApplication()).getisImInProfile()) {
          profile(false);
        } else {
            super.onBackPressed();
        }
    }

    private class setNewPassTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // stays "0", the code's "problem" answer, when every request fails
            String response1="0";
            // Each URL is tried in order, and the loop stops at the first one that returns a body.
            // A failed request is only logged, so the next URL gets its turn.
            for (String url : urls) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                Log.e("myapp", "doInBackground: "+(1) );
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("setnewpass", "true"));
                    nameValuePairs.add(new BasicNameValuePair("user", userName));
                    nameValuePairs.add(new BasicNameValuePair("pass", pass));
                    nameValuePairs.add(new BasicNameValuePair("newpass", newpass));
                    nameValuePairs.add(new BasicNameValuePair("accesspass", "YOUR_ACCESS_PASS"));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    // The raw body is the result, expected to be a bare number that onPostExecute
                    // interprets.
                    response1 = EntityUtils.toString(response.getEntity());
                    break;
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            return response1;
        }
        @Override
        protected void onPostExecute(String result) {
            Log.e("myapp", "doInBackground: "+(2)+result );
        try {
            // an answer that is no number, such as a server's error page, is a problem too
            int isSuccess = result.matches("[0-9]+") ? Integer.parseInt(result) : 0;
            // A reply of 1 means the change worked, so the fields are hidden and the flag cleared.
            // For example, "2" parses to 2 and reports a wrong old password, while "x" becomes 0
            // and reports a general problem.
            if (isSuccess == 1) {
                final MaterialEditText newpassEditText = MainActivityFull.this.findViewById(R.id.newpass);
                final MaterialEditText passEditText = MainActivityFull.this.findViewById(R.id.pass);
                final AVLoadingIndicatorView loading = MainActivityFull.this.findViewById(R.id.loading);
                final Button setNewPass = MainActivityFull.this.findViewById(R.id.setNewPass);
                newpassEditText.setVisibility(View.GONE);
                passEditText.setVisibility(View.GONE);
                setNewPass.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                setNewPassType=false;
                Toast.makeText(MainActivityFull.this, "پسورد شما با موفقیت تغییر یافت", Toast.LENGTH_LONG).show();
            } else {
                // On failure the fields stay visible and setNewPassType stays true, so the next
                // press resubmits edited values without the reveal step.
                final AVLoadingIndicatorView loading = MainActivityFull.this.findViewById(R.id.loading);
                final Button setNewPass = MainActivityFull.this.findViewById(R.id.setNewPass);
                setNewPass.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                if (isSuccess == 2) {

                    Toast.makeText(MainActivityFull.this, "پسورد قدیمی اشتباه وارده شده است", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivityFull.this, "مشکلی در تغییر پسورد به وجود آمد", Toast.LENGTH_LONG).show();
                }

            }
        }catch (Exception e){
        }
        }
    }
    /**
     * Posts the stored user name with a request for liked tracks, then copies each returned track
     * into the local DatabaseHelper store.
     */
    private class GetMyLikedMusics extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // An empty string marks "no reply", which onPostExecute uses both for the login flag
            // and to skip parsing.
            String response1="";
            for (String url : urls) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("getMyLikedMusics", "true"));
                    nameValuePairs.add(new BasicNameValuePair("user", myuser));
                    nameValuePairs.add(new BasicNameValuePair("accesspass", "YOUR_ACCESS_PASS"));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    HttpResponse response = httpclient.execute(httppost);
                    response1 = EntityUtils.toString(response.getEntity());
                    break;
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            return response1;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                SharedPreferences shared = MainActivityFull.this.getSharedPreferences("Prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                // a request that got no answer leaves the sync to the next start
                editor.putBoolean("logedInNow",result.isEmpty());
                editor.apply();
                // Replies shorter than 20 characters, including the empty no-reply value, are not
                // treated as JSON, so nothing is inserted.
                if(result.length()>=20) {

                    JSONObject jObject = new JSONObject(result);
                    // The reply must be an object whose "sounds" array holds entries with string
                    // fields id, title, url and time. The id and time strings are parsed to ints,
                    // and url is relative, so it gets the server base prefixed.
                    JSONArray jArray = jObject.getJSONArray("sounds");
                   // One helper instance serves the whole loop.
                   DatabaseHelper db=new DatabaseHelper(MainActivityFull.this);
                    for (int i = 0; i < jArray.length(); i++) {

                        JSONObject json_data = jArray.getJSONObject(i);
                        // A non-numeric id or time throws and jumps to the catch. Tracks inserted
                        // before that entry stay in the database.
                        int id = Integer.parseInt(json_data.getString("id"));
                        String titr = json_data.getString("title");
                        String url = "http://radio.musicsite.example/radio/" + json_data.getString("url");
                        int time = Integer.parseInt(json_data.getString("time"));

                        Music music=new Music(id,titr,url,time);
                        db.insert(music);

                    }


        }
            } catch (Exception e) {
                // A JSON or number-format failure is shown to the user as the exception's text.
                Toast.makeText(MainActivityFull.this.getApplicationContext(), e + "", Toast.LENGTH_LONG).show();
            }
        }
    }


}
