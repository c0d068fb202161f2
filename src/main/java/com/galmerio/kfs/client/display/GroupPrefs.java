package com.galmerio.kfs.client.display;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model2.GroupType;
import com.galmerio.kfs.client.model2.OrganizationLevel;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model.GroupNodeMap;
import com.galmerio.kfs.util.AppPreferences;

import java.util.HashMap;

/**
 * Class that handles the {@link GroupNode} model
 */
public class GroupPrefs {

    /**
     * One shared instance, created lazily on the first getInstance call.
     */
    private static GroupPrefs instance;

    public static GroupPrefs getInstance() {
        if (instance == null) {
            instance = new GroupPrefs();
        }
        return instance;
    }

    /**
     * Static, but assigned only in the constructor. Instance methods therefore need at least one
     * GroupPrefs to have been built, and every new instance replaces the shared Gson.
     */
    private static Gson gson;

    public GroupPrefs() {
        gson = new Gson();
    }

    /**
     * Persists the {@link GroupNodeMap}
     * @param context
     * @param groupNodeMap
     */
    public void saveGroupTree(Context context, GroupNodeMap groupNodeMap) {
        String groupList = gson.toJson(groupNodeMap);
        AppPreferences.setKfsGroupList(context, groupList);
    }

    /**
     * Retrieves the {@link GroupNodeMap}
     * @param context
     * @return
     */
    public GroupNodeMap loadGroupTree(Context context) {
        // If nothing has been stored, the stored string can be null. Gson returns null for null
        // input, so callers must handle a null map.
        String groupList = AppPreferences.getKfsGroupList(context);
        return gson.fromJson(groupList, GroupNodeMap.class);
    }

    /**
     * Persists a copy of the {@link GroupNodeMap}
     * @param context
     * @param groupNodeMap
     */
    public void saveGroupTreeCopy(Context context, GroupNodeMap groupNodeMap) {
        String groupList = gson.toJson(groupNodeMap);
        // Stored under the top-group key rather than the group-list key. loadLastGroup reads this
        // copy, not the map written by saveGroupTree.
        AppPreferences.setKfsTopGroup(context, groupList);
    }

    /**
     * Converts the {@link GroupNode} to a string
     * @param groupNode
     * @return
     */
    public String serializeGroup(GroupNode groupNode) {
        return gson.toJson(groupNode);
    }

    /**
     * Retrieves the {@link GroupNode}
     * @param groupNode
     * @return
     */
    public GroupNode parseGroup(String groupNode) {
        // The string must not be null. An empty string yields a fresh default GroupNode instead of
        // going through Gson.
        if (!groupNode.isEmpty()) {
            return gson.fromJson(groupNode, GroupNode.class);
        }
        return new GroupNode();
    }

    /**
     * Persists the currently selected {@link GroupNode}
     * @param context
     * @param group
     */
    public void saveGroup(Context context, GroupNode group) {
        String currentGroup = gson.toJson(group);
        AppPreferences.setKfsPinnedGroupListItem(context, currentGroup);
    }

    /**
     * Retrieves the currently selected {@link GroupNode}
     * @param context
     * @return
     */
    public GroupNode loadGroup(Context context) {
        String currentGroup = AppPreferences.getKfsPinnedGroupListItem(context);
        // Gives null when no pinned group has been stored.
        return gson.fromJson(currentGroup, GroupNode.class);
    }

    /**
     * Retrieves the Group label based on the organization level
     * @param orgLevel
     * @return
     */
    public static String getGroupLabel(int orgLevel, Context context) {
        OrganizationLevel organizationLevel = OrganizationLevel.fromCode(orgLevel);
        // fromCode must return a non-null constant, because switching on a null enum throws. Known
        // constants not listed here fall to the empty label.
        switch (organizationLevel) {
            case REGIONAL_HEAD_QUARTER:
                return context.getString(R.string.GROUP_LABEL_RHQ);
            case SALES_COMPANY:
                return context.getString(R.string.GROUP_LABEL_SC);
            case DEALER:
                return context.getString(R.string.GROUP_LABEL_DEALER);
            case CUSTOMER:
                return context.getString(R.string.GROUP_LABEL_CUSTOMER);
            case GENERIC:
                return context.getString(R.string.GROUP_LABEL_GENERIC);
            default:
                return "";
        }
    }

    /**
     * Retrieves the Group icon based on the organization level
     * @param orgLevel
     * @return
     */
    public static int getGroupIcon(int orgLevel) {
        OrganizationLevel organizationLevel = OrganizationLevel.fromCode(orgLevel);
        switch (organizationLevel) {
            case REGIONAL_HEAD_QUARTER:
                return R.drawable.ic_group_rhq_white_24dp;
            case SALES_COMPANY:
                return R.drawable.ic_group_sc_white_24dp;
            case DEALER:
                return R.drawable.ic_group_dealer_white_24dp;
            case CUSTOMER:
                return R.drawable.ic_group_customer_white_24dp;
            case GENERIC:
                return R.drawable.ic_group_general_white_24dp;
            default:
                // Zero means no drawable, so callers must check for it before setting an icon.
                return 0;
        }
    }

    /**
     * Retrieves the Group Type label based on the {@link GroupType}
     * @param groupType
     * @return
     */
    public static String getGroupTypeLabel(int groupType, Context context) {
        GroupType type = GroupType.fromCode(groupType);
        switch (type) {
            case GROUP:
                return context.getString(R.string.GROUP_TYPE_NORMAL);
            case DELEGATE_GROUP:
                return context.getString(R.string.GROUP_TYPE_DELEGATED);
            default:
                return "";
        }
    }

    /**
     * Retrieves the Group Type color based on the {@link GroupType}
     * @param groupType
     * @return
     */
    public static int getGroupTypeColor(int groupType) {
        GroupType type = GroupType.fromCode(groupType);
        // Only GROUP gets grey. Delegated groups and any other code get the primary dark colour.
        // The value returned is a colour resource id, not a resolved colour.
        if (type == GroupType.GROUP) {
            return R.color.grey_400;
        }
        return R.color.primary_dark;
    }

    /**
     * Converts the {@link GroupNode} to a string
     * @param group
     */
    public String serializeGroupSummary(GroupNode group) {
        return gson.toJson(group);
    }

    /**
     * Retrieves the group title that displays the number of devices
     * @param deviceCount {@link GroupNode#deviceCount}
     * @param context
     * @return
     */
    public static String getDeviceCountTitle(int deviceCount, Context context) {
        // The whole string is lower-cased in the default locale, so a count of 5 gives "5 devices"
        // whatever case the resource uses.
        String result = String.format("%d %s", deviceCount, context.getString(R.string.DEVICES_TITLE)).toLowerCase();
        return result;
    }

    /**
     * Persists the group search enabled setting
     * @param context
     * @param setting
     */
    public static void setSettingEnabled(Context context, boolean setting) {
        AppPreferences.setKfsSearchGroupState(context, setting);
    }

    /**
     * Retrieves the group search enabled setting
     * @param context
     * @return
     */
    public static boolean isSettingEnabled(Context context) {
        return AppPreferences.isKfsSearchGroupState(context);
    }

    /**
     * Retrieves the last selected group
     * @param context
     * @return
     */
    public GroupNode loadLastGroup(Context context) {
        String groupNode = AppPreferences.getKfsTopGroup(context);
        // Reads the copy saved by saveGroupTreeCopy.
        GroupNodeMap nodeMap = gson.fromJson(groupNode, GroupNodeMap.class);
        if (nodeMap != null && nodeMap.getNodes() != null && !nodeMap.getNodes().isEmpty()) {
            // lastEntry takes the entry with the greatest key, not the most recently inserted one.
            GroupNode lastGroup = nodeMap.getNodes().lastEntry().getValue();
            return lastGroup;
        }
        // A map with null or no nodes yields an empty GroupNode rather than null.
        return new GroupNode();
    }

    /**
     * Converts {@link HashMap<String, String>} to a String
     * @param map
     * @return
     */
    public String serializeMap(HashMap<String, String> map) {
        return gson.toJson(map);
    }

    /**
     * Converts a string into {@link HashMap<String, String>}
     * @param map
     * @return
     */
    public HashMap<String, String> parseMap(String map) {
        Gson gson1 = new Gson();
        // The TypeToken keeps the generic HashMap<String, String> type, which a plain class
        // literal would lose to erasure.
        return gson1.fromJson(map, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    /**
     * Persists same list type
     * @param context
     * @param setting
     */
    public void setSettingEnabledAlt(Context context, boolean setting) {
        // Stores a boolean under the current-group-list-item key. isFlagSet reads the same key.
        AppPreferences.setKfsCurrentGroupListItem(context, setting);
    }

    /**
     * Retrieves the flag persisted by {@link #setSettingEnabledAlt(Context, boolean)}
     * @param context
     * @return
     */
    public boolean isFlagSet(Context context) {
        return AppPreferences.isKfsCurrentGroupListItem(context);
    }

    /**
     * Persists other group setting
     * @param context
     * @param setting
     */
    public void setIntSetting(Context context, int setting) {
        // Stores an int under the filter-view-groups key. getIntSetting reads it back.
        AppPreferences.setKfsFilterViewGroups(context, setting);
    }

    /**
     * Retrieves other group setting
     * @param context
     * @return
     */
    public int getIntSetting(Context context) {
        return AppPreferences.getKfsFilterViewGroups(context);
    }
}
