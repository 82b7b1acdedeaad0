/*
 * The list is loaded once, in onCreate, so row positions follow the getMusicList order, and that
 * position is what gets sent. While nothing is known to be playing, a tap starts LikedMusicService
 * with the position as "source". Once a play report has come in, a tap broadcasts the position as
 * "selectMusic" instead. Each "broadcastName" intent with "mymusicId" stores the playing position
 * and its seconds, then redraws. The goDl request sent last asks a running service to report, so
 * the playing row is marked again on reopening.
 */
package syrelia.tdm.com.SyreLia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import classes.Music;

import java.util.ArrayList;

/**
 * The liked musics stored by the sign-in's sync: a tap plays a row through LikedMusicService,
 * and the row that the service plays is marked with its seconds left.
 */
public class Mymusics extends AppCompatActivity {
    ArrayList<Music> musics;
    ArrayList<String> musicNames = new ArrayList<>();
    ArrayAdapter<String> musicAdapter;
    BroadcastReceiver musicReceiver;
    /**
     * Position of the row the service reports as playing, and -1 until a report arrives; it also
     * decides whether a tap starts the service or selects a row.
     */
    int playing = -1;
    /**
     * Seconds shown on the playing row, as last reported under "musictime".
     */
    int musictime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymusics);
        musics = new DatabaseHelper(this).getMusicList();
        for (Music music : musics) {
            musicNames.add(music.name);
        }
        musicAdapter = new ArrayAdapter<String>(this, R.layout.music_row, R.id.musicName, musicNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView musicTimeText = view.findViewById(R.id.musicTime);
                // Only the playing row shows its seconds. For example, with playing 1 and
                // musictime 25, row 1 shows 25 and every other row shows an empty time.
                musicTimeText.setText(position == playing ? "" + musictime : "");
                // Resource 0 clears the background, which is needed because convertView may be a
                // recycled row that was marked before.
                view.setBackgroundResource(position == playing ? R.color.bottomTabSelected : 0);
                return view;
            }
        };
        ListView musicList = findViewById(R.id.musicList);
        musicList.setAdapter(musicAdapter);
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (playing >= 0) {
                    Intent select = new Intent("broadcastDownloadrRequest");
                    select.putExtra("selectMusic", position);
                    sendBroadcast(select);
                } else {
                    Intent go = new Intent(Mymusics.this, LikedMusicService.class);
                    go.putExtra("source", position);
                    startService(go);
                }
            }
        });

        musicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("mymusicId")) {
                    playing = intent.getIntExtra("mymusicId", -1);
                    musictime = intent.getIntExtra("musictime", 0);
                    musicAdapter.notifyDataSetChanged();
                }
            }
        };
        // Registered before the request below is sent, so the service's reply is caught.
        registerReceiver(musicReceiver, new IntentFilter("broadcastName"));
        Intent request = new Intent("broadcastDownloadrRequest");
        request.putExtra("goDl", 1);
        sendBroadcast(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate.
        unregisterReceiver(musicReceiver);
    }
}
