package com.valnofen.kt03;

import android.app.Application;

import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.DeviceModule;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.net.NetKT03Module;
import com.valnofen.usermodule.business.UserModule;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Gives the context-free singletons their Context once per process, before the first screen.
 */
public class KT03Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SPManager.init(this);
        Tools.init(this);
        UserModule.getInstance().init(this);
        KT03Module.getInstance().init(this);
        DeviceModule.getInstance().init(this);
        NetKT03Module.getInstance().init(this);
        // ShareUtil.share(..., String url) loads through ImageLoader, which needs a configuration.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
