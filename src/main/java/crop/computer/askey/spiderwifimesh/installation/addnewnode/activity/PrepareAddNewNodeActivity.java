/*
 * Walks the user through five preparation pages before another mesh node is added, one fragment
 * per page, in order 0 to 4. The bottom button moves forward a page, and on the last page it opens
 * MeshNodeScanActivity with IS_FIRST_NODE set to false. The toolbar navigation icon and the back
 * key move back a page, or close the activity on the first page. currentPage is the one piece of
 * shared state. Each move updates it before goToPage runs, because the toolbar title and button
 * text are chosen from it rather than from the index argument.
 */
package crop.computer.askey.spiderwifimesh.installation.addnewnode.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.installation.MeshNodeScanActivity;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment.PlacementSuggestionFragment;
import crop.computer.askey.spiderwifimesh.installation.addnewnode.fragment.WorkBetterSuggestionFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.BasicInstallationActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.activity.PrepareFirstNodeActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.ConnectToPowerFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.EnableBleFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.PowerUpMeshNodeFragment;

public class PrepareAddNewNodeActivity extends BasicInstallationActivity {

    private static final String TAG = PrepareFirstNodeActivity.class.getSimpleName();
    /**
     * Page indices must stay consecutive from 0, since moves step currentPage by one with ++ and
     * --. A new page needs a constant here and a case in every switch below.
     */
    private static final int PLACEMENT_SUGGESTION_PAGE = 0;
    private static final int WORK_BETTER_PAGE = 1;
    private static final int ENABLE_BLE_PAGE = 2;
    private static final int CONNECTED_TO_POWER_PAGE = 3;
    private static final int POWER_UP_MESH_NODE_PAGE = 4;
    /**
     * currentPage is not put in any saved-state bundle here, so a recreated activity starts again
     * at page 0.
     */
    private int currentPage = PLACEMENT_SUGGESTION_PAGE;

    private Toolbar toolbar;
    private TextView txtToolbarTitle;
    private Button btnBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_installation);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processNaviIcon();
            }
        });
        txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        btnBottom = (Button) findViewById(R.id.btn_bottom);
        btnBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processBottomButton();
            }
        });

        setTextFont();

        // Shows page 0 at creation with a cross-fade instead of a forward or backward slide.
        goToPage(currentPage, PageSwitchAnimation.CROSSFADING);
    }

    /**
     * Pages 0 to 3 advance by one, and the prefix ++ writes the field before goToPage reads it.
     * For example, from ENABLE_BLE_PAGE (2) the field becomes 3 and the connect-to-power page and
     * title appear.
     */
    private void processBottomButton() {
        switch (currentPage) {
            case PLACEMENT_SUGGESTION_PAGE:
            case WORK_BETTER_PAGE:
            case ENABLE_BLE_PAGE:
            case CONNECTED_TO_POWER_PAGE:
                goToPage(++currentPage, PageSwitchAnimation.FORWARD);
                break;
            case POWER_UP_MESH_NODE_PAGE:
                Intent intent = new Intent(this, MeshNodeScanActivity.class);
                intent.putExtra(BasicInstallationActivity.IS_FIRST_NODE, false);
                startActivity(intent);
                // finish() removes this activity, so going back from the scan screen does not
                // return to these pages.
                finish();
                break;
        }
    }

    /**
     * On page 0 this closes the activity; on a later page it steps currentPage down by one (e.g. 4
     * to 3) and slides backward. onBackPressed keeps the same rules, so change both together.
     */
    private void processNaviIcon() {
        switch (currentPage) {
            case PLACEMENT_SUGGESTION_PAGE:
                finish();
                break;
            case WORK_BETTER_PAGE:
            case ENABLE_BLE_PAGE:
            case CONNECTED_TO_POWER_PAGE:
            case POWER_UP_MESH_NODE_PAGE:
                goToPage(--currentPage, PageSwitchAnimation.BACKWARD);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so the activity closes only through the explicit
        // finish() on page 0.
        switch (currentPage) {
            case PLACEMENT_SUGGESTION_PAGE:
                finish();
                break;
            case WORK_BETTER_PAGE:
            case ENABLE_BLE_PAGE:
            case CONNECTED_TO_POWER_PAGE:
            case POWER_UP_MESH_NODE_PAGE:
                goToPage(--currentPage, PageSwitchAnimation.BACKWARD);
                break;
        }
    }

    private void setTextFont() {
        TextFontHelper.setSpecialFonts(getAssets(), txtToolbarTitle, "Medium");
        TextFontHelper.setSpecialFonts(getAssets(), btnBottom, "Regular");
    }

    /**
     * index picks which new fragment instance goes, with the animation type, to the inherited
     * four-argument goToPage. An index outside 0 to 4 matches no case, yet the toolbar and button
     * still refresh from currentPage.
     */
    private void goToPage(int index, PageSwitchAnimation type) {
        switch (index) {
            case PLACEMENT_SUGGESTION_PAGE:
                goToPage(this, R.id.fragment_container, new PlacementSuggestionFragment(), type);
                break;
            case WORK_BETTER_PAGE:
                goToPage(this, R.id.fragment_container, new WorkBetterSuggestionFragment(), type);
                break;
            case ENABLE_BLE_PAGE:
                goToPage(this, R.id.fragment_container, new EnableBleFragment(), type);
                break;
            case CONNECTED_TO_POWER_PAGE:
                goToPage(this, R.id.fragment_container, new ConnectToPowerFragment(), type);
                break;
            case POWER_UP_MESH_NODE_PAGE:
                goToPage(this, R.id.fragment_container, new PowerUpMeshNodeFragment(), type);
                break;
        }

        // Both read currentPage, not index, so callers must update the field first, as the ++ and
        // -- calls do.
        changeToolbar();
        changeBottomButtonText();
    }

    private void changeToolbar() {
        switch (currentPage) {
            case PLACEMENT_SUGGESTION_PAGE:
                txtToolbarTitle.setText(R.string.fragment_placement_suggestion_title);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_navi);
                break;
            case WORK_BETTER_PAGE:
                txtToolbarTitle.setText(R.string.fragment_work_better_title);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_navi);
                break;
            case ENABLE_BLE_PAGE:
                txtToolbarTitle.setText(R.string.fragment_enable_bluetooth_title);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_navi);
                break;
            case CONNECTED_TO_POWER_PAGE:
                txtToolbarTitle.setText(R.string.fragment_connect_to_power_title);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_navi);
                break;
            case POWER_UP_MESH_NODE_PAGE:
                txtToolbarTitle.setText(R.string.fragment_power_up_node_title);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_navi);
                break;
        }
    }

    /**
     * Pages 0 to 3 show the Next label; only the last page, whose button leaves for the scan
     * screen, shows label_led_turn_to_solid_red.
     */
    private void changeBottomButtonText() {
        switch (currentPage) {
            case PLACEMENT_SUGGESTION_PAGE:
                btnBottom.setText(R.string.label_next);
                break;
            case WORK_BETTER_PAGE:
                btnBottom.setText(R.string.label_next);
                break;
            case ENABLE_BLE_PAGE:
                btnBottom.setText(R.string.label_next);
                break;
            case CONNECTED_TO_POWER_PAGE:
                btnBottom.setText(R.string.label_next);
                break;
            case POWER_UP_MESH_NODE_PAGE:
                btnBottom.setText(R.string.label_led_turn_to_solid_red);
                break;
        }
    }
}
