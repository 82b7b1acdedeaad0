/*
 * A home pager page that opens the channel with id "2".
 */
package syrelia.tdm.com.SyreLia;

public class BikalamFragment extends ChannelFragment {
    public BikalamFragment() {
        super("2", R.string.bikalam_channel);
    }
}
