package com.syvitia.crm.module.ticket.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvitia.crm.IGGMessageManager;
import com.syvitia.crm.R;
import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.ext.message.MessageType;
import com.syvitia.crm.model.ModelFacade;
import com.syvitia.crm.model.message.bean.Message;
import com.syvitia.crm.model.message.bean.State;
import com.syvitia.crm.model.message.bean.Support;
import com.syvitia.crm.model.message.bean.Ticket;
import com.syvitia.crm.model.message.callback.StateCallback;
import com.syvitia.crm.model.ticket.bean.TicketBrief;
import com.syvitia.crm.model.ticket.callback.TicketBriefCallback;
import com.syvitia.crm.model.ticket.protocol.SortOrderConstants;
import com.syvitia.crm.model.ticket.protocol.TicketStateConstants;
import com.syvitia.crm.model.ticket.protocol.TicketStatusNames;
import com.syvitia.crm.module.IGGContainerActivity;
import com.syvitia.crm.module.ticket.adapter.TicketListAdapter;
import com.syvitia.sdk.bean.PushCommonMessageInfo;
import com.shizhefei.fragment.LazyFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;

public class TicketsFragment extends LazyFragment implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	public static final String FILTER_ARG = "ticket_filter";
	public static final String CATEGORY_ARG = "ticket_list_category";
	private ProgressBar progressBar;
	private TextView emptyView;
	private PullToRefreshListView pullRefreshList;
	private ListView listView;
	private TicketListAdapter adapter;
	private TextView footTip;
	private ArrayList<TicketBrief> tickets;
	private int footTipResId = R.string.push_more;
	private String filter = TicketStateConstants.RESOLVED;
	private int category = ListCategory.CATEGORY_ALL;
	private ArrayList<String> unreadTicketIds;
	private IGGMessageManager.IGGCRMExternalMessageListener messageListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUnreadTicketIds();
		subscribeMessages();
	}

	@SuppressWarnings("unchecked")
	private void loadUnreadTicketIds() {
		tickets = new ArrayList<TicketBrief>();
		filter = getArguments().getString(FILTER_ARG);
		category = getArguments().getInt(CATEGORY_ARG);
		IGGLogUtils.printInfo("cache:" + getContext().getCacheDir());
		try (FileInputStream fis = new FileInputStream(getContext().getCacheDir() + File.separator + "UnReadTicketIds-" + filter);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			this.unreadTicketIds = (ArrayList<String>) ois.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (unreadTicketIds == null) {
			unreadTicketIds = new ArrayList<String>();
		}
	}

	@Override
	protected void onCreateViewLazy(Bundle savedInstanceState) {
		super.onCreateViewLazy(savedInstanceState);
		setContentView(R.layout.fragment_questions);

		// progress bar
		progressBar = (ProgressBar) findViewById(R.id.pb_question_loading);

		// empty view
		emptyView = (TextView) findViewById(R.id.tv_empty);
		emptyView.setOnClickListener(this);

		// question list
		pullRefreshList = (PullToRefreshListView) findViewById(R.id.ptrlv_questions);
		pullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
		pullRefreshList.setOnRefreshListener(this);
		listView = pullRefreshList.getRefreshableView();

		adapter = new TicketListAdapter(getActivity(), tickets);
		listView.setAdapter(adapter);
		View footView = getActivity().getLayoutInflater().inflate(R.layout.foot_view, null);
		footTip = (TextView) footView.findViewById(R.id.tv_foot_tip);
		footTip.setText(footTipResId);
		listView.addFooterView(footView);
		listView.setOnItemClickListener(this);

		if (tickets.size() == 0) {
			String cacheEmail = getActivity().getSharedPreferences("cache_info", Context.MODE_PRIVATE).getString("cache_email", null);
			loadTicketsWithEmptyView(cacheEmail, filter, 0, 10);
		} else {
			progressBar.setVisibility(View.GONE);
			pullRefreshList.setRefreshing();
		}
	}

	@Override
	protected void onResumeLazy() {
		super.onResumeLazy();
		IGGLogUtils.printInfo("onResumeLazy");
		if (tickets.size() > 0) {
			pullRefreshList.setRefreshing();
		}
	}

	public void subscribeMessages() {
		messageListener = new IGGMessageManager.IGGCRMExternalMessageListener() {

			@Override
			public void onMessageReceive(boolean isPush, PushCommonMessageInfo pushCommonMessageInfo, Message message, Support crmSupportReplied) {
				reloadTickets();
			}
		};
		IGGMessageManager.sharedMessageManager().subscribeMessage(MessageType.SUPPORT, messageListener);
	}

	public void unsubscribeMessages() {
		IGGMessageManager.sharedMessageManager().unsubscribeMessage(MessageType.SUPPORT, messageListener);
	}

	private void loadTickets(String email, String filter, final int start, final int count, String order, final Runnable callback) {
		ModelFacade.getInstance().getTicketModel().loadTicketBriefs(email, filter, start, count, order, new TicketBriefCallback() {
			@Override
			public void onTicketBriefs(final ArrayList<TicketBrief> brief) {
				// The list is changed on the UI thread, where the list view reads it; a page left
				// meanwhile has no activity and drops the answer.
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onTicketsLoaded(brief, start, count, callback);
						}
					});
				}
			}

			@Override
			public void onError(Exception exp) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(callback);
				}
			}
		});
	}

	private synchronized void onTicketsLoaded(final ArrayList<TicketBrief> loadedTicket, final int start, final int count, final Runnable callback) {
		if (loadedTicket != null) {
			if (start == 0) {
				tickets.clear();
			}
			footTip.post(new Runnable() {

				@Override
				public void run() {
					if (count > loadedTicket.size()) {
						footTip.setText(R.string.no_more);
						footTipResId = R.string.no_more;
					} else {
						footTip.setText(R.string.push_more);
						footTipResId = R.string.push_more;
					}
				}
			});
			tickets.addAll(filterByCategory(loadedTicket, category));
			adapter.notifyDataSetChanged();
			getCRMState();
		} else {
			footTip.post(new Runnable() {

				@Override
				public void run() {
					footTip.setText(R.string.no_more);
					footTipResId = R.string.no_more;
				}
			});
		}
		// Already on the UI thread, where the page may have been left since the answer came.
		callback.run();
	}

	private ArrayList<TicketBrief> filterByCategory(final ArrayList<TicketBrief> loadedTicket, int category) {
		ArrayList<TicketBrief> filterCategoryTicket = new ArrayList<>();
		for (TicketBrief ticket : loadedTicket) {
			if (category == ListCategory.CATEGORY_UNRESOLVED && (ticket.getConfirmState() == 1 || ticket.getConfirmState() == 0)) {
				filterCategoryTicket.add(ticket);
			}else if (category == ListCategory.CATEGORY_RESOLVED && ticket.getConfirmState() == 2) {
				filterCategoryTicket.add(ticket);
			}else if (category == ListCategory.CATEGORY_ALL){
				filterCategoryTicket.add(ticket);
			}
		}
		return filterCategoryTicket;
	}

	private synchronized void applyTicketStates(Support support) {
		if (support != null) {
			if (!this.filter.equals(TicketStateConstants.FINISH)) {
				ArrayList<Ticket> ticketList = support.getTickets();
				HashMap<String, String> stateHashMap = new HashMap<String, String>();
				if (ticketList != null && ticketList.size() > 0) {
					for (Ticket ticket : ticketList) {
						String id = ticket.getId();
						String state = ticket.getState();
						if (!this.filter.equals(TicketStateConstants.UNRESOLVED) && TicketStatusNames.RESOLVED.equals(state)) {
							this.putTicketState(stateHashMap, id, state);
						}
						if (this.filter.equals(TicketStateConstants.UNRESOLVED) && !TicketStatusNames.RESOLVED.equals(state)) {
							this.putTicketState(stateHashMap, id, state);
						}
					}
				}
				for (String id : this.unreadTicketIds) {
					for (TicketBrief brief : tickets) {
						if (id.equals(brief.getId())) {
							brief.setHasNewState(true);
							// An id not in this state keeps the state its ticket was loaded with.
							if (stateHashMap.containsKey(id)) {
								brief.setState(stateHashMap.get(id));
							}
						}
					}
				}
			}
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	private void putTicketState(HashMap<String, String> stateHashMap, String id, String state) {
		stateHashMap.put(id, state);
		if (!unreadTicketIds.contains(id)) {
			unreadTicketIds.add(id);
		}
	}

	private void getCRMState() {
		ModelFacade.getInstance().getMessageModel().loadState(new StateCallback() {
			@Override
			public void onSuccess(State info) {
				if (info != null) {
					applyTicketStates(info.getSupport());
				}
			}

			@Override
			public void onError(Exception error) {
			}
		});
	}

	private void loadTicketsWithEmptyView(String email, String filter, final int start, final int count) {
		progressBar.setVisibility(View.VISIBLE);
		pullRefreshList.setEmptyView(null);
		loadTickets(email, filter, start, count, SortOrderConstants.DESC, new Runnable() {

			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				pullRefreshList.setEmptyView(emptyView);
			}
		});
	}

	private void loadTicketsAndFinishRefresh(String email, String filter, final int start, final int count, String order) {
		loadTickets(email, filter, start, count, order, new Runnable() {

			@Override
			public void run() {
				pullRefreshList.onRefreshComplete();
			}
		});
	}

	@Override
	public void onDestroyViewLazy() {
		super.onDestroyViewLazy();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		IGGLogUtils.printInfo("onDestroy");
		synchronized (TicketsFragment.class) {
			// persist the unread ticket ids to the cache file
			try (FileOutputStream fos = new FileOutputStream(getContext().getCacheDir() + File.separator + "UnReadTicketIds-" + filter);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(unreadTicketIds);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		unsubscribeMessages();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		if (position > tickets.size()) {
			return;
		}
		Bundle args = new Bundle();
		TicketBrief ticket = (TicketBrief) adapter.getAdapter().getItem(position);
		ticket.setHasNewState(false);
		// applyTicketStates reads and adds to the list on the state callback's thread.
		synchronized (this) {
			unreadTicketIds.remove(ticket.getId());
		}
		this.adapter.notifyDataSetChanged();
		args.putString(TicketChatFragment.ARG_TICKET_ID, ticket.getId());

		((IGGContainerActivity) getActivity()).showTicketChat(args);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
		updateRefreshTime(pullToRefreshBase);
		reloadTickets();
	}

	private void reloadTickets() {
		int count = tickets.size();
		count = count > 10 ? count : 10;
		String cacheEmail = getActivity().getSharedPreferences("cache_info", Context.MODE_PRIVATE).getString("cache_email", null);
		loadTicketsAndFinishRefresh(cacheEmail, filter, 0, count, SortOrderConstants.DESC);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
		updateRefreshTime(pullToRefreshBase);
		int count = tickets.size();
		// the id of the last loaded ticket is the start point of the next page
		int lastId = count > 0 ? Integer.parseInt(tickets.get(count - 1).getId()) : 0;
		loadTicketsAndFinishRefresh(null, filter, lastId, 10, SortOrderConstants.DESC);
	}

	private void updateRefreshTime(PullToRefreshBase<ListView> pullToRefreshBase) {
		String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_empty) {
			pullRefreshList.setRefreshing();
		}
	}

	public interface ListCategory {
		final int CATEGORY_ALL = 1;
		final int CATEGORY_UNRESOLVED = 2;
		final int CATEGORY_RESOLVED = 3;
	}
}
