/*
 * Backs a list view with one row per NamedDrawable, showing the item's name, its drawable as an
 * avatar icon and a tinted avatar circle behind it. Rows are inflated only when no recycled view
 * is offered; the label and the two image views are cached in a ProfileViewHolder stored as the
 * view tag and refreshed from the item on each getView. Positions double as item ids.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model.NamedDrawable;

import java.util.List;

public class ProfileAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held as passed in, not copied; the adapter reads it on each count and bind.
     */
    private List<NamedDrawable> profiles;

    public ProfileAdapter(Context context, List<NamedDrawable> profiles) {
        this.context = context;
        this.profiles = profiles;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    public NamedDrawable getProfile(int position) {
        return profiles.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so root layout attributes of the item layout are not
            // applied as layout params here.
            convertView = LayoutInflater.from(context).inflate(R.layout.client_layout_profile_list_item, null);

            holder = new ProfileViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.profile_label);
            holder.avatarIcon = (ImageView) convertView.findViewById(R.id.profile_avatar_icon);
            holder.avatarCircle = (ImageView) convertView.findViewById(R.id.profile_avatar_circle);
            convertView.setTag(holder);
        } else {
            holder = (ProfileViewHolder) convertView.getTag();
        }

        String label = profiles.get(position).getName();
        holder.label.setText(label);
        // The same colour is applied to every row on each bind, so all avatar circles share one
        // tint whatever the profile.
        holder.avatarCircle.setColorFilter(android.support.v4.content.ContextCompat.getColor(
        	context,
        	R.color.blue_grey_500));
        
        // The drawable comes straight from the item; setImageDrawable with null leaves the icon
        // empty.
        Drawable avatarDrawable = profiles.get(position).getDrawable();
        holder.avatarIcon.setImageDrawable(avatarDrawable);

        return convertView;
    }

    /**
     * Caches the row's child views so rebinding a recycled row needs no lookups.
     */
    static class ProfileViewHolder {
    	ImageView avatarCircle;
    	ImageView avatarIcon;
        TextView label;
    }
}
