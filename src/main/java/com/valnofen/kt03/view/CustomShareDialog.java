/*
 * Shows a full-width popup of share buttons centred over the activity. It sends the given bitmap,
 * or the image at the URL when the bitmap is null, to the chosen service. The caller constructs
 * it, calls setUp to inflate the layout and wire the listeners, then calls show. Each button
 * builds its helper, delegates to ShareUtil and dismisses the popup at once, while ShareUtil's own
 * progress dialogs carry on. The two Weixin buttons and the Weibo button first check for an
 * installed client.
 */
package com.valnofen.kt03.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.kt03.KT03Adapter;
import com.valnofen.kt03.business.kt03.obj.ui.AirIndex;
import com.valnofen.kt03.business.kt03.obj.ui.AirQuality;
import com.valnofen.kt03.share.QQHelper;
import com.valnofen.kt03.share.ShareUtil;
import com.valnofen.kt03.share.WeiBoHelper;
import com.valnofen.kt03.share.WeiXinFriendHelper;
import com.valnofen.kt03.share.WeiXinTimeLineHelper;
import com.valnofen.kt03.util.UiUtil;
import com.google.gson.Gson;

import java.io.IOException;

public class CustomShareDialog extends PopupWindow {

    private Activity mActivity;
    private String mUrl;
    private Bitmap mBitmap;
    private String mText;


    public CustomShareDialog(Activity activity, String url, Bitmap bitmap, String text) {
        // Width matches the parent and height wraps the content; the content view itself is set
        // later in setUp.
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.mActivity = activity;
        this.mUrl = url;
        this.mBitmap = bitmap;
        this.mText = text;
    }


    public void setUp() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dlg_1_kt03_share, null);
        // PopupWindow needs a background drawable on older Android versions for outside touches
        // and back presses to dismiss it, hence the empty ColorDrawable.
        setBackgroundDrawable(new ColorDrawable());
        // 设置是否可以点击空白处取消
        setOutsideTouchable(true);
        // Focusable lets the popup take key events, so back closes it.
        setFocusable(true);
        setContentView(view);
        // 设置控件的点击事件
        View bg = view.findViewById(R.id.bg);
        bg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // 微信好友
        view.findViewById(R.id.ll_1_share_weixin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final WeiXinFriendHelper weixinHelper = new WeiXinFriendHelper(mActivity);
                if (!weixinHelper.isInstallWeiXin())
                    Toast.makeText(mActivity, "您没有安装微信", Toast.LENGTH_SHORT).show();
                else {
                    // The bitmap takes priority over the URL. With both null nothing is shared,
                    // but the popup still closes.
                    if (mBitmap != null)
                        ShareUtil.share(mActivity,
                                weixinHelper,
                                mBitmap);
                    else if (mUrl != null)
                        ShareUtil.share(mActivity,
                                weixinHelper,
                                mUrl);
                    dismiss();
                }
            }
        });

        // 微信朋友圈
        view.findViewById(R.id.ll_1_share_pengyouquan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The friend helper is built only to check that Weixin is installed; the share
                // itself goes through a new WeiXinTimeLineHelper.
                final WeiXinFriendHelper weixinHelper = new WeiXinFriendHelper(mActivity);
                if (!weixinHelper.isInstallWeiXin())
                    Toast.makeText(mActivity, "您没有安装微信", Toast.LENGTH_SHORT).show();
                else {
                    // Reads the stored air index JSON back into an AirIndex, and the adapter turns
                    // it into the AirQuality whose getIaqQuality text goes into each caption.
                    AirIndex index = new Gson().fromJson(SPManager.getInstance().getKT03AirIndex(), AirIndex.class);
                    AirQuality airQuality = KT03Adapter.getInstance().getAirIndexToAirQuality(index);
                    float iaq = 0;
                    String shareTextInfo = "";
                    // A null index or a non-numeric iaq leaves iaq at 0, which selects the first
                    // caption.
                    try {
                        if (index != null)
                            iaq = Float.parseFloat(index.getIaq());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // There are four caption tiers by iaq: below 0.5, below 1.5, below 3, and
                    // otherwise. For example, 2.0 fails the first two tests and gets the third.
                    if (iaq < 0.5)
                        shareTextInfo = "室内空气指数: "+airQuality.getIaqQuality()+",击败了全国99%的用户";
                    else if (iaq < 1.5)
                        shareTextInfo = "室内空气指数: "+airQuality.getIaqQuality()+",室内空气一般般，你那里怎么样？";
                    else if (iaq < 3)
                        shareTextInfo = "室内空气指数: "+airQuality.getIaqQuality()+",快来解救我";
                    else
                        shareTextInfo = "室内空气指数: "+airQuality.getIaqQuality()+",已被全国100%的用户击败";

                    if (mBitmap != null)
                        ShareUtil.share(mActivity,new WeiXinTimeLineHelper(mActivity),
                                mBitmap);
                    else if (mUrl != null)
                        ShareUtil.share(mActivity,
                                new WeiXinTimeLineHelper(mActivity),
                                mUrl);
                    dismiss();
                }


            }
        });

        // 微博
        view.findViewById(R.id.ll_1_share_weibo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Constructing WeiBoHelper registers with the Weibo client and handles any
                // response in the activity's intent before the install check runs.
                final WeiBoHelper weiboHelper = new WeiBoHelper(mActivity);
                if (!weiboHelper.isInstall())
                    Toast.makeText(mActivity, "您没有安装微博", Toast.LENGTH_SHORT).show();
                else {
                    AirIndex index = new Gson().fromJson(SPManager.getInstance().getKT03AirIndex(), AirIndex.class);
                    AirQuality airQuality = KT03Adapter.getInstance().getAirIndexToAirQuality(index);
                    float iaq = 0;
                    String shareTextInfo = "";
                    try {
                        if (index != null)
                            iaq = Float.parseFloat(index.getIaq());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Same thresholds as the timeline button, with a hashtag prefix on each
                    // caption.
                    if (iaq < 0.5)
                        shareTextInfo = "#家+空气#您的室内守护神——室内空气指数: "+airQuality.getIaqQuality()+",击败了全国99%的用户";
                    else if (iaq < 1.5)
                        shareTextInfo = "#家+空气#您的室内守护神——室内空气指数: "+airQuality.getIaqQuality()+",室内空气一般般，你那里怎么样？";
                    else if (iaq < 3)
                        shareTextInfo = "#家+空气#您的室内守护神——室内空气指数: "+airQuality.getIaqQuality()+",快来解救我";
                    else
                        shareTextInfo = "#家+空气#您的室内守护神——室内空气指数: "+airQuality.getIaqQuality()+",已被全国100%的用户击败";

                    if (mBitmap != null)
                        ShareUtil.share(mActivity,
                                weiboHelper,
                                mBitmap);
                    else if (mUrl != null)
                        ShareUtil.share(mActivity,
                                weiboHelper,
                                mUrl);
                    dismiss();
                }
            }
        });

        // QQ好友
        view.findViewById(R.id.ll_1_share_qq).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final QQHelper qqHelper = new QQHelper(mActivity);
                if (mBitmap != null) {
                    try {
                        // Saves the bitmap on the click thread, and an IOException is only
                        // printed. The share below still goes ahead and saves the bitmap again
                        // through ShareUtil.
                        UiUtil.saveBitmap(mBitmap, UiUtil.getPhotoFileName());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ShareUtil.share(mActivity,

                            qqHelper, mBitmap);
                }
                else if (mUrl != null)
                    ShareUtil.share(mActivity,
                            qqHelper,
                            mUrl);
                dismiss();
            }
        });
    }

    public void show() {
        // Centred on the decor view with no offset; setUp must have run first, or the popup has no
        // content view.
        showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
