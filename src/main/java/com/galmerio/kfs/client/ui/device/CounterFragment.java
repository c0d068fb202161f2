/*
 * Shows a device's counters as a list under a last-updated header. onCreateView reads the device
 * id from the KEY_ID argument. onViewCreated then builds the header and an empty counter map,
 * hides the list, and asks a DeviceCounterPresenter to load counters for that id, passing this
 * fragment as its view. The GroupedListView callbacks below fill the map, show or hide the list,
 * and show a progress dialog or a snack bar message.
 */
package com.galmerio.kfs.client.ui.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.presenter.DeviceCounterPresenter;
import com.galmerio.kfs.client.view.GroupedListView;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.model.FieldSpec;
import com.galmerio.kfs.ui.components.CounterItemListAdapter;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

import java.util.LinkedHashMap;

public class CounterFragment extends BaseFragment implements GroupedListView {

    private CounterItemListAdapter adapter;

    private DeviceCounterPresenter presenter;

    /**
     * Owned by this fragment and refilled in place by showGroups; as a LinkedHashMap it keeps the
     * counters in the order they were supplied.
     */
    private LinkedHashMap<String, FieldSpec> counters;

    private ListView listView;

    /**
     * Reset to empty on each onCreateView, and it becomes null if the arguments exist but hold no
     * KEY_ID.
     */
    private String deviceId ="";

    private PermissionActivity activity;

    private TextView lastUpdatedView;

    public static CounterFragment newInstance()  {
        CounterFragment fragment = new CounterFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu below is not called for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // Empties the whole menu passed in, including items added before this callback, so this
        // page shows no options.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        deviceId="";
        if (getArguments() != null) {
            deviceId = getArguments().getString("KEY_ID");
        }
        return inflater.inflate(R.layout.layout_device_counter, container, false);
    }

    /**
     * The header goes in before showGroups first calls setAdapter and stays at the top of the
     * list. Its indicator is hidden, and only the date text is changed later.
     */
    public void setupViews(View view) {
        listView = (ListView) view.findViewById(R.id.listView);
        View view1 = getActivity().getLayoutInflater().inflate(R.layout.layout_counter_header_last_updated, null);
        ImageView indicator = (ImageView)view1.findViewById(R.id.iv_counter_indicator);
        indicator.setVisibility(View.GONE);
        lastUpdatedView = (TextView)view1.findViewById(R.id.id_last_updated_value);
        listView.addHeaderView(view1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        counters = new LinkedHashMap<String, FieldSpec>();
        activity = (PermissionActivity) getActivity();
        adapter =  new CounterItemListAdapter(getActivity(),counters);
        // The list stays hidden until showGroups delivers at least one counter.
        listView.setVisibility(View.GONE);

        presenter = new DeviceCounterPresenter(this,activity);
        // Must come after the map, header and activity are set up above, because showGroups and
        // the other callbacks rely on them.
        presenter.loadCounters(deviceId);
    }

    /**
     * Copies the given entries into this fragment's own map instead of keeping the caller's map,
     * then sets a fresh adapter over it. A lastCollectionDate of "0" leaves the header text as it
     * was. Any other value is formatted by DeviceInfo.formatTimestamp. The date must not be null,
     * since equals is called on it. An empty map hides the list again.
     */
    @Override
    public void showGroups(LinkedHashMap<String, FieldSpec> counters,String lastCollectionDate) {
        this.counters.clear();
        this.counters.putAll(counters);
        adapter =  new CounterItemListAdapter(getActivity(),this.counters);

        if (!lastCollectionDate.equals("0")) {
            lastUpdatedView.setText(DeviceInfo.formatTimestamp(lastCollectionDate));
        }
        listView.setAdapter(adapter);
        if (!this.counters.isEmpty()) {
            listView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
        }

    }

    /**
     * The parent pager keeps neighbouring pages alive, so without the visibility check a counters
     * page that is off screen could pop a snack bar over another tab. The OK action does nothing
     * beyond closing the bar.
     */
    @Override
    public void showHeader(String text) {
        if (getUserVisibleHint()) {
            SnackBar.createSnackBar(activity, text, getString(R.string.OK_BUTTON), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Do Nothing
                }
            }, android.support.v4.content.ContextCompat.getColor(activity, R.color.app_accent_color), -2).show();
        }
    }

    @Override
    public void hideLoading() {
        Dialog.dismissProgressDialog();
    }

    @Override
    public void showLoading() {
        Dialog.showProgressDialog(activity, "");
    }
}
