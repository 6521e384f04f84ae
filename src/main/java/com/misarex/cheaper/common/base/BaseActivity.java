package com.misarex.cheaper.common.base;

/**
 * Activity 基类：与 BaseFragmentActivity 相同（缓存、用户信息、提示、定位，注册 EventBus）
 */
public class BaseActivity extends BaseFragmentActivity {
}
