/*
 * Hosts a device's detail pages in a tabbed ViewPager and sends the shared floating action button
 * to whichever page the selected tab can act on. setupToolbar reads the device id, name and
 * pending flag from the arguments and titles the action bar. setupTabs then takes the user's role
 * from the session and builds the page list. Which pages exist depends on role and pending state,
 * so tab positions shift; onTabSelected maps each position back to a page to set the button's
 * icon, visibility and listener, and onFabClick forwards clicks to it.
 */
package com.galmerio.kfs.client.ui.device;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model2.UserRole;
import com.galmerio.kfs.client.model.UserInfo;
import com.galmerio.kfs.client.ui.adapter.TitledPageAdapter;
import com.galmerio.kfs.client.ui.components.FabClickListener;

public class DeviceInfoFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, FabClickListener {

    private String deviceId = "";

    private String deviceName = "";

    private PermissionActivity activity;

    private FabAnimator fabController;

    /**
     * The page that receives button clicks for the current tab, or null when that tab has no
     * button action.
     */
    private FabClickListener fabListener;

    SummaryFragment summaryFragment;

    MoreDetailsFragment moreDetailsFragment;

    DeviceLogsFragment logsFragment;

    CounterFragment countersFragment;

    /**
     * Stays null when there is no session account, and null counts as neither ANALYST nor CUSTOMER
     * in every check below.
     */
    private UserRole userRole;

    /**
     * A pending device gets only the summary and more-details pages from setupPager.
     */
    private boolean isPending = false;

    public static DeviceInfoFragment newInstance(Bundle bundle) {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.client_fragment_device_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
    }

    public void setupToolbar(View view){
        Bundle bundle = getArguments();
        activity = (PermissionActivity) getActivity();
        if (bundle != null) {
            // The same id and pending flag are passed on to the child pages as their arguments.
            deviceId = bundle.getString("KEY_ID");
            deviceName = bundle.getString("KEY_NAME");
            isPending = bundle.getBoolean("KEY_DEVICE_IS_PENDING");
        }
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(R.string.MENU_GROUP_DETAILS);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setupTabs(view);
    }

    public void setupTabs(View view) {
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        TextView textView = (TextView) view.findViewById(R.id.tv_serial_number);
        textView.setText(deviceName);
        textView.setVisibility(View.VISIBLE);
        // With no session account the default pager shows every page and userRole stays null.
        UserInfo userInfo = com.galmerio.kfs.client.display.SessionHelper.getInstance().getSessionAccount(activity);
        if (userInfo != null) {
            userRole = com.galmerio.kfs.client.display.SessionHelper.getUserRole(userInfo.getRoleSetting());
            setupPager(viewPager, userRole);
        } else {
            setupDefaultPager(viewPager);
        }
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(this);
        // onTabSelected uses fabController, so the button must be set up here, after the pages and
        // the tab listener.
        fabController = new FabAnimator(activity);
        fabController.initFab();
    }

    /**
     * Builds the pages in these orders. For other roles with a non-pending device: Summary, Logs,
     * Counters, More details. For ANALYST or CUSTOMER with a non-pending device: Summary,
     * Counters, More details. For any pending device: Summary, More details. All pages share one
     * Bundle holding the id and the pending flag.
     */
    private void setupPager(final ViewPager viewPager, final UserRole role) {
        TitledPageAdapter pageAdapter = new TitledPageAdapter(getChildFragmentManager());
        Bundle bundle = new Bundle();
        bundle.putString("KEY_ID", deviceId);
        bundle.putBoolean("KEY_DEVICE_IS_PENDING", isPending);
        summaryFragment = SummaryFragment.newInstance();
        summaryFragment.setArguments(bundle);
        pageAdapter.addPage(summaryFragment, getString(R.string.DEVICE_INFO_SUMMARY));

        if (role != UserRole.ANALYST && role != UserRole.CUSTOMER && !isPending) {
            logsFragment = DeviceLogsFragment.newInstance();
            logsFragment.setArguments(bundle);
            pageAdapter.addPage(logsFragment, getString(R.string.FIXED_DEVICE_LOGS));
        }

        if (!isPending) {
            countersFragment = CounterFragment.newInstance();
            countersFragment.setArguments(bundle);
            pageAdapter.addPage(countersFragment, getString(R.string.DEVICE_INFO_COUNTERS));
        }

        moreDetailsFragment = MoreDetailsFragment.newInstance();
        moreDetailsFragment.setArguments(bundle);
        pageAdapter.addPage(moreDetailsFragment, getString(R.string.DEVICE_DETAILS_MORE_DETAILS));

        viewPager.setAdapter(pageAdapter);
        // With at most four pages, a limit of 4 keeps every page alive once created. This is why
        // CounterFragment checks that it is visible before showing messages.
        viewPager.setOffscreenPageLimit(4);
    }

    /**
     * Used when there is no session account. It gives all four pages in the staff order and passes
     * only the id.
     */
    private void setupDefaultPager(final ViewPager viewPager) {
        TitledPageAdapter pageAdapter = new TitledPageAdapter(getChildFragmentManager());
        // The four default pages ignore the pending flag, so the tab handler must too.
        isPending = false;
        Bundle bundle = new Bundle();
        bundle.putString("KEY_ID", deviceId);

        summaryFragment = SummaryFragment.newInstance();
        summaryFragment.setArguments(bundle);

        moreDetailsFragment = MoreDetailsFragment.newInstance();
        moreDetailsFragment.setArguments(bundle);

        logsFragment = DeviceLogsFragment.newInstance();
        logsFragment.setArguments(bundle);

        countersFragment = CounterFragment.newInstance();
        countersFragment.setArguments(bundle);

        pageAdapter.addPage(summaryFragment, getString(R.string.DEVICE_INFO_SUMMARY));
        pageAdapter.addPage(logsFragment, getString(R.string.FIXED_DEVICE_LOGS));
        pageAdapter.addPage(countersFragment, getString(R.string.DEVICE_INFO_COUNTERS));
        pageAdapter.addPage(moreDetailsFragment, getString(R.string.DEVICE_DETAILS_MORE_DETAILS));

        viewPager.setAdapter(pageAdapter);
        viewPager.setOffscreenPageLimit(4);
    }

    /**
     * Position 0 is always Summary and falls to the default case, which hides the button. Other
     * positions mean different pages depending on the orders built in setupPager, so each case
     * checks role and pending state to find which page is on screen.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        switch (tab.getPosition()) {
            // Position 1 is Logs for other roles, More details for a pending device, and Counters
            // for ANALYST or CUSTOMER; Counters gets no button.
            case 1:
                if (userRole != UserRole.ANALYST && userRole != UserRole.CUSTOMER) {
                    if (isPending) {
                        fabController.toggleFab(View.VISIBLE);
                        fabController.swapIconAnimated(R.drawable.ic_edit_white_24dp);
                        fabListener = moreDetailsFragment;
                    } else {
                        fabController.toggleFab(View.VISIBLE);
                        fabController.swapIconAnimated(R.drawable.ic_add_note_24dp);
                        fabListener = logsFragment;
                    }
                } else {
                    if (isPending) {
                        fabController.toggleFab(View.VISIBLE);
                        fabController.swapIconAnimated(R.drawable.ic_edit_white_24dp);
                        fabListener = moreDetailsFragment;
                    } else {
                        fabController.toggleFab(View.GONE);
                        fabListener = null;
                    }
                }
                break;
            case 2:
                // True only for another role with a non-pending device, where position 2 is
                // Counters. For example, an ANALYST with a non-pending device reaches the else
                // branch, where position 2 is More details. A pending device has no position 2.
                if ((userRole != UserRole.ANALYST && userRole != UserRole.CUSTOMER || isPending) && (userRole == UserRole.ANALYST || userRole == UserRole.CUSTOMER || !isPending)) {
                    fabController.toggleFab(View.GONE);
                    fabListener = null;
                } else {
                    fabController.toggleFab(View.VISIBLE);
                    fabController.swapIconAnimated(R.drawable.ic_edit_white_24dp);
                    fabListener = moreDetailsFragment;
                }
                break;
            case 3:
                // Position 3 exists only in the four-page order, where it is More details.
                // Otherwise the button is left as it was.
                if (userRole != UserRole.ANALYST && userRole != UserRole.CUSTOMER && !isPending) {
                    fabController.toggleFab(View.VISIBLE);
                    fabController.swapIconAnimated(R.drawable.ic_edit_white_24dp);
                    fabListener = moreDetailsFragment;
                }
                break;
            default:
                fabController.toggleFab(View.GONE);
                fabListener = null;
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Clicks do nothing while the selected tab has set no listener.
     */
    @Override
    public void onFabClick() {
        if (fabListener != null) {
            fabListener.onFabClick();
        }
    }

}
