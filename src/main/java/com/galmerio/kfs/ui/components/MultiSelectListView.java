/*
 * A ListView fixed in multiple-choice mode whose setItemChecked refuses to check positions the
 * adapter reports as disabled, while unchecking is always allowed. getCheckedCount, selectAll and
 * unselectAll scan positions 0 to getCount()-1 against the checked-position array, so selectAll
 * leaves disabled items unchecked.
 */
package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.ListView;

public class MultiSelectListView extends ListView
{
    public MultiSelectListView( Context context )
    {
        super(context);
        initChoiceMode();
    }

    public MultiSelectListView( Context context, AttributeSet attributeSet )
    {
        super(context, attributeSet);
        initChoiceMode();
    }
    
    public MultiSelectListView( Context context, AttributeSet attributeSet, int defStyle )
    {
        super(context, attributeSet, defStyle);
        initChoiceMode();
    }

    private void initChoiceMode()
    {
        setChoiceMode( CHOICE_MODE_MULTIPLE );
    }
    
    public int getCheckedCount()
    {
        // Keys absent from the SparseBooleanArray read as false, so only checked positions below
        // getCount() are counted.
        SparseBooleanArray checked = getCheckedItemPositions();
        int count = getCount();
        int counter = 0;
        
        for( int index = 0; index < count; index++ )
        {
            if( checked.get(index) )
            {
                counter++;
            }
        }
        return counter;
    }
    
    @Override
    public void setItemChecked( int position, boolean value )
    {
        // Requires an adapter to be set; a disabled position can be unchecked but never checked.
        if( value == true && getAdapter().isEnabled( position ) == false )
        {
            return;
        }
        super.setItemChecked( position, value );
    }
    
    public void unselectAll()
    {
        SparseBooleanArray checked = getCheckedItemPositions();
        int count = getCount();
        for( int index = 0; index < count; index++ )
        {
            if(checked.get(index))
            {
                setItemChecked( index, false );
            }
        }
    }

    public void selectAll()
    {
        SparseBooleanArray checked = getCheckedItemPositions();
        int count = getCount();

        for( int index = 0; index < count; index++ )
        {
            if(!checked.get(index))
            {
                setItemChecked( index, true );
            }
        }
    }
}
