/*
 * Shows a router-connection instruction screen with a fixed illustration and a subtitle. It loads
 * the image in onCreateView, applies fonts in onActivityCreated and releases the image in
 * onDestroyView, the same order the other setup fragments use.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.ImageLoadHelper;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;

public class ConnectToRouterFragment extends Fragment {
    private ImageView imageView;
    private TextView subtitle;
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        fontChanger.replaceFonts((ViewGroup)this.getView());
        // Works only because onCreateView already set subtitle; the light face is applied after
        // replaceFonts so it is the one that stays.
        TextFontHelper.setSpecialFonts(getActivity().getAssets(),subtitle,"Light");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connected_to_router, container, false);
        imageView = (ImageView) view.findViewById(R.id.img_manual);
        ImageLoadHelper.loadBitmap(getContext(),imageView,getResources(), R.drawable.connect_to_router);
        subtitle = (TextView) view.findViewById(R.id.subtitle);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the drawable and the field so the bitmap can be reclaimed once the view is gone;
        // gc is only a hint to the runtime.
        imageView.setImageResource(0);
        imageView = null;
        Runtime.getRuntime().gc();
    }
}
