/*
 * Drives ModelFacade's FAQ, message-state and ticket models against CrmServer started with https,
 * as player 10001, and checks both the parsed results and what CrmServer stored. Every model call
 * takes a callback, and Answer adapts each callback interface onto a CompletableFuture so the test
 * can block on get() for up to 10 s. The assertions rely on CrmServer's seeded data: FAQ
 * categories Account and Purchases, entries 101, 102 and 201, and ticket 1 with two context
 * entries. The static helpers player, param and the nested Answer are also used by
 * CrmModelErrorTest.
 */
package com.syvitia.crm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvitia.crm.IGGCRM;
import com.syvitia.crm.IGGCRMDelegate;
import com.syvitia.crm.common.http.HttpRequester;
import com.syvitia.crm.model.faq.bean.FAQInfo;
import com.syvitia.crm.model.faq.bean.FAQKeywordSearchResult;
import com.syvitia.crm.model.faq.bean.FAQType;
import com.syvitia.crm.model.faq.callback.FaqInfoCallback;
import com.syvitia.crm.model.faq.callback.FaqInfoListCallback;
import com.syvitia.crm.model.faq.callback.FaqSearchCallback;
import com.syvitia.crm.model.faq.callback.FaqTypeListCallback;
import com.syvitia.crm.model.faq.callback.StringListCallback;
import com.syvitia.crm.model.message.bean.State;
import com.syvitia.crm.model.message.callback.StateCallback;
import com.syvitia.crm.model.ticket.bean.Category;
import com.syvitia.crm.model.ticket.bean.CategoryInfo;
import com.syvitia.crm.model.ticket.bean.CommitTicketParam;
import com.syvitia.crm.model.ticket.bean.CommitTicketRepose;
import com.syvitia.crm.model.ticket.bean.ReplyId;
import com.syvitia.crm.model.ticket.bean.TicketBrief;
import com.syvitia.crm.model.ticket.bean.TicketChatContent;
import com.syvitia.crm.model.ticket.bean.TicketDetail;
import com.syvitia.crm.model.ticket.callback.CategoryInfoCallback;
import com.syvitia.crm.model.ticket.callback.CategoryListCallback;
import com.syvitia.crm.model.ticket.callback.CommitReposeCallback;
import com.syvitia.crm.model.ticket.callback.ReplyCallback;
import com.syvitia.crm.model.ticket.callback.TicketBriefCallback;
import com.syvitia.crm.model.ticket.callback.TicketChatCallback;
import com.syvitia.crm.model.ticket.callback.TicketDetailCallback;
import com.syvitia.sdk.IGGSDK;
import com.syvitia.sdk.IGGURLHelper;
import com.syvitia.stubs.crmserver.CrmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The CRM's data jobs through ModelFacade against the CRM server stand-in, as player 10001, over
 * https as the game configures the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class CrmModelTest {

	/**
	 * A new server for each test, stopped in stop() so every test starts from the seeded data.
	 */
	CrmServer server;
	ModelFacade models = ModelFacade.getInstance();

	@Before
	public void start() throws Exception {
		// Started with https, matching the switch set on the next line.
		server = CrmServer.start(true);
		IGGSDK.sharedInstance().setSwitchHttps(true);
		// The CRM is a shared instance; only its delegate is replaced for each test.
		IGGCRM.sharedInstance(RuntimeEnvironment.getApplication()).setIGGCRMDelegate(player("10001"));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void faqTypesListAndContent() throws Exception {
		Answer<ArrayList<FAQType>> types = new Answer<>();
		// -1 is the same first-level parent value that loadCategories takes below.
		models.faqModel().requestFaqCategories(-1, types.faqTypes());
		assertEquals(Arrays.asList("Account", "Purchases"), names(types.get()));

		Answer<ArrayList<FAQInfo>> page = new Answer<>();
		models.faqModel().requestFaqListByCategoryId(1, 10, 1, page.faqList());
		// Category 1 returns exactly one entry, 102.
		assertEquals(102, page.get().get(0).getId());
		assertEquals(1, page.get().size());

		Answer<FAQInfo> info = new Answer<>();
		models.getFaqModel().requestFaqInfo(101, info.faq());
		assertTrue(info.get().getContent().contains("Bind your account"));
	}

	@Test
	public void keywordSearchFindsEntriesHoldingEveryWord() throws Exception {
		Answer<FAQKeywordSearchResult> found = new Answer<>();
		// Only entry 201 holds both words, so a match on either word alone would return more.
		models.getFaqModel().searchQuestions("ticket receipt", new FaqSearchCallback() {
			public void onSuccess(FAQKeywordSearchResult result) { found.done(result); }
			public void onError(Exception e) { found.fail(e); }
		});
		assertEquals(1, found.get().getQuestions().size());
		assertEquals(201, found.get().getQuestions().get(0).getId());
	}

	@Test
	public void voteIsKept() throws Exception {
		Answer<ArrayList<String>> status = new Answer<>();
		models.faqModel().submitFaqEvaluation(101, "evaluation", "useless", status.strings());
		assertEquals(Arrays.asList("ok"), status.get());
		// CrmServer counts votes per entry and per vote value.
		assertEquals(1, server.votes(101, "useless"));
	}

	@Test
	public void messageStateListsTicketsWithUnreadRepliesUntilRead() throws Exception {
		// Ticket 1 is listed because it has unread replies, even though it is Resolved.
		State state = state();
		assertEquals("1", state.getSupport().getTickets().get(0).getId());
		assertEquals("Resolved", state.getSupport().getTickets().get(0).getState());

		// Opening the detail marks its replies read, so the state's ticket list empties.
		detail("1");
		assertTrue(state().getSupport().getTickets().isEmpty());
	}

	@Test
	public void categoriesAndACategorysForm() throws Exception {
		Answer<ArrayList<Category>> primary = new Answer<>();
		models.getTicketModule().loadCategories(-1, null, primary.categories());
		// The second first-level category has key purchase, and its id is the parent for the sub
		// list.
		assertEquals("purchase", primary.get().get(1).getKey());

		Answer<ArrayList<Category>> sub = new Answer<>();
		models.getTicketModule().loadCategories(primary.get().get(1).getId(), null, sub.categories());
		assertEquals(21, sub.get().get(0).getId());

		Answer<CategoryInfo> info = new Answer<>();
		models.getTicketModule().loadCategoryInfo(21, new CategoryInfoCallback() {
			public void onCategoryInfo(CategoryInfo result) { info.done(result); }
			public void onError(Exception e) { info.fail(e); }
		});
		assertEquals(201, info.get().getFaqIds()[0]);
		// The third form field is a file field limited to 2048, the same limit passed to
		// commitFormTicket and replyTicketImage.
		assertEquals("file", info.get().getFormFields().get(2).getType());
		assertEquals(2048, info.get().getFormFields().get(2).getMaxsize());
	}

	@Test
	public void ticketWithoutPictureIsKept() throws Exception {
		Answer<ArrayList<CommitTicketRepose>> reposes = new Answer<>();
		models.getTicketModule().commitTicket(param(11), reposes.reposes());
		String id = reposes.get().get(0).getId();
		assertTrue(reposes.get().get(0).getAutoResponse().startsWith("We are looking"));
		// 0 on success; Answer starts at -2, so 0 shows onCommitReposes set it.
		assertEquals(0, reposes.code);
		assertEquals("Pending", server.ticket(id).get("state").getAsString());
		// The device info is kept as the raw JSON string it was given.
		assertEquals("{\"dev_model\":\"robolectric\"}", server.ticket(id).get("device_info").getAsString());
	}

	/**
	 * A real 40×30 PNG, so uploads carry actual image bytes.
	 */
	private static File receiptPicture() throws Exception {
		File picture = File.createTempFile("receipt", ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture;
	}

	@Test
	public void ticketWithPictureUploadsIt() throws Exception {
		File picture = receiptPicture();
		Map<String, String> extra = new HashMap<>();
		extra.put("email", "player@mail.example");
		// The text field's value becomes the ticket title, and the file field's value names a key
		// in the files map.
		extra.put("form_data", "[{\"id\":\"1\",\"type\":\"text\",\"value\":\"GPA.42\"},{\"id\":\"3\",\"type\":\"file\",\"value\":\"image0\"}]");
		Map<String, String> files = new HashMap<>();
		files.put("image0", picture.getPath());

		Answer<ArrayList<CommitTicketRepose>> reposes = new Answer<>();
		models.getTicketModule().commitFormTicket(param(21), extra, files, 2048, reposes.reposes());
		JsonObject ticket = server.ticket(reposes.get().get(0).getId());
		assertEquals("GPA.42", ticket.get("title").getAsString());
		assertEquals("player@mail.example", ticket.get("email").getAsString());
		JsonArray form = ticket.getAsJsonArray("form_fields");
		// The file field's "image0" is replaced by the URL of the stored picture, image 0.
		assertTrue(form.get(1).getAsJsonObject().get("value").getAsString().endsWith("/v1/support/image/0"));
		assertTrue(server.image(0).length > 0);
	}

	@Test
	public void multipartPostsKeepEveryFieldAndPicture() throws Exception {
		File picture = receiptPicture();
		Map<String, String> fields = new HashMap<>();
		fields.put("category_id", "21");
		fields.put("email", "player@mail.example");
		fields.put("form_data", "[{\"id\":\"3\",\"type\":\"file\",\"value\":\"image0,image1\"}]");
		Map<String, String> files = new HashMap<>();
		files.put("image0", picture.getPath());
		files.put("image1", picture.getPath());
		// Bypasses the model: postMultipart with the model's headers returns the raw body, parsed
		// below as {"data":[{"id":…}]}.
		byte[] answer = new HttpRequester().postMultipart(IGGURLHelper.getCRMApiURL() + "/v1/support/ticket/new",
				models.getTicketModel().getHeaders(), fields, files, 2048);
		String id = JsonParser.parseString(new String(answer, "UTF-8")).getAsJsonObject().getAsJsonArray("data")
				.get(0).getAsJsonObject().get("id").getAsString();
		assertEquals("player@mail.example", server.ticket(id).get("email").getAsString());
		// Both pictures named in "image0,image1" are uploaded, leaving two comma-separated values.
		assertEquals(2, server.ticket(id).getAsJsonArray("form_fields").get(0).getAsJsonObject().get("value").getAsString().split(",").length);

		Answer<ReplyId> replyId = new Answer<>();
		models.getTicketModel().replyTicketImage("1", "image", picture.getPath(), 2048, replyId.reply());
		assertEquals("3", replyId.get().getId());
		// Images 0 and 1 went with the ticket, so the reply's picture is stored as image 2.
		assertTrue(server.image(2).length > 0);
	}

	@Test
	public void ticketListByFilter() throws Exception {
		Answer<ArrayList<CommitTicketRepose>> reposes = new Answer<>();
		// Adds ticket 2 next to the seeded ticket 1, so each filter has two tickets to choose
		// from.
		models.getTicketModule().commitTicket(param(11), reposes.reposes());
		reposes.get();

		assertEquals(Arrays.asList("1", "2"), ids(briefs("unfinish", "asc")));
		// A null filter returns every ticket; desc reverses the order.
		assertEquals(Arrays.asList("2", "1"), ids(briefs(null, "desc")));
		assertEquals(Arrays.asList("1"), ids(briefs("resolved", "asc")));
		assertEquals(Arrays.asList("2"), ids(briefs("unresolved", "asc")));
	}

	@Test
	public void detailChatAndReply() throws Exception {
		TicketDetail detail = detail("1");
		assertEquals("GPA.1234", detail.getFormFields().get(0).getValue());
		assertEquals(2, detail.getContext().size());

		Answer<ReplyId> replyId = new Answer<>();
		// The & and = must survive form encoding and come back unchanged.
		models.getTicketModel().replyTicket("1", "text", "Gems came & thanks = 5 stars", replyId.reply());
		assertEquals("3", replyId.get().getId());

		Answer<ArrayList<TicketChatContent>> chats = new Answer<>();
		models.getTicketModel().getTicketChats(2, 10, "cs", "asc", "1", new TicketChatCallback() {
			public void onChatContents(ArrayList<TicketChatContent> contents) { chats.done(contents); }
			public void onError(Exception e) { chats.fail(e); }
		});
		// The first chat returned is the reply just sent, with type user.
		assertEquals("Gems came & thanks = 5 stars", chats.get().get(0).getContent());
		assertEquals("user", chats.get().get(0).getType());

		Answer<TicketDetail> last = new Answer<>();
		// The overload without an id returns the detail opened last, here ticket 1 from
		// detail("1").
		models.getTicketModel().getTicketDetail(last.detail());
		assertEquals("1", last.get().getId());
	}

	@Test
	public void evaluationFinishesTheTicket() throws Exception {
		Answer<ArrayList<String>> status = new Answer<>();
		// An evaluation is answered through onReplyContent, so replyContent() is used instead of
		// reply().
		models.getTicketModel().replyTicket("1", "evaluation", "{\"service\":5,\"solution\":4,\"suggestion\":\"fast\"}",
				status.replyContent());
		assertEquals(Arrays.asList("ok"), status.get());
		// The evaluation sets the ticket's confirm_state to 2 and stores the scores.
		assertEquals(2, server.ticket("1").get("confirm_state").getAsInt());
		assertEquals(4, server.ticket("1").getAsJsonObject("evaluation").get("solution").getAsInt());
	}

	/**
	 * The access key and device id are built from the given id; every other value is fixed.
	 */
	static IGGCRMDelegate player(final String iggId) {
		return new IGGCRMDelegate() {
			public String getAccesskey() { return "key-" + iggId; }
			public String getIGGId() { return iggId; }
			public String getGameId() { return "1051029902"; }
			public String getGameCustomInfo() { return ""; }
			public String getServerId() { return "7"; }
			public String getCharName() { return "Hero"; }
			public String getCharLevel() { return "12"; }
			public String getDeviceRegisterId() { return "device-" + iggId; }
		};
	}

	/**
	 * Ticket fields shared by both test classes; the category is the only varying input.
	 */
	static CommitTicketParam param(int categoryId) {
		CommitTicketParam param = new CommitTicketParam();
		param.setCategoryId(categoryId);
		param.setServerId("7");
		param.setVipLevel(1);
		param.setEmail("player@mail.example");
		param.setIggId("10001");
		param.setDeviceInfo("{\"dev_model\":\"robolectric\"}");
		param.setGameInfo("{\"gameId\":\"1051029902\"}");
		return param;
	}

	State state() throws Exception {
		Answer<State> state = new Answer<>();
		models.getMessageModel().loadState(state.state());
		return state.get();
	}

	TicketDetail detail(String id) throws Exception {
		Answer<TicketDetail> detail = new Answer<>();
		models.getTicketModel().getTicketDetail(10, id, detail.detail());
		return detail.get();
	}

	List<TicketBrief> briefs(String filter, String sort) throws Exception {
		Answer<ArrayList<TicketBrief>> briefs = new Answer<>();
		models.getTicketModel().getTicketBriefs(null, filter, 0, 10, sort, new TicketBriefCallback() {
			public void onTicketBriefs(ArrayList<TicketBrief> tickets) { briefs.done(tickets); }
			public void onError(Exception e) { briefs.fail(e); }
		});
		return briefs.get();
	}

	static List<String> names(List<FAQType> types) {
		List<String> names = new ArrayList<>();
		for (FAQType type : types) {
			names.add(type.getName());
		}
		return names;
	}

	static List<String> ids(List<TicketBrief> briefs) {
		List<String> ids = new ArrayList<>();
		for (TicketBrief brief : briefs) {
			ids.add(brief.getId());
		}
		return ids;
	}

	/** What a model hands its callback, on the client's worker thread; get() waits up to 10 s. */
	static class Answer<T> {
		final CompletableFuture<T> future = new CompletableFuture<>();
		/**
		 * -2 until onCommitReposes stores its error code; tests compare it with 0 and -1.
		 */
		int code = -2;

		void done(T value) { future.complete(value); }
		void fail(Throwable e) { future.completeExceptionally(e); }
		T get() throws Exception { return future.get(10, TimeUnit.SECONDS); }
		boolean answered() { return future.isDone(); }

		/**
		 * Each adapter casts to T unchecked, so pairing it with an Answer of the wrong type fails
		 * only when the caller reads the value.
		 */
		@SuppressWarnings("unchecked")
		FaqTypeListCallback faqTypes() {
			return new FaqTypeListCallback() {
				public void onSuccess(ArrayList<FAQType> list) { done((T) list); }
				public void onError(Exception e) { fail(e); }
			};
		}

		@SuppressWarnings("unchecked")
		FaqInfoListCallback faqList() {
			return new FaqInfoListCallback() {
				public void onSuccess(ArrayList<FAQInfo> list) { done((T) list); }
				public void onError(Exception e) { fail(e); }
			};
		}

		@SuppressWarnings("unchecked")
		FaqInfoCallback faq() {
			return new FaqInfoCallback() {
				public void onSuccess(FAQInfo info) { done((T) info); }
				public void onError(Exception e) { fail(e); }
			};
		}

		@SuppressWarnings("unchecked")
		StringListCallback strings() {
			return new StringListCallback() {
				public void onSuccess(ArrayList<String> list) { done((T) list); }
				public void onError(Exception e) { fail(e); }
			};
		}

		@SuppressWarnings("unchecked")
		StateCallback state() {
			return new StateCallback() {
				public void onSuccess(State state) { done((T) state); }
				public void onError(Exception e) { fail(e); }
			};
		}

		@SuppressWarnings("unchecked")
		CategoryListCallback categories() {
			return new CategoryListCallback() {
				public void onCategoryList(ArrayList<Category> list) { done((T) list); }
				public void onError(Exception e) { fail(e); }
			};
		}

		@SuppressWarnings("unchecked")
		CommitReposeCallback reposes() {
			return new CommitReposeCallback() {
				public void onCommitReposes(ArrayList<CommitTicketRepose> list, int errorCode) { code = errorCode; done((T) list); }
				public void onError(Exception e) { fail(e); }
			};
		}

		@SuppressWarnings("unchecked")
		TicketDetailCallback detail() {
			return new TicketDetailCallback() {
				public void onTicketDetail(TicketDetail detail) { done((T) detail); }
				public void onError(Exception e) { fail(e); }
			};
		}

		@SuppressWarnings("unchecked")
		ReplyCallback reply() {
			return new ReplyCallback() {
				// An id is expected here; content instead fails the future with an AssertionError.
				public void onReplyContent(ArrayList<String> contents) { fail(new AssertionError("reply content " + contents)); }
				public void onReplyId(ReplyId id) { done((T) id); }
				public void onError(Exception e) { fail(e); }
			};
		}

		@SuppressWarnings("unchecked")
		ReplyCallback replyContent() {
			return new ReplyCallback() {
				public void onReplyContent(ArrayList<String> contents) { done((T) contents); }
				public void onReplyId(ReplyId id) { fail(new AssertionError("reply id " + id)); }
				public void onError(Exception e) { fail(e); }
			};
		}
	}
}
