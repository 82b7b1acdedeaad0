/*
 * A home pager page that opens the channel with id "1".
 */
package syrelia.tdm.com.SyreLia;

public class KharejiFragment extends ChannelFragment {
    public KharejiFragment() {
        super("1", R.string.khareji_channel);
    }
}
