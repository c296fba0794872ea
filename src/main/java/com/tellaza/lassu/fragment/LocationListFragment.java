/*
 * Shows a searchable list of places near the device and returns the user's choice to the host
 * activity. Each change to the search text stores the query, cancels earlier requests tagged with
 * this fragment, and sends a Places nearby search around the current location. The response fills
 * mPlaces, and updateList rebuilds mListItems: an address row first when the query is non-empty,
 * then the places. Tapping a row sets a result on the host activity and finishes it. The result
 * holds either the place's coordinates or the typed text.
 */
package com.tellaza.lassu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tellaza.lassu.LassuApplication;
import com.tellaza.lassu.R;
import com.tellaza.lassu.manager.LassuLocationManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListFragment extends Fragment {

    /**
     * Set in onAttach by a cast, so the host must be an ActionBarActivity or attaching throws
     * ClassCastException.
     */
    private ActionBarActivity mActivity;
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private ListView mLocationList;
    private RelativeLayout mEmptyView;
    private TextView mEmptyTextView;
    private ProgressBar mEmptyProgressBar;
    /**
     * One toast is reused, so a new message replaces the text of the last one instead of queuing
     * another.
     */
    private Toast mToast;

    /**
     * The adapter is built over this same list, so it is cleared and refilled in place and never
     * reassigned. Index 0 may hold mAddress, and the rest are place objects.
     */
    private List<Object> mListItems = new ArrayList<Object>();
    /**
     * Entries of the "results" array from the latest successful response.
     */
    private List<JSONObject> mPlaces = new ArrayList<JSONObject>();
    /**
     * The single instance whose presence in mListItems marks the row offering the typed text as an
     * address.
     */
    private Address mAddress = new Address();

    /**
     * Starts empty, so the first state shows the search instructions and no address row.
     */
    private String mQuery = "";

    /**
     * Empty marker type: the adapter gives view type 1 to any item that is an instance of it.
     */
    private class Address {

    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment LocationListFragment.
     */
    public static LocationListFragment newInstance() {
        return new LocationListFragment();
    }

    public LocationListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ActionBarActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search view is never created.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.location_list, container, false);

        mLocationList = (ListView) v.findViewById(android.R.id.list);
        mEmptyView = (RelativeLayout) v.findViewById(android.R.id.empty);
        mEmptyTextView = (TextView) v.findViewById(R.id.empty_text);
        mEmptyProgressBar = (ProgressBar) v.findViewById(R.id.empty_progress_bar);

        // The empty view holds either the message text or the progress bar whenever mListItems has
        // no rows.
        mLocationList.setEmptyView(mEmptyView);
        mLocationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mListItems directly because the adapter wraps that same
                // list.
                Object item = mListItems.get(position);
                if (item instanceof JSONObject) {
                    // Find the latitude and longitude to pass to the parent activity.
                    double[] latLng = new double[2];
                    JSONObject object = (JSONObject) item;
                    // If the geometry or location keys are absent, the exception is swallowed and
                    // both entries of latLng stay 0.0.
                    try {
                        JSONObject location = object.getJSONObject("geometry").getJSONObject("location");
                        double lat = location.getDouble("lat");
                        double lng = location.getDouble("lng");
                        latLng[0] = lat;
                        latLng[1] = lng;
                    } catch (JSONException e) {
                    }

                    Intent data = new Intent();
                    data.putExtra("extra.com.tellaza.lassu.selected_lat_lng", latLng);
                    // Result code 2001 carries a two-element double array of latitude then
                    // longitude.
                    mActivity.setResult(2001, data);
                } else {
                    // Otherwise the user has selected the address option.
                    Intent data = new Intent();
                    data.putExtra("extra.com.tellaza.lassu.selected_address", mQuery);
                    // Result code 2002 carries the raw query text, not a coordinate.
                    mActivity.setResult(2002, data);
                }
                finishActivity();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        LassuApplication.trackWithFacebook(mActivity);
        LassuApplication.trackPageView("LocationListFragment");
        // A new adapter is set on every resume. updateList casts getAdapter() to ArrayAdapter, so
        // it relies on this adapter being set first.
        mLocationList.setAdapter(new LocationListAdapter(mActivity, mListItems));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_location_list, menu);

        mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // searching already runs on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a new search. The cancel at the top of searchForLocations
                // keeps only the latest request live.
                mQuery = newText;
                searchForLocations();

                // If there is no query entered yet, update the empty text view.
                if (mQuery != null && mQuery.length() > 0) {
                    mEmptyTextView.setText(R.string.no_locations);
                } else {
                    mEmptyTextView.setText(R.string.search_instructions);
                }

                return true;
            }
        });
        // Expanding the item opens the search field as soon as the menu is built.
        MenuItemCompat.expandActionView(mSearchMenuItem);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                ret = true;
                // The Up button leaves with the same exit transition as choosing a row.
                finishActivity();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void displayToast(int stringRes) {
        if (mActivity != null) {
            // Created lazily with placeholder text that setText below replaces each time.
            if (mToast == null) {
                mToast = Toast.makeText(mActivity, R.string.error, Toast.LENGTH_SHORT);
            }
            mToast.setText(stringRes);
            mToast.show();
        }
    }

    // Updates the UI to recognize a new list of places has been loaded.
    private void updateList() {
        // Row order is the address row, then places. For example, query "caf" with 3 places gives
        // 4 rows, with the address row at index 0.
        mListItems.clear();

        if (mQuery != null && mQuery.length() > 0) {
            mListItems.add(mAddress);
        }

        mListItems.addAll(mPlaces);

        ((ArrayAdapter) mLocationList.getAdapter()).notifyDataSetChanged();
    }

    private void searchForLocations() {
        // A reply to an earlier query is dropped, so older places never replace newer ones.
        LassuApplication.getRequestQueue().cancelAll(this);

        // Don't search if the query is empty.
        if (mQuery == null || mQuery.length() == 0) {
            // Clearing here drops the previous query's places, so an emptied field shows only the
            // instructions.
            mPlaces.clear();
            mEmptyTextView.setVisibility(View.VISIBLE);
            mEmptyProgressBar.setVisibility(View.GONE);
            updateList();
            return;
        }

        // Refreshed before the request so the address row for the new text appears at once, next
        // to the older places.
        updateList();
        mEmptyTextView.setVisibility(View.GONE);
        mEmptyProgressBar.setVisibility(View.VISIBLE);

        // If UTF-8 encoding is reported unsupported, the unencoded query is used in the URL.
        String encodedQuery = mQuery;
        try {
            encodedQuery = URLEncoder.encode(mQuery, "utf-8");
        } catch (UnsupportedEncodingException e) {

        }

        Location currLocation = LassuLocationManager.getCurrentLocation();

        // With no known location, no request is sent and the list keeps its current places.
        if (currLocation == null) {
            displayToast(R.string.no_location);
            mEmptyTextView.setVisibility(View.VISIBLE);
            mEmptyProgressBar.setVisibility(View.GONE);
        } else {
            // Places are ranked by distance from the current latitude and longitude and filtered
            // by the encoded name.
            String url = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?" +
                    "sensor=true&" +
                    "location=" + currLocation.getLatitude() + "," + currLocation.getLongitude() + "&" +
                    "rankby=distance&" +
                    "name=" + encodedQuery + "&" +
                    "key=YOUR_API_KEY";

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JSONArray locations = null;
                            try {
                                // Without a "results" array, locations stays null and mPlaces
                                // keeps its previous contents.
                                locations = response.getJSONArray("results");
                            } catch (JSONException e) {

                            }

                            if (locations != null) {
                                mPlaces.clear();
                                for (int i = 0; i < locations.length(); i++) {
                                    try {
                                        // An entry that is not a JSON object is skipped, and the
                                        // rest are still added.
                                        mPlaces.add(locations.getJSONObject(i));
                                    } catch (JSONException e) {

                                    }
                                }
                            }

                            // Update the list views since the new data has been loaded.
                            updateList();

                            // The text view is shown again; if no rows were loaded, it reads
                            // no_locations.
                            mEmptyTextView.setVisibility(View.VISIBLE);
                            mEmptyProgressBar.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or parse error, the previously loaded places stay listed.
                    displayToast(R.string.location_load_error);
                    mEmptyTextView.setVisibility(View.VISIBLE);
                    mEmptyProgressBar.setVisibility(View.GONE);
                }
            });

            // The tag lets the cancelAll(this) at the start of the next search drop this request.
            request.setTag(this);
            LassuApplication.getRequestQueue().add(request);
        }
    }

    public void finishActivity() {
        mActivity.finish();
        // Called after finish() so the given animations apply to this activity's exit.
        mActivity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_slide_down_to_bottom);
    }

    private class LocationListAdapter extends ArrayAdapter<Object> {

        public LocationListAdapter(Context context, List<Object> items) {
            // Layout id 0 is passed because getView inflates its own layouts for both view types.
            super(context, 0, items);
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof Address) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the list recycle a row only into a row of the same layout, so
            // convertView always has the views looked up below.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            Object item = getItem(position);

            switch (viewType) {
                case 0: {
                    if (null == convertView) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_location, parent, false);
                    }

                    TextView primaryText = (TextView) convertView.findViewById(R.id.primary_text);
                    try {
                        // A place without "name" or "vicinity" shows blank text in that line
                        // instead of failing.
                        primaryText.setText(((JSONObject) item).getString("name"));
                    } catch (JSONException e) {
                        primaryText.setText(null);
                    }
                    TextView secondaryText = (TextView) convertView.findViewById(R.id.secondary_text);
                    try {
                        secondaryText.setText(((JSONObject) item).getString("vicinity"));
                    } catch (JSONException e) {
                        secondaryText.setText(null);
                    }
                    break;
                }
                case 1: {
                    if (null == convertView) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_address, parent, false);
                    }
                    TextView address = (TextView) convertView.findViewById(R.id.address);
                    // The address row always shows the current query, not a value stored with the
                    // item.
                    address.setText(mQuery);
                    break;
                }
            }
            return convertView;
        }

    }

}
