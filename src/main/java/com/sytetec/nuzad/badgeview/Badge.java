package com.sytetec.nuzad.badgeview;

/**
 * 附在某个 View 角上的红点/数字角标。设置方法都返回自身，可以连写。
 */
public interface Badge {

    /**
     * 数字角标：大于 0 显示数字，-1 只显示红点，0 隐藏
     */
    Badge setBadgeNumber(int badgeNum);

    int getBadgeNumber();

    Badge setShowShadow(boolean showShadow);

    /**
     * 数字四周的留白，isDpValue 为 true 时单位是 dp，否则是 px
     */
    Badge setBadgePadding(float padding, boolean isDpValue);

    /**
     * 角标在目标 View 上的位置，取 Gravity 常量的组合，如 Gravity.TOP | Gravity.END
     */
    Badge setBadgeGravity(int gravity);

    /**
     * 从所在角向内的偏移，isDpValue 为 true 时单位是 dp，否则是 px
     */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);
}
