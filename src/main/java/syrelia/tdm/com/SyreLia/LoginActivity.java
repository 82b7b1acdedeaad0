/*
 * When a "user" is already stored, the activity hands straight on to MainActivityFull and
 * finishes; otherwise it shows the form. A tap reads both fields and rejects an empty one with a
 * toast, or else posts them through LoginTask. LoginTask is built after user and pass are set, so
 * its form carries the typed values. Only an answer that parses as JSON with user, name and email
 * is stored, together with logedInNow set to true, before the main screen opens.
 */
package syrelia.tdm.com.SyreLia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * The launcher: signs the user in and stores the "Prefs" values that MainActivityFull reads;
 * a stored user goes straight on to the main screen.
 */
public class LoginActivity extends AppCompatActivity {
    String user;
    String pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSharedPreferences("Prefs", MODE_PRIVATE).getString("user", null) != null) {
            startActivity(new Intent(this, MainActivityFull.class));
            finish();
            // Without this return the form would still be inflated on an activity that is
            // finishing.
            return;
        }
        setContentView(R.layout.activity_login);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                user = ((EditText) findViewById(R.id.loginUser)).getText().toString();
                pass = ((EditText) findViewById(R.id.loginPass)).getText().toString();
                if (user.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "نام کاربری و رمز عبور را وارد کنید", Toast.LENGTH_LONG).show();
                } else {
                    new LoginTask().execute("http://musicsite.example/radio/api.php");
                }
            }
        });
    }

    private class LoginTask extends PostTask {
        LoginTask() {
            // PostTask copies the pairs at construction, so the values read at this tap are the
            // ones that get posted.
            super("login", "true", "user", user, "pass", pass, "accesspass", "YOUR_ACCESS_PASS");
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Any answer that is not a JSON object holding all three strings throws into the
                // catch, which shows only the failure toast and stores nothing. This includes the
                // empty string PostTask returns when the request fails.
                JSONObject json = new JSONObject(result);
                SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
                editor.putString("user", json.getString("user"));
                editor.putString("name", json.getString("name"));
                editor.putString("email", json.getString("email"));
                editor.putBoolean("logedInNow", true);
                // apply updates the in-memory preferences at once, so MainActivityFull reads these
                // values even before the disk write ends.
                editor.apply();
                startActivity(new Intent(LoginActivity.this, MainActivityFull.class));
                finish();
            } catch (Exception e) {
                Toast.makeText(LoginActivity.this, "ورود ناموفق بود: نام کاربری یا رمز عبور را بررسی کنید", Toast.LENGTH_LONG).show();
            }
        }
    }
}
