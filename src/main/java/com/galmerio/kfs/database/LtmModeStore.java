/*
 * Saves two groups of maintenance-mode requests for one id as XML documents in internal storage,
 * under the names "ltmmode_<id>_previous" and "ltmmode_<id>_current", and deletes both files
 * together by the same id.
 */
package com.galmerio.kfs.database;

import android.content.Context;

import com.galmerio.kfs.model.MaintenanceMessage;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;

import java.util.Collection;
import java.util.Vector;

public class LtmModeStore extends InternalStorage {

	public LtmModeStore(Context context) {
		super(context);
	}
	
	public void saveModeSettings(long id, Collection<MaintenanceRequest> previousModeSettings, Collection<MaintenanceRequest> afterwardModeSettings) {
		Vector<XmlElement> nodes = new Vector<XmlElement>();
		for (MaintenanceRequest req : previousModeSettings) {
			nodes.add(MaintenanceMessage.buildRequest(req));
		}
		writeInternal("ltmmode_" + String.valueOf(id) + "_previous", XmlMessageCodec.toBytes(new XmlElement("previous_m_mode_setting", nodes)));
		// The first document is already turned into bytes at this point, so the vector is cleared
		// and refilled for the second document rather than carrying over the earlier elements.
		nodes.clear();
		for (MaintenanceRequest req : afterwardModeSettings) {
			nodes.add(MaintenanceMessage.buildRequest(req));
		}
		writeInternal("ltmmode_" + String.valueOf(id) + "_current", XmlMessageCodec.toBytes(new XmlElement("afterward_m_mode_setting", nodes)));
	}
	
	/**
	 * Removes both files for the id, mirroring the two names written by saveModeSettings.
	 */
	public void deleteModeSettings(long id) {
		deleteInternalFile("ltmmode_" + String.valueOf(id) + "_previous");
		deleteInternalFile("ltmmode_" + String.valueOf(id) + "_current");
	}
}
