/*
 * Searches remote models by keyword and opens ConfirmRemoteActivity for the row tapped. Each edit
 * of the search field, once trimmed and non-empty, sends a keyword lookup through
 * CodeLibraryModule. The results are filtered to type 5, sorted by model and handed to
 * RemoteAdapter, which backs the ListView. Clearing the field empties the adapter's list. mRemotes
 * and the adapter start on the same ArrayList, and each successful lookup points both at one new
 * list.
 */
package com.valnofen.kt03.activity.conditioner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.codelibrary.CodeLibraryModule;
import com.valnofen.kt03.business.codelibrary.bean.Remote;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchRemoteActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = SearchRemoteActivity.class.getSimpleName();
    /**
     * Starts as the very list the adapter holds, so clearRemotes empties it too until a lookup
     * replaces it.
     */
    private List<Remote> mRemotes;
    private ListView listview_remotes;
    private EditText edKeyword;
    private RemoteAdapter mRemoteAdapter;
    private Remote mRemote;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createView();
    }

    public void createView() {
        setContentView(R.layout.activity_search_remote);
        mRemotes = new ArrayList<Remote>();
        edKeyword = (EditText) findViewById(R.id.cet_1_add_ac_model_search);
        listview_remotes = (ListView) findViewById(R.id.lv_1_add_ac_model_search);
        findViewById(R.id.rl_1_add_appliance_control_return).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRemoteAdapter = new RemoteAdapter(SearchRemoteActivity.this, mRemotes);
        listview_remotes.setAdapter(mRemoteAdapter);
        listview_remotes.setOnItemClickListener(this);
        edKeyword.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "beforeTextChanged");
            }

            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged");
                Log.d(TAG, edKeyword.getText().toString().trim());
                // Whitespace-only input counts as empty: it takes the clear branch and sends no
                // lookup.
                if (!edKeyword.getText().toString().trim().equals("")) {
                    // Captured as final so the callback can compare it with the field's text when
                    // the answer arrives.
                    final String keyword = edKeyword.getText().toString().trim();
                    CodeLibraryModule.getInstance().getKeyWord(
                            keyword,
                            new CodeLibraryModule.OnPostListener<List<Remote>>() {
                                @Override
                                public void onSuccess(List<Remote> result) {
                                    // A lookup for a keyword no longer in the field is dropped.
                                    if (!keyword.equals(edKeyword.getText().toString().trim())) {
                                        return;
                                    }
                                    // Keep only air-conditioner remotes (type 5)
                                    List<Remote> remotes = new ArrayList<Remote>();
                                    for (int i = 0; i < result.size(); i++) {
                                        if (result.get(i).getType() == 5) {
                                            remotes.add(result.get(i));
                                        }
                                    }
                                    mRemotes = remotes;
                                    // Sorting follows filtering. With models "B2", "A10" and "A9",
                                    // String order gives "A10", "A9", "B2", because characters are
                                    // compared one at a time.
                                    Collections.sort(mRemotes, new UserComparator());
                                    displayRemotes(mRemotes);
                                }

                                @Override
                                public void onFailure(String err) {
                                }
                            });
                } else {
                    // Clears the shared list in place.
                    mRemoteAdapter.clearRemotes();
                    mRemoteAdapter.notifyDataSetChanged();
                }
                // Runs in both branches right after the lookup is sent, so the old rows stay on
                // screen until onSuccess calls displayRemotes.
                mRemoteAdapter.notifyDataSetChanged();
            }
        });
    }

    // 按型号升序排序
    public class UserComparator implements Comparator<Remote> {

        @Override
        public int compare(Remote lhs, Remote rhs) {
            // Plain case-sensitive String order; a model must not be null.
            return lhs.getModel().compareTo(rhs.getModel());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void displayRemotes(List<Remote> remotes) {
        // An empty result empties the rows too.
        if (remotes != null) {
            mRemoteAdapter.showRemotes(remotes);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's current list, which is the latest filtered and sorted
        // result.
        mRemote = (Remote) mRemoteAdapter.getItem(position);
        Log.d(TAG, "remote=" + mRemote.toString());
        Intent intent = new Intent(SearchRemoteActivity.this, ConfirmRemoteActivity.class);
        // The Remote's id is text and must parse as an int, or parseInt throws
        // NumberFormatException.
        intent.putExtra("remote_id", Integer.parseInt(mRemote.getId()));
        intent.putExtra("brand", mRemote.getBrand());
        startActivity(intent);
    }

    public class RemoteAdapter extends BaseAdapter {
        private List<Remote> mRemoteList;
        private Context mContext;

        public RemoteAdapter(Context context, List<Remote> lists) {
            mContext = context;
            mRemoteList = lists;
        }

        @Override
        public int getCount() {

            // No list means zero rows.
            return mRemoteList != null ? mRemoteList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mRemoteList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Remote rmt = mRemoteList.get(position);
            Holder holder;
            // Row views are recycled; a view is inflated only when none is passed in.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.list_remote_item, null);
            }
            // A new Holder is built and its view looked up on every call, recycled or not, so the
            // tag is rewritten each time.
            holder = new Holder();
            holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_1_add_ac_model);
            convertView.setTag(holder);
            holder.tv_desc.setText(rmt.getModel());
            return convertView;
        }

        class Holder {
            TextView tv_desc;
        }

        public void clearRemotes() {
            mRemoteList.clear();
        }

        /**
         * Keeps the passed list by reference and refreshes the rows. A null list is ignored, so
         * the current rows stay.
         */
        public void showRemotes(List<Remote> remotes) {
            if (remotes != null) {
                mRemoteList = remotes;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page tracking, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("遥控器型号搜索页");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("遥控器型号搜索页");
        MobclickAgent.onPause(this);
    }
}
