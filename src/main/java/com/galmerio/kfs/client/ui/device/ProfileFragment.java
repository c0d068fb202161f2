/*
 * Shows the profile menu as a list of label-and-icon rows built from two parallel resource arrays,
 * and sends each tap to ProfileNavigator by row position. The user's role, read from the session
 * account, decides how many rows appear: analysts and customers lose the last entry. The navigator
 * launches screens through startForResult, which sends the request through the host activity.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.BaseFragment;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.SessionHelper;
import com.galmerio.kfs.client.model2.UserRole;
import com.galmerio.kfs.client.model.NamedDrawable;
import com.galmerio.kfs.client.presenter.ProfileNavigator;
import com.galmerio.kfs.client.ui.adapter.ProfileAdapter;
import com.galmerio.kfs.client.ui.components.ActionBarNavigator;
import com.galmerio.kfs.client.view.ResultLauncherView;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseFragment implements AdapterView.OnItemClickListener, ResultLauncherView {

    private PermissionActivity activity;
    private ProfileNavigator presenter;
    private ListView listView;
    private List<NamedDrawable> profileItems;
    private ProfileAdapter adapter;
    private UserRole role;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.client_layout_profile_fragment, container, false);
        setupViews(view);
        // setupViews must run first because it sets activity, which this session lookup uses.
        role = SessionHelper.getUserRole(SessionHelper.getInstance().getSessionAccount(activity).getRoleSetting());
        setupProfileItems(role);
        return view;
    }

    public void setupViews(View view) {
        listView = (ListView) view.findViewById(R.id.lv_profile);
        listView.setOnItemClickListener(this);

        presenter = new ProfileNavigator(this, getContext());
        activity = (PermissionActivity) getActivity();

        ActionBarNavigator actionBarNavigator = new ActionBarNavigator(activity);
        actionBarNavigator.selectItem(0);
    }

    private void setupProfileItems(UserRole role) {

        profileItems = new ArrayList<>();

        String[] strArray = getResources().getStringArray(R.array.profile_label);
        TypedArray iconArray = getResources().obtainTypedArray(R.array.profile_icon);

        // hideData trims rows from the end. For example, with 5 labels an analyst or customer sees
        // rows 0 to 3, and everyone else sees rows 0 to 4.
        int hideData = 0;
        if (role == UserRole.ANALYST || role == UserRole.CUSTOMER) {
            hideData = 1;
        }

        for (int i = 0; i < strArray.length - hideData; i++) {
            // Icons are paired with labels by index, so both resource arrays must keep the same
            // order.
            profileItems.add(new NamedDrawable(
                    strArray[i], ContextCompat.getDrawable(getContext(), iconArray.getResourceId(i, 0))));
        }
        iconArray.recycle();

        adapter = new ProfileAdapter(getContext(), profileItems);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is passed unchanged, so the navigator's mapping depends on the same
        // array order.
        presenter.navigateTo(position);

    }

    @Override
    public void startForResult(Intent intent, int requestCode) {
        // The request is started on the activity, not the fragment, so onActivityResult is
        // delivered to the host activity.
        activity.startActivityForResult(intent, requestCode);
    }
}
