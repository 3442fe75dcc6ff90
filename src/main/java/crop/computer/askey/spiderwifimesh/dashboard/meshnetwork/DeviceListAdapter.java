/*
 * RecyclerView adapter that shows one row per Client: an icon, name, IP and MAC, plus optional
 * parental-control and guest Wi-Fi signs. One adapter instance is the click listener for every
 * row. onBindViewHolder stores the row's position as the view tag, and onClick reads it back and
 * passes it to the registered OnDeviceItemClickListener.
 */
package crop.computer.askey.spiderwifimesh.dashboard.meshnetwork;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.model.Client;

import java.util.List;

/**
 * 自定义列表适配器
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * The caller's list, read directly by getItemCount and onBindViewHolder.
     */
    private List<Client> mClients;
    /**
     * Both typefaces stay null when the one-argument constructor is used, and are passed to
     * setTypeface as they are.
     */
    private Typeface deviceTypeface;
    private Typeface ipTypeface;

    private DeviceListAdapter.OnDeviceItemClickListener mOnDeviceItemClickListener = null;

    public DeviceListAdapter(List<Client> clients) {
        this.mClients = clients;
    }

    public DeviceListAdapter(List<Client> clients, Typeface deviceTypeface, Typeface ipTypeface) {
        this.mClients = clients;
        this.deviceTypeface = deviceTypeface;
        this.ipTypeface = ipTypeface;
    }

    /**
     * 创建ViewHolder*/
    @Override
    public DeviceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device, parent, false);
        DeviceListAdapter.ViewHolder vh = new DeviceListAdapter.ViewHolder(v);
        // One shared listener serves all rows, and the clicked row is identified by the tag set at
        // bind time.
        v.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onBindViewHolder(DeviceListAdapter.ViewHolder holder, int position) {
        Client client = mClients.get(position);
        holder.imgDeviceIcon.setImageResource(client.getIcon());

        // Both branches set visibility because row views are recycled. Without the GONE branch, a
        // row could keep the previous client's sign. When the sign shows, it is red if isRedIcon
        // is true and light gray otherwise.
        if(client.isHasBlk()) {
            holder.imgParentalControlSign.setVisibility(View.VISIBLE);
            if(client.isRedIcon())
                holder.imgParentalControlSign.setImageResource(R.drawable.ic_parental_controls_24_red);
            else
                holder.imgParentalControlSign.setImageResource(R.drawable.ic_parental_controls_24_light_gray);
        } else {
            holder.imgParentalControlSign.setVisibility(View.GONE);
        }

        if(client.isGuest()) {
            holder.imgGuestWifiSign.setVisibility(View.VISIBLE);
        } else {
            holder.imgGuestWifiSign.setVisibility(View.GONE);
        }
        holder.txtDeviceName.setText(client.getName());
        holder.txtDeviceIp.setText(client.getIp());
        holder.txtDeviceMac.setText(client.getMac());

        // Reset on every bind so a recycled view reports its current position, not the one it had
        // before.
        holder.itemView.setTag(position);

        holder.txtDeviceName.setTypeface(deviceTypeface);
        holder.txtDeviceMac.setTypeface(ipTypeface);
        holder.txtDeviceIp.setTypeface(ipTypeface);
    }

    @Override
    public int getItemCount() {
        return mClients.size();
    }

    @Override
    public void onClick(View view) {
        if (mOnDeviceItemClickListener != null) {
            // The tag is an Integer boxed at bind time and unboxed here. Clicks made before a
            // listener is set are ignored.
            mOnDeviceItemClickListener.onDeviceClick(view,(Integer) view.getTag());
        }
    }

    public void setOnDeviceItemClickListener(DeviceListAdapter.OnDeviceItemClickListener listener) {
        this.mOnDeviceItemClickListener = listener;
    }

    /**
     * 自定义的ViewHolder，持有每个Item的的所有界面元素 */
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder, so binding does not repeat findViewById.
         */
        ImageView imgDeviceIcon;
        ImageView imgParentalControlSign;
        ImageView imgGuestWifiSign;
        TextView txtDeviceName;
        TextView txtDeviceIp;
        TextView txtDeviceMac;

        ViewHolder(View itemView) {
            super(itemView);
            imgDeviceIcon = (ImageView) itemView.findViewById(R.id.img_device_icon);
            imgParentalControlSign = (ImageView) itemView.findViewById(R.id.img_sing_parental_controls);
            imgGuestWifiSign = (ImageView) itemView.findViewById(R.id.img_sign_guest_wifi);
            txtDeviceName = (TextView) itemView.findViewById(R.id.txt_device_name);
            txtDeviceIp = (TextView) itemView.findViewById(R.id.txt_device_ip);
            txtDeviceMac = (TextView) itemView.findViewById(R.id.txt_device_mac);
        }
    }

    /**
     * Receives the clicked row view and its adapter position.
     */
    public interface OnDeviceItemClickListener {
        void onDeviceClick(View view, int position);
    }
}
