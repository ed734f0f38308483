/*
 * Shows a settings dialog view with three checkboxes whose states are stored as '1' or '0' in a
 * Properties object that SDCardUtil loads and saves. The constructor inflates the layout and loads
 * the properties. onCreated must be called next to find the boxes, set them from the stored values
 * and attach listeners. Each later toggle writes the whole Properties back through saveSetting.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.Properties;

public class SettingView {
	public View contextView = null;
	private CheckBox autoDownloadEbookWhenStart = null;
	private CheckBox actionInWifi = null;
	private CheckBox autoLogininWhenStart = null;
	private SDCardUtil sdu = new SDCardUtil();
	private Properties prop = null;
	
	public SettingView(Context _context) {
		try {
			contextView = LayoutInflater.from(_context).inflate(
					RResource.getLayout("zalvanor_dialog_setting"), null);
			prop = sdu.loadSetting();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onCreated() {
		try {
			// Boxes are set before listeners are attached, so these initial setChecked calls
			// trigger no saves. A missing key makes getProperty return null, and the resulting
			// exception is printed and ends setup for every box after it.
			autoDownloadEbookWhenStart = (CheckBox)contextView.findViewById(RResource.getId("autoDownloadEbookWhenStart"));
			actionInWifi = (CheckBox)contextView.findViewById(RResource.getId("actionInWifi"));
			autoLogininWhenStart = (CheckBox)contextView.findViewById(RResource.getId("autoLogininWhenStart"));
			
			// This local load shadows the field, while saves write the copy loaded in the
			// constructor.
			Properties prop = sdu.loadSetting();
			if(prop.getProperty("autoDownloadEbookWhenStart").equals("1")) {
				autoDownloadEbookWhenStart.setChecked(true);
			} else {
				autoDownloadEbookWhenStart.setChecked(false);
			}
			if(prop.getProperty("actionInWifi").equals("1")) {
				actionInWifi.setChecked(true);
			} else {
				actionInWifi.setChecked(false);
			}
			if(prop.getProperty("autoLogininWhenStart").equals("1")) {
				autoLogininWhenStart.setChecked(true);
			} else {
				autoLogininWhenStart.setChecked(false);
			}
			
			autoDownloadEbookWhenStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton btn, boolean ischeck) {
					saveSetting("autoDownloadEbookWhenStart",ischeck);
				}
				});
			actionInWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton btn, boolean ischeck) {
					saveSetting("actionInWifi",ischeck);
				}
				});
			autoLogininWhenStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton btn, boolean ischeck) {
					saveSetting("autoLogininWhenStart",ischeck);
				}
				});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps true to '1' and false to '0', updates the shared Properties and stores all of it. If
	 * the constructor failed to load, prop is null and the exception is only printed.
	 */
	private void saveSetting(String key, boolean value) {
		try {
			String s = "";
			if(value) {
				s = "1";
			} else {
				s = "0";
			}
			prop.setProperty(key, s);
			sdu.storeSetting(prop);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onDestroy() {
	}

}
