/*
 * Walks the user through six first-node setup pages, each shown as a fragment in one container.
 * The single index currentPage is moved forward or back by the bottom button, the toolbar
 * navigation icon and the back key. Each page change goes through goToPage(int, ...), which swaps
 * the fragment and then restyles the toolbar and bottom button from currentPage, so callers must
 * update currentPage before calling it. The first page stores either the chosen network or "none"
 * on skip, and leaving it backwards depends on the add_network extra. The last page hands off to
 * MeshNodeScanActivity marked as a first-node install.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import crop.computer.askey.spiderwifimesh.R;
import crop.computer.askey.spiderwifimesh.dashboard.home.HomeActivity;
import crop.computer.askey.spiderwifimesh.helper.TextFontHelper;
import crop.computer.askey.spiderwifimesh.helper.UserPreference;
import crop.computer.askey.spiderwifimesh.installation.MeshNodeScanActivity;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.ConnectToPowerFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.ConnectToRouterFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.EnableBleFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.LetsGetStartedFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.NetworkSelectionFragment;
import crop.computer.askey.spiderwifimesh.installation.firstnode.fragment.PowerUpMeshNodeFragment;
import crop.computer.askey.spiderwifimesh.logger.LOG;

public class PrepareFirstNodeActivity extends BasicInstallationActivity implements NetworkSelectionFragment.OnNetworkSelectionListener {
    private static final String TAG = PrepareFirstNodeActivity.class.getSimpleName();

    /**
     * Page indices run from 0 to 5 in this order; the ++ and -- on currentPage rely on them being
     * consecutive.
     */
    private static final int NETWORK_SELECTION_PAGE = 0;
    private static final int LETS_GET_STARTED_PAGE = 1;
    private static final int ENABLE_BLE_PAGE = 2;
    private static final int CONNECTED_TO_ROUTER_PAGE = 3;
    private static final int CONNECTED_TO_POWER_PAGE = 4;
    private static final int POWER_UP_MESH_NODE_PAGE = 5;

    private int currentPage = NETWORK_SELECTION_PAGE;

    private Toolbar toolbar;
    private TextView txtToolbarTitle;
    private Button btnBottom;

    private String meshNetworkName;

    /**
     * Static, so every instance shares it; each onCreate reloads it from the add_network extra.
     * When true, leaving the first page backwards goes to HomeActivity.
     */
    public static boolean isFromAdd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the layout set by the base onCreate, so the findViewById calls below search
        // this layout.
        setContentView(R.layout.activity_prepared_first_node);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                processNaviIcon();
            }

        });

        txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        btnBottom = (Button)findViewById(R.id.btn_bottom);
        btnBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                processBottomButton();
            }
        });

        setTextFont();

        getFromAddNetwork();
        // Runs after getFromAddNetwork so that the first page's toolbar icon sees the current
        // isFromAdd value.
        goToPage(currentPage, PageSwitchAnimation.CROSSFADING);

        getUrlInfo();
    }

    /**
     * A missing extra reads as false.
     */
    private void getFromAddNetwork(){
        isFromAdd = (getIntent().getBooleanExtra("add_network",false));
        LOG.e(TAG, "getFromAddNetwork :" + isFromAdd);
    }

    /**
     * Only logs the parts of any URI the activity was opened with; nothing is stored or acted on.
     */
    private void getUrlInfo(){
        Intent intent = getIntent();
        Uri intentData = intent.getData();

        if(intentData != null) {
            String url = intentData.toString();
            String scheme = intentData.getScheme();
            String host = intentData.getHost();
            int port = intentData.getPort();
            String path = intentData.getPath();
            String query = intentData.getQuery();

            LOG.e(TAG, "url: " + intentData);
            LOG.e(TAG, "scheme: " + scheme);
            LOG.e(TAG, "host: " + host);
            LOG.e(TAG, "host: " + port);
            LOG.e(TAG, "path: " + path);
            LOG.e(TAG, "query: " + query);
        }
    }

    private void setTextFont()
    {
        TextFontHelper.setSpecialFonts(getAssets(), txtToolbarTitle, "Medium");
        TextFontHelper.setSpecialFonts(getAssets(), btnBottom, "Regular");
    }

    /**
     * The bottom button acts as skip on page 0 and stores "none" as the network. On pages 1 to 4
     * it advances one page. On the last page it starts MeshNodeScanActivity with IS_FIRST_NODE
     * true and finishes, so back cannot return here.
     */
    private void processBottomButton()
    {
        switch (currentPage)
        {
            case NETWORK_SELECTION_PAGE:
                UserPreference.setNetwork(this, "none");
                // Pre-increment updates the field before goToPage runs, which matters because
                // changeToolbar and changeBottomButtonText read currentPage, not the argument.
                // From page 0 this shows page 1.
                goToPage(++currentPage,PageSwitchAnimation.FORWARD);
                break;
            case LETS_GET_STARTED_PAGE:
            case ENABLE_BLE_PAGE:
            case CONNECTED_TO_ROUTER_PAGE:
            case CONNECTED_TO_POWER_PAGE:
                goToPage(++currentPage,PageSwitchAnimation.FORWARD);
                break;
            case POWER_UP_MESH_NODE_PAGE:
                Intent intent = new Intent(this, MeshNodeScanActivity.class);
                intent.putExtra(BasicInstallationActivity.IS_FIRST_NODE, true);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors onBackPressed: on pages 1 to 5 it steps back one page, for example from 3 to 2, with
     * the backward animation.
     */
    private void processNaviIcon()
    {
        switch (currentPage)
        {
            case LETS_GET_STARTED_PAGE:
            case ENABLE_BLE_PAGE:
            case CONNECTED_TO_ROUTER_PAGE:
            case CONNECTED_TO_POWER_PAGE:
            case POWER_UP_MESH_NODE_PAGE:
                goToPage(--currentPage,PageSwitchAnimation.BACKWARD);
                break;
            case NETWORK_SELECTION_PAGE:
                // Outside the add-network flow, the ignore dialog appears and its OK finishes the
                // activity. Inside it, HomeActivity starts as the root of a new task, which clears
                // every activity in the old task, this one included.
                if(!isFromAdd){
                    showIgnoreInstallationDialog(this);
                }else{
                    Intent intent = new Intent(PrepareFirstNodeActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private void storeNetwork(String meshNetworkName)
    {
        UserPreference.setNetwork(this, meshNetworkName);
    }

    /**
     * Builds a fresh fragment for the page on every call, so no fragment instance is reused across
     * navigation. An index outside 0 to 5 swaps nothing but still restyles from currentPage.
     */
    private void goToPage(int targetPage, PageSwitchAnimation type)
    {
        switch (targetPage)
        {
            case NETWORK_SELECTION_PAGE:    //0
                goToPage( this, R.id.fragment_container, new NetworkSelectionFragment(),type );
                break;
            case LETS_GET_STARTED_PAGE:     //1
                goToPage( this, R.id.fragment_container, new LetsGetStartedFragment(), type );
                break;
            case ENABLE_BLE_PAGE:           //2
                goToPage( this, R.id.fragment_container, new EnableBleFragment(), type );
                break;
            case CONNECTED_TO_ROUTER_PAGE:  //3
                goToPage( this, R.id.fragment_container, new ConnectToRouterFragment(), type );
                break;
            case CONNECTED_TO_POWER_PAGE:   //4
                goToPage( this, R.id.fragment_container, new ConnectToPowerFragment(), type );
                break;
            case POWER_UP_MESH_NODE_PAGE:   //5
                goToPage( this, R.id.fragment_container, new PowerUpMeshNodeFragment(), type );
                break;
            default:
                break;
        }

        // Both methods read currentPage, not targetPage, so they match the new page only when the
        // caller changed currentPage first.
        changeToolbar();
        changeBottomButtonText();
    }

    /**
     * Pages 1 to 5 always show the navigation icon. Page 0 shows it only when isFromAdd is true
     * and removes it otherwise.
     */
    private void changeToolbar()
    {
        switch (currentPage)
        {
            case LETS_GET_STARTED_PAGE:
                txtToolbarTitle.setText(R.string.fragment_get_start_title);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_navi);
                break;
            case ENABLE_BLE_PAGE:
                txtToolbarTitle.setText(R.string.fragment_enable_bluetooth_title);
                toolbar.setNavigationIcon(R.drawable.ic_toolbar_navi);
                break;
            case CONNECTED_TO_ROUTER_PAGE:
                txtToolbarTitle.setText(R.string.fragment_connect_to_router_title);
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
            case NETWORK_SELECTION_PAGE:
                txtToolbarTitle.setText(R.string.fragment_network_selection_title);
                LOG.e(TAG, "isFromAdd :" + isFromAdd);
                if(!isFromAdd){
                    toolbar.setNavigationIcon(null);
                }else{
                    toolbar.setNavigationIcon(R.drawable.ic_toolbar_navi);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Page 0 gets a hollow button with red text as the skip action. Every other page uses the
     * filled style with white text, and only the label changes.
     */
    private void changeBottomButtonText()
    {
        switch (currentPage)
        {
            case LETS_GET_STARTED_PAGE:
                btnBottom.setText(R.string.label_lets_begin);
                btnBottom.setTextColor(getResources().getColor(R.color.colorWhite));
                btnBottom.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_btn_states));
                btnBottom.setVisibility(View.VISIBLE);
                break;
            case ENABLE_BLE_PAGE:
                btnBottom.setText(R.string.label_next);
                btnBottom.setTextColor(getResources().getColor(R.color.colorWhite));
                btnBottom.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_btn_states));
                btnBottom.setVisibility(View.VISIBLE);
                break;
            case CONNECTED_TO_ROUTER_PAGE:
                btnBottom.setText(R.string.label_next);
                btnBottom.setTextColor(getResources().getColor(R.color.colorWhite));
                btnBottom.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_btn_states));
                btnBottom.setVisibility(View.VISIBLE);
                break;
            case CONNECTED_TO_POWER_PAGE:
                btnBottom.setText(R.string.label_next);
                btnBottom.setTextColor(getResources().getColor(R.color.colorWhite));
                btnBottom.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_btn_states));
                btnBottom.setVisibility(View.VISIBLE);
                break;
            case POWER_UP_MESH_NODE_PAGE:
                btnBottom.setText(R.string.label_led_turn_to_solid_white);
                btnBottom.setTextColor(getResources().getColor(R.color.colorWhite));
                btnBottom.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_btn_states));
                btnBottom.setVisibility(View.VISIBLE);
                break;
            case NETWORK_SELECTION_PAGE:
                btnBottom.setText(R.string.label_skip_step);
                btnBottom.setTextColor(getResources().getColor(R.color.colorAskeyRed));
                btnBottom.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_btn_states_hollow));
                btnBottom.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Callback from NetworkSelectionFragment: it stores the chosen name and then advances exactly
     * as the skip button does, but with that name instead of "none".
     */
    @Override
    public void onNetworkSelectedResult(String networkName)
    {
        this.meshNetworkName = networkName;
        storeNetwork(meshNetworkName);
        goToPage(++currentPage, PageSwitchAnimation.FORWARD);
    }

    /**
     * Replaces the default finish-on-back with the same paging as the navigation icon, so the back
     * key never closes this activity directly. It leaves only through the dialog, HomeActivity or
     * the last page.
     */
    @Override
    public void onBackPressed() {
        switch (currentPage)
        {
            case LETS_GET_STARTED_PAGE:
            case ENABLE_BLE_PAGE:
            case CONNECTED_TO_ROUTER_PAGE:
            case CONNECTED_TO_POWER_PAGE:
            case POWER_UP_MESH_NODE_PAGE:
                goToPage(--currentPage,PageSwitchAnimation.BACKWARD);
                break;
            case NETWORK_SELECTION_PAGE:
                LOG.e(TAG, "onBackPressed isFromAdd :" + isFromAdd);
                if(!isFromAdd){
                    showIgnoreInstallationDialog(this);
                }else{
                    Intent intent = new Intent(PrepareFirstNodeActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }


}
