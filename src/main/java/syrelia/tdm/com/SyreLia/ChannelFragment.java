/*
 * Builds each channel page of the home pager from one layout, with the channel's string as its
 * title in a font bundled in the assets. A tap anywhere on the page sets the application's started
 * flag and then opens Lordchannel with the channel id as its "source" extra. Lordchannel reads and
 * clears that flag, so only a fresh tap makes it fetch a new playlist.
 */
package syrelia.tdm.com.SyreLia;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A page of the home pager: one of the app's own radio channels, opened like a row of the
 * other channels' list.
 */
public abstract class ChannelFragment extends Fragment implements View.OnClickListener {
    private final String channelId;
    private final int channelName;

    ChannelFragment(String channelId, int channelName) {
        this.channelId = channelId;
        this.channelName = channelName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel, container, false);
        TextView channelTitle = view.findViewById(R.id.channelTitle);
        channelTitle.setText(channelName);
        channelTitle.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Vazir.ttf"));
        // The whole page is the click target, not only its title.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        ((SyreLia) getActivity().getApplication()).setisStarted(true);
        // The flag is set before the start because Lordchannel checks it in onCreate.
        Intent go = new Intent(getActivity(), Lordchannel.class);
        go.putExtra("source", channelId);
        startActivity(go);
    }
}
