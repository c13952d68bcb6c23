package com.syvitia.bzbee.magiccarddeluxe.utils;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the crash dumps the native game leaves in its dump folder (*.dmp) to the dump server,
 * one multipart POST each, and deletes each dump the server took (answer 200). One upload runs
 * at a time, on its own thread; a call while one runs is dropped, the next call picks up what is
 * left.
 */
public class DumpFileUploader {
	public static final String TAG = "DumpFileUploader";
	private static final String BOUNDARY = "----DumpFileBoundary7MA4YWxk";
	private static DumpFileUploader s_Instance = new DumpFileUploader();
	private boolean m_uploading = false;

	public static DumpFileUploader getInstance() {
		return s_Instance;
	}

	public void uploadDumpFiles(final String dir, final String url) {
		// The flag is tested and set under the lock, so two callers cannot both start a thread;
		// the later caller returns at once and is not queued.
		synchronized (this) {
			if (m_uploading) {
				return;
			}
			m_uploading = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File[] files = new File(dir).listFiles();
					// listFiles gives null when dir is not a readable folder.
					if (files == null) {
						return;
					}
					for (File f : files) {
						// A dump is deleted only when upload returned true; a failed one stays for
						// the next call.
						if (f.isFile() && f.getName().endsWith(".dmp") && upload(f, url)) {
							f.delete();
						}
					}
				} finally {
					// Cleared in finally, so an empty folder or an exception still lets the next
					// call start.
					synchronized (DumpFileUploader.this) {
						m_uploading = false;
					}
				}
			}
		}, TAG).start();
	}

	/**
	 * The dump goes as the form's "file".
	 */
	boolean upload(File file, String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Part header; the file name goes between the quotes as it stands.
			out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			FileInputStream in = new FileInputStream(file);
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
			in.close();
			// CRLF ends the file bytes; "--" after the boundary ends the form.
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.close();
			// Only 200 counts as taken; any other code keeps the dump.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.d(TAG, "upload " + file.getName() + " failed: " + e);
			return false;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
