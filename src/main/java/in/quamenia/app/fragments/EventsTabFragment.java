/*
 * Hosts the events screen: three tabs over a ViewPager filled by PagerAdapter, a one-time showcase
 * overlay that belongs to MainActivity, and a Back key that leads to the videos screen. Tabs and
 * pager follow each other both ways: a swipe selects the matching tab, and a tab selection moves
 * the pager. Whether the showcase was seen is kept in DatabaseHandler under the key "events".
 */
package in.quamenia.app.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.quamenia.app.R;
import in.quamenia.app.activities.MainActivity;
import in.quamenia.app.adapters.PagerAdapter;
import in.quamenia.app.dao.DatabaseHandler;

public class EventsTabFragment extends Fragment {

    public static final String TAG = "EventsTabFragment";
    private DatabaseHandler db;

    public static EventsTabFragment newInstance() {
        return new EventsTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating the layout for this fragment
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.whiteTheme));
        return themedInflater.inflate(R.layout.fragment_tab_event, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Award"));
        tabLayout.addTab(tabLayout.newTab().setText("Khel Utsav"));
        tabLayout.addTab(tabLayout.newTab().setText("Garba Queen"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        getActivity().setTitle("VNM - Events");
        db = new DatabaseHandler(getContext());

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The page count is taken from the tab count, 3 here, so the tabs added above decide how
        // many pages the adapter is told about.
        final PagerAdapter adapter = new PagerAdapter
                (getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swipes update the selected tab; the listener below handles the other direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Show the events showcase until it has been acknowledged
        if (db.getIsSeen("events") == false) {
            ((MainActivity) getContext()).showcase_event.setVisibility(View.VISIBLE);
            ((MainActivity) getContext()).ok_evnt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long id = db.insertOrUpdateCallouts("events");
                    // The overlay hides only when recording the seen state returns something other
                    // than -1, so a failed write leaves it up for another tap.
                    if (id != -1) {
                        ((MainActivity) getContext()).showcase_event.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Initiate focus
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // handle back button
                    getActivity().setTitle("VNM TV News");
                    ((MainActivity) getActivity()).spaceNavigationView.changeCurrentItem(0);
                    // A new VideosFragment replaces this one in sub_content_frame with no
                    // back-stack entry, and returning true keeps the activity from handling Back
                    // as well.
                    Fragment details = new VideosFragment();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.sub_content_frame, details);
                    transaction.commit();
                    // go to main fragment
                    return true;
                }
                return false;
            }
        });

    }

}
