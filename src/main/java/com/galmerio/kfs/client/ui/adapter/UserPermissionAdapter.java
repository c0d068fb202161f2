/*
 * Backs a list view with one row per PermissionItem, showing its label and an icon that is a green
 * check or a red remove mark depending on whether the permission is granted. Each position is
 * given its own view type, so the list only offers a recycled view back to the same position.
 * Views are cached in a UserPermissionViewHolder kept as the tag, and updatePermissionIcon sets
 * both drawable and tint on every bind.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model.PermissionItem;

import java.util.List;

public class UserPermissionAdapter extends BaseAdapter {

    private Context context;
    private List<PermissionItem> permissions;

    public UserPermissionAdapter(List<PermissionItem> permissions, Context context) {
        this.permissions = permissions;
        this.context = context;
    }

    @Override
    public int getCount() {
        return permissions.size();
    }

    public PermissionItem getPermission(int position) {
        return permissions.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getPermission(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * With three items this reports three types; with an empty list it still reports one, since a
     * list view needs at least one type.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount()); // one view type per item, at least one
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the type means a row built for position 2 is only reused for
        // position 2, never for another item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	UserPermissionViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so root layout attributes of the item layout are not
            // applied as layout params here.
            convertView = LayoutInflater.from(context).inflate(R.layout.client_layout_list_user_permission_item, null);
            holder = new UserPermissionViewHolder();
            holder.labelText = (TextView) convertView.findViewById(R.id.user_permission_label);
            holder.avatarIcon = (ImageView) convertView.findViewById(R.id.user_permission_avatar_icon);
            convertView.setTag(holder);
        } else {
        	holder = (UserPermissionViewHolder) convertView.getTag();
        }

        PermissionItem permission = permissions.get(position);
        String label = permission.getLabel();
        holder.labelText.setText(label);
        
        //Show whether the permission is granted
        updatePermissionIcon(permission.isGranted(), holder.avatarIcon);
        return convertView;
    }
    
    /**
     * Both branches set drawable and tint together, so a reused row never keeps a check mark
     * tinted with the remove colour or the reverse.
     */
    private void updatePermissionIcon(boolean value, ImageView button) {
    	if(value) {
	        button.setImageResource(R.drawable.ic_check_circle_24dp);
	        button.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.check_circle_color));
    	} else {
	        button.setImageResource(R.drawable.ic_remove_circle_24dp);
	        button.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.remove_circle_color));
    	}
    }

    static class UserPermissionViewHolder {
        TextView labelText;
        ImageView avatarIcon;
    }
}
