package com.valnofen.kt03.business.codelibrary;

import android.util.Log;

import com.valnofen.kt03.business.codelibrary.bean.Brand;
import com.valnofen.kt03.business.codelibrary.bean.ModelNum;
import com.valnofen.kt03.business.codelibrary.bean.Remote;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.util.SafeAsyncTask;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Front end of the IR code library on the cloud (Constant.URL_NET + /codelib/...). Requests run
 * in the background; listeners are called on the main thread. The remotes of the last brands
 * loaded by getModelNumList, and every remote fetched by getRemoteKey, are kept in memory so
 * that getRemoteByIndex can answer at once.
 */
public class CodeLibraryModule {

    private static final String TAG = CodeLibraryModule.class.getSimpleName();
    private static final String ERROR_NET = "网络连接失败";

    private static CodeLibraryModule module;

    /**
     * Remotes by brand id, in the order the library gave them. Touched on the main thread only.
     */
    private Map<Integer, List<Remote>> mBrandRemotes = new HashMap<Integer, List<Remote>>();
    /**
     * Remotes by id. Touched on the main thread only.
     */
    private Map<String, Remote> mRemotes = new HashMap<String, Remote>();

    public interface OnPostListener<T> {
        void onSuccess(T t);

        void onFailure(String err);
    }

    private static class BrandListResult {
        List<Brand> data;
    }

    private static class RemoteListResult {
        List<Remote> data;
    }

    private static class RemoteResult {
        Remote data;
    }

    public static CodeLibraryModule getInstance() {
        if (module == null) {
            module = new CodeLibraryModule();
        }
        return module;
    }

    /**
     * All brands, ordered by sortLetters with "#" last, so brands of one letter sit together.
     */
    public void getBrandList(final OnPostListener<List<Brand>> listener) {
        new SafeAsyncTask<List<Brand>>() {
            @Override
            public List<Brand> call() throws Exception {
                BrandListResult result = new Gson().fromJson(Tools.getFromNet("/codelib/brands.json"), BrandListResult.class);
                if (result == null || result.data == null) {
                    return null;
                }
                List<Brand> brands = new ArrayList<Brand>(result.data);
                Collections.sort(brands, new Comparator<Brand>() {
                    @Override
                    public int compare(Brand lhs, Brand rhs) {
                        boolean lhsOther = "#".equals(lhs.getSortLetters());
                        boolean rhsOther = "#".equals(rhs.getSortLetters());
                        if (lhsOther || rhsOther) {
                            return lhsOther == rhsOther ? 0 : (lhsOther ? 1 : -1);
                        }
                        return lhs.getSortLetters().compareTo(rhs.getSortLetters());
                    }
                });
                return brands;
            }

            @Override
            protected void onSuccess(List<Brand> brands) throws Exception {
                if (brands == null) {
                    listener.onFailure(ERROR_NET);
                } else {
                    listener.onSuccess(brands);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Log.d(TAG, e.toString());
                listener.onFailure(ERROR_NET);
            }
        }.execute();
    }

    /**
     * The air-conditioner models (remote ids) of one brand. Those remotes are kept for getRemoteByIndex.
     */
    public void getModelNumList(final int brandId, final OnPostListener<List<ModelNum>> listener) {
        new SafeAsyncTask<List<Remote>>() {
            @Override
            public List<Remote> call() throws Exception {
                RemoteListResult result = new Gson().fromJson(Tools.getFromNet("/codelib/remotes.json?brandId=" + brandId),
                        RemoteListResult.class);
                return result == null ? null : result.data;
            }

            @Override
            protected void onSuccess(List<Remote> remotes) throws Exception {
                if (remotes == null) {
                    listener.onFailure(ERROR_NET);
                    return;
                }
                // Only air-conditioner remotes (type 5) are templates, as in SearchRemoteActivity.
                List<Remote> conditioners = new ArrayList<Remote>();
                List<ModelNum> modelNums = new ArrayList<ModelNum>();
                for (Remote remote : remotes) {
                    if (remote.getType() != 5) {
                        continue;
                    }
                    conditioners.add(remote);
                    mRemotes.put(remote.getId(), remote);
                    modelNums.add(new ModelNum(Integer.parseInt(remote.getId())));
                }
                mBrandRemotes.put(brandId, conditioners);
                listener.onSuccess(modelNums);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Log.d(TAG, e.toString());
                listener.onFailure(ERROR_NET);
            }
        }.execute();
    }

    /**
     * The remote of a model loaded before by getModelNumList (or getRemoteKey): found by its id,
     * else by its position in the brand's list. Null when it is not in memory.
     */
    public Remote getRemoteByIndex(Brand brand, int modelId, int index) {
        Remote remote = mRemotes.get("" + modelId);
        if (remote == null && brand != null) {
            List<Remote> remotes = mBrandRemotes.get(brand.getId());
            if (remotes != null && index >= 0 && index < remotes.size()) {
                remote = remotes.get(index);
            }
        }
        return remote;
    }

    /**
     * One remote with its keys. An id the library does not know (for example a learned
     * appliance's id) only reaches onFailure.
     */
    public void getRemoteKey(Brand brand, final int remoteId, final OnPostListener<Remote> listener) {
        new SafeAsyncTask<Remote>() {
            @Override
            public Remote call() throws Exception {
                RemoteResult result = new Gson().fromJson(Tools.getFromNet("/codelib/remote.json?id=" + remoteId), RemoteResult.class);
                return result == null ? null : result.data;
            }

            @Override
            protected void onSuccess(Remote remote) throws Exception {
                if (remote == null) {
                    listener.onFailure("遥控器不存在");
                    return;
                }
                mRemotes.put(remote.getId(), remote);
                listener.onSuccess(remote);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Log.d(TAG, e.toString());
                listener.onFailure(ERROR_NET);
            }
        }.execute();
    }

    /**
     * Remotes of every type whose model contains the keyword.
     */
    public void getKeyWord(final String keyword, final OnPostListener<List<Remote>> listener) {
        new SafeAsyncTask<List<Remote>>() {
            @Override
            public List<Remote> call() throws Exception {
                RemoteListResult result = new Gson().fromJson(
                        Tools.getFromNet("/codelib/search.json?keyword=" + URLEncoder.encode(keyword, Constant.CODE)),
                        RemoteListResult.class);
                return result == null ? null : result.data;
            }

            @Override
            protected void onSuccess(List<Remote> remotes) throws Exception {
                if (remotes == null) {
                    listener.onFailure(ERROR_NET);
                } else {
                    listener.onSuccess(remotes);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                Log.d(TAG, e.toString());
                listener.onFailure(ERROR_NET);
            }
        }.execute();
    }
}
