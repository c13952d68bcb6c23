/*
 * Builds the support-ticket form. The user picks a top-level category and then a sub-category from
 * two spinners, and each spinner is filled by an asynchronous load from the ticket module.
 * Choosing a sub-category loads its category info. That info drives up to two related FAQ entries
 * and a set of form fields built at runtime, plus email and ID fields when no access key is set.
 * Submitting checks the selection and contact data on the UI thread; a worker thread then gathers
 * device, game and form data into one request and sends it with any picked photo files. Network
 * callbacks reach the views through runOnUiThread, and each spinner adapter wraps the same list
 * object its loader fills, so every fill is followed by a notify.
 */
package com.syvitia.crm.module.ticket.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syvitia.crm.IGGCRM;
import com.syvitia.crm.R;
import com.syvitia.crm.common.component.adapter.GeneralListAdapter;
import com.syvitia.crm.common.component.adapter.SimpleListAdapter;
import com.syvitia.crm.common.component.fragment.IGGBaseMenuFragment;
import com.syvitia.crm.common.component.view.BottomLineEditText;
import com.syvitia.crm.common.component.view.ListViewInScrollView;
import com.syvitia.crm.common.component.view.PicturePickView;
import com.syvitia.crm.common.utils.DisplayUtils;
import com.syvitia.crm.common.utils.IGGDeviceUtils;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.common.utils.IGGToast;
import com.syvitia.crm.common.utils.StringUtils;
import com.syvitia.crm.ext.configure.IGGConfigure;
import com.syvitia.crm.ext.tracking.EventTracker;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.faq.bean.FAQInfo;
import com.syvitia.crm.model.faq.callback.FaqInfoCallback;
import com.syvitia.crm.model.ticket.bean.Category;
import com.syvitia.crm.model.ticket.bean.CategoryInfo;
import com.syvitia.crm.model.ticket.bean.CommitTicketParam;
import com.syvitia.crm.model.ticket.bean.CommitTicketRepose;
import com.syvitia.crm.model.ticket.bean.FormItem;
import com.syvitia.crm.model.ticket.callback.CategoryInfoCallback;
import com.syvitia.crm.model.ticket.callback.CategoryListCallback;
import com.syvitia.crm.model.ticket.callback.CommitReposeCallback;
import com.syvitia.crm.model.ticket.support.TicketApi;
import com.syvitia.crm.module.Constant.IGGCRMGotoQuestionWayTypes;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.crm.module.faq.fragment.FAQContentFragment;
import com.syvitia.crm.module.ticket.adapter.CategoryAdapter;
import com.syvitia.crm.module.ticket.dynamicform.DynamicFormDataBuilder;
import com.syvitia.crm.module.ticket.dynamicform.DynamicFormFactory;
import com.syvitia.crm.module.ticket.dynamicform.DynamicFormPicturePicker;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own submit button, "more FAQ" link, FAQ list rows and both spinners, so each
 * callback below branches on the view or parent it receives.
 */
public class TicketQuestionFormFragment extends IGGBaseMenuFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	private static final String TAG = "FAQQuestionActivity";
	/**
	 * Shared container navigator that handles screen changes, loading dialogs, the question-way
	 * mode and the server and VIP values.
	 */
	private IGGContainerActivity.ContainerNavigator navigator = IGGContainerActivity.ContainerNavigator.getInstance();

    /**
     * Argument key whose value is compared with each primary category's key to preselect that
     * category.
     */
    public static final String SELECT_CATEGORY_NAME = "select_category_name";
    public static final String IS_WAY_2 = "is_way_2";

	private PicturePickView.OnPicItemClickListener picItemClickListener;
	private Spinner primaryTypeSpinner;
	private LinearLayout primaryTypeLayout;
	private Spinner subTypeSpinner;
	private LinearLayout subTypeLayout;

	/**
	 * Primary categories without a prompt row: spinner position p maps to index p - 1.
	 */
	private List<Category> primaryCategories;
	private CategoryAdapter primaryAdapter;

	/**
	 * Filled by loadSubCategories on the UI thread; the same instance is wrapped by subAdapter, so
	 * it is cleared and refilled rather than replaced.
	 */
	private List<Category> subCategories;
    private CategoryAdapter subAdapter;
    /**
     * Info of the currently selected sub-category, set by loadCategoryInfo and set back to null
     * when that load fails; a submit reads it.
     */
    private CategoryInfo categoryInfo;

	private View selectProblemView;
	private TextView ifHelpTip;
	private ListViewInScrollView faqListView;
	private TextView faqMoreView;
	/**
	 * FAQ rows shown under the category; every entry is a FAQInfo added by loadFaqInfo, which
	 * openFaqDetail relies on when it casts.
	 */
	private ArrayList<GeneralListAdapter.TextItem> faqInfos;
	private SimpleListAdapter faqAdapter;
	/**
	 * Picker that was tapped last; onActivityResult adds the returned photos to it.
	 */
	private PicturePickView picturePickView;
	private LinearLayout emailLayout;
	private BottomLineEditText emailEdit;
	private LinearLayout iggIdLayout;
	private BottomLineEditText iggIdEdit;
	private LinearLayout dynamicInfoLayout;
	private TextView completeInfoView;
	/**
	 * All FAQ ids of the current category, including those not loaded, passed whole to the
	 * related-FAQ screen by the "more" link.
	 */
	private int[] faqIds;
	private Button submitButton;

    /**
     * Kept after the first inflation so the same view tree, with its selections and typed text, is
     * returned when the view is requested again.
     */
    private View rootView = null;
    private boolean loaded = false;

	/**
	 * Creates the lists and the picker listener before any view exists, because initViews hands
	 * these list instances to the adapters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        initData();
	}

	/**
	 * Inflates once, then starts the primary category load only while the primary list is still
	 * empty; otherwise it just shows the spinners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IGGLogUtils.printInfo("onCreateView");

        // The cached tree is returned early, so the spinner and form setup below runs only on
        // first creation.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_faq_question_form, container, false);

		initViews(rootView);

        if (primaryCategories.size() == 0) {
            loadPrimaryCategories(new Runnable() {
                @Override
                public void run() {
                    // A count above 1 means the prompt row plus at least one loaded category, so
                    // the adapter is only refreshed when there is something to show.
                    if (primaryAdapter.getCount() > 1) {
                        primaryAdapter.notifyDataSetChanged();
                    }
                    // Restoring runs after the load because the key match needs the filled list;
                    // showSpinners then swaps the loading layout for the spinners.
                    restoreSelectedCategory();
                    showSpinners();
                }
            });
        } else {
            showSpinners();
        }
        return rootView;
	}

    /**
     * Preselects the primary category whose key equals the SELECT_CATEGORY_NAME argument.
     * Selecting it fires onItemSelected, which loads its sub-categories.
     */
    private void restoreSelectedCategory() {
        Bundle bundle = getArguments();
        String name = bundle.getString(SELECT_CATEGORY_NAME);
        boolean isWay2 = (navigator.getGotoQuestionWay(this) == IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_2);

        int primaryCount = primaryCategories.size();
        // With no name or no loaded categories, nothing is selected and the spinner stays enabled.
        if (!TextUtils.isEmpty(name) && primaryCount > 0) {
            for (int i = 0; i < primaryCount; i++) {
                // Every match is selected in turn, so with duplicate keys the last match wins; i +
                // 1 skips the prompt row.
                if (name.equals(primaryCategories.get(i).getKey())) {
                    primaryTypeSpinner.setSelection(i + 1);
                }
            }

            // Outside question way 2 the preset category is locked, so the user can only pick
            // among its sub-categories.
            if (!isWay2) {
                primaryTypeSpinner.setEnabled(false);
            }
        }
    }

    /**
     * Request code 0 is what onActivityResult checks to route the chosen photos back to the tapped
     * picker.
     */
    public void openPhotoSelector() {
		Intent intent = new Intent(getContainerActivity(), PhotoSelectorActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * entryCount is the total number of FAQ ids, not the number loaded; it decides whether the
	 * "more" link appears.
	 */
	private void showFaqViews(final int entryCount) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				selectProblemView.setVisibility(View.VISIBLE);
				ifHelpTip.setVisibility(View.VISIBLE);
				faqListView.setVisibility(View.VISIBLE);
                // Only the first two FAQs are listed, so the link is shown only when more than two
                // exist; for example, 3 ids give two rows plus the link.
                if (entryCount > 2) {
                    faqMoreView.setVisibility(View.VISIBLE);
                }
			}
		});
	}

    private void hideFaqViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectProblemView.setVisibility(View.GONE);
                ifHelpTip.setVisibility(View.GONE);
                faqListView.setVisibility(View.GONE);
                faqMoreView.setVisibility(View.GONE);
            }
        });
    }

	/**
	 * Replaces the FAQ rows with the first two FAQs of the given category, loaded one by one. The
	 * section stays hidden outside question way 2 or when the category has no FAQ ids.
	 */
	private void loadFaqs(final CategoryInfo categoryInfo) {
		faqIds = categoryInfo.getFaqIds();
		faqInfos.clear();

		boolean isFaqVisiable = (navigator.getGotoQuestionWay(this) == IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_2);
		if (!isFaqVisiable || faqIds == null || faqIds.length == 0) {
			hideFaqViews();
			return;
		}
		// The limit is the smaller of 2 and the id count: 5 ids give 2, 1 id gives 1.
		int limit = 2;
		if (faqIds.length < limit) {
			limit = faqIds.length;
		}

		showFaqViews(faqIds.length);
		// With limit 2 the first two passes load and drop the counter to 0, and the third pass
		// breaks, so at most limit requests are made.
		for (int faqId:faqIds) {
			if (limit-- <= 0) {
				break;
			}
			// Each reply is appended as its callback runs, so the row order follows reply order
			// rather than id order.
			loadFaqInfo(faqId, new Runnable() {
				@Override
				public void run() {
					faqAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Called before each sub-category change so rows of the earlier category never stay visible
	 * while the new info loads.
	 */
	private void clearFaqs() {
		hideFaqViews();
		faqInfos.clear();
		faqAdapter.notifyDataSetChanged();
	}

	/**
	 * Resets the contact section and rebuilds the dynamic fields for the category. A category with
	 * no form fields returns at once and leaves the layout as it was.
	 */
	private void showFormFields(CategoryInfo categoryInfo) {
		List<FormItem> formFields = categoryInfo.getFormFields();
        if (formFields == null || formFields.size() <= 0) {
            return;
        }
        // This reset is posted before the per-field runnables below, and the UI thread runs them
        // in posting order, so the old fields are removed before any new one is added.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                completeInfoView.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                iggIdLayout.setVisibility(View.GONE);
                dynamicInfoLayout.removeAllViews();

                completeInfoView.setVisibility(View.VISIBLE);

                String cacheEmail = getActivity().getSharedPreferences("cache_info", Context.MODE_PRIVATE).getString("cache_email", null);
                String cacheIggid = getActivity().getSharedPreferences("cache_info", Context.MODE_PRIVATE).getString("cache_iggid", null);
                // Email and ID inputs matter only when there is no access key. Each input is shown
                // only when no value is cached; a cached value is put into the hidden input so a
                // submit still sends it.
                if (TextUtils.isEmpty(IGGCRM.getIGGCRMDelegate().getAccesskey())) {
                    if (TextUtils.isEmpty(cacheEmail)) {
                        emailLayout.setVisibility(View.VISIBLE);
                    } else {
                        emailLayout.setVisibility(View.GONE);
                        emailEdit.setText(cacheEmail);
                    }
                    if (TextUtils.isEmpty(cacheIggid)) {
                        iggIdLayout.setVisibility(View.VISIBLE);
                    } else {
                        iggIdLayout.setVisibility(View.GONE);
                        iggIdEdit.setText(cacheIggid);
                    }
                } else {
                    emailLayout.setVisibility(View.GONE);
                    iggIdLayout.setVisibility(View.GONE);
                }
            }
        });

		// One runnable per item, posted in list order, so the fields appear in the order of
		// getFormFields.
		for (final FormItem formItem:formFields) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The factory may return null for an item, in which case no view is added for
					// it.
					View field = DynamicFormFactory.getInstance().createView(getContainerActivity(), formItem);
					if (field != null) {
						// Picture pickers get the shared listener so a tap records which picker
						// receives the selected photos.
						if (field instanceof DynamicFormPicturePicker) {
							((PicturePickView)field).setOnPicItemClickListener(picItemClickListener);
						}
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						// Every dynamic field is spaced 20 dp below the one above it.
						layoutParams.topMargin = DisplayUtils.dp2px(20);
						dynamicInfoLayout.addView(field, layoutParams);
					}
				}
			});
		}
	}

	/**
	 * The lists are made once per fragment instance; later code only clears and refills them,
	 * because adapters keep references to these exact objects.
	 */
	private void initData() {
		primaryCategories = new ArrayList<Category>();
		subCategories = new ArrayList<Category>();
		faqInfos = new ArrayList<GeneralListAdapter.TextItem>();

		// Stores the tapped picker before opening the selector; onActivityResult needs that picker
		// to place the result.
		picItemClickListener = new PicturePickView.OnPicItemClickListener() {
			@Override
			public void onPicItemClick(View view) {
				picturePickView = (PicturePickView)view;
				openPhotoSelector();
			}
		};
	}

	/**
	 * Binds views and listeners. The FAQ section and the "complete info" heading start hidden
	 * until a category's info arrives.
	 */
	private void initViews(View curView) {
		initSpinners(curView);

		selectProblemView = curView.findViewById(R.id.v_select_problem);
		ifHelpTip = (TextView) curView.findViewById(R.id.tv_problem_ifhelp_tip);
		faqListView = (ListViewInScrollView) curView.findViewById(R.id.lvisv_faq_content);
		faqMoreView = (TextView) curView.findViewById(R.id.tv_faq_content_more);
		emailLayout = (LinearLayout) curView.findViewById(R.id.ll_email);
		emailEdit = (BottomLineEditText) curView.findViewById(R.id.et_email);
		iggIdLayout = (LinearLayout) curView.findViewById(R.id.ll_iggid);
		iggIdEdit = (BottomLineEditText) curView.findViewById(R.id.et_iggid);
		dynamicInfoLayout = (LinearLayout) curView.findViewById(R.id.ll_dynamic_info);
		completeInfoView = (TextView) curView.findViewById(R.id.tv_complete_info);
		submitButton = (Button) curView.findViewById(R.id.bt_submit);

		faqMoreView.setOnClickListener(this);

		faqAdapter = new SimpleListAdapter(getContainerActivity(), faqInfos, false);
		faqListView.setAdapter(faqAdapter);
		faqListView.setOnItemClickListener(this);
		// hideFaqViews posts to the UI thread, so the section is hidden on the next loop pass
		// rather than immediately.
		hideFaqViews();

		completeInfoView.setVisibility(View.GONE);

		submitButton.setOnClickListener(this);
	}

	/**
	 * Each adapter is given its prompt string resource, which forms position 0 of its spinner.
	 * Both spinners report to this fragment's onItemSelected.
	 */
	private void initSpinners(View curView) {
		primaryTypeSpinner = (Spinner) curView.findViewById(R.id.s_faq_primary_type);
		primaryTypeLayout = (LinearLayout) curView.findViewById(R.id.ll_load_faq_primary_type);
		subTypeSpinner = (Spinner) curView.findViewById(R.id.s_faq_sub_type);
		subTypeLayout = (LinearLayout) curView.findViewById(R.id.ll_load_faq_sub_type);

		primaryAdapter = new CategoryAdapter(getContainerActivity(), primaryCategories,
				R.string.please_select_problem_type_tip);
        primaryTypeSpinner.setAdapter(primaryAdapter);

		// Clearing before wrapping means the sub spinner starts with only its prompt row.
		subCategories.clear();
		subAdapter = new CategoryAdapter(getContainerActivity(), subCategories,
				R.string.please_select_detail_problem_tip);
        subTypeSpinner.setAdapter(subAdapter);

		primaryTypeSpinner.setOnItemSelectedListener(this);
		subTypeSpinner.setOnItemSelectedListener(this);
	}

	private void setPrimaryLayoutVisibility(int visibility) {
		primaryTypeLayout.setVisibility(visibility);
	}

	private void setSubLayoutVisibility(int visibility) {
		subTypeLayout.setVisibility(visibility);
	}

	private void setPrimarySpinnerVisibility(int visibility) {
		primaryTypeSpinner.setVisibility(visibility);
	}

	private void setSubSpinnerVisibility(int visibility) {
		subTypeSpinner.setVisibility(visibility);
	}

	/**
	 * Invisible spinners keep their space while the primary loading layout shows; the sub loading
	 * layout is removed entirely.
	 */
	private void showPrimaryLoading() {
		setPrimarySpinnerVisibility(View.INVISIBLE);
		setSubSpinnerVisibility(View.INVISIBLE);

		setPrimaryLayoutVisibility(View.VISIBLE);
		setSubLayoutVisibility(View.GONE);
	}

	/**
	 * Used while sub-categories load; the sub loading layout stays visible until showSubSpinner
	 * removes it.
	 */
	private void showSubLoading() {
		setSubSpinnerVisibility(View.VISIBLE);
		setSubLayoutVisibility(View.VISIBLE);
	}

	/**
	 * Final state after the primary load: both spinners visible, primary loading layout invisible
	 * and sub loading layout gone.
	 */
	private void showSpinners() {
		setPrimarySpinnerVisibility(View.VISIBLE);
		setSubSpinnerVisibility(View.VISIBLE);

		setPrimaryLayoutVisibility(View.INVISIBLE);
		setSubLayoutVisibility(View.GONE);
	}

	private void showSubSpinner() {
		setSubSpinnerVisibility(View.VISIBLE);

		setSubLayoutVisibility(View.GONE);
	}

    /**
     * Posted to the UI thread so network callbacks and the submit worker thread can call it
     * directly.
     */
    private void showLoading(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigator.showLoading(TicketQuestionFormFragment.this, msg);
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigator.hideLoading(TicketQuestionFormFragment.this);
            }
        });
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the photo selector started by openPhotoSelector. Each returned photo
		// path is passed to the picker that was last tapped; a form recreated since then has none,
		// and its photos are dropped.
		if (requestCode == 0 && picturePickView != null) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getExtras() != null) {
					@SuppressWarnings("unchecked")
					List<PhotoModel> list = (List<PhotoModel>) data.getExtras().getSerializable("photos");

					if(null == list || list.isEmpty()) return;
					for (PhotoModel photoModel : list) {
						picturePickView.setPic(photoModel.getOriginalPath());
					}
				}
			}
		}
		
	}
	
	/**
	 * Hides the container's menu each time this screen resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();

		getContainerActivity().setMenuVisible(false);
	}
	
	/**
	 * Title string shown by the container for this screen.
	 */
	@Override
	public String getTitle() {
		return getResources().getString(R.string.link_us_desc);
	}

	@Override
	public View getMenuView() {
		return null;
	}
	
	/**
	 * Both ids are checked separately; a given view matches at most one of them.
	 */
	@Override
	public void onClick(View view) {
		Log.e(TAG, "onClick");
		int id = view.getId();
		// Sends the info of the currently selected sub-category, which may be null if its load
		// failed or is still running.
		if (id == R.id.bt_submit) {
			commitTicket(categoryInfo);
		}
		if (id == R.id.tv_faq_content_more) {
			navigator.showRelatedFaq(this, faqIds);
		}
	}

	/**
	 * Checks the selection and contact data on the UI thread, caches the contact values, then
	 * builds and sends the request on a new thread. Any failed check shows a toast and stops
	 * before the thread starts.
	 */
	private void commitTicket(final CategoryInfo categoryInfo) {
		int categoryPos = subTypeSpinner.getSelectedItemPosition();
		// Position 0 is the prompt row, so no sub-category has been chosen.
		if (categoryPos == 0) {
			IGGToast.sharedInstance(getContainerActivity()).show(R.string.unusual_tip);
			return;
		}
		// Position 0 of both spinners is the adapter's prompt row, so spinner position p maps to
		// list index p - 1; read here, on the UI thread, where the list and the selection change.
		final int categoryId = subCategories.get(categoryPos - 1).getId();

        // Email is required only without an access key and without a cached email; in that case
        // the typed value must pass StringUtils.isValidEmail.
        String cacheEmail = getActivity().getSharedPreferences("cache_info", Context.MODE_PRIVATE).getString("cache_email", null);
		if (TextUtils.isEmpty(IGGCRM.getIGGCRMDelegate().getAccesskey()) && TextUtils.isEmpty(cacheEmail)) {
			String email = emailEdit.getText().toString();

			if (!StringUtils.isValidEmail(email)) {
				IGGToast.sharedInstance(getContainerActivity()).show(R.string.email_format_error);
				return;
			} else {
                // commit writes synchronously, so the cached email is in place before the request
                // thread starts.
                getActivity().getSharedPreferences("cache_info", Context.MODE_PRIVATE).edit().putString("cache_email", email).commit();
            }
		}


        // The ID is cached under the same condition as the email, stored as typed with no format
        // check.
        String cacheIggid = getActivity().getSharedPreferences("cache_info", Context.MODE_PRIVATE).getString("cache_iggid", null);
        if (TextUtils.isEmpty(IGGCRM.getIGGCRMDelegate().getAccesskey()) && TextUtils.isEmpty(cacheIggid)) {
            String iggId = iggIdEdit.getText().toString();
            getActivity().getSharedPreferences("cache_info", Context.MODE_PRIVATE).edit().putString("cache_iggid", iggId).commit();
        }

		navigator.hideKeyboard(this);

		// Network and device queries run off the UI thread; all UI work from here on is posted
		// back through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (categoryInfo == null) {
					return;
				}

                // The loading dialog is shown only once the info is known to be non-null, so an
                // early return leaves no dialog open.
                showLoading(getString(R.string.commiting));
				final CommitTicketParam param = new CommitTicketParam();
				param.setCategoryId(categoryId);
				param.setServerId(navigator.getServerId(TicketQuestionFormFragment.this));
				param.setVipLevel(navigator.getVipLevel(TicketQuestionFormFragment.this));
				param.setEmail(emailEdit.getText().toString());
				param.setIggId(iggIdEdit.getText().toString());

				// Device details are sent as one JSON string in the request's device info field.
				JsonObject deviceInfo = new JsonObject();

				deviceInfo.addProperty("dev_model", IGGDeviceUtils.getDeviceModel());
				deviceInfo.addProperty("dev_os_version", IGGDeviceUtils.getOSVersion());
				deviceInfo.addProperty("dev_network_type", IGGDeviceUtils.getNetWorkType(getContainerActivity()));
				deviceInfo.addProperty("dev_sim_operator_type", IGGDeviceUtils.getSimOperatorName(getContainerActivity()));
				deviceInfo.addProperty("dev_language", IGGDeviceUtils.getLanguage());
				deviceInfo.addProperty("storage_size", IGGDeviceUtils.getStorageSize());
				deviceInfo.addProperty("battery_percent", IGGDeviceUtils.getBatteryPercent(getContainerActivity()));
				deviceInfo.addProperty("available_storage_size", IGGDeviceUtils.getAvailableStorageSize());
				deviceInfo.addProperty("local", IGGDeviceUtils.getLocalName());
				deviceInfo.addProperty("display", IGGDeviceUtils.getDeviceDisplayInfo(getContainerActivity()));
				deviceInfo.addProperty("mac", IGGDeviceUtils.getMacAddress(getContainerActivity()));

				IGGLogUtils.printInfo("device info:" + deviceInfo.toString());
				param.setDeviceInfo(deviceInfo.toString());

				// App version data and the host delegate's game, server and character values go
				// out as a second JSON string.
				JsonObject gameInfo = new JsonObject();

				gameInfo.addProperty("game_version_code", IGGDeviceUtils.getAppVersionCode(getContainerActivity()));
				gameInfo.addProperty("game_target_version_code", IGGDeviceUtils.getTargetSdkVersion(getContainerActivity()));
				gameInfo.addProperty("game_version_name", IGGDeviceUtils.getAppVersionName(getContainerActivity()));
				gameInfo.addProperty("game_gcm_version", IGGDeviceUtils.getGMSVersion(getContainerActivity()));
				// 添加游戏方自定义信息标签。
				gameInfo.addProperty("game_custom_info", IGGCRM.getIGGCRMDelegate().getGameCustomInfo());
				gameInfo.addProperty("iggId", IGGCRM.getIGGCRMDelegate().getIGGId());
				gameInfo.addProperty("gameId", IGGCRM.getIGGCRMDelegate().getGameId());
				gameInfo.addProperty("serverId", IGGCRM.getIGGCRMDelegate().getServerId());
				gameInfo.addProperty("characterName", IGGCRM.getIGGCRMDelegate().getCharName());
				gameInfo.addProperty("characterLevel", IGGCRM.getIGGCRMDelegate().getCharLevel());

				param.setGameInfo(gameInfo.toString());

				// The builder reads the input views in the dynamic layout against the category's
				// field list; first reports success, and on failure second holds the message shown
				// in the toast.
				final Pair<Boolean, Object> formResult = DynamicFormDataBuilder.buildFormData(dynamicInfoLayout, categoryInfo.getFormFields());
				// On failure the message toast is posted to the UI thread while this worker
				// continues.
				if (!formResult.first) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							IGGToast.sharedInstance(getContainerActivity()).show((String)formResult.second);
						}
					});
					if (categoryInfo.getFormFields() == null) {
						submitTicket(param, null, null, 2 * 1024);
					} else {
						// With form fields present, nothing is sent; hiding the dialog lets the
						// user correct the form and submit again.
						hideLoading();
					}
				} else {
					IGGLogUtils.printInfo("commit data:" + formResult.second);
					// Default upload limit of 2 * 1024 = 2048, used when the form's max size
					// entry is not a number.
					int maxSize = 2 * 1024;
					try {
						// On success, formResult.second is a map whose max size, extra params
						// and files entries are themselves string maps, under the builder's
						// keys.
						maxSize = Integer.parseInt(((Map<String, String>)((Map) formResult.second).get(DynamicFormDataBuilder.KEY_MAX_SIZE)).get(DynamicFormDataBuilder.KEY_MAX_SIZE));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// An email entered in the dynamic form replaces the one from the email input;
					// an empty form value keeps the earlier one.
					String email = ((Map<String, String>) ((Map) formResult.second).get(DynamicFormDataBuilder.KEY_EXTRA_PARAMS)).get(DynamicFormDataBuilder.KEY_EMAIL);
					param.setEmail(TextUtils.isEmpty(email)?param.getEmail():email);
					submitTicket(param, ((Map<String, String>) ((Map) formResult.second).get(DynamicFormDataBuilder.KEY_EXTRA_PARAMS)),
							((Map<String, String>) ((Map) formResult.second).get(DynamicFormDataBuilder.KEY_FILES)), maxSize);
				}
			}
		}).start();

	}

	/**
	 * A primary choice loads its sub-categories, while the prompt row empties them; a sub choice
	 * goes to onSubTypeSelected.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == primaryTypeSpinner) {
			// Positions above 0 map to primaryCategories index position - 1; for example, position
			// 3 picks index 2.
			if (position > 0) {
				int selectedPrimary = primaryCategories.get(position - 1).getId();
				loadSubCategories(selectedPrimary, new Runnable() {
					@Override
					public void run() {
						showSubSpinner();
						subAdapter.notifyDataSetChanged();

                        // The listener is removed so the selection set below does not call
                        // onSubTypeSelected a second time through the spinner.
                        subTypeSpinner.setOnItemSelectedListener(null);
                        // The sub spinner starts at the position given by the shared
                        // configuration, and that position is applied directly below instead of by
                        // the spinner.
                        subTypeSpinner.setSelection(IGGConfigure.sharedInstance().getSubSelcetPos());
                        // With no sub-categories loaded, the form is left untouched instead of
                        // being reset.
                        if (subCategories.size() > 0) {
                            onSubTypeSelected(IGGConfigure.sharedInstance().getSubSelcetPos());
                        }
                        // The spinner reports selections through a posted message, so the listener
                        // is restored 500 ms later, after that report has passed.
                        subTypeSpinner.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                subTypeSpinner.setOnItemSelectedListener(TicketQuestionFormFragment.this);
                            }
                        }, 500);
					}
				});
			} else {
                // Choosing the primary prompt empties the sub list so no sub-category of an
                // earlier primary can be submitted.
                subCategories.clear();
				subAdapter.notifyDataSetChanged();
                subTypeSpinner.setSelection(IGGConfigure.sharedInstance().getSubSelcetPos());
			}
		} else if (parent == subTypeSpinner) {
			onSubTypeSelected(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Clears the FAQs, then loads the chosen sub-category's info or, for the prompt row, removes
	 * the whole form. loadCategoryInfo's callbacks close the loading dialog shown here.
	 */
	private synchronized void onSubTypeSelected(int position) {
		clearFaqs();
		if (position > 0) {
            showLoading(getString(R.string.more));
			loadCategoryInfo(subCategories.get(position - 1).getId());
		} else {
			// Without a category every contact and dynamic field is removed, so nothing from the
			// previous category stays on screen.
			completeInfoView.setVisibility(View.GONE);
			emailLayout.setVisibility(View.GONE);
            iggIdLayout.setVisibility(View.GONE);
			dynamicInfoLayout.removeAllViews();
		}
	}

	/**
	 * The FAQ list has no prompt row, so the clicked position indexes faqInfos directly.
	 */
	private void openFaqDetail(AdapterView<?> parent, int position) {
		Bundle bundle = new Bundle();
		// ARG_GO_BACK is set to true for the FAQ content screen.
		bundle.putSerializable(FAQContentFragment.ARG_FAQ_INFO, (FAQInfo) faqInfos.get(position));
		bundle.putBoolean(FAQContentFragment.ARG_GO_BACK, true);
		navigator.showFaqContent(this, bundle);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openFaqDetail(parent, position);
	}

	/**
	 * Loads the top-level categories (no parent id) and runs onFinish on the UI thread whether the
	 * load succeeds or fails.
	 */
	private void loadPrimaryCategories(final Runnable onFinish) {
		showPrimaryLoading();
		ModelFacade.getInstance().getTicketModule().loadCategories(TicketApi.NO_PARENT_ID, null, new CategoryListCallback() {
            @Override
            public void onCategoryList(ArrayList<Category> categoryList) {
                primaryCategories.clear();
                // A null list leaves the primary list empty, so only the prompt row remains.
                if (categoryList != null) {
                    primaryCategories.addAll(categoryList);
                }
                runOnUiThread(onFinish);
            }

            // On error the list keeps its earlier content, and onFinish still runs so the loading
            // layout is replaced by the spinners.
            @Override
            public void onError(Exception e) {
                runOnUiThread(onFinish);
            }
        });
	}

	/**
	 * Loads the children of primaryId into subCategories, then runs onFinish on the UI thread
	 * after the list is refilled.
	 */
	private void loadSubCategories(int primaryId, final Runnable onFinish) {
		showSubLoading();
		ModelFacade.getInstance().getTicketModule().loadCategories(primaryId, null, new CategoryListCallback() {
            @Override
            public void onCategoryList(final ArrayList<Category> categoryList) {
                // The list is changed on the UI thread, where the spinner and a submit read it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        subCategories.clear();
                        if (categoryList != null) {
                            subCategories.addAll(categoryList);
                        }
                        onFinish.run();
                    }
                });
            }

            // Errors go through the success path with null, so the list is cleared and onFinish
            // still runs.
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                onCategoryList(null);
            }
        });
	}

	/**
	 * Loads the info for sub-category id; on success it drives the FAQ section and the form
	 * fields. Both callbacks hide the loading dialog.
	 */
	private void loadCategoryInfo(int id) {
		ModelFacade.getInstance().getTicketModule().loadCategoryInfo(id, new CategoryInfoCallback() {
            @Override
            public void onCategoryInfo(CategoryInfo categoryInfo) {
                // A null result keeps whichever info was stored before, and only the dialog is
                // closed.
                if (categoryInfo != null) {
                    TicketQuestionFormFragment.this.categoryInfo = categoryInfo;
                    loadFaqs(TicketQuestionFormFragment.this.categoryInfo);
                    showFormFields(TicketQuestionFormFragment.this.categoryInfo);
                }
                hideLoading();
            }

            @Override
            public void onError(Exception e) {
                // The earlier category's info and fields must not go with the new category's id.
                TicketQuestionFormFragment.this.categoryInfo = null;
                hideLoading();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IGGToast.sharedInstance(getContainerActivity()).show(R.string.net_error);
                    }
                });
            }
        });
	}

	@Deprecated
	private void commitTicketLegacy(final CommitTicketParam param) {
		ModelFacade.getInstance().getTicketModule().commitTicket(param, new CommitReposeCallback() {
            @Override
            public void onCommitReposes(ArrayList<CommitTicketRepose> commitTicketReposes, int auth) {
            	if (commitTicketReposes == null || commitTicketReposes.size() <= 0) {
					getContainerActivity().finish();
					navigator.showTipResource(TicketQuestionFormFragment.this, R.string.finish_ticket_tip);
				}
                hideLoading();
            }

            @Override
            public void onError(Exception e) {
                hideLoading();
            }
        });
	}

	/**
	 * Sends the built ticket with its extra fields, files and size limit, then routes the user by
	 * the reply. Every outcome first closes the loading dialog.
	 */
	private void submitTicket(final CommitTicketParam param, Map<String, String> extra, Map<String, String> files, int maxSize) {
		ModelFacade.getInstance().getTicketModule().commitFormTicket(param, extra, files, maxSize, new CommitReposeCallback() {
            @Override
            public void onCommitReposes(ArrayList<CommitTicketRepose> commitTicketReposes,
                                        int errCode) {
                hideLoading();
                // too many open tickets
                if (errCode == 5206) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IGGToast.sharedInstance(getActivity()).show(R.string.more_uncompleted_ticket);
                        }
                    });
                } else {
                    // Every other code is treated as a committed ticket and is tracked before the
                    // screen changes.
                    EventTracker.onTicketCommitted();
                    // A non-empty auto response on the first reply opens the chat for that ticket
                    // to show it.
                    if (commitTicketReposes != null && commitTicketReposes.size() > 0
                            && !TextUtils.isEmpty(commitTicketReposes.get(0).getAutoResponse())) {
                        navigator.showChatWithAutoResponse(TicketQuestionFormFragment.this
                                , commitTicketReposes.get(0).getId()
                                , commitTicketReposes.get(0).getAutoResponse());
                    } else if (navigator.getGotoQuestionWay(TicketQuestionFormFragment.this) == IGGCRMGotoQuestionWayTypes.GOTO_QUESTION_WAY_2) {
                        // In question way 2 the form is popped back to the previous screen; in
                        // other modes the whole container is finished. Both then show the done
                        // tip.
                        getContainerActivity().popBackStack();
                        navigator.showTipResource(TicketQuestionFormFragment.this, R.string.finish_ticket_tip);
                    } else {
                        getContainerActivity().finish();
                        navigator.showTipResource(TicketQuestionFormFragment.this, R.string.finish_ticket_tip);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                hideLoading();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IGGToast.sharedInstance(getContainerActivity()).show(R.string.net_error);
                    }
                });
            }
        });
	}

	/**
	 * Fetches one FAQ and adds it to the list on the UI thread; onFinish runs in every case so the
	 * adapter refreshes.
	 */
	private void loadFaqInfo(int faqId, final Runnable onFinish) {
		ModelFacade.getInstance().getFaqModule().loadFaqInfo(faqId, new FaqInfoCallback() {
            @Override
            public void onSuccess(final FAQInfo faqInfo) {
                // The list is changed on the UI thread, where the list view reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null FAQ adds no row, but the adapter is still refreshed.
                        if (faqInfo != null) {
                            faqInfos.add(faqInfo);
                        }
                        onFinish.run();
                    }
                });
            }

            // On error no row is added and only the refresh runs.
            @Override
            public void onError(Exception e) {
                runOnUiThread(onFinish);
            }
        });
	}
}
