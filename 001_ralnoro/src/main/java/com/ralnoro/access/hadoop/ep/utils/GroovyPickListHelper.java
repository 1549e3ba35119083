/*
 * On Hadoop 3 only, swaps the tkj.app.launch.config system property to a temporary pick list and
 * can later set it back. The static block copies the property's first value into a .saved
 * property, so a later load of this class, after the swap, still finds the first value.
 * setTemporaryPickList writes a filtered copy of base/groovy.txt under the work path and points
 * the property at that copy followed by the original folder. restorePickList puts the saved value
 * back. On other Hadoop versions both methods return at once.
 */
package com.ralnoro.access.hadoop.ep.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.util.VersionInfo;

public class GroovyPickListHelper {
	private static final String PICKLIST_PROPERTY = "tkj.app.launch.config";
	private static final String PICKLIST_PROPERTY_SAVED = "tkj.app.launch.config.saved";
	private static final String PICKLIST_PROPERTY_TEMP = "tkj.app.launch.config.temp";
	private static final String PICKLIST_NAME_PART1 = "base";
	private static final String PICKLIST_NAME_PART2 = "groovy.txt";
	private static String sasPickListFolder;
	/**
	 * Set once in the static block from VersionInfo; when false, both public methods do nothing.
	 */
	private static boolean isHadoopVersion3;
	
	static {
		String hadoopVersion = VersionInfo.getVersion();
		if (hadoopVersion.startsWith("3.")) {
			isHadoopVersion3 = true;
			sasPickListFolder = System.getProperty(PICKLIST_PROPERTY_SAVED);
			if (sasPickListFolder == null) {
				sasPickListFolder = System.getProperty(PICKLIST_PROPERTY);
				if (sasPickListFolder != null) {
					System.setProperty(PICKLIST_PROPERTY_SAVED, sasPickListFolder);
				}
			}
			
		}
		
	}

	private GroovyPickListHelper() {}

    public static synchronized void setTemporaryPickList(String sasWorkPath) throws IOException {
    	if (!isHadoopVersion3) return;

		// The temp property caches the built value, so only the first call in the JVM reads and
		// copies the file. Later calls, even with a different sasWorkPath, reuse that value.
		String newPickListValue = System.getProperty(PICKLIST_PROPERTY_TEMP);
		if (newPickListValue == null) {
			File pickListFile = new File(sasPickListFolder + OSInformation.getFileSeparator() + PICKLIST_NAME_PART1 + OSInformation.getFileSeparator() + PICKLIST_NAME_PART2);
			FileReader fileReader = new FileReader(pickListFile);		
			BufferedReader reader = new BufferedReader(fileReader);
			String uuid = UUID.randomUUID().toString();
			// A random UUID folder under sasWorkPath keeps each copy in its own directory.
			String tempPickListRoot =  sasWorkPath.trim() + OSInformation.getFileSeparator() + uuid;

			String folderName = tempPickListRoot + OSInformation.getFileSeparator() + PICKLIST_NAME_PART1; 
			File outputFolder = new File(folderName);

			outputFolder.mkdirs();
			File tempPickListFile = new File(folderName + OSInformation.getFileSeparator() + PICKLIST_NAME_PART2);	
			FileWriter fileWriter = new FileWriter(tempPickListFile);
			BufferedWriter writer = new BufferedWriter(fileWriter);

			String line;

			while ((line = reader.readLine()) != null) {
				// Matching is case-insensitive, and the readLine inside the branch discards the
				// line that follows each match.
				if (line.toLowerCase().startsWith("name=stax_api") || line.toLowerCase().startsWith("name=stax_parser")) {
					line = reader.readLine();
					// skip 2 lines.
					continue;
				} else {
					writer.write(line+"\n");
				}
			}

			reader.close();
			writer.flush();
			writer.close();
			// The copy's root comes first in the path-separator list, followed by the original
			// folder; for example, /work/<uuid>:/orig on Unix.
			newPickListValue = tempPickListRoot + OSInformation.getPathSeparator() + sasPickListFolder;
			System.setProperty(PICKLIST_PROPERTY_TEMP, newPickListValue);
		}

		// The property is set on every call, so calling again after restorePickList switches back
		// to the temporary copy.
		System.setProperty(PICKLIST_PROPERTY, newPickListValue);
    }

    /**
     * Puts back the value saved when the class first loaded. If the property had no value then,
     * nothing changes.
     */
    public static void restorePickList() {
    	if (!isHadoopVersion3) return;
    	
    	String restored = System.getProperty(PICKLIST_PROPERTY_SAVED);
    	if (restored != null) {
    		System.setProperty(PICKLIST_PROPERTY, restored);
    	}
    	
    }
}
