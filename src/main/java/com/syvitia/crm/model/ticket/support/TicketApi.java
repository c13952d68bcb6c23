/*
 * Wraps the support ticket HTTP endpoints (category lookup, ticket list and detail, chat history,
 * replies, image uploads, ticket submission, repayment checks and pay items) and turns each JSON
 * response into beans handed to a typed callback. Most methods build a parameter map, send it
 * asynchronously, and parse the body with Gson in the ApiCallback success handler. Most of those
 * handlers first try the expected ResultData payload type. On a syntax error they retry the body
 * as a ResultData whose payload is a string list, then pass whichever parse succeeded to the
 * inherited handleResult before calling back. The /support endpoints go through ApiClient with a
 * "/v1" prefix and the inherited getHeaders(), while the two PHP endpoints go through HttpManager
 * with a null header map. In every method, transport failures and IOExceptions thrown while
 * starting a request both end up at the callback's onError.
 */
package com.syvitia.crm.model.ticket.support;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.model.ApiCallback;
import com.syvitia.crm.model.ApiClient;
import com.syvitia.crm.model.BaseModel;
import com.syvitia.crm.model.HttpManager;
import com.syvitia.crm.model.bean.ResultData;
import com.syvitia.crm.model.ticket.bean.Category;
import com.syvitia.crm.model.ticket.bean.CategoryInfo;
import com.syvitia.crm.model.ticket.bean.CommitTicketParam;
import com.syvitia.crm.model.ticket.bean.CommitTicketRepose;
import com.syvitia.crm.model.ticket.bean.PayItem;
import com.syvitia.crm.model.ticket.bean.RepaymentInfo;
import com.syvitia.crm.model.ticket.bean.ReplyId;
import com.syvitia.crm.model.ticket.bean.TicketBrief;
import com.syvitia.crm.model.ticket.bean.TicketChatContent;
import com.syvitia.crm.model.ticket.bean.TicketDetail;
import com.syvitia.crm.model.ticket.bean.TicketEvaluation;
import com.syvitia.crm.model.ticket.callback.CategoryInfoCallback;
import com.syvitia.crm.model.ticket.callback.CategoryListCallback;
import com.syvitia.crm.model.ticket.callback.CommitReposeCallback;
import com.syvitia.crm.model.ticket.callback.PayItemCallback;
import com.syvitia.crm.model.ticket.callback.ReplyCallback;
import com.syvitia.crm.model.ticket.callback.RepaymentCallback;
import com.syvitia.crm.model.ticket.callback.TicketBriefCallback;
import com.syvitia.crm.model.ticket.callback.TicketChatCallback;
import com.syvitia.crm.model.ticket.callback.TicketDetailCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Has no instance fields, so calls share no state. Each call builds its own maps and a new Gson
 * inside its success handler. Headers and result unwrapping come from the inherited getHeaders and
 * handleResult.
 */
public class TicketApi extends BaseModel {

    // 分类列表，parent_id - 分类父id(可选)
    private static final String CATEGORIES_PATH = "/support/categories";
    /**
     * Sent only when getCategories gets a parentId other than NO_PARENT_ID. Together with
     * CATEGORY_FILTER_KEY, these are the only query keys the categories list ever carries.
     */
    private static final String PARENT_ID_KEY = "parent_id";
    /**
     * Has the same wire name as TICKET_FILTER_KEY but is used only on the categories endpoint, and
     * only when the filter id is non-empty.
     */
    private static final String CATEGORY_FILTER_KEY = "filter";

    // 分类id - 获取指定分类id的分类详细信息
    private static final String CATEGORY_PATH = "/support/category/%d";

    // 获取默认的分类id
    private static final String DEFAULT_CATEGORY_PATH = "/support/category/default";
    private static final String KEY = "Key";
    /**
     * Sentinel for getCategories: passing -1 leaves parent_id out of the query instead of sending
     * "-1", so a parent id of -1 can never be requested.
     */
    public static final int NO_PARENT_ID = -1;

    // 工单列表，email - 游戏邮箱，from - 从哪条工单开始请求，amount - 请求多少条工单，sort - 排序方式
    private static final String TICKETS_PATH = "/support/tickets";
    /**
     * getTicketList sends this only when the email argument is non-empty, so a null or empty email
     * sends no email key at all.
     */
    private static final String EMAIL_PARAM_KEY = "email";
    /**
     * from and amount go through String.valueOf, so from=20 and amount=10 are sent as "20" and
     * "10". These names repeat in the detail and context keys but belong to the ticket list query.
     */
    private static final String FROM_KEY = "from";
    private static final String AMOUNT_KEY = "amount";
    private static final String SORT_KEY = "sort";
    private static final String TICKET_FILTER_KEY = "filter";

    // 最新工单
    private static final String LAST_TICKET_PATH = "/support/ticket/last";

    // 工单详细信息，amount - 请求多少条回复内容
    private static final String TICKET_PATH = "/support/ticket/%s";
    /**
     * getTicketDetail sends this as its only query value, with the ticket id formatted into
     * TICKET_PATH. For example, id "abc" with amount 20 requests /support/ticket/abc?amount=20.
     */
    private static final String DETAIL_AMOUNT_KEY = "amount";

    // 获取工单的回复内容，from - 从哪一条被回复的内容开始请求，amount - 请求回复的工单数量，sort - 排序方式，type - 回复类型
    private static final String CONTEXT_PATH = "/support/ticket/%s/context";
    /**
     * getTicketChats puts all four context keys into the query even when sort or type is null, and
     * formats the ticket id into CONTEXT_PATH.
     */
    private static final String CONTEXT_FROM_KEY = "from";
    private static final String CONTEXT_AMOUNT_KEY = "amount";
    private static final String CONTEXT_SORT_KEY = "sort";
    private static final String CONTEXT_TYPE_KEY = "type";

    // 通过卡密获取充值币额信息，g_id - 游戏id，price - 价格，curr - 货币符号，p_name - 产品名
    private static final String MONEY_BY_CARD_PATH = "/api/get_money_by_card.php";
    /**
     * getPayItems sends these through HttpManager.post without headers. price goes through
     * String.valueOf(float), so 4.99f becomes "4.99", and p_name is always the fixed value
     * "android".
     */
    private static final String GAME_ID_KEY = "g_id";
    private static final String PRICE_KEY = "price";
    private static final String CURRENCY_KEY = "curr";
    private static final String PRODUCT_NAME_KEY = "p_name";

    // 补偿校验接口，rmid
    private static final String REPAYMENT_VERIFY_PATH = "/api/repayment_verify.php";
    /**
     * verifyRepayment sends its int id as decimal text under this key through HttpManager.get, so
     * 1024 becomes rmid=1024.
     */
    private static final String REPAYMENT_ID_KEY = "rmid";

    // 提交工单接口，category_id - 分类id，server_id - 服务id，vip_level - 貴賓等級，form_data - 表單數據，device_info - 設備信息,email - 游戏邮箱，iggid - IGG ID，game_info - 游戏信息
    private static final String  NEW_TICKET_PATH = "/support/ticket/new";
    /**
     * commitTicket fills every key of this group from CommitTicketParam except FORM_DATA_KEY.
     * submitTicket sends only category, server, VIP level, form_data and device info.
     */
    private static final String CATEGORY_ID_KEY = "category_id";
    private static final String SERVER_ID_KEY = "server_id";
    private static final String VIP_LEVEL_KEY = "vip_level";
    /**
     * Public, and commitTicket never puts it itself, so on that path any form_data value has to
     * arrive in the caller's param map.
     */
    public static final String FORM_DATA_KEY = "form_data";
    private static final String DEVICE_INFO_KEY = "device_info";
    private static final String EMAIL_KEY = "email";
    private static final String IGG_ID_KEY = "iggid";
    private static final String GAME_INFO_KEY = "game_info";

    // 回复工单接口，type - 回复内容类型，values - 回复内容
    private static final String  REPLY_PATH = "/support/ticket/%s/reply";
    /**
     * A reply body carries type as a plain field and values as a JSON string whose content member
     * holds the reply. For an image upload, values is {"content":"image"} and the file travels
     * under the image field.
     */
    private static final String TYPE_KEY = "type";
    private static final String VALUES_KEY = "values";
    private static final String CONTENT_KEY = "content";
    private static final String IMAGE_KEY = "image";
    public static final String SERVICE_TYPE = "service";

    // 回复类型
    public static final String SOLUTION_TYPE = "solution";      // 解决方案
    public static final String SUGGESTION_TYPE = "suggestion";  // 建议

    /**
     * 工单补偿
     */
    public void verifyRepayment(final int id, final RepaymentCallback callback){
        try {
            Map<String,String> param = new HashMap<>();
            // id+"" turns the int into its decimal text, so 7 is sent as rmid=7.
            param.put(REPAYMENT_ID_KEY, id+"");
            // HttpManager takes the bare PHP path and a null header map, unlike the /v1 calls that
            // go through ApiClient with getHeaders().
            HttpManager.getInstance().get(REPAYMENT_VERIFY_PATH, null, param, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    // A new Gson is created per response; nothing parsed here is kept after the
                    // callback returns.
                    Gson gson = new Gson();
                    ResultData<RepaymentInfo> data = null;
                    // -1 is the code the callback receives when no parse yields an error code.
                    int code = -1;
                    try {
                        // The anonymous TypeToken keeps the generic payload type at runtime, so
                        // Gson builds a RepaymentInfo rather than a generic map.
                        data = gson.fromJson(response, new TypeToken<ResultData<RepaymentInfo>>(){}.getType());
                        code = data.getError().getCode();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        try {
                            // 返回结果格式不同时，在此解析错误码
                            ResultData<String> errData = gson.fromJson(response, new TypeToken<ResultData<String>>(){}.getType());
                            code = errData.getError().getCode();
                        } catch (Exception e2){
                            e2.printStackTrace();
                        }
                    }

                    // data is still null if the first parse threw, so handleResult then receives
                    // null. Its return is cast to RepaymentInfo and delivered together with the
                    // code from whichever parse succeeded.
                    RepaymentInfo info = (RepaymentInfo) handleResult(data);
                    callback.onRepayment(info, code);
                }

                @Override
                public void onError(Exception e) {
                    // Asynchronous failures reported by HttpManager are forwarded unchanged.
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            // An IOException thrown while starting the request reaches the same onError as
            // asynchronous failures, after its trace is printed.
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 通过卡密获取充值币额信息
     */
    public void getPayItems(String gameId, float price, String currencyCode,
                              final PayItemCallback callback){
        try {
            Map<String, String> param = new HashMap<>();
            param.put(GAME_ID_KEY, gameId);
            param.put(PRICE_KEY, String.valueOf(price));
            param.put(CURRENCY_KEY, currencyCode);
            // The product name is hard-coded rather than taken from an argument.
            param.put(PRODUCT_NAME_KEY, "android");
            HttpManager.getInstance().post(MONEY_BY_CARD_PATH, null, param, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    ArrayList<PayItem> data = null;
                    try {
                        // This body is parsed as a bare JSON array of PayItem, not wrapped in
                        // ResultData, and no handleResult step follows.
                        data = gson.fromJson(response, new TypeToken<ArrayList<PayItem>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    // onPayItems receives null when the body is not valid JSON for that list, so
                    // the callback must cope with null as well as an empty list.
                    callback.onPayItems(data);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 上传图片回复内容
     */
    public void uploadReplyImage(String ticketId, final String type, String imagePath, int maxSizeKb,
                             final ReplyCallback callback){
        try {
            // Empty or null ticketId, type or imagePath returns at once without calling the callback,
            // so the caller gets no onError for these cases.
            if (TextUtils.isEmpty(ticketId)){
                return;
            }
            if (TextUtils.isEmpty(type)){
                return;
            }
            if (TextUtils.isEmpty(imagePath)){
                return;
            }
            HashMap<String, String> paramMap = new HashMap<>();
            HashMap<String, String> fileMap = new HashMap<>();
            paramMap.put(TYPE_KEY, type);
            JsonObject values = new JsonObject();
            // values is always {"content":"image"}. The reply text is this fixed marker, while the
            // actual image is sent as the file part.
            values.addProperty(CONTENT_KEY, IMAGE_KEY);
            paramMap.put(VALUES_KEY, values.toString());
            // fileMap maps the form field name image to the local path the caller passed;
            // maxSizeKb is handed to ApiClient as given.
            fileMap.put(IMAGE_KEY, imagePath);
            Map<String, String> header = getHeaders();
            // Locale.ENGLISH keeps the formatting independent of the device locale; ticketId "abc"
            // gives /support/ticket/abc/reply.
            String path = String.format(Locale.ENGLISH, REPLY_PATH, ticketId);
            // Uses ApiClient.upload, so unlike replyTicket, the file part is sent alongside
            // paramMap on the same REPLY_PATH.
            ApiClient.getInstance().upload("/v1", path, header, paramMap, fileMap, maxSizeKb, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    // The expected response shape depends on the reply type the caller sent. The
                    // types "image" and "text" come back as a ReplyId, and any other type as a
                    // list of strings.
                    boolean isImage = IMAGE_KEY.equals(type);
                    boolean isText = "text".equals(type);
                    ResultData data = null;
                    ResultData errorData = null;
                    if(isImage || isText){
                        try {
                            data = gson.fromJson(response, new TypeToken<ResultData<ReplyId>>(){}.getType());
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            try {
                                // A syntax error on the ReplyId shape leads to a retry in the
                                // string-list form, which is then treated as the error result.
                                errorData = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                            } catch (JsonSyntaxException e2) {
                                e2.printStackTrace();
                            }
                        }
                        ReplyId replyId = null;
                        // replyId stays null on the error path. handleResult still receives
                        // errorData before onReplyId is called with null.
                        if (errorData == null){
                            replyId = (ReplyId) handleResult(data);
                        } else {
                            handleResult(errorData);
                        }
                        callback.onReplyId(replyId);
                    }else {
                        try {
                            // Types other than image and text read the payload as strings and
                            // report them through onReplyContent. A parse failure leaves data null
                            // when handleResult is called.
                            data = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        ArrayList<String> content = (ArrayList<String>) handleResult(data);
                        callback.onReplyContent(content);
                    }
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 回复工单（评价时 content 为评价的 JSON）
     */
    public void replyTicket(String ticketId, final String type, String content,
                                 final ReplyCallback callback){
        // Only null is rejected here, so empty strings are still sent, unlike uploadReplyImage,
        // which also returns on empty values. On this early return the callback is not called.
        if (ticketId == null || type == null){
            return;
        }

        try {
            Map<String,String> param = new HashMap<>();
            param.put(TYPE_KEY, type);
            // Evaluation content arrives as a JSON string, is parsed into TicketEvaluation and
            // re-serialized as a JSON tree. As a result, values.content is a nested object rather
            // than a quoted string, and only fields TicketEvaluation maps are kept.
            if ("evaluation".equals(type)){
                Gson gson = new Gson();
                TicketEvaluation evaluation = gson.fromJson(content, TicketEvaluation.class);
                JsonObject values = new JsonObject();
                values.add(CONTENT_KEY, gson.toJsonTree(evaluation));
                param.put(VALUES_KEY, values.toString());
            }else {
                JsonObject values = new JsonObject();
                // Any other type embeds content as a string property, so "hi" gives values
                // {"content":"hi"}.
                values.addProperty(CONTENT_KEY, content);
                param.put(VALUES_KEY, values.toString());
            }
            String path = String.format(Locale.ENGLISH, REPLY_PATH, ticketId);
            // Posted as a form rather than uploaded, to the same REPLY_PATH as uploadReplyImage
            // and with the same headers.
            ApiClient.getInstance().post("/v1", path, getHeaders(), param, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    // The handling below matches uploadReplyImage step for step: image and text
                    // replies end in onReplyId, and other types end in onReplyContent.
                    boolean isImage = IMAGE_KEY.equals(type);
                    boolean isText = "text".equals(type);
                    ResultData data = null;
                    ResultData errorData = null;
                    if(isImage || isText){
                        try {
                            data = gson.fromJson(response, new TypeToken<ResultData<ReplyId>>(){}.getType());
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            try {
                                errorData = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                            } catch (JsonSyntaxException e2) {
                                e2.printStackTrace();
                            }
                        }
                        ReplyId replyId = null;
                        if (errorData == null){
                            replyId = (ReplyId) handleResult(data);
                        } else {
                            handleResult(errorData);
                        }
                        callback.onReplyId(replyId);
                    }else {
                        try {
                            data = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        // This local content shadows the method parameter of the same name.
                        ArrayList<String> content = (ArrayList<String>) handleResult(data);
                        callback.onReplyContent(content);
                    }
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 提交工单表单（用于包含图片上传功能的工单）
     */
    public void commitTicket(CommitTicketParam commitTicketParam, Map<String,String> param, Map<String,String> fileMap, int maxSizeKb,
                               final CommitReposeCallback callback){
        try {
            HashMap<String, String> paramMap = new HashMap<>();
            // Copying into a new map leaves the caller's param untouched. The fixed fields are put
            // afterwards, so they replace any same-named keys from param. param must not be null,
            // because HashMap.putAll throws on null.
            paramMap.putAll(param);
            // The category and server ids are logged before the request is built.
            IGGLogUtils.printInfo("CategoryId:"+commitTicketParam.getCategoryId());
            IGGLogUtils.printInfo("ServerId:"+commitTicketParam.getServerId());
            paramMap.put(CATEGORY_ID_KEY, String.valueOf(commitTicketParam.getCategoryId()));
            paramMap.put(SERVER_ID_KEY, commitTicketParam.getServerId());
            paramMap.put(VIP_LEVEL_KEY, String.valueOf(commitTicketParam.getVipLevel()));
            paramMap.put(DEVICE_INFO_KEY, commitTicketParam.getDeviceInfo());
            paramMap.put(GAME_INFO_KEY, commitTicketParam.getGameInfo());
            paramMap.put(EMAIL_KEY, commitTicketParam.getEmail());
            paramMap.put(IGG_ID_KEY, commitTicketParam.getIggId());

            Map<String, String> header = getHeaders();

            // Sent as a multipart upload so that the files in fileMap go with the form fields.
            // maxSizeKb is passed through to ApiClient.
            ApiClient.getInstance().upload("/v1", NEW_TICKET_PATH, header, paramMap, fileMap,
                    maxSizeKb, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    ResultData data = null;
                    ResultData errorData = null;
                    // The success payload is expected to be a list of CommitTicketRepose. A body
                    // in the string-list form falls through to errorData.
                    try {
                        data = gson.fromJson(response, new TypeToken<ResultData<ArrayList<CommitTicketRepose>>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        try {
                            errorData = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                        } catch (JsonSyntaxException e2) {
                            e2.printStackTrace();
                        }
                    }

                    // reposes stays null on the error path, while handleResult still sees
                    // errorData.
                    ArrayList<CommitTicketRepose> reposes = null;
                    if (errorData == null){
                        reposes = (ArrayList<CommitTicketRepose>) handleResult(data);
                    } else {
                        handleResult(errorData);
                    }
                    // 解析失败时取错误结果中的错误码，都没有则为 -1
                    ResultData codeData = data != null ? data : errorData;
                    // For example, a body that parses only in the string-list form reports
                    // errorData's code with null reposes. A body neither shape can parse reports
                    // -1.
                    callback.onCommitReposes(reposes, codeData != null ? codeData.getError().getCode() : -1);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 提交表单（用于无需图片上传功能的工单）
     */
    public void submitTicket(CommitTicketParam commitTicketParam,
                             final CommitReposeCallback callback){
        try {
            // Only these five fields are sent. No email, IGG ID or game info is added, and no
            // files are attached.
            Map<String,String> param = new HashMap<>();
            param.put(CATEGORY_ID_KEY, String.valueOf(commitTicketParam.getCategoryId()));
            param.put(SERVER_ID_KEY, commitTicketParam.getServerId());
            param.put(VIP_LEVEL_KEY, String.valueOf(commitTicketParam.getVipLevel()));
            param.put(FORM_DATA_KEY, commitTicketParam.getFormData());
            param.put(DEVICE_INFO_KEY, commitTicketParam.getDeviceInfo());

            // Goes to the same NEW_TICKET_PATH as commitTicket, but as a plain form post instead
            // of a multipart upload.
            ApiClient.getInstance().post("/v1", NEW_TICKET_PATH, getHeaders(), param, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    ResultData data = null;
                    try {
                        data = gson.fromJson(response, new TypeToken<ResultData<ArrayList<CommitTicketRepose>>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        try {
                            // Unlike the other methods, the fallback parse reuses data itself, so
                            // handleResult and the code below see whichever shape parsed.
                            data = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                        } catch (JsonSyntaxException e2) {
                            e2.printStackTrace();
                        }
                    }

                    ArrayList<CommitTicketRepose> reposes = (ArrayList<CommitTicketRepose>) handleResult(data);
                    // The code is -1 only when both parses fail and data stays null.
                    callback.onCommitReposes(reposes, data != null ? data.getError().getCode() : -1);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 获取工单中的对话内容
     */
    public void getTicketChats(int from, int amount, String type, String sort,
                               String id, final TicketChatCallback callback){
        try {

            Map<String,String> param = new HashMap<>();
            // from and amount go through String.valueOf; sort and type go in as given, including
            // null.
            param.put(CONTEXT_AMOUNT_KEY, String.valueOf(amount));
            param.put(CONTEXT_FROM_KEY, String.valueOf(from));
            param.put(CONTEXT_SORT_KEY, sort);
            param.put(CONTEXT_TYPE_KEY, type);

            // The id is formatted into CONTEXT_PATH with Locale.ENGLISH, so id "abc" gives
            // /support/ticket/abc/context.
            String path = String.format(Locale.ENGLISH, CONTEXT_PATH, id);
            ApiClient.getInstance().get("/v1", path, getHeaders(), param, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    ResultData data = null;
                    ResultData errorData = null;
                    try {
                        data = gson.fromJson(response, new TypeToken<ResultData<ArrayList<TicketChatContent>>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        try {
                            errorData = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                        } catch (JsonSyntaxException e2) {
                            e2.printStackTrace();
                        }
                    }

                    // details is null when the body came in the string-list form, and also when
                    // neither parse succeeded. In that second case, handleResult is called with
                    // null data.
                    ArrayList<TicketChatContent> details = null;
                    if (errorData == null){
                        details = (ArrayList<TicketChatContent>) handleResult(data);
                    } else {
                        handleResult(errorData);
                    }
                    callback.onChatContents(details);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 获取最新工单的信息
     */
    public void getLastTicket(final TicketDetailCallback callback){
        try {
            // No query map is passed; only the headers from getHeaders() go with the request.
            ApiClient.getInstance().get("/v1", LAST_TICKET_PATH, getHeaders(), null, new ApiCallback() {
                @Override
                public void onSuccess(String response) {

                    Gson gson = new Gson();
                    ResultData<TicketDetail> data = null;
                    ResultData errorData = null;
                    try {
                        data = gson.fromJson(response, new TypeToken<ResultData<TicketDetail>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        try {
                            errorData = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                        } catch (JsonSyntaxException e2) {
                            e2.printStackTrace();
                        }
                    }

                    // Uses the same two-shape parsing as the other ticket calls. onTicketDetail
                    // receives null when the body did not parse as a TicketDetail.
                    TicketDetail detail = null;
                    if (errorData == null){
                        detail = (TicketDetail) handleResult(data);
                    } else {
                        handleResult(errorData);
                    }
                    callback.onTicketDetail(detail);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 獲取指定工單的信息
     */
    public void getTicketDetail(int amount, String ticketId, final TicketDetailCallback callback){
        try {

            Map<String,String> param = new HashMap<>();
            param.put(DETAIL_AMOUNT_KEY, String.valueOf(amount));

            // ticketId is not checked, so a null id formats as the text "null" in the path.
            String path = String.format(Locale.ENGLISH, TICKET_PATH, ticketId);
            ApiClient.getInstance().get("/v1", path, getHeaders(), param, new ApiCallback() {
                @Override
                public void onSuccess(String response) {

                    Gson gson = new Gson();
                    ResultData<TicketDetail> data = null;
                    ResultData errorData = null;
                    try {
                        data = gson.fromJson(response, new TypeToken<ResultData<TicketDetail>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        try {
                            errorData = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                        } catch (JsonSyntaxException e2) {
                            e2.printStackTrace();
                        }
                    }

                    TicketDetail detail = null;
                    if (errorData == null){
                        detail = (TicketDetail) handleResult(data);
                    } else {
                        handleResult(errorData);
                    }
                    // Callers share TicketDetailCallback with getLastTicket and receive the detail
                    // the same way.
                    callback.onTicketDetail(detail);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 获取工单列表
     */
    public void getTicketList(String email, String filter, int from, int amount,
                                  String sort, final TicketBriefCallback callback){
        try {
            Map<String,String> param = new HashMap<>();
            param.put(FROM_KEY, String.valueOf(from));
            param.put(AMOUNT_KEY, String.valueOf(amount));
            // String.valueOf on a String argument resolves to valueOf(Object), so a null sort is
            // sent as the text "null" rather than being left out.
            param.put(SORT_KEY, String.valueOf(sort));
            // email and filter are optional: empty or null values leave their keys out, while
            // from, amount and sort are always sent.
            if (!TextUtils.isEmpty(email)){
                param.put(EMAIL_PARAM_KEY, email);
            }
            if (!TextUtils.isEmpty(filter)){
                param.put(TICKET_FILTER_KEY, filter);
            }

            Map<String, String> header = getHeaders();
            ApiClient.getInstance().get("/v1", TICKETS_PATH, header, param, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    ResultData data = null;
                    ResultData errorData = null;
                    try {
                        data = gson.fromJson(response, new TypeToken<ResultData<ArrayList<TicketBrief>>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        try {
                            errorData = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                        } catch (JsonSyntaxException e2) {
                            e2.printStackTrace();
                        }
                    }

                    // briefs is null on the error form or when neither parse works. Otherwise it
                    // is the list returned by handleResult.
                    ArrayList<TicketBrief> briefs = null;
                    if (errorData == null){
                        briefs = (ArrayList<TicketBrief>) handleResult(data);
                    } else {
                        handleResult(errorData);
                    }
                    callback.onTicketBriefs(briefs);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 获取分类详细信息
     */
    public void getCategoryInfo(int categoryId, final CategoryInfoCallback callback){
        try {
            // %d with Locale.ENGLISH keeps ASCII digits on any device locale, so id 12 gives
            // /support/category/12.
            String path = String.format(Locale.ENGLISH, CATEGORY_PATH, categoryId);
            ApiClient.getInstance().get("/v1", path, getHeaders(), null, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    ResultData<CategoryInfo> data = null;
                    ResultData errorData = null;
                    try {
                        data = gson.fromJson(response, new TypeToken<ResultData<CategoryInfo>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        try {
                            errorData = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                        } catch (JsonSyntaxException e2) {
                            e2.printStackTrace();
                        }
                    }

                    CategoryInfo info = null;
                    if (errorData == null){
                        // The body is expected to be a single CategoryInfo object. A string-list
                        // body leaves info null for onCategoryInfo.
                        info = (CategoryInfo) handleResult(data);
                    } else {
                        handleResult(errorData);
                    }
                    callback.onCategoryInfo(info);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * 请求分类列表
     */
    public void getCategories(int parentId, String filterId,
                                final CategoryListCallback callback){
        try {
            // param starts null and is created only when there is something to send. With
            // NO_PARENT_ID and an empty filter, the GET carries no query map at all.
            Map<String,String> param = null;
            if (parentId != NO_PARENT_ID){
                param = new HashMap<>();
                param.put(PARENT_ID_KEY, String.valueOf(parentId));
            }
            // For example, parentId 5 with filter "" sends only parent_id=5, and NO_PARENT_ID with
            // filter "x" sends only filter=x.
            if (!TextUtils.isEmpty(filterId)){
                if (param == null){
                    param = new HashMap<>();
                }
                param.put(CATEGORY_FILTER_KEY, filterId);
            }

            // Categories arrive as a list of Category. The callback receives null when the body
            // came back in the string-list form.
            ApiClient.getInstance().get("/v1", CATEGORIES_PATH, getHeaders(), param, new ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    Gson gson = new Gson();
                    ResultData data = null;
                    ResultData errorData = null;

                    try {
                        data = gson.fromJson(response, new TypeToken<ResultData<ArrayList<Category>>>(){}.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        try {
                            errorData = gson.fromJson(response, new TypeToken<ResultData<ArrayList<String>>>(){}.getType());
                        } catch (JsonSyntaxException e2) {
                            e2.printStackTrace();
                        }
                    }

                    ArrayList<Category> categories = null;
                    if (errorData == null){
                        categories = (ArrayList<Category>) handleResult(data);
                    } else {
                        handleResult(errorData);
                    }
                    callback.onCategoryList(categories);
                }

                @Override
                public void onError(Exception e) {
                    callback.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // As in every method here, a failure to start the request is reported through onError
            // instead of being thrown to the caller.
            callback.onError(e);
        }
    }
}
