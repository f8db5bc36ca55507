/*
 * Parses one ad position's JSON config into a position id, a show interval in milliseconds and a
 * list of weighted ad sources. parseJsonADConfig fills the fields and then calls
 * onParseJsonADConfig so subclasses can read extra keys. Each call to getAdSourceIdSortList draws
 * a random number from 0 to 100, picks the source whose weight range holds it and puts that source
 * at the head of a new list. The nested AdSourceItem maps a source name to a numeric id.
 */
package org.ralvitix.ad;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 负责广告配置项的解析和提供主要的使用方法。
 */
public class GuruAdConfigItem {

    private static final String TAG = "Guru.adconfigitem";
    private static final boolean DEBUG = true;

    /**
     * AdSourceItem的json的name字段的Name取值 <br>
     * 只可能是这三个值中的一个："fb"、"admob"、"union"
     */
    private static final String AD_SOURCE_NAME_FACEBOOK = "fb";
    /**
     * AdSourceItem的json的name字段的Name取值
     */
    private static final String AD_SOURCE_NAME_ADMOB = "admob";
    /**
     * AdSourceItem的json的name字段的取值
     */
    private static final String AD_SOURCE_NAME_UNION = "union";

    /**
     * Marks a source name that matches none of the three known names.
     */
    private static final int ID_NONE = -1;
    /**
     * 基数
     */
    private static final int AD_SOURCE_ID_BASE = 999;
    /**
     * 广告源id
     */
    public static final int AD_SOURCE_ID_FACEBOOK = AD_SOURCE_ID_BASE + 1;
    /**
     * 广告源id
     */
    public static final int AD_SOURCE_ID_ADMOB = AD_SOURCE_ID_BASE + 2;
    /**
     * 广告源id
     */
    public static final int AD_SOURCE_ID_UNION = AD_SOURCE_ID_BASE + 3;

    private static final String JSON_TAG_AD_NAME = "name";

    /**
     * 广告位ID
     */
    protected int adPosId;
    /**
     * 同广告位的展示间隔时间 <br>
     * 单位毫秒
     */
    protected long showTimeGap;

    /**
     * 广告源配比
     */
    protected List<AdSourceItem> adSrcPers;
    private static final String JSON_TAG_AD_POSITION_ID = "adPosId";
    private static final String JSON_TAG_AD_SOURCE_PERCENT = "adSrcPer";
    private static final String JSON_TAG_AD_SHOW_TIME_GAP = "showTimeGap";
    private static final String JSON_TAG_AD_PLACEMENT_ID = "placementId";
    private static final String JSON_TAG_AD_PERCENT = "percent";


    public GuruAdConfigItem() {
        super();
        // Starts empty; parseJsonADConfig only ever appends to it.
        this.adSrcPers = new ArrayList<AdSourceItem>(4);
    }

    /**
     * 解析广告配置api返回的json数据
     */
    public void parseJsonADConfig(JSONObject jsonObject) {
        // adSrcPers
        try {
            // A missing or non-array adSrcPer throws here and is caught, so the source list stays
            // unchanged while adPosId and showTimeGap are still parsed. An error partway through
            // the loop keeps the items added before it.
            JSONArray jsonArray = jsonObject.getJSONArray(JSON_TAG_AD_SOURCE_PERCENT);
            if (DEBUG)
                Log.i(TAG, "parseJsonADConfig jsonarray=" + jsonArray);
            if (DEBUG)
                Log.i(TAG, "parseJsonADConfig jsonarray=" + jsonArray.length());
            AdSourceItem adSourceItemInfo = null;
            // Repeated calls append to the same list, so parsing twice duplicates the entries.
            for (int i = 0, count = jsonArray.length(); i < count; ++i) {
                final JSONObject obj = jsonArray.getJSONObject(i);
                // A missing name becomes "", which maps to ID_NONE; a missing percent becomes -1.
                // Either case drops the item below.
                adSourceItemInfo = new AdSourceItem(
                        obj.optString(JSON_TAG_AD_NAME, ""),
                        obj.optInt(JSON_TAG_AD_PERCENT, -1), obj.optString(
                        JSON_TAG_AD_PLACEMENT_ID, ""));

                // Keeps an item only if its name is known and its percent is zero or more.
                if (ID_NONE == adSourceItemInfo.adSourceId) {
                    if (DEBUG)
                        Log.w(TAG, "\u672a\u77e5\u7684\u5e7f\u544a\u6e90\uff0c\u65e0\u6548\u6570\u636e\u3002adSourceItemInfo="
                                + adSourceItemInfo);
                } else if (adSourceItemInfo.percent < 0) {
                    if (DEBUG)
                        Log.w(TAG, "\u5e7f\u544a\u6e90\u6743\u91cd\u914d\u6bd4\u5c0f\u4e8e0\uff0c\u76f4\u63a5\u629b\u5f03\u3002adSourceItemInfo="
                                + adSourceItemInfo);
                } else {
                    this.adSrcPers.add(adSourceItemInfo);
                }// END_OF if (ID_NONE == adSourceId)
            }// END_OF for
        } catch (Exception e) {
            if (DEBUG)
                Log.w(TAG, "warn", e);
        }
        // adPosId
        this.adPosId = jsonObject
                .optInt(JSON_TAG_AD_POSITION_ID, -1);

        // A missing adPosId gives -1. The gap comes from the JSON in seconds.
        this.showTimeGap = jsonObject.optLong(JSON_TAG_AD_SHOW_TIME_GAP,
                0);
        // Converts the gap to milliseconds, e.g. 5 becomes 5000; zero or a negative value becomes
        // 0.
        if (this.showTimeGap > 0) {
            this.showTimeGap *= 1000;
        } else {
            this.showTimeGap = 0;
        }

        // Runs last, after the base fields are set, even if the adSrcPer parsing failed.
        onParseJsonADConfig(jsonObject);
    }

    /**
     * 子类复写此方法来解析自定义的配置信息
     */
    protected void onParseJsonADConfig(JSONObject jsonObject) {

    }

    public int getAdPosId() {
        return adPosId;
    }

    public long getShowTimeGap() {
        return showTimeGap;
    }

    /***
     * 获得排序返回的AdSourceItem item。<br>
     */
    public List<AdSourceItem> getAdSourceIdSortList() {
        // 随机点值
        Random random = new Random();

        // rpre值
        final int rpre = random.nextInt(101);

        // 所有元素
        final List<AdSourceItem> alldatas = new ArrayList<AdSourceItem>(
                adSrcPers);

        // 结果集合
        final List<AdSourceItem> reslist = new ArrayList<AdSourceItem>(
                alldatas.size());
        // 配比集合
        int persentMin = 0;
        // rpre lies in 0..100 inclusive. The first item covers the range [0, p1], the next [p1+1,
        // p1+p2], and so on, so the first range holds one more value than its percent.
        int persentMax = 0;
        // 找到并删除rpre值所在的item
        AdSourceItem selectedItem = null;
        // Example with percents a=30, b=50, c=20: the ranges are 0–30, 31–80 and 81–100. If rpre
        // is 45, a fails (max 30), min becomes 31, b's max becomes 80, and 45 falls in that range,
        // so b is selected. A zero-percent item can only match when it is first and rpre is 0.
        for (int i = 0, count = alldatas.size(); i < count; ++i) {
            AdSourceItem item = alldatas.get(i);

            persentMax += item.percent;
            if (rpre >= persentMin && rpre <= persentMax) {
                selectedItem = item;
                // Removing during the loop is fine only because break follows straight away.
                alldatas.remove(i);
                break;
            }

            persentMin = persentMax + 1;
        }// END_OF for

        // 把rpre值所在的item放到第一位
        if (null != selectedItem) {
            // If no range holds rpre, for example percents 30 and 40 (total 70) with rpre 85, or
            // an empty list, the result is empty rather than the unshuffled list.
            reslist.add(selectedItem);
            // The remaining items keep their config order after the selected one.
            for (int i = 0, count = alldatas.size(); i < count; ++i) {
                AdSourceItem item = alldatas.get(i);
                reslist.add(item);
            }
        }

        if (DEBUG)
            Log.i(TAG, "\u968f\u673a\u524d\uff1aadSrcPers=" + adSrcPers);
        if (DEBUG)
            Log.i(TAG, "\u968f\u673a\u540e\uff1aRandom rpre=" + rpre + ";reslist=" + reslist);

        // Returns a new list on each call, but its AdSourceItem objects are the same ones held in
        // adSrcPers.
        return reslist;
    }

    public static final class AdSourceItem {

        /**
         * 广告源id
         */
        final int adSourceId;
        /**
         * 广告名字
         */
        private final String adName;
        /**
         * 广告位id
         */
        private final String placementId;
        /**
         * 广告配比 百分比
         */
        final int percent;

        /**
         * Matching is exact and case-sensitive, so "FB" or " fb" yields ID_NONE and the item is
         * dropped by parseJsonADConfig.
         */
        private AdSourceItem(String adName, int persent, String placementId) {
            super();
            this.adName = adName;
            this.percent = persent;
            this.placementId = placementId;

            int adSourceId = ID_NONE;
            if (!TextUtils.isEmpty(adName)) {
                if (adName.equals(AD_SOURCE_NAME_FACEBOOK)) {
                    adSourceId = AD_SOURCE_ID_FACEBOOK;
                } else if (adName.equals(AD_SOURCE_NAME_ADMOB)) {
                    adSourceId = AD_SOURCE_ID_ADMOB;
                } else if (adName.equals(AD_SOURCE_NAME_UNION)) {
                    adSourceId = AD_SOURCE_ID_UNION;
                }
            }
            this.adSourceId = adSourceId;
        }

        @Override
        public final String toString() {
            final StringBuilder builder = new StringBuilder(super.toString());
            builder.append("{adSourceId:");
            builder.append(adSourceId);
            builder.append(", adname:");
            builder.append(adName);
            builder.append(", placementId:");
            builder.append(placementId);
            builder.append(", percent:");
            builder.append(percent);
            builder.append("}");
            return builder.toString();
        }

    }

    @Override
    public String toString() {
        // Used by the debug logging; lists each AdSourceItem through its own toString.
        final StringBuilder builder = new StringBuilder(super.toString());
        builder.append("{adPosId:");
        builder.append(adPosId);
        builder.append(", showTimeGap:");
        builder.append(showTimeGap);
        builder.append(", adSrcPers:");
        builder.append(adSrcPers);
        builder.append("}");
        return builder.toString();
    }

}
