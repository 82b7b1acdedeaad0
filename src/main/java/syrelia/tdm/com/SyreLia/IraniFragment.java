/*
 * A home pager page that opens the channel with id "3".
 */
package syrelia.tdm.com.SyreLia;

public class IraniFragment extends ChannelFragment {
    public IraniFragment() {
        super("3", R.string.irani_channel);
    }
}
