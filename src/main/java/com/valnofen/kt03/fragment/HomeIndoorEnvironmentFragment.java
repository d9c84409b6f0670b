/*
 * Shows the indoor air tab: it inflates a fixed layout, finds its sixteen text views once, and
 * then refreshes them from KT03Module.getKT03AirInfo each time the tab becomes visible. Each
 * AirIndex that arrives is converted by KT03Adapter into AirQuality words, and each value is
 * written next to its word. A failure only changes the message line, so the last good reading
 * stays on screen. All callbacks check mView first, because a reply can come before the view
 * exists.
 */
package com.valnofen.kt03.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.kt03.KT03Adapter;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.kt03.obj.ui.AirIndex;
import com.valnofen.kt03.business.kt03.obj.ui.AirQuality;
import com.umeng.analytics.MobclickAgent;

/**
 * 室内环境: the seven readings of the KT03 with their quality words and the overall IAQ word.
 */
public class HomeIndoorEnvironmentFragment extends Fragment {

    /**
     * The log tag is taken from the class name, so it follows a rename of the class.
     */
    private static final String TAG = HomeIndoorEnvironmentFragment.class.getSimpleName();
    /**
     * Stays null until onCreateView runs, and the listener callbacks use it as the sign that the
     * views below can be touched.
     */
    private View mView;
    private TextView mIaq;
    private TextView mPm25Value, mPm25Quality;
    private TextView mFormadehydeValue, mFormadehydeQuality;
    private TextView mVocValue, mVocQuality;
    private TextView mCo2Value, mCo2Quality;
    private TextView mNoiseValue, mNoiseQuality;
    private TextView mTemperatureValue, mTemperatureQuality;
    private TextView mHumidityValue, mHumidityQuality;
    /**
     * Shows the reason for the last failure and is cleared by each successful reading.
     */
    private TextView mMessage;

    public HomeIndoorEnvironmentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false), because the fragment manager adds the returned view
        // to the container itself.
        mView = inflater.inflate(R.layout.fragment_home_indoor_environment, container, false);
        // Has to run after the inflation above, because every lookup in it searches mView.
        initView();
        return mView;
    }

    private void initView() {
        // Each id must exist in fragment_home_indoor_environment; if an id is missing,
        // findViewById returns null and the first setText on that view in showAirIndex throws.
        mIaq = (TextView) mView.findViewById(R.id.tv_1_indoor_iaq_quality);
        mPm25Value = (TextView) mView.findViewById(R.id.tv_1_indoor_pm25_value);
        mPm25Quality = (TextView) mView.findViewById(R.id.tv_1_indoor_pm25_quality);
        mFormadehydeValue = (TextView) mView.findViewById(R.id.tv_1_indoor_formadehyde_value);
        mFormadehydeQuality = (TextView) mView.findViewById(R.id.tv_1_indoor_formadehyde_quality);
        mVocValue = (TextView) mView.findViewById(R.id.tv_1_indoor_voc_value);
        mVocQuality = (TextView) mView.findViewById(R.id.tv_1_indoor_voc_quality);
        mCo2Value = (TextView) mView.findViewById(R.id.tv_1_indoor_co2_value);
        mCo2Quality = (TextView) mView.findViewById(R.id.tv_1_indoor_co2_quality);
        mNoiseValue = (TextView) mView.findViewById(R.id.tv_1_indoor_noise_value);
        mNoiseQuality = (TextView) mView.findViewById(R.id.tv_1_indoor_noise_quality);
        mTemperatureValue = (TextView) mView.findViewById(R.id.tv_1_indoor_temperature_value);
        mTemperatureQuality = (TextView) mView.findViewById(R.id.tv_1_indoor_temperature_quality);
        mHumidityValue = (TextView) mView.findViewById(R.id.tv_1_indoor_humidity_value);
        mHumidityQuality = (TextView) mView.findViewById(R.id.tv_1_indoor_humidity_quality);
        mMessage = (TextView) mView.findViewById(R.id.tv_1_indoor_message);
    }

    /**
     * Like the appliance tab, the readings are fetched again on every resume and whenever the tab
     * is shown again; KT03Module itself polls until the first complete reading arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A hidden tab does not fetch on resume; it fetches later through onHiddenChanged when it
        // is shown, so the data is requested once per time the tab becomes visible.
        if (!isHidden()) {
            initData();
        }
        // The page name passed here must match the one passed to onPageEnd in onPause, so the time
        // spent on the page is paired up.
        MobclickAgent.onPageStart("室内环境");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("室内环境");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only the change to visible starts a fetch; hiding the tab leaves the screen as it is.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initData();
        }
    }

    /**
     * The cached reading, if any, arrives at once, then the fresh one. Failures keep the last
     * reading on screen and show the reason below it.
     */
    public void initData() {
        // A new listener is created on each call, so a fetch from onResume and one from
        // onHiddenChanged can both deliver, and the later reply wins on screen.
        KT03Module.getInstance().getKT03AirInfo(new KT03Module.OnPostListener<AirIndex>() {
            @Override
            public void onSuccess(AirIndex airIndex) {
                // Passes the reading on unchanged; showAirIndex itself drops a null reading or a
                // view that does not yet exist.
                showAirIndex(airIndex);
            }

            @Override
            public void onFailure(String err) {
                Log.d(TAG, "getKT03AirInfo:onFailure:" + err);
                // The failure may arrive before onCreateView has set mView, and in that case
                // mMessage is still null.
                if (mView != null) {
                    mMessage.setText(err);
                }
            }
        });
    }

    private void showAirIndex(AirIndex airIndex) {
        // Either case leaves the screen untouched, so a null reading never erases the values
        // already shown.
        if (mView == null || airIndex == null) {
            return;
        }
        // Computes the quality words anew from this reading each time, so the words always match
        // the numbers written below.
        AirQuality airQuality = KT03Adapter.getInstance().getAirIndexToAirQuality(airIndex);
        // The "" + turns a null word into the text "null" instead of passing null to setText.
        mIaq.setText("" + airQuality.getIaqQuality());
        // Adds the unit to the raw text, for example "35" becomes "35 μg/m³".
        mPm25Value.setText(airIndex.getPm25() + " μg/m³");
        mPm25Quality.setText("" + airQuality.getPm25());
        mFormadehydeValue.setText(airIndex.getFormadehyde() + " mg/m³");
        mFormadehydeQuality.setText("" + airQuality.getFormadehyde());
        // VOC is written without a unit, as is noise below.
        mVocValue.setText(airIndex.getVoc());
        mVocQuality.setText("" + airQuality.getVoc());
        mCo2Value.setText(airIndex.getCo2() + " ppm");
        mCo2Quality.setText("" + airQuality.getCo2());
        mNoiseValue.setText(airIndex.getNoise());
        mNoiseQuality.setText("" + airQuality.getNoise());
        // For example "26" becomes "26 ℃"; like the other units, it is added only on screen and
        // never stored.
        mTemperatureValue.setText(airIndex.getTemperature() + " ℃");
        mTemperatureQuality.setText("" + airQuality.getTemperature());
        mHumidityValue.setText(airIndex.getHumidity() + " %");
        mHumidityQuality.setText("" + airQuality.getHumidity());
        // Cleared last, after all values are written, so a failure reason from an earlier attempt
        // disappears only once a full reading is shown.
        mMessage.setText("");
    }
}
