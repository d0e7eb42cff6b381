import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 *
 * Persistent storage of user-defined settings
 *
 */

public final class SettingsStore
{
	public static int			currentScreen	= 0;
	public static int			stage		= 0;
	public static int			selection	= 0;
	public static int[]			values;
	public static boolean		enabled;
	public static boolean		active;
	public static boolean		changed		= false;
	public static int			count		= 0;
	public static boolean		firstRun	= false;
	// One-shot requests: draw the menu background, and draw the menu over it
	public static boolean		redrawBackground	= false;
	public static boolean		redrawMenu	= false;
	
	private static RecordStore store = null;
	private static ByteArrayOutputStream byteOut = null;
	private static DataOutputStream dataOut = null;
	private static DataInputStream dataIn = null;
	private static int recordId = -1;
	// Row 0 holds the setting ids, row 1 their values; the first 4 are persisted
	private static int[][] settings = {{13, 12, 11, 14, 10, 18, 20, 21},
									{0, 0, 0, 0, 0, 0, 0, 0}};
	
	// Settings that are kept in memory only
	private static int[][] sessionSettings =
	{
			{11, 12, 13, 14, 15, 20, 21, 14},
			{0, 0, 0, 0, 0, 0, 0, 0}
	};
	
	/**
	 *
	 * Loads the persistent data from the RecordStore
	 */
	public static void load()
	{
		try
		{
			// The store is created if absent. An empty store marks the first run and gets the
			// defaults written as its first record.
			store = RecordStore.openRecordStore("settings", true);
			if(store.getNumRecords() == 0)
			{
				firstRun = true;
				store.closeRecordStore();
				DataOutputStream dos = openOutput("settings", 1);
				// Only the first four values are persisted, as four ints (16 bytes).
				for(int i = 0; i < 4; i++)
					dos.writeInt(settings[1][i]);
				dos = null;
				close();
			}
			else
			{
				DataInputStream dis = openInput("settings", 1);
				for(int i = 0; i < 4; i++)
					settings[1][i] = dis.readInt();
				dis = null;
				close();
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Returns the last matching index, or -1 when the id is absent. In sessionSettings id 14
	 * appears twice, so it resolves to index 7.
	 */
	private static int findIndex(int id, int[][] table)
	{
		int		ret;
		
		ret = -1;
		for(int i = 0; i < table[0].length; i++)
			if(table[0][i] == id)
				ret = i;
		
		return ret;
	}
	
	/**
	 *
	 * Sets the setting with a given id to the input value
	 *
	 * @param id	id of the setting to set
	 * @param value		value to set the setting to
	 */
	public static void setSetting(int id, int value)
	{
		int			i;
		
		i = findIndex(id, settings);
		// An unknown id gives index -1 and throws ArrayIndexOutOfBoundsException outside the try
		// below.
		settings[1][i]	= value;
		
		// Only indices 0 to 3 rewrite the record, and all four values are written each time.
		if(i < 4)
		{
			try
			{
				DataOutputStream dos = openOutput("settings", 1);
				for(int j = 0; j < 4; j++)
					dos.writeInt(settings[1][j]);
				dos = null;
				close();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 *
	 * Gets the value of the setting with the given id
	 *
	 * @param id		id of the setting
	 * @return			the setting corresponding to the given id
	 */
	public static int getSetting(int id)
	{
		int			i;
		
		i = findIndex(id, settings);
		return settings[1][i];
	}
	
	/**
	 * Session settings are never written to the RecordStore.
	 */
	public static void setSessionSetting(int id, int value)
	{
		int			i;
		
		i			= findIndex(id,sessionSettings);
		sessionSettings[1][i]	= value;
	}
	
	public static int getSessionSetting(int id)
	{
		int			i;
		
		i			= findIndex(id,sessionSettings);
		return sessionSettings[1][i];
	}
	
	/**
	 *
	 * Sets the stage
	 *
	 * @param stage		the stage to store
	 */
	public static void setStage(int stage)
	{
		SettingsStore.stage = stage;
		
	}
	
	/**
	 *
	 * Gets the stage
	 *
	 * @return	the stored stage
	 */
	public static int getStage()
	{
		return stage;
	}
	
	/**
	 *
	 * Opens the input stream of the RecordStore
	 *
	 * @param recordName	name of the record to open
	 * @param recordId		id of the record
	 * @return				DataInputStream of the given record
	 */
	public static DataInputStream openInput(String recordName, int recordId)
	{
		// On failure this returns null. load then throws at readInt, and its catch ends the load.
		SettingsStore.recordId = -1;
		try
		{
			// The store is opened only to copy the record bytes and is closed at once; only the
			// in-memory stream stays open.
			RecordStore rs = RecordStore.openRecordStore(recordName, false);
			dataIn = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
			rs.closeRecordStore();
			rs = null;
		}
		catch (Exception e)
		{
			dataIn = null;
		}
		return dataIn;
	}
	
	/**
	 *
	 * Opens the output stream of the RecordStore
	 *
	 * @param recordName	name of the record to open
	 * @param recordId		id of the record
	 * @return				DataOutputStream of the given record
	 */
	public static DataOutputStream openOutput(String recordName, int recordId)
	{
		// Output is buffered in memory. Nothing reaches the store until close() calls flushRecord.
		try
		{
			SettingsStore.recordId = recordId;
			store = RecordStore.openRecordStore(recordName, true);
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
		}
		catch (Exception e)
		{
		}
		return dataOut;
	}
	
	/**
	 *
	 * Closes the RecordStore
	 */
	public static void close()
	{
		// The flush must run before the store is closed, because it writes through the open store.
		try
		{
			if (byteOut != null) flushRecord();
			if (dataOut != null) { dataOut.close(); dataOut = null; }
			if (dataIn != null) { dataIn.close(); dataIn = null; }
			if (store != null) { store.closeRecordStore(); store = null; }
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 *
	 * Flushes the RecordStore
	 */
	private static void flushRecord()
	{
		try
		{
			byte[] bytes = byteOut.toByteArray();
			byteOut.close();
			byteOut = null;
			store.getNextRecordID();
			
			// An existing record is overwritten at recordId. An empty store gets addRecord
			// instead, and RMS numbers its first record 1, matching the readers of record 1.
			if (store.getNumRecords()>0) store.setRecord(recordId, bytes, 0, bytes.length);
			else store.addRecord(bytes, 0, bytes.length);
			
			recordId = -1;
		}
		catch (Exception e)
		{
		}
	}
}
