/*
 * Wraps the FAQ endpoints: posting a reply to a question, fetching one question, keyword search, a
 * page of a category's questions, and category lists. Each method builds a path, headers and
 * optional parameters, then issues one request through the shared ApiClient under the v1 prefix.
 * In the response it parses the JSON with Gson into the expected ResultData type. The four fetch
 * methods retry the parse as a list of strings when the first shape fails, run the parsed data
 * through the inherited handleResultData, and hand its result to onSuccess. Transport failures and
 * header errors go to onError.
 */
package com.syvitia.crm.model.faq.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.syvitia.crm.model.ApiCallback;
import com.syvitia.crm.model.ApiClient;
import com.syvitia.crm.model.BaseModel;
import com.syvitia.crm.model.bean.ResultData;
import com.syvitia.crm.model.faq.bean.FAQInfo;
import com.syvitia.crm.model.faq.bean.FAQKeywordSearchResult;
import com.syvitia.crm.model.faq.bean.FAQType;
import com.syvitia.crm.model.faq.callback.FaqInfoCallback;
import com.syvitia.crm.model.faq.callback.FaqInfoListCallback;
import com.syvitia.crm.model.faq.callback.FaqSearchCallback;
import com.syvitia.crm.model.faq.callback.FaqTypeListCallback;
import com.syvitia.crm.model.faq.callback.StringListCallback;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FaqModel extends BaseModel {

	private static final String QUESTION_REPLY_PATH_FORMAT = "/faq/question/%d/reply";
	private static final String TYPE_KEY = "type";
	private static final String VALUES_KEY = "values";
	private static final String CONTENT_KEY = "content";
	private static final String QUESTION_IDS_KEY = "question_ids";
	/**
	 * Posts a reply of the given type to a question as form fields. With a null type or content it
	 * returns at once, and the callback is never called.
	 */
	public void postQuestionReply(int questionID, String type, String content,
			final StringListCallback callback) {
		if (type == null || content == null) {
			return;
		}
		try {
			Map<String, String> header = getHeaders();

			Map<String, String> postMap = new HashMap<>();
			postMap.put(TYPE_KEY, type);
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty(CONTENT_KEY, content);
			// values carries a JSON object encoded as a string inside the form. For example,
			// content hi gives values={"content":"hi"}.
			postMap.put(VALUES_KEY, jsonObject.toString());

			// Locale.ENGLISH keeps the digits ASCII whatever the device locale, so question 42
			// gives /faq/question/42/reply.
			String path = String.format(Locale.ENGLISH, QUESTION_REPLY_PATH_FORMAT, questionID);
			ApiClient.getInstance().post("/v1", path, header, postMap, new ApiCallback() {
				@Override
				public void onResponse(String result) {
					Gson gson = new Gson();
					ResultData<ArrayList<String>> resultData = null;

					try {
						Type type = new TypeToken<ResultData<ArrayList<String>>>() {}.getType();
						resultData = gson.fromJson(result, type);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}

					ArrayList<String> statusList = handleResultData(resultData);
					// statusList can be null when the reply did not parse, and it still goes to
					// onSuccess, not onError.
					callback.onSuccess(statusList);
				}

				@Override
				public void onFailure(Exception exception) {
					callback.onError(exception);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			callback.onError(e);
		}
	}

	private static final String QUESTION_PATH_FORMAT = "/faq/question/%d";
	/**
	 * Fetches one question by id. Callers must accept a null FAQInfo on the success path, which is
	 * what they get whenever the reply parsed only as a status list.
	 */
	public void getQuestion(int id, final FaqInfoCallback faqInfoCallback) {
		try {
			String path = String.format(Locale.ENGLISH, QUESTION_PATH_FORMAT, id);
			ApiClient.getInstance().get("/v1", path, getHeaders(), null, new ApiCallback() {
				@Override
				public void onResponse(String result) {
					Gson gson = new Gson();
					ResultData<FAQInfo> infoResultData = null;
					ResultData<ArrayList<String>> statusResultData = null;

					// Falls back to a status list when the payload isn't the expected data
					try {
						Type type = new TypeToken<ResultData<FAQInfo>>() {}.getType();
						infoResultData = gson.fromJson(result, type);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
						try {
							Type type = new TypeToken<ResultData<ArrayList<String>>>() {}.getType();
							statusResultData = gson.fromJson(result, type);
						} catch (JsonSyntaxException e1) {
							e1.printStackTrace();
						}
					}

					FAQInfo faqInfo = null;
					// There are three outcomes. If the info parsed, statusResultData is null and
					// the info goes through handleResultData. If the info failed but the status
					// parsed, the status is handled and faqInfo stays null. If both failed,
					// handleResultData receives the null infoResultData.
					if (statusResultData == null) {
						faqInfo = handleResultData(infoResultData);
					} else {
						handleResultData(statusResultData);
					}
					// onSuccess is reached on every response path, so parse failures never reach
					// onError.
					faqInfoCallback.onSuccess(faqInfo);
				}

				@Override
				public void onFailure(Exception exception) {
					faqInfoCallback.onError(exception);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			faqInfoCallback.onError(e);
		}
	}

	private static final String QUESTIONS_PATH = "/faq/questions";
	private static final String KEYWORDS_KEY = "keywords";
	/**
	 * Searches questions by keyword text. It uses the same two-shape parsing as getQuestion, and a
	 * status-only reply likewise yields null.
	 */
	public void searchQuestions(String keywords, final FaqSearchCallback faqSearchCallback) {
		try {
			Map<String, String> query = new HashMap<>();
			// URLEncoder turns a space into a plus sign, so "reset password" becomes
			// reset+password. The UnsupportedEncodingException it declares is an IOException and
			// lands in the catch below.
			query.put(KEYWORDS_KEY, URLEncoder.encode(keywords,"UTF-8"));
			ApiClient.getInstance().get("/v1", QUESTIONS_PATH, getHeaders(), query, new ApiCallback() {
				@Override
				public void onResponse(String result) {
					Gson gson = new Gson();
					ResultData<FAQKeywordSearchResult> faqKeywordSearchResultResultData = null;
					ResultData<ArrayList<String>> statusResultData = null;

					try {
						Type type = new TypeToken<ResultData<FAQKeywordSearchResult>>() {}.getType();
						faqKeywordSearchResultResultData = gson.fromJson(result, type);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
						try {
							Type type = new TypeToken<ResultData<ArrayList<String>>>() {}.getType();
							statusResultData = gson.fromJson(result, type);
						} catch (JsonSyntaxException e1) {
							e1.printStackTrace();
						}
					}

					FAQKeywordSearchResult keywordSearchResult = null;
					if (statusResultData == null) {
						keywordSearchResult = handleResultData(faqKeywordSearchResultResultData);
					} else {
						handleResultData(statusResultData);
					}
					faqSearchCallback.onSuccess(keywordSearchResult);
				}

				@Override
				public void onFailure(Exception exception) {
					faqSearchCallback.onError(exception);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			faqSearchCallback.onError(e);
		}
	}

	private static final String CATEGORY_QUESTIONS_PATH_FORMAT = "/faq/category/%d/questions";
	private static final String FROM_KEY = "from";
	private static final String AMOUNT_KEY = "amount";
	/**
	 * Requests one slice of a category's questions. page and limit are sent unchanged as from and
	 * amount, so page 2, limit 20 in category 5 targets /faq/category/5/questions with from=2 and
	 * amount=20.
	 */
	public void getCategoryQuestions(int page, int limit, int categoryID,
			final FaqInfoListCallback callback) {
		try {
			Map<String, String> query = new HashMap<>();
			query.put(FROM_KEY, String.valueOf(page));
			query.put(AMOUNT_KEY,String.valueOf(limit));
			String path = String.format(Locale.ENGLISH, CATEGORY_QUESTIONS_PATH_FORMAT, categoryID);
			ApiClient.getInstance().get("/v1", path, getHeaders(), query, new ApiCallback() {
				@Override
				public void onResponse(String result) {
					Gson gson = new Gson();
					ResultData<ArrayList<FAQInfo>> infoListData = null;
					ResultData<ArrayList<String>> statusResultData = null;

					try {
						Type type = new TypeToken<ResultData<ArrayList<FAQInfo>>>() {}.getType();
						infoListData = gson.fromJson(result, type);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
						try {
							Type type = new TypeToken<ResultData<ArrayList<String>>>() {}.getType();
							statusResultData = gson.fromJson(result, type);
						} catch (JsonSyntaxException e1) {
							e1.printStackTrace();
						}
					}

					ArrayList<FAQInfo> faqInfoList = null;
					// A list parsed as FAQInfo passes through handleResultData. A status-only
					// reply leaves the list null for onSuccess.
					if (statusResultData == null) {
						faqInfoList = handleResultData(infoListData);
					} else {
						handleResultData(statusResultData);
					}
					callback.onSuccess(faqInfoList);
				}

				@Override
				public void onFailure(Exception exception) {
					callback.onError(exception);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			callback.onError(e);
		}
	}

	private static final String CATEGORIES_PATH = "/faq/categories";
	private static final String PARENT_ID_KEY = "parent_id";
	/**
	 * Sentinel parent id for the top level. Passing it sends no query map at all.
	 */
	public static final int ROOT_PARENT_ID = -1;
	/**
	 * Lists the child categories of parentID, or the top level for ROOT_PARENT_ID. For example,
	 * parentID 7 sends parent_id=7.
	 */
	public void getCategories(int parentID, final FaqTypeListCallback callback) {
		try {
			Map<String, String> query = null;
			// For the root the query stays null, so the request carries no parent_id parameter.
			if (parentID != ROOT_PARENT_ID) {
				query = new HashMap<>();
				query.put(PARENT_ID_KEY, String.valueOf(parentID));
			}

			ApiClient.getInstance().get("/v1", CATEGORIES_PATH, getHeaders(), query, new ApiCallback() {
				@Override
				public void onResponse(String result) {
					Gson gson = new Gson();
					ResultData<ArrayList<FAQType>> faqTypeListResultData = null;
					ResultData<ArrayList<String>> statusResultData = null;

					try {
						Type type = new TypeToken<ResultData<ArrayList<FAQType>>>() {}.getType();
						faqTypeListResultData = gson.fromJson(result, type);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
						try {
							Type type = new TypeToken<ResultData<ArrayList<String>>>() {}.getType();
							statusResultData = gson.fromJson(result, type);
						} catch (JsonSyntaxException e1) {
							e1.printStackTrace();
						}
					}

					ArrayList<FAQType> faqTypeList = null;
					// As in the other fetches, a status-only reply leaves faqTypeList null for
					// onSuccess.
					if (statusResultData == null) {
						faqTypeList = handleResultData(faqTypeListResultData);
					} else {
						handleResultData(statusResultData);
					}
					callback.onSuccess(faqTypeList);
				}

				@Override
				public void onFailure(Exception exception) {
					callback.onError(exception);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			callback.onError(e);
		}
	}
}
