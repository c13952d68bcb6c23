package com.syvitia.sdk;

import android.content.Context;
import android.util.Log;

import com.syvitia.util.LocalStorage;

public class IGGDeviceStorage
{

	private LocalStorage storage;

	// IGGDeviceStorage tag.
	private static final String		tag					= "IGGDeviceStorage";

	public static final String		storageName			= "IGGSDK_deviceUID_file";

	// 存储的唯一设备Id.
	private static final String		deviceUID			= "deviceUID";

	// 存储的唯一设备Id.
	private static final String		increasedDeviceUID	= "IncreasedDeviceUID";

	// 存储uuid.
	private static final String		uuid				= "UUID";

	// 存储ADID.
	private static final String		adid				= "ADID";

	// 存储EmulatorFlag.
	private static final String		emulatorFlag		= "EmulatorFlag";

	// IGGDeviceStorage Constructed.
	public IGGDeviceStorage(Context context)
	{
		if (context == null)
		{
			Log.e(tag, "context： null");
		}

		storage = new LocalStorage(context, storageName);
	}

	// Read current storage DeviceUID.
	public String currentDeviceUID()
	{
		String currentDeviceUID = storage.readString(deviceUID);
		Log.i(tag, "Read current storage DeviceUID： " + currentDeviceUID);

		return storage.readString(deviceUID);
	}

	// Storage setDeviceUID.
	public synchronized void setDeviceUID(final String _deviceUID)
	{
		String tempDeviceUID = _deviceUID;
		if (tempDeviceUID == null)
			tempDeviceUID = "";
		Log.i(tag, "Storage setDeviceUID： " + tempDeviceUID);

		storage.writeString(deviceUID, tempDeviceUID);
	}

	// getIncreasedDeviceUID.
	public String getIncreasedDeviceUID()
	{
		return storage.readString(increasedDeviceUID);
	}

	// setIncreasedDeviceUID.
	public synchronized void setIncreasedDeviceUID(final String _increasedDeviceUID)
	{
		if (_increasedDeviceUID == null)
			return;

		storage.writeString(increasedDeviceUID, _increasedDeviceUID);
	}

	// setUUID.
	public synchronized void setUUID(final String _uuid)
	{
		String tempUuid = _uuid;
		if (tempUuid == null)
			tempUuid = "";
		Log.i(tag, "Storage uuid： " + tempUuid);

		storage.writeString(uuid, tempUuid);
	}

	// getUUID.
	public String getUUID()
	{
		return storage.readString(uuid);
	}

	// setADID.
	public synchronized void setADID(final String _adid)
	{
		String tempAdid = _adid;
		if (tempAdid == null)
			tempAdid = "";
		Log.i(tag, "Storage ADID： " + tempAdid);

		storage.writeString(adid, tempAdid);
	}

	// getADID.
	public String getADID()
	{
		return storage.readString(adid);
	}

	// setEmulatorFlag.
	public synchronized void setEmulatorFlag(final boolean _isEmulator)
	{
		Log.i(tag, "Storage setEmulatorFlag： " + _isEmulator);

		storage.writeBoolean(emulatorFlag, _isEmulator);
	}

	// getEmulatorFlag.
	public boolean getEmulatorFlag()
	{
		return storage.readBoolean(emulatorFlag);
	}
}
