package com.ralnevan.android.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maintains a random device id, persisted on external storage.
 */
public final class UuidManager {
	
	/**
	 * The instance is created when the class loads, so this never returns null.
	 */
	public static UuidManager getInstance()
	{
		return instance;
	}
	
	private UuidManager() {
	}

	/**
	 * Return a uuid unique to this device. It is read from the dedicated file,
	 * or generated and saved there if it cannot be read.
	 */
	public final synchronized UUID getUuid() {
		// Cached after the first call. Synchronized, so concurrent first calls share one id.
		if (uuid == null)
		{
			File uudiFile = new File(Environment.getExternalStorageDirectory(), "com.ralnevan.shared/.uuid.dat");
			uuid = UuidManager.loadOrCreateUuid(uudiFile);
		}
		return uuid;
	}
	
	private static UuidManager instance = new UuidManager();
	private UUID uuid;

	/**
	 * Load uuid from the specified file, creating and saving a new one if it cannot be read.
	 * @param file  The file to use to save the UUID.
	 * @return uuid return a UUID to be used for this device
	 */
	private static UUID loadOrCreateUuid(File file)
	{
		UUID uuid = null;
		// Any failure (missing file, bad JSON, missing key, malformed UUID) falls through to
		// creating a new id.
		try {
			JSONObject json = UuidManager.readJsonFile(file);
			uuid = UUID.fromString(json.getString("uuid"));
		}
		catch(Exception ioe)
		{
			ioe.printStackTrace();
			// Can't read it?  Maybe we don't have permission, we can live with it.
		}
		// If the write below fails, the new id is still returned, but a later process start will
		// generate a different one.
		if (uuid == null)
		{
			uuid = UUID.randomUUID();
			try
			{
				String jsonString = null;
				JSONObject json = new JSONObject();
				try
				{
					json.put("uuid", uuid.toString());
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				jsonString = json.toString();
				File folder = file.getParentFile();
				if (folder != null)
				{
					// The mkdirs result is ignored; a missing folder surfaces as an IOException
					// from FileWriter.
					folder.mkdirs();
				}
				BufferedWriter writer = null;
				try
				{
					writer = new BufferedWriter(new FileWriter(file));
					writer.write(jsonString);
				}
				finally
				{
					if (writer != null)
					{
						writer.close();
					}
				}
			}
			catch(IOException e)
			{
				// Can't write it, ignore the problem
				e.printStackTrace();
			}
		}
		return uuid;
	}
	
	private static JSONObject readJsonFile(File uuidFile) throws IOException, JSONException
	{
		StringBuffer jsonString = new StringBuffer();
		BufferedReader br = null;
		try {
            br = new BufferedReader(new FileReader(uuidFile));
            // Lines are joined without separators, which suits the single-line JSON written by
            // loadOrCreateUuid.
            while (br.ready())
            {
	            String currentLine = br.readLine();
	            jsonString.append(currentLine);
            }
        } catch (Throwable e) {
        	// The reader is closed before the failure propagates; on success it is closed after
        	// the loop.
        	if (br != null)
        	{
        		br.close();
        	}
        	throw(e);
        }
		br.close();
		return new JSONObject(jsonString.toString());
	}
	
}
