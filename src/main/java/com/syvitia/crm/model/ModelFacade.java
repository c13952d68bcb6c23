/*
 * Hands out one shared ModelFacade that holds one FaqModule, one TicketModule and one
 * MessageModule, made with the facade and kept for its life. Callers reach it through getInstance
 * or instance. Each pair or trio of getters returns the same module object, so any state a model
 * keeps is shared by every caller. The modules only rename: each method passes its arguments
 * unchanged to an inherited request of FaqModel, TicketApi or MessageStatusModel, and the callback
 * gets whatever that request delivers.
 */
package com.syvitia.crm.model;

import com.syvitia.crm.model.faq.callback.FaqInfoCallback;
import com.syvitia.crm.model.faq.callback.FaqInfoListCallback;
import com.syvitia.crm.model.faq.callback.FaqTypeListCallback;
import com.syvitia.crm.model.faq.callback.StringListCallback;
import com.syvitia.crm.model.faq.model.FaqModel;
import com.syvitia.crm.model.message.callback.StateCallback;
import com.syvitia.crm.model.message.status.MessageStatusModel;
import com.syvitia.crm.model.ticket.bean.CommitTicketParam;
import com.syvitia.crm.model.ticket.callback.CategoryInfoCallback;
import com.syvitia.crm.model.ticket.callback.CategoryListCallback;
import com.syvitia.crm.model.ticket.callback.CommitReposeCallback;
import com.syvitia.crm.model.ticket.callback.ReplyCallback;
import com.syvitia.crm.model.ticket.callback.RepaymentCallback;
import com.syvitia.crm.model.ticket.callback.TicketBriefCallback;
import com.syvitia.crm.model.ticket.callback.TicketDetailCallback;
import com.syvitia.crm.model.ticket.support.TicketApi;

import java.util.Map;

/**
 * The one place the pages and the message manager get the CRM models from: FAQ, tickets and the
 * message state. The pages ask for each model, and for its requests, under more than one name;
 * each name here leads to the same model and request.
 */
public class ModelFacade {

	/**
	 * Made lazily under the class lock in getInstance and never set back to null here, so the
	 * modules live as long as the class.
	 */
	private static ModelFacade instance;

	/**
	 * Final, and built once per facade, so the module getters never return null.
	 */
	private final FaqModule faqModule = new FaqModule();
	private final TicketModule ticketModule = new TicketModule();
	private final MessageModule messageModule = new MessageModule();

	public static synchronized ModelFacade getInstance() {
		if (instance == null) {
			instance = new ModelFacade();
		}
		return instance;
	}

	/**
	 * Same object as getInstance; the locking happens there.
	 */
	public static ModelFacade instance() {
		return getInstance();
	}

	/**
	 * getFaqModel, getFaqModule and faqModel return one object, so a change made through one name
	 * is seen through the others.
	 */
	public FaqModule getFaqModel() {
		return faqModule;
	}

	public FaqModule getFaqModule() {
		return faqModule;
	}

	public FaqModule faqModel() {
		return faqModule;
	}

	public TicketModule getTicketModel() {
		return ticketModule;
	}

	public TicketModule getTicketModule() {
		return ticketModule;
	}

	public TicketModule ticketModel() {
		return ticketModule;
	}

	public MessageModule getMessageModel() {
		return messageModule;
	}

	/**
	 * FaqModel's requests under the pages' names.
	 */
	public static class FaqModule extends FaqModel {

		public void requestFaqCategories(int parentId, FaqTypeListCallback callback) {
			getCategories(parentId, callback);
		}

		public void requestFaqListByCategoryId(int from, int amount, int categoryId, FaqInfoListCallback callback) {
			getCategoryQuestions(from, amount, categoryId, callback);
		}

		public void requestFaqInfo(int id, FaqInfoCallback callback) {
			getQuestion(id, callback);
		}

		/**
		 * Same request as requestFaqInfo: both pass the id to getQuestion.
		 */
		public void loadFaqInfo(int id, FaqInfoCallback callback) {
			getQuestion(id, callback);
		}

		/**
		 * The type and evaluation strings go to postQuestionReply as given, with no check here.
		 */
		public void submitFaqEvaluation(int id, String type, String evaluation, StringListCallback callback) {
			postQuestionReply(id, type, evaluation, callback);
		}
	}

	/**
	 * TicketApi's requests under the pages' names.
	 */
	public static class TicketModule extends TicketApi {

		public void loadCategories(int parentId, String filterId, CategoryListCallback callback) {
			getCategories(parentId, filterId, callback);
		}

		public void loadCategoryInfo(int categoryId, CategoryInfoCallback callback) {
			getCategoryInfo(categoryId, callback);
		}

		/** A ticket with no pictures. */
		public void commitTicket(CommitTicketParam param, CommitReposeCallback callback) {
			// The param goes on unchanged; no extra fields or files are added on this path.
			submitTicket(param, callback);
		}

		/** A ticket with its form's fields and pictures, each picture shrunk to maxSizeKb. */
		public void commitFormTicket(CommitTicketParam param, Map<String, String> extra, Map<String, String> files,
				int maxSizeKb, CommitReposeCallback callback) {
			// Resolves to the inherited five-argument commitTicket, not the two-argument one
			// above, because the argument count differs.
			commitTicket(param, extra, files, maxSizeKb, callback);
		}

		/**
		 * loadTicketBriefs, getTicketBriefs and requestTicketBriefs make the same getTicketList
		 * call, with the same arguments in the same order.
		 */
		public void loadTicketBriefs(String email, String filter, int from, int amount, String sort,
				TicketBriefCallback callback) {
			getTicketList(email, filter, from, amount, sort, callback);
		}

		public void getTicketBriefs(String email, String filter, int from, int amount, String sort,
				TicketBriefCallback callback) {
			getTicketList(email, filter, from, amount, sort, callback);
		}

		public void requestTicketBriefs(String email, String filter, int from, int amount, String sort,
				TicketBriefCallback callback) {
			getTicketList(email, filter, from, amount, sort, callback);
		}

		/** The player's latest ticket. */
		public void getTicketDetail(TicketDetailCallback callback) {
			// No ticket id is passed; which ticket comes back is decided by getLastTicket.
			getLastTicket(callback);
		}

		public void replyTicketImage(String ticketId, String type, String path, int maxSizeKb, ReplyCallback callback) {
			uploadReplyImage(ticketId, type, path, maxSizeKb, callback);
		}

		/**
		 * rmid goes to verifyRepayment unchanged.
		 */
		public void loadRepayment(int rmid, RepaymentCallback callback) {
			verifyRepayment(rmid, callback);
		}
	}

	/**
	 * MessageStatusModel's ping under the names of the message manager and the ticket pages.
	 */
	public static class MessageModule extends MessageStatusModel {

		/**
		 * loadState and requestState each make one ping per call; neither keeps the state it gets
		 * back.
		 */
		public void loadState(StateCallback callback) {
			ping(callback);
		}

		public void requestState(StateCallback callback) {
			ping(callback);
		}
	}
}
