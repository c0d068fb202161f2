package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model2.Permission;
import com.galmerio.kfs.client.model.PermissionItem;
import com.galmerio.kfs.client.view.SearchResultView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the list of permissions assigned to the user.
 */
public class PermissionListPresenter {

    private SearchResultView view;
    private Context context;

    /**
     * Class constructor
     * @param delegate callback handler
     * @param context  context
     */
    public PermissionListPresenter(final SearchResultView delegate, final Context context) {
        this.view = delegate;
        this.context = context;
    }

    /**
     * Creates the list of {@link PermissionItem} objects.
     * @param permissions an array of {@link Permission} codes
     */
    public void buildPermissionList(final int[] permissions) {
        // reset collections and counters
        final List<PermissionItem> permissionList = new ArrayList<>();
        // count stays 0 for a null array, so no item is selected and only fixed permissions are
        // skipped.
        int count = 0;
        int labelIndex = 0;
        int index = 0;

        // prepare labels
        final String[] array = context.getResources().getStringArray(R.array.list_user_permission);

        // prepare permission items
        if (permissions != null) {
            // Sorts the caller's array in place. The single forward index below relies on the
            // codes ascending in the same order as the enum constants.
            Arrays.sort(permissions);
            count = permissions.length;
        }

        // build permission item
        for (final Permission permission : Permission.class.getEnumConstants()) {
            final int id = permission.getCode();
            // Labels are matched to enum constants by position, so the string array must have at
            // least as many entries as the enum has constants, in the same order.
            final PermissionItem item = new PermissionItem(id, array[labelIndex], false);

            // Advance through the sorted permission codes as they match
            if (count != 0 && count > index) {
                // Select setting items based on the server settings values
                if (permissions[index] == id) {
                    // The index only advances on a match. A code that never matches an enum code
                    // in order stops every later code from matching. For example, with enum codes
                    // 1,2,3 and input {1,5,3}, only 1 is selected.
                    index ++;
                    item.setSelected(true);
                }
            }

            // List only assigned permissions to the user. Do not list permissions that appear by default.
            switch (permission) {
                case SERVICE_DEVICE_LIST:
                case FIXED_ANNOUNCEMENTS_VIEW_READ_SETTINGS:
                case FIXED_DEVICE_DETAILS:
                case FIXED_DEVICE_LIST_TONER_ORDER_SETTINGS:
                case FIXED_DEVICE_LIST_VIEW:
                case FIXED_DEVICE_LOGS:
                case FIXED_GROUPS:
                case FIXED_USERS:
                    break;
                default:
                    if (item.isSelected()) {
                        permissionList.add(item);
                    }
            }

            labelIndex ++;
        }

        view.showSearchResults(permissionList);
    }
}
