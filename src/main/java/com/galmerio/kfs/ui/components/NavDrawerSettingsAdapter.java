/*
 * Fills the navigation drawer's settings list: each row shows an AppIcon's name and icon over a
 * circle tinted blue grey. A view holder stored in the view's tag lets recycled rows skip the view
 * lookups.
 */
package com.galmerio.kfs.ui.components;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.model.AppIcon;

import java.util.List;

public class NavDrawerSettingsAdapter extends ArrayAdapter<AppIcon>
{
    static class SettingsItemHolder
    {
        TextView label;
        ImageView icon;
        ImageView avatarCircle;
    }
    
    /**
     * The list given to the constructor; getView reads each row's label and icon from it by
     * position.
     */
    private List<AppIcon> items;
    private Activity activity;

    public NavDrawerSettingsAdapter( Activity mActivity, List<AppIcon> mItems )
    {
        super(mActivity, R.layout.layout_nav_drawer_settings_item, mItems);
        activity = mActivity;
        items = mItems;
    }
    
    @ Override
    public View getView( int position, View v, ViewGroup vg )
    {
        SettingsItemHolder holder;
        if( v == null )
        {
            // Inflated with the same layout that was passed to the super constructor, without a
            // parent.
            v = LayoutInflater.from( activity ).inflate( R.layout.layout_nav_drawer_settings_item, null );
            holder = new SettingsItemHolder();
            holder.label = (TextView) v.findViewById( R.id.settingsLabel );
            holder.icon = (ImageView) v.findViewById( R.id.settingsAvatarIcon );
            holder.avatarCircle = (ImageView) v.findViewById( R.id.settingsAvatarCircle );

            v.setTag( holder );
        }
        else
        {
            holder = (SettingsItemHolder) v.getTag();
        }
       
        holder.label.setText( items.get(position).getName() );
        // The tint is applied on every bind, so a recycled row gets the same colour whatever it
        // showed before.
        holder.avatarCircle.setColorFilter( ContextCompat.getColor( activity, R.color.blue_grey_500) );
        holder.icon.setImageDrawable( items.get( position ).getIcon() );

        return v;
    }
}
