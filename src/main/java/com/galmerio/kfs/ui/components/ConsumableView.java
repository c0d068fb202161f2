/*
 * Fills a toner status panel that is already inflated inside a given view: four colour rows, each
 * with a donut progress and labels for colour, toner name and serial number, plus an update time
 * and a status icon. setConsumableViews has to run first, because it looks up and caches every
 * child view the other methods write to; before that call those fields are null. Callers pass
 * toner data keyed by a container type string, and setViewDeviceColored or setViewVisibility hide
 * the cyan, magenta and yellow parts for a device that is not coloured.
 */
package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.galmerio.kfs.R;
import com.galmerio.kfs.device.DeviceInfo;

public class ConsumableView {

	private View view;
	/**
	 * One donut per colour, updated through setTonerLevel.
	 */
	private DonutProgress cyanDP;
	private DonutProgress magentaDP;
	private DonutProgress yellowDP;
	private DonutProgress blackDP;
	
	private View cyanView;
	private View magentaView;
	private View yellowView;
	private View blackView;
	
	private ImageView consumableIndicator;
	private TextView lastUpdated;
	private TextView lastUpdatedValue;
	private TextView tonerInfoLabel;
	
	//borders
	private View borderLastUpdate;
	/**
	 * Separators for each row; setViewVisibility hides the cyan, magenta and yellow ones.
	 */
	private View borderCyan;
	private View borderMagenta;
	private View borderYellow;
	private View borderBlack;
	
	private RelativeLayout consumableContainer;
	/**
	 * Used only to read the colour name strings in setViewDeviceColored.
	 */
	private Context context;
	
	public ConsumableView(Context context, View view){
		this.context = context;
		this.view = view;	
	}
	
	public void setConsumableViews(){
		consumableContainer = (RelativeLayout) view.findViewById(R.id.consumable_container);
		cyanView = (View) view.findViewById(R.id.cyanID);
		magentaView =(View) view.findViewById(R.id.magentaID);
		yellowView = (View) view.findViewById(R.id.yellowID);
		blackView = (View) view.findViewById(R.id.blackID);
		
		cyanDP = (DonutProgress) view.findViewById(R.id.cyan_dp);
		magentaDP  = (DonutProgress) view.findViewById(R.id.magenta_dp);
		yellowDP = (DonutProgress) view.findViewById(R.id.yellow_dp);
		blackDP = (DonutProgress) view.findViewById(R.id.black_dp);
		consumableIndicator = (ImageView) view.findViewById(R.id.consumable_indicator);
	
		lastUpdated = (TextView) view.findViewById(R.id.last_updated);
		lastUpdatedValue = (TextView) view.findViewById(R.id.last_updated_value);
		tonerInfoLabel = (TextView) view.findViewById(R.id.toner_info);
		
		borderLastUpdate = (View) view.findViewById(R.id.border_last_updated);
		borderCyan = (View) view.findViewById(R.id.border_cyan);
		borderMagenta = (View) view.findViewById(R.id.border_magenta);
		borderYellow = (View) view.findViewById(R.id.border_yellow);
		borderBlack = (View) view.findViewById(R.id.border_black);
	
	}
	
	/**
	 * Black is never hidden here, so a monochrome device keeps its black row, donut and border;
	 * hideParent also hides the whole container.
	 */
	public void setViewVisibility(boolean hideParent){

		cyanView.setVisibility(View.GONE);
		magentaView.setVisibility(View.GONE);
		yellowView.setVisibility(View.GONE);
		
		cyanDP.setVisibility(View.GONE);
		magentaDP.setVisibility(View.GONE);
		yellowDP.setVisibility(View.GONE);
		
		borderCyan.setVisibility(View.GONE);
		borderMagenta.setVisibility(View.GONE);
		borderYellow.setVisibility(View.GONE);
		
		if(hideParent)
			consumableContainer.setVisibility(View.GONE);	
	}
	
	/**
	 * The three label setters look up the text view inside whichever row is passed, so each row
	 * layout has to contain toner_type, toner_name and toner_rfid_serial.
	 */
	public void setDeviceConsumableColorLabel(View consumableView, String color){		
		((TextView)consumableView.findViewById(R.id.toner_type)).setText(color);
	}
	
	public void setDeviceConsumableTonerName(View consumableView, String tonerCode){		
		((TextView)consumableView.findViewById(R.id.toner_name)).setText(tonerCode);		
	}
	
	public void setDeviceConsumableSerialNumber(View consumableView,String serialNumber){	
		((TextView)consumableView.findViewById(R.id.toner_rfid_serial)).setText(serialNumber);
	}
	
	/**
	 * The raw value goes through DeviceInfo.secondsToMillis and then DeviceInfo.formatTimestamp
	 * before it is shown.
	 */
	public void setTimeTagView(String timeAgo){
		String formattedValue = DeviceInfo.formatTimestamp(DeviceInfo.secondsToMillis(timeAgo));
		lastUpdatedValue.setText(formattedValue);
	}
	
	/**
	 * 200 shows the done icon, 701, 404 and 0 hide the indicator, and every other code shows the
	 * error icon; for example, 500 makes the error icon visible.
	 */
	public void setViewConsumableIndicator(int responseCode){
		if(responseCode == 200 ){
			consumableIndicator.setImageResource(R.drawable.ic_cloud_done_24dp);
			consumableIndicator.setVisibility(View.VISIBLE);
		}
		else if(responseCode == 701 || responseCode == 404 || responseCode == 0)
			consumableIndicator.setVisibility(View.GONE);
		else{
			consumableIndicator.setImageResource(R.drawable.ic_error_24dp);
			consumableIndicator.setVisibility(View.VISIBLE);
		}
	}
	
	public void setTonerLevel(String type, String tonerLevel){
		// An empty level leaves every donut untouched. The text is parsed only inside a matching
		// case, so an unknown type is ignored even with non-numeric text, while a known type with
		// non-numeric text makes Integer.parseInt throw. For example, ("CONTAINER_MAGENTA", "45")
		// sets the magenta donut to 45.
		if(!tonerLevel.isEmpty()){
		switch (type){
	        case "CONTAINER_CYAN":
		        	cyanDP.setProgress(Integer.parseInt(tonerLevel));			               
		            break;
	        case "CONTAINER_MAGENTA":
		        	magentaDP.setProgress(Integer.parseInt(tonerLevel));
		            break;
	        case "CONTAINER_YELLOW":
		        	yellowDP.setProgress(Integer.parseInt(tonerLevel));
		            break;
	        case "CONTAINER_BLACK":
		        	blackDP.setProgress(Integer.parseInt(tonerLevel));
		            break;
	        default:
	            break;
		  }
		}

	}
	
	/**
	 * Sends the name to the row for the given type through setDeviceConsumableTonerName; any other
	 * type is ignored.
	 */
	public void setContainerViewTonerName(String type, String tonerCode){
		
		switch (type){
		  case "CONTAINER_CYAN":
			  setDeviceConsumableTonerName(cyanView, tonerCode);
			  break;
		  case "CONTAINER_MAGENTA":
			  setDeviceConsumableTonerName(magentaView, tonerCode);
			  break;
		  case "CONTAINER_YELLOW":
			  setDeviceConsumableTonerName(yellowView, tonerCode);
			  break;
		  case "CONTAINER_BLACK":
			  setDeviceConsumableTonerName(blackView, tonerCode);
			  break;
		  default:
			  break;
		}	
	}
	
	/**
	 * Same routing as setContainerViewTonerName, but the value goes into the toner_rfid_serial
	 * label of the row.
	 */
	public void setContainerViewSerialNumber(String type, String tonerCode){	
		switch (type){
		  case "CONTAINER_CYAN":
			  setDeviceConsumableSerialNumber(cyanView, tonerCode);
			  break;
		  case "CONTAINER_MAGENTA":
			  setDeviceConsumableSerialNumber(magentaView, tonerCode);
			  break;
		  case "CONTAINER_YELLOW":
			  setDeviceConsumableSerialNumber(yellowView, tonerCode);
			  break;
		  case "CONTAINER_BLACK":
			  setDeviceConsumableSerialNumber(blackView, tonerCode);
			  break;
		  default:
			  break;
		}
	}	
	
	/**
	 * The black label is always set; a coloured device also gets the three other colour names,
	 * otherwise setViewVisibility(false) hides those rows and leaves the container shown.
	 */
	public void setViewDeviceColored(boolean isColored){
		
		setDeviceConsumableColorLabel(blackView, context.getString(R.string.COLOR_BLACK));
		if(isColored){
			setDeviceConsumableColorLabel(cyanView, context.getString(R.string.COLOR_CYAN));
			setDeviceConsumableColorLabel(magentaView, context.getString(R.string.COLOR_MAGENTA));
			setDeviceConsumableColorLabel(yellowView, context.getString(R.string.COLOR_YELLOW));
		}
		else{
			setViewVisibility(false);
		}
	}

	/**
	 * The accessors below return or replace the cached references; later label and routing calls
	 * write into a replaced view, and calling setConsumableViews again overwrites it.
	 */
	public View getCyanView() {
		return cyanView;
	}

	public void setCyanView(View cyanView) {
		this.cyanView = cyanView;
	}

	public View getMagentaView() {
		return magentaView;
	}

	public void setMagentaView(View magentaView) {
		this.magentaView = magentaView;
	}

	public View getYellowView() {
		return yellowView;
	}

	public void setYellowView(View yellowView) {
		this.yellowView = yellowView;
	}

	public View getBlackView() {
		return blackView;
	}

	public void setBlackView(View blackView) {
		this.blackView = blackView;
	}

	public DonutProgress getCyanDP() {
		return cyanDP;
	}

	public void setCyanDP(DonutProgress cyanDP) {
		this.cyanDP = cyanDP;
	}

	public DonutProgress getMagentaDP() {
		return magentaDP;
	}

	public void setMagentaDP(DonutProgress magentaDP) {
		this.magentaDP = magentaDP;
	}

	public DonutProgress getYellowDP() {
		return yellowDP;
	}

	public void setYellowDP(DonutProgress yellowDP) {
		this.yellowDP = yellowDP;
	}

	public DonutProgress getBlackDP() {
		return blackDP;
	}

	public void setBlackDP(DonutProgress blackDP) {
		this.blackDP = blackDP;
	}

	public ImageView getConsumableIndicator() {
		return consumableIndicator;
	}

	public void setConsumableIndicator(ImageView consumableIndicator) {
		this.consumableIndicator = consumableIndicator;
	}

	public TextView getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(TextView lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public TextView getLastUpdatedValue() {
		return lastUpdatedValue;
	}

	public void setLastUpdatedValue(TextView lastUpdatedValue) {
		this.lastUpdatedValue = lastUpdatedValue;
	}

	public TextView getTonerInfoLabel() {
		return tonerInfoLabel;
	}

	public void setTonerInfoLabel(TextView tonerInfoLabel) {
		this.tonerInfoLabel = tonerInfoLabel;
	}

	public View getBorderLastUpdate() {
		return borderLastUpdate;
	}

	public void setBorderLastUpdate(View borderLastUpdate) {
		this.borderLastUpdate = borderLastUpdate;
	}

	public View getBorderCyan() {
		return borderCyan;
	}

	public void setBorderCyan(View borderCyan) {
		this.borderCyan = borderCyan;
	}

	public View getBorderMagenta() {
		return borderMagenta;
	}

	public void setBorderMagenta(View borderMagenta) {
		this.borderMagenta = borderMagenta;
	}

	public View getBorderYellow() {
		return borderYellow;
	}

	public void setBorderYellow(View borderYellow) {
		this.borderYellow = borderYellow;
	}

	public View getBorderBlack() {
		return borderBlack;
	}

	public void setBorderBlack(View borderBlack) {
		this.borderBlack = borderBlack;
	}	
}
