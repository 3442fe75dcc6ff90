/*
 * Feeds a RecyclerView from a mixed list of Client entries, drawing ClientHeader entries as title
 * rows and every other entry as a swipe-layout device row. getItemViewType checks each entry's
 * runtime class, onCreateViewHolder inflates the matching layout, and onBindViewHolder picks the
 * bind path from the holder's class to fill text, icons and badges. Device rows carry their list
 * position as a view tag. The adapter is itself the touch listener that turns a short down/up pair
 * into a device click, and the click listener for each row's parental-controls button. Touch-down
 * coordinates live in shared fields between events, so only one touch is tracked at a time.
 */
package crop.computer.askey.spiderwifimesh.dashboard;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;
import crop.computer.askey.spiderwifimesh.dashboard.model.ClientType;

import java.util.List;

public class SwipeDeviceListAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> implements View.OnTouchListener,View.OnClickListener {

    /**
     * View-type codes passed from getItemViewType to onCreateViewHolder; any value other than
     * ITEM_TYPE yields a header holder.
     */
    private static final int HEADER_TYPE = 0;
    private static final int ITEM_TYPE = 1;

    /**
     * The caller's list is kept by reference, so indexes in it are the adapter positions that get
     * stored as row tags.
     */
    private List<Client> mClient;
    private Context mContext;
    private OnDeviceItemClickListener mOnDeviceItemClickListener = null;
    private OnDeviceItemClickParentalControlListener mOnDeviceItemParentalControlListener = null;
    /**
     * Applied to the device name and to the MAC and IP texts; both stay null unless the
     * four-argument constructor is used.
     */
    private Typeface deviceTypeface, ipTypeface;

    /**
     * Raw screen coordinates of the latest ACTION_DOWN, compared with the ACTION_UP point in
     * isValidTouch.
     */
    private float positionX;
    private float positionY;

    public SwipeDeviceListAdapter(Context mContext, List<Client> client) {
        super();
        this.mClient = client;
        this.mContext = mContext;
    }

    public SwipeDeviceListAdapter(Context mContext, List<Client> client, Typeface deviceTypeface, Typeface ipTypeface) {
        super();
        this.mClient = client;
        this.mContext = mContext;
        this.deviceTypeface = deviceTypeface;
        this.ipTypeface = ipTypeface;
    }

    /**
     * This constructor leaves mContext null, while device rows read their text colors through
     * mContext, so binding a device row needs one of the other constructors.
     */
    public SwipeDeviceListAdapter(List<Client> client) {
        this.mClient = client;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every code except ITEM_TYPE, in practice HEADER_TYPE, gets the header layout.
        return viewType == ITEM_TYPE? createItemViewHolder(parent):createHeaderViewHolder(parent);
    }

    @NonNull
    private RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        // Header rows get no touch listener, so they never report device clicks.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_header, parent, false);
        return new HeaderViewHolder(itemView);
    }

    @NonNull
    private RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_device_swipe, parent, false);
        // Each device row routes raw touches to this adapter, which detects taps itself instead of
        // relying on click events.
        itemView.setOnTouchListener(this);
        return new ItemViewHolder(itemView);
    }

    @NonNull
    private RecyclerView.ViewHolder createNoBlkViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_device_swipe, parent, false);
        itemView.setOnTouchListener(this);
        return new ItemViewHolder(itemView);
    }

    @NonNull
    private RecyclerView.ViewHolder createToggleViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_device_toggle, parent, false);
        itemView.setOnTouchListener(this);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class, not the view type, chooses the bind path; for a header holder the
        // entry at that position must be a ClientHeader, or the cast in onBindHeaderViewHolder
        // fails.
        if (holder instanceof ItemViewHolder)
            onBindItemViewHolder((ItemViewHolder)holder, position);
        else
            onBindHeaderViewHolder((HeaderViewHolder)holder, position);
    }

    private void onBindItemViewHolder(ItemViewHolder holder, int position) {
        Client mDevice = mClient.get(position);
        printDeviceInfoLog(mDevice);
        // The swipe layout is set up on every bind, before the text, colors and badges are filled
        // in.
        bindSwipeLayout(holder, mDevice);
        bindDeviceInfo(holder, mDevice);
        bindDeviceOnline(holder, mDevice);
        bindSigns(holder, mDevice);
        // Both tags hold the adapter position and are read back as int in processItemClickEvent
        // and onClick; rewriting them on every bind makes a reused view report its new position.
        holder.itemView.setTag(position);
        holder.btnParentalControls.setTag(position);
        holder.btnParentalControls.setOnClickListener(this);
    }

    private void bindSigns(ItemViewHolder holder, Client mDevice) {
        bindParentalControlsSign(holder, mDevice);
        bindGuestSign(holder, mDevice);
    }

    private void printDeviceInfoLog(Client mDevice) {
        Log.e("SwipeDeviceListAdapter", "DEVICE MAC :" +mDevice.getMac());
        Log.e("SwipeDeviceListAdapter", "DEVICE hasParentalControl :" +mDevice.isHasBlk() );
    }

    private void bindDeviceOnline(ItemViewHolder holder, Client mDevice) {
        // Online rows get the darker gray and the device's own icon; offline rows get the lighter
        // gray and an icon looked up from the device type.
        if(mDevice.isOnline()) {
            holder.txtDeviceName.setTextColor(mContext.getResources().getColor(R.color.colorAskeyGrayDark));
            holder.imgDeviceIcon.setImageResource(mDevice.getIcon());
        }
        else {
            holder.txtDeviceName.setTextColor(mContext.getResources().getColor(R.color.colorAskeyGray));
            holder.imgDeviceIcon.setImageResource(ClientType.getDeviceOffLineIcon(mDevice.getType()));
        }
    }

    private void bindGuestSign(ItemViewHolder holder, Client mDevice) {
        // Visibility is set in both branches, so a reused holder never keeps the badge state of
        // the row it showed before.
        if(mDevice.isGuest()) {
            holder.imgGuestWifiSign.setImageResource(R.drawable.ic_sign_guest_wifi);
            holder.imgGuestWifiSign.setVisibility(View.VISIBLE);
        } else {
            holder.imgGuestWifiSign.setVisibility(View.GONE);
        }
    }

    private void bindParentalControlsSign(ItemViewHolder holder, Client mDevice) {
        // The badge appears only when isHasBlk is true; isRedIcon then picks the red drawable over
        // the light gray one.
        if(mDevice.isHasBlk()) {
            if(mDevice.isRedIcon()) {
                holder.imgParentalControlSign.setImageResource(R.drawable.ic_parental_controls_24_red);
                holder.imgParentalControlSign.setVisibility(View.VISIBLE);
            } else {
                holder.imgParentalControlSign.setImageResource(R.drawable.ic_parental_controls_24_light_gray);
                holder.imgParentalControlSign.setVisibility(View.VISIBLE);
            }
        } else {
            holder.imgParentalControlSign.setVisibility(View.GONE);
        }
    }

    private void bindDeviceInfo(ItemViewHolder holder, Client mDevice) {
        holder.txtDeviceName.setText(mDevice.getName());
        holder.txtDeviceMac.setText(mDevice.getMac());
        // IP, dot and label are forced visible on every bind, whatever state a reused view was
        // left in.
        holder.txtDeviceIp.setVisibility(View.VISIBLE);
        holder.txtDot.setVisibility(View.VISIBLE);
        holder.txtIpLabel.setVisibility(View.VISIBLE);
        holder.txtDeviceIp.setText(mDevice.getIp());
        holder.txtDeviceName.setTypeface(deviceTypeface);
        holder.txtDeviceMac.setTypeface(ipTypeface);
        holder.txtDeviceIp.setTypeface(ipTypeface);
    }

    private void bindSwipeLayout(ItemViewHolder holder, Client mDevice) {
        // Places the bottom wrapper under the row on the right edge, then turns right swiping off.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.bottomWrapper);
        holder.swipeLayout.setRightSwipeEnabled(false);
    }

    private void onBindHeaderViewHolder(HeaderViewHolder headerViewHolder,int position) {
        // Safe to cast only because getItemViewType sent this position to a header holder after
        // seeing a ClientHeader here.
        ClientHeader mDeviceHeader = (ClientHeader) mClient.get(position);
        headerViewHolder.txtTitle.setText(mDeviceHeader.getName());
    }

    @Override
    public int getItemCount() {
        return mClient.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A ClientHeader entry is a header; every other Client, including null, is a device row.
        return isDeviceHeader(position)? HEADER_TYPE:ITEM_TYPE;
    }

    private boolean isDeviceHeader(int position) {
        return mClient.get(position) instanceof ClientHeader;
    }

    public void setOnDeviceItemParentalControlListener(OnDeviceItemClickParentalControlListener listener) { this.mOnDeviceItemParentalControlListener = listener; }

    public void setOnDeviceItemClickListener(OnDeviceItemClickListener listener)
    {
        this.mOnDeviceItemClickListener = listener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return position;
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        // The masked action drops pointer-index bits, so the switch sees plain DOWN, UP and CANCEL
        // codes.
        int eventMask = MotionEventCompat.getActionMasked(me);
        switch (eventMask) {
            case MotionEvent.ACTION_DOWN:
                positionY = me.getRawY();
                positionX = me.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                processItemClickEvent(v, me);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch is never a tap.
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the row's child views and the swipe
        // layout still receive it.
        return false;
    }

    private void processItemClickEvent(final View view, MotionEvent me) {
        if (isValidTouch(me)) {
            if (mOnDeviceItemClickListener != null)
                mOnDeviceItemClickListener.onDeviceClick(view, (int)view.getTag());
            view.setAlpha(0.5f);
            // A Handler built on the touch thread, which is the UI thread, restores full opacity
            // 200 ms after the tap.
            Handler handleView = new Handler();
            handleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setAlpha(1.0f);
                }
            }, 200);
        }
    }

    private boolean isValidTouch(MotionEvent ev) {
        double positionVariationX = positionX - ev.getRawX();
        double positionVariationY = positionY - ev.getRawY();
        // The tap counts only if the finger moved less than 5 pixels: down at (100,200) and up at
        // (103,204) gives exactly 5, so no click, while up at (103,203) gives about 4.24, so it
        // counts.
        return Math.hypot(positionVariationX, positionVariationY) < 5;
    }

    @Override
    public void onClick(View view) {
        // Only the parental-controls button has this listener, and its tag is the row's position.
        if(mOnDeviceItemParentalControlListener != null)
            mOnDeviceItemParentalControlListener.onDeviceParentalControlClick(view, (int) view.getTag());
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if(holder instanceof ItemViewHolder)
            recycleItemViewHolder((ItemViewHolder)holder);
    }

    private void recycleItemViewHolder(ItemViewHolder itemViewHolder) {
        // Clearing the three images on recycle drops the drawables of rows that have left the
        // screen.
        itemViewHolder.imgDeviceIcon.setImageResource(0);
        itemViewHolder.imgParentalControlSign.setImageResource(0);
        itemViewHolder.imgGuestWifiSign.setImageResource(0);
        Runtime.getRuntime().gc();
    }

    /**
     * Callback for a tap on a device row, given the row view and its adapter position.
     */
    public interface OnDeviceItemClickListener {
        void onDeviceClick(View view, int position);
    }

    /**
     * Callback for the parental-controls button of a device row, given the button and the row's
     * adapter position.
     */
    public interface OnDeviceItemClickParentalControlListener {
        void onDeviceParentalControlClick(View view, int position);
    }

    /**
     * Holds the title view of a header row.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        HeaderViewHolder(View itemView) {
            super(itemView);
            txtTitle = (TextView) itemView.findViewById(R.id.txt_title);
        }
    }

    /**
     * Holds every child view of a device row that the bind methods update.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imgDeviceIcon;
        SwipeLayout swipeLayout;
        TextView txtDeviceName;
        TextView txtDeviceIp;
        TextView txtDeviceMac;
        ImageButton btnParentalControls;
        LinearLayout bottomWrapper;
        ImageView imgParentalControlSign;
        ImageView imgGuestWifiSign;
        TextView txtIpLabel;
        TextView txtDot;

        /**
         * Each child view is looked up once per holder, so binding never has to search the layout
         * again.
         */
        ItemViewHolder(View itemView) {
            super(itemView);
            imgDeviceIcon = (ImageView) itemView.findViewById(R.id.img_device_icon);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe_layout);
            txtDeviceName = (TextView) itemView.findViewById(R.id.txt_device_name);
            txtDeviceIp = (TextView) itemView.findViewById(R.id.txt_device_ip);
            txtDeviceMac = (TextView) itemView.findViewById(R.id.txt_device_mac);
            btnParentalControls = (ImageButton) itemView.findViewById(R.id.btn_parental_controls);
            bottomWrapper = (LinearLayout) itemView.findViewById(R.id.bottom_wrapper);
            imgParentalControlSign = (ImageView) itemView.findViewById(R.id.img_sing_parental_controls);
            imgGuestWifiSign = (ImageView) itemView.findViewById(R.id.img_sign_guest_wifi);
            txtIpLabel = (TextView) itemView.findViewById(R.id.txt_ip_label);
            txtDot = (TextView) itemView.findViewById(R.id.txt_dot);
        }
    }
}
