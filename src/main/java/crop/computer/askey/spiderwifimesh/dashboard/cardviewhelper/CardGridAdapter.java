/*
 * Binds a list of Card objects to grid items in a RecyclerView and passes item clicks to one
 * listener. onCreateViewHolder inflates an item and makes this adapter its click listener.
 * onBindViewHolder copies a card's title, state, device count and icon into the views and stores
 * the Card as the item's tag. onClick reads that tag back and hands the Card to the registered
 * OnCardItemClickListener. The list is kept as given, so a caller that changes it must notify the
 * adapter.
 */
package crop.computer.askey.spiderwifimesh.dashboard.cardviewhelper;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;

import java.util.List;

public class CardGridAdapter extends RecyclerView.Adapter<CardGridAdapter.ViewHolder> implements View.OnClickListener {

    private List<Card> mCardList;

    /**
     * Looks up each child view once per inflated item, so rebinding a recycled item needs no
     * further findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mCardName;
        public TextView mCardState;
        public TextView mCardDeviceNumber;
        public ImageView mCardIcon;
        RelativeLayout mCardLayout;
        public ViewHolder(View v) {
            super(v);
            mCardName = (TextView) v.findViewById(R.id.txt_card_name);
            mCardState = (TextView) v.findViewById(R.id.txt_card_state);
            mCardDeviceNumber = (TextView) v.findViewById(R.id.txt_card_number);
            mCardIcon = (ImageView) v.findViewById(R.id.img_card_icon);
            mCardLayout = (RelativeLayout) v.findViewById(R.id.card_layout);

        }
    }

    public CardGridAdapter(List<Card> cardList) {
        this.mCardList = cardList;
    }

    @Override
    public CardGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_card, parent, false);
        CardGridAdapter.ViewHolder vh = new CardGridAdapter.ViewHolder(v);

        // One listener serves every item. onClick tells items apart by the tag that
        // onBindViewHolder sets.
        v.setOnClickListener(this);

        return vh;
    }

    @Override
    public void onBindViewHolder(CardGridAdapter.ViewHolder holder, int position) {
        Card card = mCardList.get(position);
        // getName returns a string resource id, so this uses the resource overload of setText.
        holder.mCardName.setText(card.getName());
        holder.mCardState.setText(card.getState());
        // The count is shown only when it is positive. For example, 3 shows "3", while 0 hides the
        // view with GONE so it takes no space. Both branches set the visibility because a recycled
        // holder keeps whatever its previous card left.
        if (card.getDeviceNumber() > 0){
            holder.mCardDeviceNumber.setVisibility(View.VISIBLE);
            holder.mCardDeviceNumber.setText(String.valueOf(card.getDeviceNumber()));
        }
        else {
            holder.mCardDeviceNumber.setVisibility(View.GONE);
        }

        holder.mCardLayout.setEnabled(true);
        // Executed cards are drawn selected with white text, and the others unselected with grey.
        // Each branch sets every attribute, so a recycled item never keeps the other look.
        if (card.isExecuted()){
            holder.mCardLayout.setSelected(true);
            holder.mCardState.setText(card.getState());
            holder.mCardState.setTextColor(Color.parseColor("#FFFFFF"));
            holder.mCardName.setTextColor(Color.parseColor("#FFFFFF"));
        }
        else {
            holder.mCardLayout.setSelected(false);
            holder.mCardState.setText(card.getState());
            holder.mCardState.setTextColor(Color.parseColor("#727171"));
            holder.mCardName.setTextColor(Color.parseColor("#727171"));
        }
        holder.mCardIcon.setImageResource(card.getMainIcon());
        // This tag is the object that onClick later passes to the listener.
        holder.itemView.setTag(mCardList.get(position));
    }



    @Override
    public int getItemCount() {
        return mCardList.size();
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive before a listener is set are ignored.
        if (mOnCardItemClickListener != null) {
            mOnCardItemClickListener.onCardClick(view, (Card) view.getTag());
        }
    }

    private OnCardItemClickListener mOnCardItemClickListener = null;

    //define interface
    public interface OnCardItemClickListener {
        void onCardClick(View view, Card data);
    }

    public void setOnCardItemClickListener(OnCardItemClickListener listener) {
        this.mOnCardItemClickListener = listener;
    }

}
