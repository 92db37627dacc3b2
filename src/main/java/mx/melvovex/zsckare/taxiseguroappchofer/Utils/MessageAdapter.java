/*
 * Turns a list of ChatMessage items into chat rows, inflating one of two bubble layouts per
 * message and filling its txt_msg text.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mx.melvovex.zsckare.taxiseguroappchofer.Models.ChatMessage;
import mx.melvovex.zsckare.taxiseguroappchofer.R;

public class MessageAdapter extends ArrayAdapter<ChatMessage> {

    public MessageAdapter(Context context, int resource, List<ChatMessage> objects) {
        super(context, resource, objects);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Splitting rows by isMine into the two types counted above makes the ListView recycle a row
     * only into one of the same side, so a convertView never carries the other layout.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).isMine() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage chatMessage = getItem(position);
        // A recycled view already has the right layout for its type, so only its text is set
        // below.
        if (convertView == null) {
            // The client's messages on the left, the driver's on the right
            int layout = chatMessage.isMine() ? R.layout.item_chat_left : R.layout.item_chat_right;
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txt_msg)).setText(chatMessage.getContent());
        return convertView;
    }
}
