/*
 * Pages through users near the device's location, fetched from the contacts/search web call and
 * shown sorted by ascending distance. searchRadar builds the request from radar filter preferences
 * and queues a RadarSearchNew task; the task merges each page into the app-wide radar map by
 * username, rebuilds and sorts the adapter list from that map, and falls back to the cached first
 * page on failure. radarWorking blocks overlapping searches between onPreExecute and onFinish,
 * radarFull stops paging once a page comes back empty, and page holds the next page to request.
 * RadarSearch does the same through direct WebService calls, but searchRadar only queues
 * RadarSearchNew.
 */
package com.weltetra.chatapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.weltetra.chatapp.models.User;
import com.weltetra.chatapp.uk.R;
import com.weltetra.chatapp.utils.LocationUtils;
import com.weltetra.chatapp.utils.Utils;
import com.weltetra.chatapp.webservice.Response;
import com.weltetra.chatapp.webservice.WebService;
import com.weltetra.chatapp.webservice.WebServie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadarFragment extends BaseFragment {
	/**
	 * Points at the most recently constructed instance, set in the constructor.
	 */
	public static RadarFragment fragment;
	private CustomListView listRadar;
	private View listFooterLoading;
	private RadarAdapter radarAdapter;
	private boolean radarFull, radarWorking;
	private Comparator<User> radarComparator;
	private int page;
	private TextView txtEnableLocationService;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Every attach starts at page 1 with no search running and paging open; the adapter is
		// seeded from the app's radar map so earlier results show before any request.
		radarWorking = false;
		radarFull = false;
		page = 1;

		radarComparator = new Comparator<User>() {
			@Override
			public int compare(User lhs, User rhs) {
				// Ascending by distance, equal distances give 0; example: 1.2 against 3.5 gives
				// -1, putting the nearer user first.
				return lhs.distance.doubleValue() < rhs.distance.doubleValue() ? -1
						: (lhs.distance.doubleValue() > rhs.distance.doubleValue() ? 1 : 0);
			}
		};
		radarAdapter = new RadarAdapter(this, new ArrayList<User>());
		radarAdapter.getUsers().addAll(ChatApp.getApp().getRadar().values());
		Collections.sort(radarAdapter.getUsers(), radarComparator);
	}

	public RadarFragment() {
		super("Radar", R.layout.fragment_radar, R.layout.actionbar_top_radar, 2);

		fragment = this;
	}

	@Override
	public void init(View view) {
		txtEnableLocationService = (TextView) view.findViewById(R.id.txt_enable_location_service);
		listRadar = (CustomListView) view.findViewById(R.id.list_radar);
		// This footer is the spinner shown under existing rows while a later page loads; the task
		// callbacks toggle its visibility.
		listFooterLoading = LayoutInflater.from(getApplicationContext()).inflate(R.layout.listview_footer_progress, null);
		listRadar.addFooterView(listFooterLoading);
		listRadar.setAdapter(radarAdapter);
		// Over-scrolling the list restarts the radar from page one through refreshRadar.
		listRadar.setOnOverScroll(new Runnable() {
			@Override
			public void run() {
				refreshRadar();
			}
		});
		listRadar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions include header rows, so subtract them to index the users list; the
				// pull-to-refresh header and the loading footer are no users.
				int i = position - listRadar.getHeaderViewsCount();
				// Anything outside the users list, such as the loading footer, is ignored.
				if (i < 0 || i >= radarAdapter.getUsers().size()) return;
				User user = radarAdapter.getUsers().get(i);
				Intent viewContactDetails = new Intent(getApplicationContext(), ContactViewDetailsActivity.class);
				viewContactDetails.putExtra("username", user.username);
				startActivity(viewContactDetails, true);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// page is still 1 only if nothing was queued since attach or a reset, so returning to the
		// screen after a page was queued does not search again.
		if (page == 1) searchRadar(true);

		// A search already in flight with nothing on screen gets the full-screen loading view
		// back.
		if (radarAdapter.getCount() == 0 && radarWorking) showLoading();
	}

	public void searchRadar(boolean newSearch) {
		LatLng location;
		// A brute location, when enabled, takes precedence over the last known device location.
		if (LocationUtils.isBruteLocationEnabled())
			location = LocationUtils.getBruteLocation();
		else
			location = LocationUtils.getLastKnownLatLng(getApplicationContext());

		// Without a location no request is sent and page does not advance, so the next onResume
		// tries again.
		if (location == null) {
			txtEnableLocationService.setVisibility(View.VISIBLE);
			listFooterLoading.setVisibility(View.GONE);
		} else {
			txtEnableLocationService.setVisibility(View.GONE);

			// A call made while a task is running returns without effect, including the newSearch
			// reset.
			if (!radarWorking) {
				if (newSearch) {
					// Both the adapter list and the app radar map are emptied so merging starts
					// from nothing.
					radarAdapter.getUsers().clear();
					ChatApp.getApp().getRadar().clear();
					radarAdapter.notifyDataSetChanged();
					radarFull = false;
					page = 1;
				}

				if (!radarFull) {
					String gender = ChatApp.getApp().getPreference("preference_radar_filter_gender").toString();
					String query = ChatApp.getApp().getPreference("preference_radar_filter_query").toString();
					String interest = ChatApp.getApp().getPreference("preference_radar_filter_interest").toString();
					String searchBy = ChatApp.getApp().getPreference("preference_radar_filter_search_by").toString();

					WebServie ws = new WebServie(). //
							setMethod(WebServie.Method.GET). //
							setAction("contacts/search"). //
							addUrlQuery("token", ChatApp.getApp().getToken()). //
							addUrlQuery("page", page). //
							addUrlQuery("limit",
									ChatApp.getApp().getPreference("preference_radar_filter_perpage").toString()). //
							addUrlQuery("only_photo",
									ChatApp.getApp().getPreference("preference_radar_filter_with_photos_only")
											.toString()). //
							addUrlQuery("query", query). //
							addUrlQuery("equals[interest]", interest);

					// Only the "Distance" mode sends a radius, taken from the distance preference;
					// every other mode sends type "all".
					if (searchBy.equals("Distance")) {
						ws.addUrlQuery("type", "distance");
						ws.addUrlQuery("distance", ChatApp.getApp().getPreference("preference_radar_filter_distance").toString());
					} else
						ws.addUrlQuery("type", "all");

					// "Male & Female" sends no gender filter; "Male" sends m and any other value
					// sends f.
					if (!gender.equals("Male & Female")) ws.addUrlQuery("equals[gender]", (gender.equals("Male") ? "m" : "f"));

					ws.build();

					// The location goes with the task so it can upload the coordinates before the
					// request runs.
					RadarSearchNew wsat = new RadarSearchNew(ws, getApplicationContext(), "radar search: " + page);
					wsat.location = location;
					AsyncTaskManager.queueTask(wsat, BaseAsyncTask.PRIORITY_HIGH);

					// The task was built before this increment, so its page field keeps the
					// requested page; example: queuing page 1 leaves the task at 1 and the
					// fragment at 2.
					page++;
				}
			}
		}
	}

	public void refreshRadar() {
		// Unlike the newSearch path, this clears the lists before the radarWorking check, so the
		// screen empties even while a search is in flight.
		ChatApp.getApp().getRadar().clear();
		radarAdapter.getUsers().clear();
		radarAdapter.notifyDataSetChanged();
		searchRadar(true);
	}

	/**
	 * Merge a list of Users into the map; existing entries only get their distance updated.
	 * 
	 * @param map
	 * @param list
	 */
	private void mergeRadar(Map<String, User> map, List<User> list) {
		// Existing entries keep their User object and only take the new distance; if a username
		// appears twice in the list, the second only updates the first one's distance.
		for (int i = 0; i < list.size(); i++) {
			User newUser = list.get(i);
			User oldUser = map.get(newUser.username);

			if (oldUser == null)
				map.put(newUser.username, newUser);
			else {
				oldUser.distance = newUser.distance;
			}
		}
	}

	public class RadarSearch extends DefaultAsyncTask {
		private LatLng location;
		private int page = -1;
		private int limit = -1;
		private int distance = -1;
		private String query = "";
		Map<String, String> distanceFilter = new HashMap<String, String>();

		public RadarSearch(Context ctx, String desc) {
			super(ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// With nothing on screen the full-screen loading view is used; otherwise only the
			// footer spinner shows below existing rows.
			if (radarAdapter.getCount() == 0) {
				showLoading();
				listFooterLoading.setVisibility(View.GONE);
			} else
				listFooterLoading.setVisibility(View.VISIBLE);

			radarWorking = true;
		}

		@Override
		protected Object doInBackground(Object... params) {
			Response response;

			// The coordinates are saved as profile properties before the search, so the server
			// measures distances from the current position.
			if (location != null) {
				WebService.GetService().setProfileProperty("latitude", String.valueOf(location.latitude), ChatApp.getApp().getToken());
				WebService.GetService().setProfileProperty("longitude", String.valueOf(location.longitude),
						ChatApp.getApp().getToken());
				response = WebService.GetService().searchContacts("aboutme", query, page, limit, ChatApp.getApp().getToken(), distance,
						distanceFilter);
			} else
				response = new Response(false, "Please enable location services to use radar.");

			return response;
		}

		@Override
		public void onSuccess() {
			List<User> list = Arrays.asList((User[]) response.data);
			if (list.size() > 0) {
				Map<String, User> radarMap = ChatApp.getApp().getRadar();
				mergeRadar(radarMap, list);
				radarAdapter.getUsers().clear();
				radarAdapter.getUsers().addAll(radarMap.values());
				Collections.sort(radarAdapter.getUsers(), radarComparator);
				radarAdapter.notifyDataSetChanged();

				// Only the first page replaces and persists the cache, so the fallback after a
				// failure shows at most that page.
				if (page == 1) {
					ChatApp.getApp().getCacheRadar().clear();
					ChatApp.getApp().getCacheRadar().addAll(list);
					ChatApp.getApp().saveRadar();
				}
			} else
				radarFull = true;
		}

		@Override
		public void onFail() {
			super.onFail();

			// On failure the list is replaced by the cached first page, sorted like live results.
			radarAdapter.getUsers().clear();
			radarAdapter.getUsers().addAll(ChatApp.getApp().getCacheRadar());
			Collections.sort(radarAdapter.getUsers(), radarComparator);
			radarAdapter.notifyDataSetChanged();
		}

		@Override
		public void onNoResponse() {
			super.onNoResponse();

			radarAdapter.getUsers().clear();
			radarAdapter.getUsers().addAll(ChatApp.getApp().getCacheRadar());
			Collections.sort(radarAdapter.getUsers(), radarComparator);
			radarAdapter.notifyDataSetChanged();
		}

		@Override
		public void onFinish() {
			// Clearing radarWorking here is what lets the next searchRadar call through.
			hideLoading();
			listFooterLoading.setVisibility(View.GONE);
			radarWorking = false;
		}
	}

	public class RadarSearchNew extends WebServiceAsyncTask {
		private LatLng location;
		// The page this task asks for, taken before the fragment's counter advances.
		private int page = RadarFragment.this.page;

		public RadarSearchNew(WebServie ws, Context ctx, String desc) {
			super(ws, ctx, desc);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (radarAdapter.getCount() == 0) {
				showLoading();
				listFooterLoading.setVisibility(View.GONE);
			} else
				listFooterLoading.setVisibility(View.VISIBLE);

			radarWorking = true;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// searchRadar always sets a non-null location before queuing, but the check lets the
			// task run without one.
			if (location != null) {
				WebService.GetService().setProfileProperty("latitude", String.valueOf(location.latitude), ChatApp.getApp().getToken());
				WebService.GetService().setProfileProperty("longitude", String.valueOf(location.longitude),
						ChatApp.getApp().getToken());
			}

			// The request itself is the prebuilt WebServie handed to the constructor.
			return super.doInBackground(params);
		}

		@Override
		public void onSuccess() {
			// If the response does not parse into users, nothing changes and super.onSuccess is
			// not reached.
			User[] userArr = Utils.getUsersFromJSONArray(getWebService().getResponseData());
			if (userArr != null) {
				List<User> list = Arrays.asList(userArr);
				if (list.size() > 0) {
					Map<String, User> radarMap = ChatApp.getApp().getRadar();
					mergeRadar(radarMap, list);
					radarAdapter.getUsers().clear();
					radarAdapter.getUsers().addAll(radarMap.values());
					Collections.sort(radarAdapter.getUsers(), radarComparator);
					radarAdapter.notifyDataSetChanged();

					// Uses the task's captured page, not the fragment's counter, which has already
					// advanced.
					if (page == 1) {
						ChatApp.getApp().getCacheRadar().clear();
						ChatApp.getApp().getCacheRadar().addAll(list);
						ChatApp.getApp().saveRadar();
					}
				} else {
					// An empty page ends paging and clears the interest and query filters, so the
					// next search runs without them.
					radarFull = true;

					ChatApp.getApp().setPreference("preference_radar_filter_interest", "");
					ChatApp.getApp().setPreference("preference_radar_filter_query", "");
				}

				super.onSuccess();
			}
		}

		@Override
		public void onFail() {
			super.onFail();

			radarAdapter.getUsers().clear();
			radarAdapter.getUsers().addAll(ChatApp.getApp().getCacheRadar());
			Collections.sort(radarAdapter.getUsers(), radarComparator);
			radarAdapter.notifyDataSetChanged();
		}

		@Override
		public void onNoResponse() {
			super.onNoResponse();

			radarAdapter.getUsers().clear();
			radarAdapter.getUsers().addAll(ChatApp.getApp().getCacheRadar());
			Collections.sort(radarAdapter.getUsers(), radarComparator);
			radarAdapter.notifyDataSetChanged();
		}

		@Override
		public void onFinish() {
			hideLoading();
			listFooterLoading.setVisibility(View.GONE);
			radarWorking = false;
		}
	}

	@Override
	public void onPageSelected() {
		// The welcome messages show only while the initial-load flag is unset; setting it
		// afterwards keeps them from showing again.
		if (!Boolean.parseBoolean(ChatApp.getApp().getPreference("preference_has_initial_load").toString())) {
			String[] messages = {
					"Hi, welcome to ChatApp. We're excited to introduce our app to you.",
					"Use the Radar to meet new people around your area. Scroll through Moments to see whats happening. Most importantly, set up your profile under Me.",
					"As one of our early users we encourage you to invite 3 contacts to join ChatApp. Once you successfully invite 3 contacts, we will show our appreciation and unlock the Draw feature for you.",
					"Have a great time with ChatApp. Be friendly on ChatApp!" };
			getHomeActivity().showSeriesMessages(getHomeActivity(), "Welcome to ChatApp!", messages, 0);

			ChatApp.getApp().setPreference("preference_has_initial_load", true);
		}
	}
}
