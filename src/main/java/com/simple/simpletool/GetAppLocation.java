package com.simple.simpletool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Field;

/**
 * 判断App存放位置</br> 通过反射读取{@code installLocation}字段来判断app是否安装在Sd卡上</br>
 * 优先读取{@code ApplicationInfo#installLocation}；</br>
 * 读取失败时，用{@code PackageManager#getPackageInfo(String pkg, int flags)}获取{@code PackageInfo}，
 * 再读取{@code PackageInfo#installLocation}。
 */
public class GetAppLocation {

    /**
     * Holds the PackageInfo fetched by the fallback path. It is kept between calls but only read
     * right after it is assigned.
     */
    private PackageInfo pkg;
    private boolean mLocationFLG = false;
    private int mInsLocation = -1;

    public GetAppLocation(Context mContext) {

    }


    /**
     * 监测APP是否存在于sdcard上,可应用在需要判断APP位置的情况
     *
     * @param info         ApplicationInfo 对象
     * @param mPackageMana PackageManager 对象
     * @return 如果存在于Sdcard上，则返回true;反之则为false
     */
    public boolean toSdCardCheck(final ApplicationInfo info, final PackageManager mPackageMana) {

        // Stays false on every early return, so any lookup failure reports "not on sdcard".
        boolean b = false;

        // Fetch installLocation flag from ApplicationInfo
        try {
            Class<ApplicationInfo> applicationInfoClass = ApplicationInfo.class;
            // getField throws if the public field is absent on this platform. Any exception sends
            // the method to the PackageInfo path.
            Field field = applicationInfoClass.getField("installLocation");
            mInsLocation = field.getInt(info);
            // Note this flag exists
            mLocationFLG = true;
        } catch (Exception e) {
            mLocationFLG = false;
        }


        // Fall back to the installLocation flag of PackageInfo
        if (!mLocationFLG) {
            try {
                pkg = mPackageMana
                        .getPackageInfo(info.packageName,
                                PackageManager.GET_UNINSTALLED_PACKAGES
                                        | PackageManager.GET_DISABLED_COMPONENTS
                                        | PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package is reported as not on sdcard.
                return b;
            }
            try {
                Class<PackageInfo> packageInfoClass = PackageInfo.class;
                Field field = packageInfoClass
                        .getField("installLocation");
                // If this read fails, the method returns before mInsLocation is used, so a value
                // left over from an earlier call never decides this result.
                mInsLocation = field.getInt(pkg);
            } catch (Exception e) {
                return b;
            }
        }

        /*
         * Installed on the sdcard, or a non-system app whose install location
         * is auto or prefer external.
         */
        if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
            // The sdcard flag overrides everything else: if it is set, the result is true whatever
            // the install location.
            b = true;
        } else if ((info.flags & 0x20000000) != 0 || (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (mInsLocation != PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL
                        && mInsLocation != PackageInfo.INSTALL_LOCATION_AUTO)) {
            // Either of the other two flag bits means false. So does any other location, including
            // -1 when nothing was read.
            b = false;
        } else {
            b = true;
        }
        return b;

    }
}
