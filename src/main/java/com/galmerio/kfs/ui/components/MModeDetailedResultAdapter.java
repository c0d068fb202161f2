/*
 * Builds the detailed comparison list for one maintenance-mode run. For each mode number it shows
 * every setting's previous and current value side by side, and colours the current value by
 * whether the setting is in the stored failed list. The id constructor does all the loading
 * through getMModesV2, which reads two XML snapshots and pairs their entries by position. It then
 * translates and scales the values, groups the rows into one MModeResult per mode and sorts them.
 * getView regroups each mode's rows by subheading and rebuilds the item's tables on every call,
 * using createRowView for each row.
 */
package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.database.LtmModeStore;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.MaintenanceMessage;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.ui.screens.mmode.U034;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.util.SettingOptions;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MModeDetailedResultAdapter extends BaseAdapter
{
    /**
     * Sentinel map key for rows whose subheading is empty; groups under this key are drawn without
     * a subheader view.
     */
    private final String DEFAULT_SUBHEADING = "DEFAULT_SUBHEADING"; 
    /**
     * One table row holding a setting's code, its resolved display name, its previous and current
     * values, an optional subheading and whether the current value is shown with the success
     * colour.
     */
    class SettingRow
    {
        String settingCode, settingName, previousValue, currentValue, subheading;
        boolean matches;
    }
    
    /**
     * All rows for one mode number; modeName comes from a string resource looked up by
     * getModeName.
     */
    public static class MModeResult
    {
        String modeNumber, modeName;
        Vector<SettingRow> rows = new Vector<SettingRow>();
    }
    
    /**
     * Setting codes that match this pattern get their display name from the MM_SETTING_U034_
     * resources built in getSettingName, not from the plain MM_ + code key.
     */
    private final String lsuDrawingPattern = ".*(LSU_OUT|SOFTWARE_DRAWING).*";
    private Vector<MModeResult> results = new Vector<MModeResult>();
    /**
     * Codes loaded by loadFailedList; a row whose code is in this list gets matches false and is
     * drawn with the failed colour.
     */
    private Vector<String> settingCodes = new Vector<String>();
    /**
     * Codes whose raw values are divided by 10 before display.
     */
    private Vector<String> decimalSettings = new Vector<String>();

    private Context context;
    /**
     * Stays -1 until the id constructor sets it; getMModesV2 uses it to find the task and both
     * snapshot files.
     */
    private long modeId = -1L;
    
    /**
     * Loads and sorts all results during construction, so the adapter is already full when it is
     * attached to a list.
     */
    public MModeDetailedResultAdapter( Context mContext, long id )
    {
        context = mContext;
        modeId = id;
        getMModesV2();
        
    }
    
    /**
     * Leaves results empty and modeId at -1, so no rows appear until setResults is called.
     */
    public MModeDetailedResultAdapter( Context mContext, Cursor cursor )
    {
        context = mContext;
    }
    
    /**
     * Reads the "previous" and "current" snapshots for modeId and appends rows to results. Child i
     * of the current root is taken as the counterpart of child i of the previous root, so the
     * current file needs at least as many children as the previous one. Entries whose code maps to
     * no mode number, or to an action, are skipped.
     */
    public void getMModesV2()
    {
        // The job's user name selects which decimal-setting list is loaded.
        BugReport bugReport = TaskStore.getInstance( context ).getTaskByLocalId( String.valueOf( modeId )).findJobFromAddress( context );
        decimalSettings = AppPreferences.loadDecimalValues( context, bugReport.getUserName() );
        settingCodes = AppPreferences.loadFailedList( context, modeId );
        
        LtmModeStore store = new LtmModeStore( context );
        
        Vector<XmlElement> prevElement = XmlMessageCodec.parseXml( store.openInputStream( "ltmmode_" + modeId + "_previous" ) );
        Vector<XmlElement> currElement = XmlMessageCodec.parseXml( store.openInputStream( "ltmmode_" + modeId + "_current" ) );
        
        for( XmlElement elem : prevElement.firstElement().getChildren() )
        {
            MaintenanceMessage msg = new MaintenanceMessage();
            msg.parseResponse( elem );
            MaintenanceRequest prevReq = msg.fillRequest( new MaintenanceRequest() );
            
            // Pairing is by position: for example, the third child of the previous root is
            // compared with the third child of the current root.
            int pos = prevElement.firstElement().getChildren().indexOf( elem );
            XmlElement currElem = currElement.firstElement().getChildren().get( pos );
            
            msg = new MaintenanceMessage();
            msg.parseResponse( currElem );
            MaintenanceRequest currReq = msg.fillRequest( new MaintenanceRequest() );
            
            
            String settingCode = prevReq.getRequestId();
            String modeNumber = MModeListScreen.getMaintenanceModeNumber( settingCode );
           
            // A null or empty mode number, or an action mode, has no settings to compare, so the
            // entry produces no rows.
            if( modeNumber != null && !modeNumber.isEmpty() && !MModeListScreen.isAction( modeNumber ) )
            {
                boolean found = false; 
                MModeResult result = null;
                
                // This linear search keeps one MModeResult per mode number, so later entries of
                // the same mode add their rows to the result created first.
                for( MModeResult res : results )
                {
                    if( res.modeNumber.equals( modeNumber ) )
                    {
                        result = res;
                        found = true;
                        break;
                    }
                }
                
                if( !found )
                {
                    result = new MModeResult();
                    result.modeNumber = modeNumber;
                    result.modeName = getModeName( modeNumber );
                    result.rows = new Vector<SettingRow>();
                    results.add( result );
                }
                
                ArrayList<SettingRow> settingRows = new ArrayList<SettingRow>();
                // List-type requests give one row per key, with the key as subheading. This
                // overwrites the U034 subheading set by createSettingRow. A key missing from the
                // current request gives an empty current value.
                if( !prevReq.getListName().isEmpty() )
                {
                    for( Map.Entry<String, String> entry : prevReq.getValues().entrySet() )
                    {
                        SettingRow row = createSettingRow( modeNumber, settingCode, "", "" );
                        row.previousValue = translateValue( settingCode, entry.getValue() );
                        String currValue = currReq.getValues().get( entry.getKey() );
                        row.currentValue = currValue == null ? "" : translateValue( settingCode, currValue );
                        row.subheading = translateValue( null, entry.getKey() );
                        settingRows.add( row );
                    }
                }
                else
                {
                    // For a non-list request, one row is built from each snapshot's first value.
                    SettingRow row = createSettingRow( modeNumber, settingCode, "", "" );
                    row.previousValue = translateValue( settingCode, prevReq.getFirstValue() );
                    row.currentValue = translateValue( settingCode, currReq.getFirstValue() );
                    settingRows.add( row );
                }
                
                
                for( SettingRow row : settingRows )
                {
                    // Scaling runs after translateValue. For example, a raw "125" becomes "12.5"
                    // and "0" becomes "0.0". An empty current value, which comes from a list key
                    // missing in the current snapshot, is left empty.
                    if(decimalSettings.contains( row.settingCode ))
                    {
                        // decimal settings are stored in tenths
                        row.previousValue = String.valueOf(Float.parseFloat( row.previousValue ) / 10.0f);
                        if( !row.currentValue.isEmpty() )
                        {
                            row.currentValue = String.valueOf(Float.parseFloat( row.currentValue ) / 10.0f);
                        }
                    }
                    result.rows.add( row );
                }
            }
        }
        // Sorting once here fixes the order that getView's LinkedHashMap grouping later keeps.
        sortResults(results);
    }
    
    /**
     * Sorts the rows inside each mode first, then sorts the modes themselves by mode number,
     * ignoring case.
     */
    private void sortResults(Vector<MModeResult> results)
    {
        for( MModeResult result : results )
        {
            Collections.sort(result.rows, new Comparator()
            {
                @Override
                public int compare( Object lhs, Object rhs )
                {
                    return compareSettingRows( (SettingRow) lhs, (SettingRow) rhs );
                }

                // Rows without a subheading come first, rows with subheadings are ordered by
                // subheading, and rows under the same subheading are ordered by setting name. For
                // example, ("", "Speed"), ("Top", "B") and ("Left", "A") sort as ("", "Speed"),
                // ("Left", "A"), ("Top", "B").
                public int compareSettingRows( SettingRow lhs, SettingRow rhs )
                {
                    if(lhs.subheading.isEmpty() == false && rhs.subheading.isEmpty() == false)
                    {
                        if(lhs.subheading.equals(rhs.subheading))
                        {
                            return lhs.settingName.compareToIgnoreCase(rhs.settingName);
                        }
                        return lhs.subheading.compareToIgnoreCase(rhs.subheading);
                    }
                    else if(lhs.subheading.isEmpty() && rhs.subheading.isEmpty() == false)
                    {
                        return -1;
                    }
                    else if(rhs.subheading.isEmpty() && lhs.subheading.isEmpty() == false)
                    {
                        return 1;
                    }
                    return lhs.settingName.compareToIgnoreCase(rhs.settingName);
                }
                
            });
        }

        Collections.sort(results, new Comparator()
        {
            @Override
            public int compare( Object lhs, Object rhs )
            {
                return compareResults( (MModeResult) lhs, (MModeResult) rhs );
            }

            public int compareResults( MModeResult lhs, MModeResult rhs )
            {
                // This is plain character order, so numbers of different lengths are not compared
                // numerically: "U100" sorts before "U34" because '1' is less than '3'.
                return lhs.modeNumber.compareToIgnoreCase( rhs.modeNumber );
            }
            
        });
    }

    /**
     * Callers pass empty values and fill previousValue and currentValue themselves. matches is
     * true unless the code is in the failed list.
     */
    private SettingRow createSettingRow( String modeNumber, String settingCode, String prevValue, String currentValue )
    {
        SettingRow row = new SettingRow();
        row.settingCode = new String();
        row.settingName = new String();
        row.subheading = new String();
        row.previousValue = new String();
        row.currentValue = new String();
        row.matches = true;
        
        row.settingCode = settingCode;
        row.settingName = getSettingName( settingCode );
        row.subheading = getSubheading(modeNumber, settingCode);
        row.previousValue = prevValue;
        row.currentValue = currentValue;
        if( containsSettingCode( settingCode ))
        {
            row.matches = false;
        }
        return row;
    }
    
    /**
     * Only mode U034 has subheadings: the header U034 reports for the setting code is mapped to a
     * localized LSU output title. Any other mode, or a header not listed here, gives "", which
     * places the row in the default group.
     */
    private String getSubheading(String modeNumber,String settingName)
    {
        String header = "";
        if( modeNumber.equals( "U034" ) )
        {
            header = U034.getHeader(settingName);
            if(header.equals( U034.U034Header.OUT_TOP.toString()))
            {
                return context.getResources().getString( R.string.MM_LSU_OUT_TOP );
            }
            else if(header.equals( U034.U034Header.OUT_LEFT.toString()))
            {
                return context.getResources().getString( R.string.MM_LSU_OUT_LEFT );
            }
            else if(header.equals( U034.U034Header.OUT_BW.toString()))
            {
                return context.getResources().getString( R.string.MM_LSU_OUT_TOP_BW );
            }
            else if(header.equals( U034.U034Header.OUT_34.toString()))
            {
                return context.getResources().getString( R.string.MM_LSU_OUT_TOP_34 );
            }
            else if(header.equals( U034.U034Header.OUT_FULL.toString()))
            {
                return context.getResources().getString( R.string.MM_LSU_OUT_TOP_FULL);
            }
            else if(header.equals( U034.U034Header.OUT_HALF.toString()))
            {
                return context.getResources().getString( R.string.MM_LSU_OUT_TOP_HALF);
            }
            else if(header.equals( U034.U034Header.OUT_14.toString()))
            {
                return context.getResources().getString( R.string.MM_LSU_OUT_TOP_14);
            }   
        }
        return "";
    }
    
    private boolean containsSettingCode( String code )
    {
        return settingCodes.contains( code );
    }
    
    @ Override
    public long getItemId( int pos )
    {
        // The position doubles as the item id.
        return (long) pos;
    }

    public Vector<MModeResult> getResults()
    {
        return results;
    }

    /**
     * Replaces the whole list; the new list is not re-sorted here.
     */
    public void setResults( Vector<MModeResult> results )
    {
        synchronized (results)
        {
            this.results = results;
        }
    }

    @ Override
    public int getCount()
    {
        return results.size();
    }

    @ Override
    public MModeResult getItem( int pos )
    {
        return results.elementAt( pos );
    }

    /**
     * Rows are grouped by subheading into a LinkedHashMap, so the group order on screen follows
     * the sort from sortResults. Empty subheadings are set to DEFAULT_SUBHEADING in place on the
     * stored rows.
     */
    @ Override
    public View getView( final int pos, View v, ViewGroup vGroup )
    {
        ResultHolder holder;
        Map<String, List<SettingRow>> sortedRows = new LinkedHashMap<String,  List<SettingRow>>();
        if( v == null )
        {
            v = LayoutInflater.from( context ).inflate( R.layout.mm_detailed_result_item, null );
            holder = new ResultHolder();
            holder.modeText = (TextView) v.findViewById( R.id.txtMode );
            holder.contentTable = (TableLayout) v.findViewById( R.id.contentTableLeft );
            v.setTag( holder );
            
        }
        else
        {
            holder = (ResultHolder) v.getTag();
        }
        
        MModeResult result = getItem( pos );
        if( result == null )
        {
            return v;
        }
        
        Vector<SettingRow> rows = result.rows;
        if( rows == null )
        {
            return v;
        }
        
        if( result != null && !rows.isEmpty() )
        {
            // The header reads, for example, "U034 - " followed by the mode name. It is
            // upper-cased with English rules, which avoids locale-specific mappings such as the
            // Turkish dotless i.
            holder.modeText.setText( result.modeNumber + " - " + result.modeName.toUpperCase( Locale.ENGLISH ));
            for( SettingRow row : rows )
            {
                if(row.subheading.isEmpty())
                {
                    row.subheading = DEFAULT_SUBHEADING; 
                }
                if(!sortedRows.containsKey( row.subheading ))
                {
                    List<SettingRow> temp = new ArrayList<SettingRow>();
                    temp.add(row);
                    sortedRows.put(row.subheading, temp);
                }
                else
                {
                    sortedRows.get( row.subheading ).add( row );
                }
            }
       
            ViewGroup layout = (ViewGroup)v;
            // Keeps only the first child and drops the subheaders and tables added by an earlier
            // call; otherwise a recycled view would collect tables from every previous bind.
            layout.removeViews( 1, layout.getChildCount()-1 );
            // Because empty subheadings sort first, the default group, when present, is drawn
            // before the titled groups.
            for(String key:sortedRows.keySet())
            {
                if(!key.equals( DEFAULT_SUBHEADING ))
                {
                    View subHeader = LayoutInflater.from( context ).inflate( R.layout.mm_detailed_result_content_subheader, null );
                    TextView header = (TextView)subHeader.findViewById( R.id.txtSubHeader );
                    header.setText( key );
                    layout.addView( subHeader );   
                }
                List<SettingRow> subRows = sortedRows.get( key );
                // Each group gets a new table that copies the layout params of the inflated
                // contentTable.
                TableLayout table = new TableLayout( vGroup.getContext() );
                table.setLayoutParams( holder.contentTable.getLayoutParams() );
                for(SettingRow row : subRows)
                {
                    // Rows with both values empty are left out, but the group's subheader and
                    // table are still added.
                    if( !row.currentValue.isEmpty() || !row.previousValue.isEmpty())
                    {
                        table.addView( createRowView( row ) );
                    }
                }
                layout.addView( table ); 
            }
        }
        return v;
    } 
    
    /**
     * A missing name hides the label with INVISIBLE rather than GONE, so the cell keeps its space
     * in the row.
     */
    private TableRow createRowView(SettingRow row)
    {
        TableRow r = (TableRow) LayoutInflater.from( context ).inflate( R.layout.mm_detailed_result_table_row, null );
        TextView txtSetting = (TextView)r.findViewById(R.id.txtSetting);
        TextView txtPrevious = (TextView)r.findViewById(R.id.txtPrevious);
        TextView txtCurrent = (TextView)r.findViewById(R.id.txtCurrent);

        if( row.settingName == null || row.settingName.isEmpty() )
        {
            txtSetting.setVisibility( View.INVISIBLE );
        }
        else
        {
            txtSetting.setText( row.settingName );
            txtSetting.setVisibility(View.VISIBLE);
        }
        
        txtPrevious.setText( row.previousValue );
        
        String value = row.currentValue;
        // For example, "12.5" is shown as " 12.5", while "-3" and text values are shown unchanged.
        if( value.length() > 0 && !(value.charAt( 0 ) == '-') && Character.isDigit( value.charAt( 0 ) )  )
        {
            // prefix non-negative numbers with a space
            value = " " + value;
        }
        txtCurrent.setText( value );
        
        // matches is false only for codes in the failed list.
        if( row.matches )
        {
        	txtCurrent.setTextColor(context.getResources().getColor(R.color.current_setting_success));
        }
        else
        {
        	txtCurrent.setTextColor(context.getResources().getColor(R.color.current_setting_failed));
        }
        return r;
    }

    /**
     * Holds the mode title view and the table whose layout params each per-group table copies.
     */
    static class ResultHolder
    {
        TextView modeText;
        TableLayout contentTable;
    }
    
    /**
     * Looks up a string resource by name, for example "U034" looks up MM_U034_NAME.
     */
    private String getModeName( String modeNumber )
    {
        String modeName = "MM_" + modeNumber + "_NAME";
        int id = context.getResources().getIdentifier( modeName, "string", context.getPackageName());
        String modeTitle = context.getResources().getString( id );
        
        return modeTitle;
    }
    
    /**
     * Checked in this order and the first token found wins, so a code that contains both LEFT and
     * TOP is named after LEFT.
     */
    private String[] headerTokens = { "MPT", "CASSETTE", "DUPLEX", "LEFT", "PF", "TOP" };
    
    /**
     * For LSU or drawing codes, the key is MM_SETTING_U034_ followed by the first matching token
     * and everything after that token's first occurrence, for example "LSU_OUT_TOP_MARGIN" gives
     * "MM_SETTING_U034_TOP_MARGIN". Other codes use MM_ + code. If no token matches or the
     * resource does not exist, getIdentifier gives 0, getString throws, and the catch returns "".
     */
    private String getSettingName( final String settingCode )
    {
        String name = new String();
        String settingName = new String();
        
        if( Pattern.compile( lsuDrawingPattern ).matcher( settingCode ).find() )
        {
            for( String token : headerTokens )
            {
                Pattern pattern = Pattern.compile( "(?<=" + token + ").*");
                Matcher matcher = pattern.matcher( settingCode );
                if( matcher.find() )
                {
                    settingName = "MM_SETTING_U034_" + token + matcher.group();
                    break;
                }
            }
        }
        else
        {
            settingName = "MM_" + settingCode;
        }
            
        try
        {
            int id = context.getResources().getIdentifier( settingName, "string", context.getPackageName() );
            name = context.getResources().getString( id );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        
        return name;
    }
    
    /**
     * With no setting code, as for list keys, only PORT_1 and PORT_2 are replaced by localized
     * names, matched case-insensitively; any other value is returned unchanged. With a code, the
     * raw value is replaced by its option label from SettingOptions when that label exists and is
     * non-empty; otherwise the raw value is kept.
     */
    private String translateValue( String settingCode, String value )
    {
        if( settingCode == null || settingCode.isEmpty() )
        {
            if( value.equalsIgnoreCase( "PORT_1" ) )
            {
                value = context.getResources().getString( R.string.MM_PORT_1 );
            }
            else if( value.equalsIgnoreCase( "PORT_2" ) )
            {
                value = context.getResources().getString( R.string.MM_PORT_2 );
            }
        }
        else
        {
            SettingOptions options = SettingOptions.getInstance( context );
            String translatedValue = options.getOptions( settingCode ).get( value );
            if( translatedValue != null && !translatedValue.isEmpty() )
            {
                value = translatedValue;
            }
        }
        
        return value;
    }
}
