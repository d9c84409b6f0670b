/*
 * Groups static helpers that share no state. One renders the activity window into a bitmap, one
 * saves a bitmap as a PNG under UiConstant.PHOTO_DIR, and one makes a time-stamped file name for
 * it, which together produce a screenshot file. A fixed table of seven question and answer pairs
 * serves the common problems screen by index.
 */
package com.valnofen.kt03.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screenshots, image files and the texts of the common problems.
 */
public class UiUtil {

    /**
     * Row i holds problem i + 1, as question and then answer. getCommonProblemDetailInformation
     * reads only the range UiConstant.COMMON_PROBLEM_ONE to COMMON_PROBLEM_SEVEN, so a row added
     * past that range is never returned unless that constant moves too.
     */
    private static final String[][] COMMON_PROBLEMS = {
            {"如何把KT03连接到家里的无线网络？",
                    "1. 先让手机通过WiFi连接家里的路由器（不要连接KT03自己的热点）。\n"
                            + "2. 在场景选择页点击可联网的配置，App会先在当前网络中查找KT03，找到已联网的KT03就直接进入首页；"
                            + "没有找到时进入初始化页，显示“条件已满足”后点击下一步。\n"
                            + "3. 在连接网络页核对WiFi名称，输入这个WiFi的密码，点击下一步，App会把WiFi名称和密码发送给KT03，"
                            + "配置成功后进入配置完成页。\n"
                            + "KT03需要换到其他WiFi时，在“我的设置”中点击重新配置，按提示用手按住KT03头部圆弧部分10秒钟，"
                            + "直到环形灯带呈红绿蓝交替状态，再按上面的步骤重新输入密码进行配置。"},
            {"为什么首页显示离线？",
                    "首页显示的是KT03的连接状态，App每5秒查询一次。\n"
                            + "局域网离线：手机与KT03在同一个WiFi下，但KT03没有应答，请确认KT03已通电并连上了这个WiFi。\n"
                            + "云端离线：手机不在KT03所在的WiFi下，云端也没有收到KT03在线的状态，"
                            + "请确认KT03所在的网络可以上网，并检查手机的网络。\n"
                            + "手机没有任何网络连接时也会显示离线。"},
            {"为什么添加家电时提示直连模式不支持？",
                    "手机连接的是KT03自己的热点（名称包含KT03）时为直连模式，此时不能添加家电，也不能购买产品或升级固件。"
                            + "请让手机连接KT03所在的家庭WiFi后再添加。另外，添加家电还需要KT03在线，"
                            + "并且手机与KT03在同一个局域网内，通过云端连接时也不能添加家电。"},
            {"空调匹配不到遥控器怎么办？",
                    "1. 添加空调时可以按品牌选择，也可以输入遥控器型号进行搜索。\n"
                            + "2. 按品牌选择时，每个品牌有多个模板。对着空调逐个点击模式、开关、调高温度、调低温度按键，"
                            + "空调有反应就选“是”；没有反应就选“否”，再确认切换到下一个模板。所有按键都确认后点击添加。\n"
                            + "3. 最后一个模板仍不能匹配时，会进入匹配失败页，填写空调品牌、型号和问题描述后提交（需要登录），"
                            + "我们会根据反馈补充遥控器数据。"},
            {"如何学习其他电器的遥控按键？",
                    "1. 在家电控制页点击添加，选择净化器或加湿器。\n"
                            + "2. 在红外学习页点击下一步，KT03进入学习状态，请在10秒左右内把电器的遥控器对准KT03，按下要学习的按键。\n"
                            + "3. 接收成功后进入按键测试，点击测试按钮看电器是否有反应，测试成功后保存，App会自动为电器命名，"
                            + "之后可以在家电控制页长按电器编辑名称。接收失败时点击重新学习即可再试一次。"},
            {"如何分享室内空气数据？",
                    "在首页室内环境页点击标题栏上的分享按钮，App会截取当前屏幕，并附上当前的空气质量说明，"
                            + "可以分享到微信好友、微信朋友圈、微博或QQ好友。分享到微信和微博需要手机已安装对应的应用。"},
            {"如何升级KT03的固件？",
                    "打开侧边菜单中的“我的设置”，点击OTA升级。固件升级需要手机与KT03在同一个家庭WiFi下并且KT03在线，"
                            + "直连模式下不支持。有新固件时会弹出提示，确认后KT03开始升级，完成后提示升级成功，"
                            + "设置页显示新的固件版本号；已是最新固件时会提示当前固件已是最新版本。"}
    };

    /**
     * Draws the activity's window (decor view) into a new bitmap.
     */
    public static Bitmap takeScreenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        int width = view.getWidth();
        int height = view.getHeight();
        // A view that has not been measured yet reports a size of 0, and createBitmap rejects a
        // zero width or height.
        if (width <= 0 || height <= 0) {
            // Not laid out yet: use the screen size.
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Math.max keeps at least 1 pixel in each direction even if the display metrics report
            // 0.
            width = Math.max(metrics.widthPixels, 1);
            height = Math.max(metrics.heightPixels, 1);
        }
        // ARGB_8888 uses 4 bytes per pixel, so a 1080 by 1920 window takes about 8 MB until the
        // bitmap is released.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws the views as they are at this moment onto the bitmap's canvas, without waiting for
        // a new layout pass.
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG named fileName under UiConstant.PHOTO_DIR and returns the file.
     */
    public static File saveBitmap(Bitmap bitmap, String fileName) throws IOException {
        File dir = UiConstant.PHOTO_DIR;
        // mkdirs also creates any missing parent folders; the check on the result turns a failure
        // into an IOException instead of a later error on open.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建目录 " + dir.getPath());
        }
        File file = new File(dir, fileName);
        // Replaces any existing file of the same name, because FileOutputStream truncates by
        // default.
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } finally {
            // Runs in finally so the file handle is released even when compress or flush throws,
            // in which case a partial file can remain.
            out.close();
        }
        return file;
    }

    /**
     * A new, time-stamped PNG file name.
     */
    public static String getPhotoFileName() {
        // The millisecond field lets two shots taken in the same second get different names, and
        // Locale.US keeps the digits ASCII on every device locale.
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS", Locale.US);
        return format.format(new Date()) + ".png";
    }

    /**
     * {question, answer} of common problem index (1..7); any other index gives the first one.
     */
    public static String[] getCommonProblemDetailInformation(int index) {
        // An index outside the valid range falls back to the first problem instead of throwing, so
        // index 0 or 8 shows problem one.
        if (index < UiConstant.COMMON_PROBLEM_ONE || index > UiConstant.COMMON_PROBLEM_SEVEN) {
            index = UiConstant.COMMON_PROBLEM_ONE;
        }
        String[] problem = COMMON_PROBLEMS[index - 1];
        // Returns a new two-element array, so a caller that writes into it leaves the shared table
        // unchanged.
        return new String[]{problem[0], problem[1]};
    }
}
