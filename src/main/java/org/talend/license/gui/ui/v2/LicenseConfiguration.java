/*
 * Reads a properties resource once, at construction, and answers lookups for a dialog title, a
 * cloud-option flag and several cloud URLs from that one Properties instance. URL getters return
 * an empty string when their key is absent, and the flag defaults to false.
 */
package org.talend.license.gui.ui.v2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.talend.license.gui.Application;

public class LicenseConfiguration {
	
	public static final String CONFIG_FILE_PATH = "/resources/config.properties";
	
	public final static String KEY_DIALOG_TITLE = "dialogTitle";
	public final static String KEY_SHOW_CLOUD = "showCloudOption";
	public final static String KEY_CLOUD_URL_US = "cloudUS";
	public final static String KEY_CLOUD_URL_EU = "cloudEU";
	public final static String KEY_CLOUD_URL_APAC = "cloudAPAC";
	public final static String KEY_CLOUD_URL_US_WEST = "cloudUSWest";
	public final static String KEY_CLOUD_URL_AUS = "cloudAUS";
	public final static String KEY_CLOUD_URL_SG = "cloudSG";
	public final static String KEY_CLOUD_URL_CUSTOM = "cloudCustom";
	
	private Properties config;
	
	public LicenseConfiguration() {
		InputStream configFileInputStream = null;
		try {
			// The leading slash makes the path absolute from the classpath root rather than
			// relative to Application's package.
			configFileInputStream = Application.class.getResourceAsStream(CONFIG_FILE_PATH);
			// Created before loading, so an IOException still leaves a usable, possibly empty,
			// config for the getters.
			config = new Properties();
			config.load(configFileInputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (configFileInputStream != null) {
				try {
					configFileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public String getDialogTitle() {
		// Has no default, so this returns null when the key is absent.
		return config.getProperty(KEY_DIALOG_TITLE);
	}
	
	public boolean showCloudOption() {
		String isShow = config.getProperty(KEY_SHOW_CLOUD, Boolean.FALSE.toString());
		// Only "true", in any letter case, gives true; a value such as "yes" or "1" gives false.
		return Boolean.valueOf(isShow);
	}
	
	public String getCloudUSUrl() {
		// An empty string means the URL is not configured.
		return config.getProperty(KEY_CLOUD_URL_US, "");
	}
	
	public String getCloudEUUrl() {
		return config.getProperty(KEY_CLOUD_URL_EU, "");
	}
	
	public String getCloudAPACUrl() {
		return config.getProperty(KEY_CLOUD_URL_APAC, "");
	}
	
	public String getCloudUSWestUrl() {
		return config.getProperty(KEY_CLOUD_URL_US_WEST, "");
	}
	
	public String getCloudAUSUrl() {
		return config.getProperty(KEY_CLOUD_URL_AUS, "");
	}
	
	public String getCloudSGUrl() {
		return config.getProperty(KEY_CLOUD_URL_SG, "");
	}
	
	public String getCloudCustomUrl() {
		return config.getProperty(KEY_CLOUD_URL_CUSTOM, "");
	}
}
