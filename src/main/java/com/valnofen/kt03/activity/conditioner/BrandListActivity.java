/*
 * Loads the air-conditioner brand list from CodeLibraryModule while a blocking progress dialog is
 * shown, then renders it in a RecyclerView with a letter header on the first brand of each
 * initial. onCreate sets up the list in initView before initData starts the request, and the
 * request callbacks dismiss the dialog and install a fresh adapter. Tapping a brand copies its
 * fields into a new Brand and, when the network is up, opens MatchRemote with that copy and its
 * id. The dialog field is shared by the loader, its callbacks and onDestroy.
 */
package com.valnofen.kt03.activity.conditioner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.codelibrary.CodeLibraryModule;
import com.valnofen.kt03.business.codelibrary.bean.Brand;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 空调品牌列表
 */
public class BrandListActivity extends FragmentActivity {

    private static final String TAG = BrandListActivity.class.getSimpleName();
    private Context mContext;
    private RecyclerView mRecyclerView;
    /**
     * Replaced by each progressDialog call; read by the load callbacks and by onDestroy.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_1_add_air_condition_brands);
        initView();
        initData();
    }

    private void initView() {
        findViewById(R.id.rl_1_add_appliance_control_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecyclerView= (RecyclerView)findViewById(R.id.rv_1_add_air_condition_brands);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
    }

    public void initData() {
        progressDialog();
        CodeLibraryModule.getInstance().getBrandList(new CodeLibraryModule.OnPostListener<List<Brand>>() {

            @Override
            public void onSuccess(List<Brand> entity) {
                // The null and showing checks cover the case where the back key already closed the
                // dialog before the result arrived.
                if (mDialog != null&&mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // A new adapter is built for each successful load; setData runs before setAdapter
                // because getItemCount dereferences the list as soon as the adapter is attached.
                MyAdapter adapter = new MyAdapter();
                adapter.setData(entity);
                mRecyclerView.setAdapter(adapter);
            }

            @Override
            public void onFailure(String err) {
                // The failure toast is tied to the dialog check, so if the user already dismissed
                // the dialog with back, a failure passes silently and the list stays empty.
                if (mDialog != null&&mDialog.isShowing()) {
                    ToastUtil.showToast(getApplicationContext(), "网络连接失败");
                    mDialog.dismiss();
                }
            }
        });
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        /**
         * Headers are decided only by comparing neighbours, so brands sharing an initial must be
         * adjacent for each letter to get one header.
         */
        private List<Brand> brands;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mTag;
            private TextView mBrand;
            private LinearLayout mItemLL;

            public ViewHolder(View v) {
                super(v);
                mTag = (TextView) v.findViewById(R.id.tv_1_add_air_condition_tag);
                mBrand = (TextView) v.findViewById(R.id.tv_1_add_air_condition_brand);
                mItemLL = (LinearLayout) v.findViewById(R.id.ll_1_add_air_condition_brands);

            }
        }

        public void setData(List<Brand> brands) {
            this.brands = brands;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.item_1_add_air_condition_brands, viewGroup, false);
            MyAdapter.ViewHolder vh = new MyAdapter.ViewHolder(v);
            return vh;

        }
        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder viewHolder, final int position) {
            // Each row shows brand_tra, three spaces, then brand in parentheses.
            viewHolder.mBrand.setText(brands.get(position).getBrand_tra() + "   (" + brands.get(position).getBrand() + ")");
            // The header is visible only where the initial differs from the previous row, compared
            // case-insensitively: for sortLetters starting 'a', 'A', 'b' the tags are visible,
            // invisible, visible. Both branches set visibility because holders are recycled, and
            // INVISIBLE rather than GONE keeps the tag's space so names stay aligned. substring(0,
            // 1) requires each sortLetters to be non-empty.
            if (position != 0 && brands.get(position).getSortLetters().substring(0, 1)
                    .equalsIgnoreCase(brands.get(position - 1).getSortLetters().substring(0, 1))) {
                viewHolder.mTag.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.mTag.setVisibility(View.VISIBLE);
            }
            viewHolder.mTag.setText(brands.get(position).getSortLetters().substring(0, 1).toUpperCase());
            viewHolder.mItemLL.setOnClickListener(new View.OnClickListener() {  //各品牌Item的点击事件
                @Override
                public void onClick(View v) {
                    // The new Brand carries over the tapped item's brand_tra, sortLetters, id and
                    // brand, and is sent as the brand extra alongside brand_id.
                    Brand brand = new Brand();
                    String brandName = brands.get(position).getBrand_tra();
                    brand.setBrand_tra(brandName);
                    brand.setSortLetters(brands.get(position).getSortLetters());
                    brand.setId(brands.get(position).getId());

                    Log.d(TAG, "brand=" + brand.toString());
                    brand.setBrand(brands.get(position).getBrand());
                    // Without a network connection the tap only shows a toast and stays on this
                    // screen.
                    if (Tools.testConnectivityManager(getApplicationContext())) {
                        Intent intent = new Intent(BrandListActivity.this, MatchRemote.class);
                        intent.putExtra("brand_id", brands.get(position).getId());
                        intent.putExtra("brand", brand);
                        startActivity(intent);
                    } else {
                        ToastUtil.showToast(getApplicationContext(), "请检查当前网络连接是否正常");
                    }
                }
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return brands.size();

        }
    }


    public void progressDialog() {
            // A new dialog is made on every call; with setCancelable(false), outside touches and
            // default back handling do not close it, so the key listener below is the user's only
            // way to close it early.
            mDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
            View v = mDialog.getLayoutInflater().inflate(R.layout.dlg_loading, null);
            TextView tv = (TextView) v.findViewById(R.id.tv_dialog_login_text);
            tv.setText("正在加载，请稍等");
            mDialog.setCancelable(false);
            mDialog.show();
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mDialog.dismiss();
                    }
                    // Returning false leaves the key event unconsumed after the manual dismiss.
                    return false;
                }
            });
            // Setting the content after show swaps the default progress content for the loading
            // layout with its text.
            mDialog.setContentView(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a still-open loading dialog from outliving its activity window.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
    @Override
    public void onResume() {

        super.onResume();
        //友盟统计activity页面数据分析
        MobclickAgent.onPageStart("电器品牌");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();;
        MobclickAgent.onPageEnd("电器品牌") ;
        MobclickAgent.onPause(this);
    }
}
