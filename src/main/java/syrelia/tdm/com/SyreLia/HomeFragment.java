/*
 * Builds the home screen: a three-page pager of music categories with matching tab buttons, a
 * bottom bar whose height follows the screen, and a sliding panel that lists other channels
 * fetched from a server. Tab clicks move the pager and pager swipes recolor the tabs, so both
 * paths use the same index-to-tab mapping. Whether the channels panel is open is stored on the
 * SyreLia application object, and onClick reads it to choose between showing and hiding the panel.
 * Showing the panel starts GetChannelListTask, whose result is handled on the UI thread and fills
 * three parallel lists that back the list adapter and its click handler.
 */
package syrelia.tdm.com.SyreLia;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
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

public class HomeFragment extends Fragment implements View.OnClickListener {
    View view;
    LinearLayout other_channels, other_channelsPage, tabs, my_profile, bottom_tabs, liked_musics;
    ListView otherChannelList;
    LinearLayout irani, bikalam, khareji;
    PagerAdapter mPagerAdapter;
    ViewPager pager;
    AVLoadingIndicatorView otherChannelsLoading;
    /**
     * These lists are filled together in onPostExecute, so index i in each one refers to the same
     * channel: the adapter shows channelUser, getView adds channelName, and a click sends
     * channelUserId.
     */
    ArrayList<String>  channelUserId,channelUser, channelName;
    ArrayAdapter<String> channelAdapter;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_home, container, false);
        // One Typeface is loaded here and applied to the six tab and bottom-bar labels below.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Vazir.ttf");
        TextView irani_tab_text = view.findViewById(R.id.irani_tab_text);
        TextView bikalam_tab_text = view.findViewById(R.id.bikalam_tab_text);
        TextView khareji_tab_text = view.findViewById(R.id.khareji_tab_text);
        TextView my_profile_text = view.findViewById(R.id.my_profile_text);
        TextView liked_musics_text = view.findViewById(R.id.liked_musics_text);
        TextView other_channels_text = view.findViewById(R.id.other_channels_text);
        other_channelsPage = view.findViewById(R.id.other_channelsPage);
        otherChannelList = view.findViewById(R.id.otherChannelList);
        otherChannelsLoading = view.findViewById(R.id.otherChannelsLoading);

        irani_tab_text.setTypeface(font);
        bikalam_tab_text.setTypeface(font);
        khareji_tab_text.setTypeface(font);
        my_profile_text.setTypeface(font);
        liked_musics_text.setTypeface(font);
        other_channels_text.setTypeface(font);
        bottom_tabs = view.findViewById(R.id.bottom_tabs);

        // The bottom bar takes one eleventh of the display height in pixels, using integer
        // division: a 1920 px tall screen gives 174 px.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;

        ViewGroup.LayoutParams paramsbottom_tabs = bottom_tabs.getLayoutParams();
        paramsbottom_tabs.height = height / 11;
        bottom_tabs.setLayoutParams(paramsbottom_tabs);

        my_profile = view.findViewById(R.id.my_profile);
        my_profile.setOnClickListener(this);
        liked_musics = view.findViewById(R.id.liked_musics);
        liked_musics.setOnClickListener(this);
        other_channels = view.findViewById(R.id.other_channels);
        other_channels.setOnClickListener(this);
        tabs = view.findViewById(R.id.tabs);

        irani = view.findViewById(R.id.irani);
        irani.setOnClickListener(this);
        bikalam = view.findViewById(R.id.bikalam);
        bikalam.setOnClickListener(this);
        khareji = view.findViewById(R.id.khareji);
        khareji.setOnClickListener(this);

        // The order of this list fixes the page indices used throughout the class: 0 is
        // KharejiFragment, 1 is BikalamFragment and 2 is IraniFragment, matching the cases in
        // onPageSelected and onClick.
        List<Fragment> fragments = new Vector<>();
        fragments.add(Fragment.instantiate(getActivity(), KharejiFragment.class.getName()));
        fragments.add(Fragment.instantiate(getActivity(), BikalamFragment.class.getName()));
        fragments.add(Fragment.instantiate(getActivity(), IraniFragment.class.getName()));

        mPagerAdapter = new PagerAdapter(getActivity().getSupportFragmentManager(), fragments);

        pager = view.findViewById(R.id.view_pager);
        pager.setOffscreenPageLimit(0);
        pager.setAdapter(mPagerAdapter);
        // The pager opens on the middle page. The change listener is attached only after this
        // call, so this first selection does not reach onPageSelected, and no tab background is
        // set in code for the starting page.
        pager.setCurrentItem(1, true);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                if (i == 0) {
                    irani.setBackgroundResource(R.drawable.tabs);
                    bikalam.setBackgroundResource(R.drawable.tabs);
                    khareji.setBackgroundResource(R.drawable.tab_selected);
                }
                if (i == 1) {
                    irani.setBackgroundResource(R.drawable.tabs);
                    bikalam.setBackgroundResource(R.drawable.tab_selected);
                    khareji.setBackgroundResource(R.drawable.tabs);
                }
                if (i == 2) {
                    irani.setBackgroundResource(R.drawable.tab_selected);
                    bikalam.setBackgroundResource(R.drawable.tabs);
                    khareji.setBackgroundResource(R.drawable.tabs);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        return view;
    }

    @Override
    public void onClick(View view) {

        // Each tab case moves the pager and also sets the backgrounds directly; when the page
        // actually changes, onPageSelected sets the same backgrounds again, so both mappings must
        // be edited together.
        switch (view.getId()) {

            case R.id.khareji:
                pager.setCurrentItem(0, true);
                irani.setBackgroundResource(R.drawable.tabs);
                bikalam.setBackgroundResource(R.drawable.tabs);
                khareji.setBackgroundResource(R.drawable.tab_selected);
                break;

            case R.id.bikalam:
                pager.setCurrentItem(1, true);
                irani.setBackgroundResource(R.drawable.tabs);
                bikalam.setBackgroundResource(R.drawable.tab_selected);
                khareji.setBackgroundResource(R.drawable.tabs);
                break;

            case R.id.irani:
                pager.setCurrentItem(2, true);
                irani.setBackgroundResource(R.drawable.tab_selected);
                bikalam.setBackgroundResource(R.drawable.tabs);
                khareji.setBackgroundResource(R.drawable.tabs);
                break;

            case R.id.other_channels:
                // The open flag lives on the application object and is written only by
                // showOtherChannels and hideOtherChannels, so this click toggles between them.
                if(((SyreLia) getActivity().getApplication()).getisOtherChannelUp())
                    hideOtherChannels();
                else
                    showOtherChannels();
                break;

            case R.id.liked_musics:
                Intent go = new Intent(getActivity(), Mymusics.class);
                // Mymusics receives the number 1000 as a String extra named source.
                go.putExtra("source", String.valueOf(1000));
                startActivity(go);
                break;

            case R.id.my_profile:
                ((MainActivityFull)getActivity()).profile(true);
                break;
        }
    }

    /**
     * Marks the panel open, highlights the button, shows the spinner and slides the panel up over
     * two seconds, then starts a new fetch, so every opening downloads the channel list again.
     */
    void showOtherChannels() {
        otherChannelsLoading.setVisibility(View.VISIBLE);
        ((SyreLia) getActivity().getApplication()).setisOtherChannelUp(true);
        other_channels.setBackgroundResource(R.color.bottomTabSelected);
        other_channelsPage.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.SlideInUp).duration(2000).playOn(other_channelsPage);

        new GetChannelListTask().execute("http://musicapi.example/radio/api.php");
    }

    /**
     * The open flag and the button highlight are cleared at once, but the panel is set to GONE
     * only when the one-second slide-out ends, so it stays visible while the animation runs.
     */
    void hideOtherChannels() {
        ((SyreLia) getActivity().getApplication()).setisOtherChannelUp(false);
        other_channels.setBackgroundResource(0);
        YoYo.with(Techniques.SlideOutDown).duration(1000).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                other_channelsPage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).playOn(other_channelsPage);
    }

    /**
     * Posts the form to each given URL in turn until one request completes, then parses the reply
     * on the UI thread in onPostExecute.
     */
    private class GetChannelListTask extends AsyncTask<String, Void, String>
    {
        protected String doInBackground(String... urls)
        {
            // This two-character default is what remains if every request throws; it fails the
            // length check in onPostExecute, which sends it to the branch that hides the panel.
            String response = "ok";
            for(String url : urls)
            {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);
                try {

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("otherChannelList", "true"));
                    nameValuePairs.add(new BasicNameValuePair("accesspass", "ACCESS_PASS_PLACEHOLDER"));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    // Execute HTTP Post Request
                    HttpResponse httpResponse = httpclient.execute(httppost);
                    HttpEntity entity = httpResponse.getEntity();
                    response = EntityUtils.toString(entity);
                    // The loop stops at the first URL whose request returns; if a request throws,
                    // the exception is printed and the next URL is tried.
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        protected void onPostExecute(String result)
        {
            try{
                // Replies of ten characters or fewer count as having no channels, so the default
                // ok (2 characters) goes to the else branch. Any longer text is parsed as a JSON
                // object holding a channels array, and a parse failure falls into the catch, which
                // only logs.
                if(result.length() > 10)
                {
                    otherChannelsLoading.setVisibility(View.GONE);
                    JSONObject jsono = new JSONObject(result);
                    JSONArray jArray = jsono.getJSONArray("channels");

                    // Fresh lists replace the previous ones on every fetch, so the adapter and
                    // click listener built below see only the channels from this reply.
                    channelUserId = new ArrayList<>();
                    channelUser = new ArrayList<>();
                    channelName = new ArrayList<>();

                    for(int i=0; i < jArray.length(); i++)
                    {
                        JSONObject json_data = jArray.getJSONObject(i);
                        // Every entry needs userID, user and name strings; getString throws on a
                        // missing key, which abandons the whole list in the catch.
                        channelUserId.add(json_data.getString("userID"));
                        channelUser.add(json_data.getString("user"));
                        channelName.add(json_data.getString("name"));
                    }

                    // Rows are inflated from channel_list. super.getView writes the channelUser
                    // item into the channelName view, and this override puts the channelName item
                    // at the same position into authorName.
                    channelAdapter = new ArrayAdapter<String>(getContext(), R.layout.channel_list, R.id.channelName, channelUser)
                    {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);

                            TextView channelNameText = view.findViewById(R.id.channelName);
                            TextView authorNameText = view.findViewById(R.id.authorName);
                            TextView preAuthorNameText = view.findViewById(R.id.preAuthorName);

                            authorNameText.setText(channelName.get(position));

                            // The light font is loaded from assets again every time a row is
                            // bound.
                            Typeface channelFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/Vazir-Light.ttf");
                            channelNameText.setTypeface(channelFace);
                            authorNameText.setTypeface(channelFace);
                            preAuthorNameText.setTypeface(channelFace);
                            return view;
                        }
                    };

                    otherChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            ((SyreLia) getActivity().getApplication()).setisStarted(true);

                            Intent go = new Intent(getActivity(), Lordchannel.class);
                            // The userID at the clicked position is passed to Lordchannel as the
                            // source extra.
                            go.putExtra("source", channelUserId.get(position));
                            startActivity(go);
                        }
                    });

                    otherChannelList.setAdapter(channelAdapter);
                    channelAdapter.notifyDataSetChanged();
                }
                else
                {
                    // With no usable reply the panel is hidden at once, without the slide-out
                    // animation used by hideOtherChannels.
                    other_channelsPage.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "در حال حاضر کانالی موجود نیست", Toast.LENGTH_LONG).show();
                }
            }

            catch (Exception e)
            {
                Log.e("myapp","onPostExecute: "+e.toString());
            }

        }
    }
}
