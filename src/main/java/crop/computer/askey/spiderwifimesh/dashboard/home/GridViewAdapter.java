/*
 * Supplies grid cells for a list of devices. Each cell shows a network name cut from the device's
 * display name, plus a delete icon. The caller passes in the list, which the adapter keeps by
 * reference, and may register two listeners. getView wires each cell so that tapping the cell
 * reports its device to the selection listener, and picking an item from the icon's popup menu
 * reports it to the delete listener. Devices are looked up by position when clicked, not when the
 * cell is bound.
 */
package crop.computer.askey.spiderwifimesh.dashboard.home;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.melreza.sdk.device.response.UserIoTDevice;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {

    private Application application;
    private Context context;
    private List<UserIoTDevice> iotDevicesList;
    /**
     * This field is static, so every adapter shares one inflater, and each constructor replaces it
     * with one built from its own context.
     */
    private static LayoutInflater thisInflater = null;
    private OnDeleteNetworkClickedListener mOnDeleteNetworkClickedListener;
    private OnNetworkSelectedListener mOnNetworkSelectedListener;

    public interface OnDeleteNetworkClickedListener {
        public void OnDeleteNetworkClicked(UserIoTDevice device);
    }

    public void setOnDeleteNetworkListener(OnDeleteNetworkClickedListener listener) {
        this.mOnDeleteNetworkClickedListener = listener;
    }

    public interface OnNetworkSelectedListener {
        public void OnNetworkSelected(UserIoTDevice device);
    }

    public void setOnNetworkSelectedListener(OnNetworkSelectedListener listener) {
        this.mOnNetworkSelectedListener = listener;
    }

    public GridViewAdapter(Application application, Context mContext, List<UserIoTDevice> devices) {
        this.application = application;
        iotDevicesList = devices;
        context = mContext;
        thisInflater = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        return iotDevicesList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the device, so callers read the device from the list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and convertView is not reused; the holder only
        // groups the view lookups for this call.
        Holder holder = new Holder();
        View rowView = thisInflater.inflate(R.layout.grid_item, parent, false);

        holder.txtName = (TextView) rowView.findViewById(R.id.txt_grpName);
        holder.imgDelete = (ImageView) rowView.findViewById(R.id.img_delete);

        String networkName = getNetworkName(position);
        holder.txtName.setText(networkName);

        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_gride_view, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Any item in the popup menu triggers the delete callback, whichever one
                        // was chosen; returning false reports the click as not consumed.
                        if (mOnDeleteNetworkClickedListener != null) {

                            // position was captured when the cell was bound; if the list changed
                            // since then, this reads whatever device now sits at that index.
                            UserIoTDevice device = iotDevicesList.get(position);

                            mOnDeleteNetworkClickedListener.OnDeleteNetworkClicked(device);
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnNetworkSelectedListener != null) {

                    UserIoTDevice device = iotDevicesList.get(position);
                    mOnNetworkSelectedListener.OnNetworkSelected(device);
                }
            }
        });

        return rowView;
    }

    @NonNull
    private String getNetworkName(int position) {
        // Keeps the text after the first underscore, so "home_Living_Room" gives "Living_Room".
        // For a name with no underscore, indexOf returns -1, the start becomes 0, and the whole
        // name is kept.
        String displayName = iotDevicesList.get(position).getDisplayname();
        int firstIndex = displayName.indexOf("_") + 1;
        String networkName = displayName.substring(firstIndex);
        LOG.d("GridViewAdapter", "networkName :" + networkName);
        return networkName;
    }

    public class Holder {
        TextView txtName;
        ImageView imgDelete;
    }
}
