/*
 * Gathers the app-wide constants in one interface: keys that name bus events, storage keys, the
 * server base address with the relative API paths, share targets and a set of int codes. Code
 * reads them as FinalVarible.X, and any class that implements the interface can use them
 * unqualified. All values are compile-time constants, so they are inlined into the classes that
 * use them, and changing one needs those classes rebuilt.
 */
package com.misarex.cheaper.common.Bean;

public interface FinalVarible {
    /**
     * Most bus keys equal their own name; the exceptions start at EVENT_BUS_GET_USER_CAR.
     */
    public static final String EVENT_BUS_FINISH = "EVENT_BUS_FINISH";
    public static final String EVENT_BUS_SHEQU = "EVENT_BUS_SHEQU";
    public static final String EVENT_BUS_status = "EVENT_BUS_status";
    public static final String EVENT_BUS_status_ok = "EVENT_BUS_status_ok";
    public static final String EVENT_BUS_GOUWUADD = "EVENT_BUS_GOUWUADD";
    public static final String EVENT_BUS_GOUWUREDUCE = "EVENT_BUS_GOUWUREDUCE";
    public static final String EVENT_BUS_GOUWUCCAR_TOTAL = "EVENT_BUS_GOUWUCCAR_TOTAL";
    /**
     * The value drops the EVENT_BUS_ prefix, so a literal "GET_USER_CAR" written elsewhere matches
     * this key, and "EVENT_BUS_GET_USER_CAR" does not.
     */
    public static final String EVENT_BUS_GET_USER_CAR = "GET_USER_CAR";
    public static final String EVENT_BUS_GET_USER_CAR2 = "GET_USER_CAR2";
    public static final String EVENT_BUS_GET_USER_CAR3 = "GET_USER_CAR3";
    /**
     * GET_USER_CAR2_DISC has no EVENT_BUS_ prefix in its name or value but shares the GET_USER_CAR
     * family of values; keep every bus value unique, since two constants with equal strings could
     * not be told apart by their value.
     */
    public static final String GET_USER_CAR2_DISC = "GET_USER_CAR2_DISC";
    public static final String EVENT_BUS_MyCarCount = "EVENT_BUS_MyCarCount";
    public static final String EVENT_BUS_SUBMIT_FINISH = "EVENT_BUS_SUBMIT_FINISH";
    public static final String EVENT_BUS_HOUTAI_FRESH = "EVENT_BUS_HOUTAI_FRESH";
    public static final String EVENT_BUS_LOCATION = "EVENT_BUS_LOCATION";
    public static final String EVENT_BUS_ZHUXIAO = "EVENT_BUS_ZHUXIAO";
    public static final String EVENT_BUS_REFRESH_ADDRESS = "EVENT_BUS_REFRESH_ADDRESS";
    public static final String EVENT_BUS_GOLOGIN = "EVENT_BUS_GOLOGIN";//去登录
    public static final String EVENT_BUS_LOGINREFRESH = "EVENT_BUS_LOGINREFRESH";//登录刷新
    public static final String EVENT_BUS_ORDER_PAY = "EVENT_BUS_ORDER_PAY";//订单支付成功
    public static final String EVENT_BUS_ORDER_PAY_RESH = "EVENT_BUS_ORDER_PAY_RESH";//刷新订单支付确认

    public static final String EVENT_BUS_SELECTADDR = "EVENT_BUS_SELECTADDR";//选择地址


    /**
     * ACTION is a dotted string under the app's package name, in the form used for Android intent
     * actions.
     */
    public static final String ACTION="com.misarex.cheaper.polling";
    public static final String order="order";
    /**
     * user is also the ACache key from which UserBaseInfo.instance reads the saved login JSON;
     * changing its value leaves data already cached under the old key unreachable.
     */
    public static final String user="user";
    public static final String xieyi="http://api.shop.example/cheaper.htm";//用户协议

    public static final String pay_type="pay_type";
    public static final String pickup_type="pickup_type";

    //数据存储
    public static final String GPOWU_CAR_ID = "GPOWU_CAR_ID";
    public static final String Locaton = "Locaton";
    public static final String NearbyStoresBean = "NearbyStoresBean";
    public static final String DistricMerBean = "DistricMerBean";
    public static final String SEARCH_HISTORY = "SEARCH_HISTORY";
    public static final String ISLOGIN="0";
    public static final String curren_address="curren_address";
    public static final String curren_loccation="curren_loccation";
    //分享路径
    public static final String share_weixin_url="http://a.app.qq.com/o/simple.jsp?pkgname=com.misarex.cheaper";
    public static final String share_url="http://www.shop.example";

    /**
     * The int codes run from 16 to 24 with no repeats; a new code should take an unused value so
     * that any switch over them keeps one branch per code.
     */
    public static final int SUBMIT_PIC_SUC=21;
    public static final int LOG_SUC=20;
    public static final int FRESH_AD=18;
    public static final int FRESH_TIME=19;
    public static final int FRESH=16;
    public static final int GETDATA=17;
    public static final int GET_PRO=22;
    public static final int GET_CITY=23;
    public static final int GET_DIS=24;
    public static final String VILLAGE="VILLAGE";

    /**
     * lat and lng are Strings, matching the coordinate fields of the beans, so they can be
     * compared with or copied into those fields without conversion.
     */
    public static final String lat="30.664165";
    public static final String lng="104.091696";

    /**
     * 支持的接口列表（相对于 main 的路径）
     */


    public static final String img_path="http://api.shop.example";
    /**
     * main ends without a slash and each path below begins with one, so plain concatenation such
     * as main + login1 gives a well-formed address with no doubled separator.
     */
    public static final String main="http://api.shop.example/api/1";//主接口


    public static final String get_userlogin_code="/userapi/get_userlogin_code";//发送短信验证码
    public static final String login1="/userapi/login1";//登录
    public static final String get_village_list="/commonapi/get_village_list";//热门小区选择列表
    public static final String get_village_list_by_keyword="/commonapi/get_village_list_by_keyword";//搜索小区列表
    public static final String nearby_stores="/commonapi/get_nearby_stores";//获取附近门店
    public static final String get_stores_by_village="/commonapi/get_stores_by_village";//获取本地门店
    public static final String get_stores_goods="/commonapi/get_stores_goods";//获取门店商品
    public static final String get_user_cart="/userapi/get_user_cart";//获取用户购物车
    public static final String edit_user_address="/userapi/edit_user_address";//修改用户地址
    public static final String get_address_list="/userapi/get_address_list";//获取地址列表
    public static final String add_user_address="/userapi/add_user_address";//新建地址
    public static final String search_goods="/commonapi/search_goods";//搜索商品
    public static final String set_user_cart="/userapi/set_user_cart";//设置购物车
    public static final String order_create="/userapi/order_create";//创建订单
    public static final String get_order_list="/userapi/get_order_list";//获取订单列表
    public static final String del_user_cart="/userapi/del_user_cart";//删除商品
    public static final String add_user_cart="/userapi/add_user_cart";//添加商品
    public static final String order_confirm="/userapi/order_confirm";//订单确认
    public static final String order_cancel="/userapi/order_cancel";//订单取消
    public static final String feedback="/userapi/feedback";//意见反馈
    public static final String notifyurl="/aliAPPpay/notifyurl";//订单支付
    public static final String get_order_list_noping="/userapi/get_order_list_noping";//未评价获取列表
}
