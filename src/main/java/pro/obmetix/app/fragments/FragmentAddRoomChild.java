/*
 * Lists the child branches of one parent branch and lets the user drill further down. newInstance
 * packs the parent's name and its child room ids into one JSON string argument, and onCreate
 * unpacks that string into title and childrenRoomsIds. onCreateView builds the list and calls
 * getInformation, which shows a UI freezer and passes the ids to the inherited getRoomsToBuy. The
 * results arrive in onBranchesToBuyFetched, which appends them, refreshes the list and dismisses
 * the freezer. reInit reuses the same fragment for another branch by replacing the ids and
 * fetching again.
 */
package pro.obmetix.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.AddRoomAdapter;
import pro.obmetix.app.interfaces.AddRoomAbstractFragment;
import pro.obmetix.app.objects.AddBranchServerBranch;
import pro.obmetix.app.objects.NoDublicatingArrayList;

public class FragmentAddRoomChild extends AddRoomAbstractFragment {
    private static final String TAG_TITLE = "title";
    private ListView branchesListView;
    private NoDublicatingArrayList<AddBranchServerBranch> branchesArray;
    private AddRoomAdapter adapter;
    private String title;
    private ArrayList<Integer> childrenRoomsIds;

    public FragmentAddRoomChild() {
    }

    public static FragmentAddRoomChild newInstance(AddBranchServerBranch parentBranch) {
        FragmentAddRoomChild fragment = new FragmentAddRoomChild();

        Bundle b = new Bundle();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(TAG_TITLE, parentBranch.getRoom().getRoomName());
            JSONArray jsonArray = new JSONArray();
            for (Integer intData : parentBranch.getRoomChildren()) {
                jsonArray.put(intData);
            }
            jsonObj.put("children", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Title and ids travel under the single key "rooms". If a put throws, the error is only
        // printed and whatever JSON was built so far is still stored.
        b.putString("rooms", jsonObj.toString());
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh lists are made on every creation. Without arguments, title stays null and the id
        // list stays empty, so the fetch is asked for zero rooms.
        branchesArray = new NoDublicatingArrayList<>();
        childrenRoomsIds = new ArrayList<>();

        Bundle args = getArguments();
        try {
            if (args != null) {
                JSONObject jsonObj = new JSONObject(getArguments().getString("rooms"));

                title = jsonObj.getString(TAG_TITLE);
                JSONArray children = jsonObj.getJSONArray("children");
                for (int i = 0, l = children.length(); i < l; i++) {
                    childrenRoomsIds.add(children.getInt(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_add_room_child, container, false);

        mainView.setTag(title);
        branchesListView = (ListView) mainView.findViewById(R.id.Add_Room_List);
        branchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes branchesArray directly, and the adapter renders that same
                // list.
                listener.showChildrenFor(branchesArray.get(position));
            }
        });
        // The adapter holds branchesArray by reference, so later changes to it show after
        // notifyDataSetChanged.
        adapter = new AddRoomAdapter(context, R.layout.fragment_add_room_branch, branchesArray, listener);
        branchesListView.setAdapter(adapter);
        getInformation();
        return mainView;
    }


    @Override
    public void getInformation() {
        // This freezer is dismissed only in onBranchesToBuyFetched.
        mainHandler.showUIFreezer(listener.getFreezerConfig());
        getRoomsToBuy(childrenRoomsIds);
    }

    @Override
    protected void onBranchesToBuyFetched(ArrayList<AddBranchServerBranch> response) {
        // Results are appended, not swapped in; reInit is what empties the list before a new
        // fetch.
        branchesArray.addAll(response);
        adapter.notifyDataSetChanged();
        mainHandler.dismissUIFreezer();
    }


    @Override
    public String getTitle() {
        return title;
    }


    @Override
    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Points the fragment at another branch: it replaces the title and child ids, empties the
     * shown rows and fetches again. childrenRoomsIds must already exist, so onCreate has to have
     * run before this is called.
     */
    public void reInit(AddBranchServerBranch room, boolean parseChildren) {
        title = room.getRoom().getRoomName();
        if (branchesArray != null) {
            branchesArray.clear();
            adapter.notifyDataSetChanged();
        } else {
            branchesArray = new NoDublicatingArrayList<>();
        }
        childrenRoomsIds.clear();
        for (Integer id : room.getRoomChildren()) {
            childrenRoomsIds.add(id);
        }
        getInformation();
    }
}
