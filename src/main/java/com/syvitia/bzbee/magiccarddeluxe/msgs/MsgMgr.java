/*
 * Moves messages between Java and the native layer. Outgoing messages get a length-prefixed frame
 * and go to DataLayer, while incoming frames are dispatched by id. registerMessage finds a
 * handler's public method by reflection and stores it with the handler in the shared map.
 * recvMessage then posts a MsgParam carrying the id, the payload reader and that pair to the
 * handler.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import android.os.Message;

import com.syvitia.bzbee.magiccarddeluxe.DataLayer;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;
import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MsgMgr {
	private static MsgMgr s_instance = new MsgMgr();
	/**
	 * One entry per id, so registering an id again replaces the earlier handler.
	 */
	private Map<Integer, MethodInfo> m_MsgMap = new HashMap<Integer, MethodInfo>();
	
	public static MsgMgr getInstance() {
		return s_instance;
	}
	
	public class MethodInfo {
		public IMsgHandler handler = null;
		public Method method = null;
		
		public MethodInfo(IMsgHandler handler, Method method) {
			this.handler = handler;
			this.method = method;
		}
	};
	
	public class MsgParam {
		public int msgId = 0;
		public RawDataInputStream dataReader = null;
		public MethodInfo info = null;
		
		public MsgParam(int msgId, RawDataInputStream dataReader, MethodInfo info) {
			this.msgId = msgId;
			this.dataReader = dataReader;
			this.info = info;
		}
	};
	
	public boolean initialize() {
		return true;
	}
	
	public void sendMessage(IMsgBase msg) {
		RawDataOutputStream writer = new RawDataOutputStream();
		byte [] data = msg.toBytes();
		short packet_id = (short)msg.getMsgId();
		// The header is a 2-byte length then a 2-byte id, and the length counts both header
		// fields, so a 10-byte payload gives 14.
		writer.writeShort((short)(data.length+4));
		writer.writeShort(packet_id);
		writer.writeBytes(data);
		DataLayer.sendDataToCpp(writer.getBytes());
	}
	
	public void invokeMsg(IMsgBase msg) {
		RawDataOutputStream writer = new RawDataOutputStream();
		byte [] data = msg.toBytes();
		// The length counts itself but no id field is written here, so a 10-byte payload gives 12.
		writer.writeShort((short)(data.length+2));
		writer.writeBytes(data);
		DataLayer.invokeMsg(writer.getBytes());
	}
	
	public boolean recvMessage(int msgId, RawDataInputStream dataReader) {
		MethodInfo methodInfo = m_MsgMap.get(msgId);
		// Ids with no registration are dropped.
		if (methodInfo == null)
			return false;
		
		MsgParam msgParam = new MsgParam(msgId, dataReader, methodInfo);
		
		Message msg = new Message();
		msg.obj = msgParam;
		return methodInfo.handler.sendMessage(msg);
	}
	
	public boolean registerMessage(int msgId, IMsgHandler handler, String strMethodName) {
		Class<?> clazz = handler.getClass();
		try {
			// Only public methods taking exactly (int, RawDataInputStream) are found.
			Method method = clazz.getMethod(strMethodName, int.class, RawDataInputStream.class);
			MethodInfo methodInfo = new MethodInfo(handler, method);
			
			m_MsgMap.get(msgId);
			m_MsgMap.put(msgId, methodInfo);
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void clear() {
		m_MsgMap.clear();
	}
	
	public static void sendDataToJava(byte [] data) {
		RawDataInputStream dataReader = new RawDataInputStream(data);
		dataReader.readShort(); // packet length, not needed here
		// The reader is left at the payload, so the handler reads its fields from there.
		int msgId = dataReader.readShort();
		MsgMgr.getInstance().recvMessage(msgId, dataReader);
	}
}
