/*
 * Base for scenes that launch a container activity; subclasses implement open and back and can
 * call startFAQContainerActivity with an entrance code. Launch parameters come from the delegate
 * given at construction plus a locale stored by setLocale, which only takes effect on launches
 * made after it is set. These parameters are packed into a Bundle under the container's keys. hide
 * and close do not touch the activity directly; they send broadcasts with the container's hide and
 * close actions through the stored context.
 */
package com.syvitia.crm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvitia.crm.module.Constant;
import com.syvitia.crm.module.IGGContainerActivity;

import java.util.Locale;

/**
 * 所有Sence的基类
 *
 */
public abstract class IGGSence {

	private Context context;
	/**
	 * Queried on every launch without a null check, so it must be non-null before
	 * startFAQContainerActivity runs.
	 */
	private IGGCRMSenceDelegate iggCRMSenceConfigureDelegate;
	// local setting
	private Locale locale;



	public IGGSence(Context context, IGGCRMSenceDelegate iggCRMSenceConfigureDelegate){
		this.context = context;
		this.iggCRMSenceConfigureDelegate = iggCRMSenceConfigureDelegate;
	}

	abstract public void open();
	abstract public void back();
	/**
	 * 将FAQContainerActivity隐藏起来
	 */
	public void hide(){
		Intent intent = new Intent();
		intent.setAction(IGGContainerActivity.ACTION_HIDE_FAQ);
		context.sendBroadcast(intent);
	}

	/**
	 * 将FAQContainerActivity关闭
	 */
	public void close(){
		Intent intent = new Intent();
		intent.setAction(IGGContainerActivity.ACTION_CLOSE_FAQ);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置本地化
	 */
	public void setLocale(Locale locale){
		this.locale = locale;
	}

	//启动FAQContainerActivity
	protected void startFAQContainerActivity(int entrance){
		// The bundle always holds the entrance and a VIP type; the other keys are added only when
		// the delegate supplies a usable value.
		Intent intent = new Intent();
		Bundle bundle = generateCommonParamBundle(entrance);
		if(iggCRMSenceConfigureDelegate.getServerId() != null)
			setServerIdParam(bundle, iggCRMSenceConfigureDelegate.getServerId());
		if(iggCRMSenceConfigureDelegate.getTicketId() != null)
			setTicketIdParam(bundle, iggCRMSenceConfigureDelegate.getTicketId());
		// The VIP type travels as its enum ordinal; a null type falls back to the PROFILE ordinal,
		// so the VIP key is always set.
		if(iggCRMSenceConfigureDelegate.getVipType()!=null){
			setVipTypeParam(bundle, iggCRMSenceConfigureDelegate.getVipType().ordinal());
		}else{
			setVipTypeParam(bundle, Constant.VIPType.PROFILE.ordinal());
		}
		// -1 means no ticket route, and the key is then left out of the bundle.
		if(iggCRMSenceConfigureDelegate.getGotoTicketWay() != -1)
			setGotoTicketWay(bundle, iggCRMSenceConfigureDelegate.getGotoTicketWay());
		// A null or empty category is left out, because TextUtils.isEmpty covers both cases.
		if(!TextUtils.isEmpty(iggCRMSenceConfigureDelegate.getCategorySence()))
			setCategorySence(bundle, iggCRMSenceConfigureDelegate.getCategorySence());
		if(locale != null)
			setLocale(bundle, locale);
		intent.putExtras(bundle);
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, IGGContainerActivity.class);
		context.startActivity(intent);
	}

	private Bundle generateCommonParamBundle(int entrance){
		Bundle bundle = new Bundle();
		// set entrance
		bundle.putInt(IGGContainerActivity.ENTRANCE_KEY, entrance);
		return bundle;
	}

	private void setServerIdParam(Bundle bundle, String serverId){
		bundle.putString(IGGContainerActivity.SERVER_ID_KEY, serverId);
	}

	private void setTicketIdParam(Bundle bundle, String ticketId){
		bundle.putString(IGGContainerActivity.TICKET_ID_KEY, ticketId);
	}

	private void setVipTypeParam(Bundle bundle, int vipLevel){
		bundle.putInt(IGGContainerActivity.VIP_LEVEL_KEY, vipLevel);
	}

	private void setGotoTicketWay(Bundle bundle, int gotoTicketWay){
		bundle.putInt(IGGContainerActivity.GOTO_QUESTION_WAY_KEY, gotoTicketWay);
	}

	private void setCategorySence(Bundle bundle, String categoryID){
		bundle.putString(IGGContainerActivity.CATEGORY_SENCE_KEY, categoryID);
	}

	private void setLocale(Bundle bundle, Locale locale){
		// Locale implements Serializable, so it is stored with putSerializable rather than as a
		// string.
		bundle.putSerializable(IGGContainerActivity.LOCALE, locale);
	}

	/**
	 * A null string, a null VIP type or a ticket route of -1 tells startFAQContainerActivity to
	 * omit or default that parameter.
	 */
	public interface IGGCRMSenceDelegate{
		String getServerId();
		String getTicketId();
		Constant.VIPType getVipType();
		int getGotoTicketWay();
		String getCategorySence();
	}

}
