/*
 * Turns a list of clients into swipeable rows showing name, MAC, IP and a pause switch, with the
 * name colour and icon depending on whether the client is online. The adapter serves as the one
 * touch, click and checked-change listener for every row. Each row, its delete label and its
 * switch carry the bound position as a tag, which is read back when an event is passed to one of
 * three optional callbacks. A row tap counts only if the finger lifts within 5 pixels of where it
 * went down; the start point is kept in two shared fields.
 */
package crop.computer.askey.spiderwifimesh.dashboard.parentalcontrols;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.model.BlkClient;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.model.ClientType;

import java.util.List;

public class SwipeBlkListAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder>
        implements View.OnTouchListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The adapter keeps the caller's list object, so counting and binding always read its current
     * contents.
     */
    private List<Client> blkClients;
    private Context mContext;

    /**
     * The three callbacks stay null until set, and each dispatch checks for null, so an unset
     * callback just skips reporting.
     */
    private OnDeviceItemClickListener mOnDeviceItemClickListener = null;
    private OnDeviceItemClickParentalControlListener mOnDeviceItemParentalControlListener = null;
    private OnDeviceItemSwitchListener mOnDeviceItemSwitchListener = null;
    /**
     * Raw screen coordinates of the latest ACTION_DOWN; one pair serves all rows, because every
     * row shares this adapter as its touch listener.
     */
    private float positionX;
    private float positionY;

    /**
     * Holds the row's child views, found once when the row is inflated, so binding does not search
     * the view tree again.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imgDeviceIcon;
        SwipeLayout swipeLayout;
        TextView txtDeviceName;
        TextView txtDeviceIp;
        TextView txtDeviceMac;
        TextView txtDelete;
        LinearLayout bottomWrapper;
        TextView txtIpLabel;
        TextView txtDot;
        Switch swPause;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.imgDeviceIcon  = (ImageView)itemView.findViewById(R.id.img_device_icon);
            this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            this.txtDeviceName = (TextView) itemView.findViewById(R.id.txt_device_name);
            this.txtDeviceIp = (TextView) itemView.findViewById(R.id.txt_device_ip);
            this.txtDeviceMac = (TextView) itemView.findViewById(R.id.txt_device_mac);
            this.txtDelete = (TextView) itemView.findViewById(R.id.txt_delete);
            this.bottomWrapper = (LinearLayout) itemView.findViewById(R.id.bottom_wrapper);
            this.txtIpLabel = (TextView) itemView.findViewById(R.id.txt_ip_label);
            this.txtDot = (TextView) itemView.findViewById(R.id.txt_dot);
            this.swPause = (Switch) itemView.findViewById(R.id.sw_pause);
        }
    }

    public SwipeBlkListAdapter(Context context, List<Client> clients) {
        this.blkClients = clients;
        this.mContext = context;
    }

    @NonNull
    private RecyclerView.ViewHolder createToggleViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device_toggle, parent, false);
        v.setOnTouchListener(this);
        return new ItemViewHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same layout, and the row root is given this adapter as its
        // touch listener so taps reach onTouch.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device_toggle, parent, false);
        v.setOnTouchListener(this);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns ItemViewHolder.
        onBindItemViewHolder((ItemViewHolder) holder, position);
    }

    private void onBindItemViewHolder(ItemViewHolder holder, int position) {
        Client client = blkClients.get(position);
        bindSwipeLayout(holder ,client);
        bindDeviceInfo(holder, client);
        bindDeviceOnline(holder ,client);
        // Positions are stored as boxed Integers, and the listeners read them back with an Integer
        // cast.
        holder.itemView.setTag(position);
        holder.txtDelete.setTag(position);
        holder.swPause.setTag(position);
        // Clicks on the delete label go to onClick, which reports them to the parental-control
        // callback.
        holder.txtDelete.setOnClickListener(this);
    }

    private void bindDeviceInfo(ItemViewHolder holder, Client client) {
        holder.txtDeviceName.setText(client.getName());
        holder.txtDeviceMac.setText(client.getMac());

        // These are set visible on every bind, so a recycled row always shows the IP group.
        holder.txtDeviceIp.setVisibility(View.VISIBLE);
        holder.txtDot.setVisibility(View.VISIBLE);
        holder.txtIpLabel.setVisibility(View.VISIBLE);
        holder.txtDeviceIp.setText(client.getIp());
        // Detach the listener so rebinding a recycled row does not report a toggle for its previous position
        holder.swPause.setOnCheckedChangeListener(null);
        // The switch shows the inverse of the pause flag: a paused client (blk_pause true) gets a
        // switch that is off.
        holder.swPause.setChecked(!client.blk_pause);
        holder.swPause.setOnCheckedChangeListener(this);
    }

    private void bindSwipeLayout(ItemViewHolder holder, BlkClient client) {
        // Swiping from the right edge reveals bottomWrapper, which lies under the row in LayDown
        // mode.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.bottomWrapper);
        holder.swipeLayout.setRightSwipeEnabled(true);
    }

    private void bindDeviceOnline(ItemViewHolder holder, Client client) {
        // Online clients get the darker gray name and their own icon; offline ones get the lighter
        // gray and the offline icon looked up by client type.
        if(client.isOnline()){
            holder.txtDeviceName.setTextColor(mContext.getResources().getColor(R.color.colorAskeyGrayDark));
            holder.imgDeviceIcon.setImageResource(client.getIcon());
        }else{
            holder.txtDeviceName.setTextColor(mContext.getResources().getColor(R.color.colorAskeyGray));
            holder.imgDeviceIcon.setImageResource(ClientType.getDeviceOffLineIcon(client.getType()));
        }
    }

    @Override
    public int getItemCount() {
        return blkClients.size();
    }

    public void setOnDeviceItemParentalControlListener(final OnDeviceItemClickParentalControlListener listener) {
        this.mOnDeviceItemParentalControlListener = listener;
    }

    public void setOnDeviceItemSwitchListener(final OnDeviceItemSwitchListener listener) {
        this.mOnDeviceItemSwitchListener = listener;
    }

    public void setOnDeviceItemClickListener(final OnDeviceItemClickListener listener) {
        this.mOnDeviceItemClickListener = listener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return position;
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        // Masking the action means pointer-index bits in multi-touch events do not stop the cases
        // from matching.
        final int eventMask = MotionEventCompat.getActionMasked(me);
        switch (eventMask){
            case MotionEvent.ACTION_DOWN:
                positionY = me.getRawY();
                positionX = me.getRawX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture also goes through the distance check, so a cancel near the
                // start point still counts as a tap.
                processItemClickEvent(v, me);
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the swipe layout still gets it and can
        // drag.
        return false;
    }

    private void processItemClickEvent(final View view, MotionEvent me) {
        if(isValidTouch(me)){
            if(mOnDeviceItemClickListener != null){
                mOnDeviceItemClickListener.onDeviceClick(view, (Integer) view.getTag());
            }

            // The row dims to half opacity and is restored 200 ms later on this thread's looper;
            // this feedback shows even if no click callback is set.
            view.setAlpha(0.5f);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setAlpha(1f);
                }
            }, 200);
        }
    }

    /**
     * Straight-line distance between the down and up points must be under 5: down (100,200) and up
     * (103,204) gives exactly 5, so it is not a tap, while up (102,203) gives about 3.6, so it is.
     */
    private boolean isValidTouch(MotionEvent ev) {
        final double deltaX = positionX - ev.getRawX();
        final double deltaY = positionY - ev.getRawY();
        return (Math.hypot(deltaX, deltaY) < 5);
    }

    @Override
    public void onClick(View v) {
        if(mOnDeviceItemParentalControlListener != null){
            mOnDeviceItemParentalControlListener.onDeviceParentalControlClick(v, (Integer) v.getTag());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(mOnDeviceItemSwitchListener != null){
            mOnDeviceItemSwitchListener.onDeviceSwitchChanged(compoundButton, (Integer) compoundButton.getTag(), isChecked);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if(holder instanceof ItemViewHolder){
            recycleItemViewHolder((ItemViewHolder)holder);
        }
    }

    private void recycleItemViewHolder(ItemViewHolder itemViewHolder) {
        // Clearing the icon drops the row's drawable when the row leaves the screen.
        itemViewHolder.imgDeviceIcon.setImageResource(0);
        Runtime.getRuntime().gc();
    }

    /**
     * The position passed to each callback is the one tagged at bind time.
     */
    public interface OnDeviceItemClickListener {
        void onDeviceClick(View view, int position);
    }

    public interface OnDeviceItemClickParentalControlListener {
        void onDeviceParentalControlClick(View view, int position);
    }

    public interface OnDeviceItemSwitchListener {
        void onDeviceSwitchChanged(View view, int position, boolean isChecked);
    }
}
