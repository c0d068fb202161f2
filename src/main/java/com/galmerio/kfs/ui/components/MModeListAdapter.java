/*
 * Shows the list of maintenance modes, where each entry is a string whose first four characters
 * are the mode id and whose text from index 5 onward is the name. Tapping an item's icon starts
 * the contextual action mode once, toggles the item's checked state in the MultiSelectListView and
 * refreshes the action-mode menu. The owner supplies the action-mode callback and resets the shown
 * flag. While multi-selection is on, action entries are disabled so they can't be checked.
 */
package com.galmerio.kfs.ui.components;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.Vector;

public class MModeListAdapter extends BaseAdapter
{
    static class ModeItemHolder
    {
        TextView modeIdText;
        TextView modeNameText;
        ImageView avatarCircle;
        ImageView avatarIcon;
    }
    
    /**
     * Entries such as "U034 Name"; each one needs at least five characters for the substring split
     * in getView.
     */
    private Vector<String> modes;
    private Activity activity;
    private MultiSelectListView listView;
    private ActionMode actionMode;
    private ActionMode.Callback contextMenuCallback;
    /**
     * Set to true when this adapter starts the action mode, and stays true until
     * setShownContextMenu(false); while it is true, taps only toggle items.
     */
    private boolean contextMenuShown;
    
    public MModeListAdapter( Activity mActivity, MultiSelectListView mListView )
    {
        activity = mActivity;
        listView = mListView;
        modes = new Vector<String>();
    }
    
    public Vector<String> getMModes()
    {
        return modes;
    }

    public void setMModes( Vector<String> modes )
    {
        synchronized (modes)
        {
            this.modes = modes;
        }
    }

    @ Override
    public int getCount()
    {
        return modes.size();
    }

    @ Override
    public String getItem( int pos )
    {
        return modes.elementAt( pos );
    }

    @ Override
    public long getItemId( int pos )
    {
        return (long) pos;
    }
    
    @ Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the ListView ask isEnabled for each position.
        return false;
    }
    
    @ Override
    public boolean isEnabled( int position )
    {
        // During multi-selection, an entry containing the name of any Actions value is disabled,
        // which also stops MultiSelectListView.setItemChecked from checking it.
        if( MModeListScreen.isMultiSelectionOn )
        {
            String mode = getItem( position );
            for( MModeListScreen.Actions action : MModeListScreen.Actions.values() )
            {
                if( mode.contains( action.toString() )  )
                {
                    return false;
                }
            }
            return true;
        }
        
        return true;
    }

    @ Override
    public View getView( final int pos, View v, ViewGroup vg )
    {
        ModeItemHolder holder;
        if( v == null )
        {
            v = LayoutInflater.from( activity ).inflate( R.layout.layout_mmode_item, null );
            holder = new ModeItemHolder();

            holder.modeIdText = (TextView) v.findViewById( R.id.modeID );
            holder.modeNameText = (TextView) v.findViewById( R.id.modeName );

            holder.avatarCircle = (ImageView) v.findViewById(R.id.mModeAvatarCircle);
            holder.avatarIcon = (ImageView) v.findViewById( R.id.mModeAvatarIcon );
             
            v.setTag( holder );
        }
        else
        {
            holder = (ModeItemHolder) v.getTag();
        }
       
        final String modeItem = getItem( pos );
        if( modeItem == null )
        {
            return v;
        }
        
        // For example, "U034 Paper feed" gives the id "U034" and the name "Paper feed"; the
        // character at index 4 is skipped as a separator.
        String modeId = modeItem.substring( 0, 4 );
        String modeName = modeItem.substring( 5 );
        holder.modeIdText.setText( modeId );
        holder.modeNameText.setText( modeName );
        holder.avatarCircle.setColorFilter( ContextCompat.getColor(activity, R.color.indigo_A200) );
        
        // The icon shows a check mark for checked rows and the tool icon otherwise, based on the
        // list's state at bind time.
        if( listView.isItemChecked( pos ) )
        {
            holder.avatarIcon.setImageResource( R.drawable.ic_check_white_24dp );
        }
        else
        {
            holder.avatarIcon.setImageResource( R.drawable.ic_build_24dp );
        }
        
        holder.avatarIcon.setOnClickListener( new View.OnClickListener()
        {
            @ Override
            public void onClick( View theView )
            {
                // Starts the action mode on the first tap only; the activity must be an
                // AppCompatActivity for this cast to succeed.
                if( contextMenuShown == false )
                {
                    actionMode = ((AppCompatActivity) activity).startSupportActionMode( contextMenuCallback );
                    contextMenuShown = true;
                }
                
                // An unchecked row is checked only when a callback is set; in every other case,
                // including when no callback is set, the row is unchecked.
                if(contextMenuCallback != null && !listView.isItemChecked( pos ) )
                {
                    listView.setItemChecked( pos, true );
                }
                else
                {
                    listView.setItemChecked( pos, false );
                }
                
                if(actionMode != null)
                {
                    // Invalidating makes the callback prepare its menu again, so the menu can
                    // reflect the new selection.
                    actionMode.invalidate();
                }
            }
        });
  
        return v;
    }
    
    public void setContextMenuCallback( ActionMode.Callback callback )
    {
        this.contextMenuCallback = callback; 
    }
    
    public void setActionMode( ActionMode actionMode )
    {
      this.actionMode = actionMode; 
    }
    
    public ActionMode getActionMode()
    {
        return actionMode;
    }
    
    public void setShownContextMenu( boolean flag)
    {
        contextMenuShown = flag;
    }
    
    public boolean getIsContextMenuShown()
    {
        return contextMenuShown;
    }
}
