/*
 * Shows a suggestion screen with one image and a subtitle. onCreateView inflates the layout, loads
 * the drawable into the image view and keeps references to both views. onActivityCreated then
 * applies the fonts, once the view hierarchy exists. onDestroyView clears the image and drops its
 * reference so the bitmap can be reclaimed.
 */
package crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment;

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

public class WorkBetterSuggestionFragment extends Fragment {

  private ImageView img;
  private TextView subtitle;

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    TextFontHelper fontChanger = new TextFontHelper(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
    fontChanger.replaceFonts((ViewGroup)getView());
    // subtitle was set in onCreateView, which runs before onActivityCreated, so it is non-null
    // here; this call comes after the blanket replaceFonts pass, so that pass does not override
    // it.
    TextFontHelper.setSpecialFonts(getActivity().getAssets(), subtitle, "Light");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_avoidance_suggestion, container, false);
    img = (ImageView)view.findViewById(R.id.img_manual);
    ImageLoadHelper.loadBitmap(getContext(), img, getResources(), R.drawable.work_better_suggestion);
    subtitle = (TextView)view.findViewById(R.id.subtitle);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Resource id 0 tells ImageView to show no drawable, releasing its hold on the loaded bitmap
    // before the field is nulled.
    img.setImageResource(0);
    img = null;
    Runtime.getRuntime().gc();
  }
}
