package com.galmerio.kfs.mmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.accounting.MaintenanceXmlParser;
import com.galmerio.kfs.agent.AgentScreens;
import com.galmerio.kfs.agent.DeviceDetailsTest;
import com.galmerio.kfs.database.LtmModeStore;
import com.galmerio.kfs.database.SettingFiles;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.ui.screens.DeviceDetailsScreen;
import com.galmerio.kfs.ui.screens.MModeDetailedResultScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.ui.screens.TaskViewScreen;
import com.galmerio.kfs.ui.screens.mmode.U136;
import com.galmerio.kfs.ui.screens.mmode.U208;
import com.galmerio.kfs.ui.screens.mmode.U251;
import com.galmerio.kfs.ui.screens.mmode.U260;
import com.galmerio.kfs.ui.screens.mmode.U651;
import com.galmerio.kfs.util.AppPreferences;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** A device's maintenance-mode template and values, as parsed and saved to a setting file. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceModeTest extends AgentScreens {

	private static final String TEMPLATE = "<maintenance_response><maintenance_mode><device_id>D1</device_id><action>GET</action>"
			+ "<maintenance_template><request_id>SETTING_COUNT_TIMING</request_id><supported_action_list><action>READ</action><action>WRITE</action></supported_action_list>"
			+ "<restart>NECESSARY</restart><parameter_info><param><parameter_type>int_value</parameter_type><related_request_action><action>WRITE</action></related_request_action>"
			+ "<decimal_point>1</decimal_point><step_change_value>5</step_change_value><minimum_value>-50</minimum_value><maximum_value>100</maximum_value></param></parameter_info></maintenance_template>"
			+ "<maintenance_template><request_id>SETTING_DECK_PAPER_SIZE</request_id><parameter_info><param><parameter_type>enum_paper_size</parameter_type>"
			+ "<valid_enum_member>A4</valid_enum_member><valid_enum_member>A3</valid_enum_member></param></parameter_info></maintenance_template>"
			+ "<maintenance_template><request_id>FAX_TX_MODEM_LEVEL</request_id><parameter_info><param><parameter_type>ENUM_FAX_PORT_TYPE</parameter_type>"
			+ "<valid_enum_member>PORT_1</valid_enum_member><valid_enum_member>PORT_2</valid_enum_member><valid_enum_member>ALL</valid_enum_member></param>"
			+ "<param><parameter_type>int_value</parameter_type><minimum_value>0</minimum_value><maximum_value>15</maximum_value></param></parameter_info></maintenance_template>"
			+ "<maintenance_template><request_id>UNKNOWN_MODE</request_id><restart>NONE</restart></maintenance_template>"
			+ "</maintenance_mode></maintenance_response>";

	private static final String VALUES = "<maintenance_response><maintenance_mode><device_id>D1</device_id><action>READ</action>"
			+ "<maintenance_data><request_id>SETTING_COUNT_TIMING</request_id><int_value>55</int_value></maintenance_data>"
			+ "<maintenance_data><request_id>SETTING_DECK_PAPER_SIZE</request_id><enum_paper_size>A4</enum_paper_size></maintenance_data>"
			+ "<maintenance_data><request_id>FAX_TX_MODEM_LEVEL</request_id><struct_fax_value_info><fax_port>PORT_1</fax_port><int_value>9</int_value>"
			+ "<fax_port>PORT_2</fax_port><int_value>12</int_value></struct_fax_value_info></maintenance_data>"
			+ "<maintenance_data><request_id>UNKNOWN_MODE</request_id><int_value>1</int_value></maintenance_data>"
			+ "</maintenance_mode></maintenance_response>";

	private MaintenanceRequest2 readDevice() throws Exception {
		MaintenanceXmlParser parser = new MaintenanceXmlParser();
		MaintenanceRequest2 template = parser.parseResponse(new ByteArrayInputStream(TEMPLATE.getBytes("UTF-8")));
		template.mergeFrom(parser.parseResponse(new ByteArrayInputStream(VALUES.getBytes("UTF-8"))));
		return template;
	}

	@Test
	public void templateWithEachParameterTypeGetsTheDeviceValues() throws Exception {
		Map<String, MaintenanceRequest> items = readDevice().copyItems();

		// A request id the app does not know is dropped, from the template and from the values.
		assertEquals(3, items.size());
		assertFalse(items.containsKey("UNKNOWN_MODE"));

		MaintenanceRequest number = items.get("SETTING_COUNT_TIMING");
		ParameterInfo info = number.getFirstParameter();
		assertEquals("55", number.getFirstValue());
		assertEquals(-50, info.getMinimumValue());
		assertEquals(100, info.getMaximumValue());
		assertEquals(5, info.getStepChange());
		assertEquals(1, info.getDecimalPoint());
		assertEquals(MaintenanceRequest2.AccessMode.WRITE, info.getRelatedAction());
		assertEquals("NECESSARY", number.getCommandName());

		MaintenanceRequest paper = items.get("SETTING_DECK_PAPER_SIZE");
		assertEquals("A4", paper.getFirstValue());
		assertEquals("[A4, A3]", paper.getFirstParameter().getValidEnumMembers().toString());

		MaintenanceRequest fax = items.get("FAX_TX_MODEM_LEVEL");
		assertEquals("struct_fax_value_info", fax.getListName());
		assertEquals("fax_port", fax.getKeyName());
		assertEquals("int_value", fax.getValueName());
		assertEquals("9", fax.getValues().get("PORT_1"));
		assertEquals("12", fax.getValues().get("PORT_2"));
		assertEquals(15, fax.getParameters().get(1).getMaximumValue());
	}

	@Test
	public void settingFileKeepsTemplateAndValues() throws Exception {
		MaintenanceRequest2 template = readDevice();
		template.getTemplate().setFileName("office.xml");
		MaintenanceRequest fax = template.getItemCopy("FAX_TX_MODEM_LEVEL");
		fax.putValue("PORT_2", "3");
		template.putItem(fax);

		MaintenanceRequest2 loaded = new MaintenanceXmlParser().parseTemplate(template.encodeFullTemplate());

		assertEquals("office.xml", loaded.getTemplate().getFileName());
		assertEquals(template.copyItems().keySet(), loaded.copyItems().keySet());
		assertEquals("55", loaded.getItemCopy("SETTING_COUNT_TIMING").getFirstValue());
		assertEquals(100, loaded.getItemCopy("SETTING_COUNT_TIMING").getFirstParameter().getMaximumValue());
		assertEquals("3", loaded.getItemCopy("FAX_TX_MODEM_LEVEL").getValues().get("PORT_2"));
		assertEquals("int_value", loaded.getItemCopy("FAX_TX_MODEM_LEVEL").getValueName());
	}

	@Test
	public void listReadsThePrinterAndAChangedValueReachesIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BugReport printer = DeviceDetailsTest.signedInWithPrinter();
		// The printer's row in the device list, then its details' add-task button, "maintenance mode".
		DeviceDetailsScreen details = DeviceDetailsTest.openDetails();
		details.findViewById(R.id.fab).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		MModeListScreen screen = Robolectric.buildActivity(MModeListScreen.class, shadowOf(details).getNextStartedActivity()).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		for (int i = 0; i < 300 && list.getCount() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One row per U-code of the template: each opens its screen, except U605, an action.
		assertEquals(22, list.getCount());
		assertEquals("EJECT", MModeListScreen.modesToDisplay.get("SETTING_COUNT_TIMING").getFirstValue());

		Intent opened = open(screen, list, "U260");
		assertEquals(U260.class.getName(), opened.getComponent().getClassName());
		assertEquals("[SETTING_COUNT_TIMING]", MModeListScreen.listOfRequestIDs.toString());
		U260 u260 = Robolectric.buildActivity(U260.class, opened).setup().get();
		((ListView) u260.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		u260.finish();
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(u260).getResultIntent());

		// This printer has no cassettes 5 to 7: their rows stay hidden and are not written.
		opened = open(screen, list, "U208");
		U208 u208 = Robolectric.buildActivity(U208.class, opened).setup().get();
		assertEquals(View.GONE, u208.findViewById(R.id.spnCassette5).getVisibility());
		((Spinner) u208.findViewById(R.id.spnCassette3)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		u208.finish();
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(u208).getResultIntent());

		// + on a maintenance counter steps the printer's value within the template's range.
		opened = open(screen, list, "U251");
		U251 u251 = Robolectric.buildActivity(U251.class, opened).setup().get();
		u251.findViewById(R.id.pckMCNTA).findViewById(R.id.btnIncrement).performClick();
		u251.finish();
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(u251).getResultIntent());

		// A fax screen: the DTMF level raised, kept over a pause, then set back, so the printer keeps it.
		opened = open(screen, list, "U651");
		ActivityController<U651> faxScreen = Robolectric.buildActivity(U651.class, opened).setup();
		U651 u651 = faxScreen.get();
		u651.findViewById(R.id.pckDtmfLevCent).findViewById(R.id.btnIncrement).performClick();
		faxScreen.pause().resume();
		u651.findViewById(R.id.pckDtmfLevCent).findViewById(R.id.btnDecrement).performClick();
		u651.finish();
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(u651).getResultIntent());

		// Then + on the TX modem level of the shown port.
		opened = open(screen, list, "U651");
		u651 = Robolectric.buildActivity(U651.class, opened).setup().get();
		u651.findViewById(R.id.pckSglLvlModem).findViewById(R.id.btnIncrement).performClick();
		u651.finish();
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(u651).getResultIntent());

		// Beside its near-end switches, + on the K threshold.
		opened = open(screen, list, "U136");
		U136 u136 = Robolectric.buildActivity(U136.class, opened).setup().get();
		u136.findViewById(R.id.pckK).findViewById(R.id.btnIncrement).performClick();
		u136.finish();
		shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, shadowOf(u136).getResultIntent());

		screen.onOptionsItemSelected(new RoboMenuItem(1));
		for (int i = 0; i < 300 && (TaskViewScreen.task == null || !TaskViewScreen.task.isFinished()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Read back from the printer after the write; the task holds the values before and after.
		assertEquals(820, TaskViewScreen.task.getResultCode());
		assertEquals("FEED", MModeListScreen.originalModes.get("SETTING_COUNT_TIMING").getFirstValue());
		String id = TaskViewScreen.task.getMenuId();
		Scanner current = new Scanner(new LtmModeStore(context).openInputStream("ltmmode_" + id + "_current")).useDelimiter("\\A");
		String written = current.next();
		assertTrue(written.contains("<enum_count_timing>FEED</enum_count_timing>"));
		assertTrue(written.contains("SETTING_PAPER_SIZE_SETTING_CASSETTE3") && !written.contains("CASSETTE5"));
		assertEquals("1201", MModeListScreen.originalModes.get("COUNTER_MAINTENANCE_COUNT_A").getFirstValue());
		assertEquals("A4", MModeListScreen.originalModes.get("SETTING_PAPER_SIZE_SETTING_CASSETTE3").getFirstValue());
		assertEquals("17", MModeListScreen.originalModes.get("FAX_DTMF_LEVEL_CENT").getValues().get("PORT_1"));
		assertEquals("16", MModeListScreen.originalModes.get("SETTING_TONER_NEAR_END_K").getFirstValue());
		assertTrue(AppPreferences.loadFailedList(context, Long.parseLong(id)).isEmpty());

		// The task's detailed results name every written setting.
		TaskViewScreen taskView = Robolectric.buildActivity(TaskViewScreen.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		taskView.findViewById(R.id.btnDetailedResults).performClick();
		MModeDetailedResultScreen results = Robolectric.buildActivity(MModeDetailedResultScreen.class, shadowOf(taskView).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = (ListView) results.findViewById(R.id.listView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			for (TextView name : views(rows.getAdapter().getView(i, null, rows), TextView.class)) {
				if (name.getId() == R.id.txtSetting) {
					names.add(name.getVisibility() == View.VISIBLE ? name.getText().toString() : "");
				}
			}
		}
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Count timing", "Cassette 3", "Maintenance count A", "TX modem level")));
		assertFalse(names.toString(), names.contains(""));

		// A setting file saved with an empty name gets the model and the time as its name.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000); // the phone has room
		screen.onOptionsItemSelected(new RoboMenuItem(3));
		AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
		views(save.getWindow().getDecorView(), EditText.class).get(0).setText("");
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File[] saved = new File(SettingFiles.getInstance(context).getBasePath(), printer.getDeviceModel()).listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches(printer.getDeviceModel() + "_\\d{17}\\.xml"));
	}

	// The views of a type under a view, in layout order.
	private static <V extends View> List<V> views(View view, Class<V> type) {
		List<V> found = new ArrayList<V>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	// Clicks the list row of a U-code and returns the screen it starts.
	private static Intent open(MModeListScreen screen, ListView list, String code) {
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().startsWith(code)) {
				screen.onItemClick(list, null, i, i);
			}
		}
		return shadowOf(screen).getNextStartedActivity();
	}
}
