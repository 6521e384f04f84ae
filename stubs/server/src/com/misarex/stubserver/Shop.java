/*
 * In this stub the shop lives only in memory: villages, stores and goods come from the seed lines
 * given to the constructor, and the users, tokens, carts, addresses, orders and feedback it
 * gathers are gone once the process ends.
 */
package com.misarex.stubserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The shop's data, kept in memory, and the answer of each API path. Calls run one at a time. */
final class Shop {
    /** A JSON object: every seeded and stored record is one. */
    static final class Row extends LinkedHashMap<String, Object> {
        Row with(Object... kv) {
            for (int i = 0; i < kv.length; i += 2) {
                put((String) kv[i], kv[i + 1]);
            }
            return this;
        }

        String s(String key) {
            Object v = get(key);
            return v == null ? null : String.valueOf(v);
        }

        Row copy() {
            Row r = new Row();
            r.putAll(this);
            return r;
        }
    }

    /** A refused call; its message is the reply's msg. */
    static final class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg, null, false, false);
        }
    }

    private static final String T0 = "1700000000";
    private final Map<String, Row> villages = new LinkedHashMap<>();
    private final Map<String, Row> stores = new LinkedHashMap<>();
    private final Map<String, Row> goods = new LinkedHashMap<>();
    private final Map<String, Row> users = new HashMap<>();
    private final Map<String, Row> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Row> carts = new LinkedHashMap<>();
    private final Map<String, Row> addresses = new LinkedHashMap<>();
    private final Map<String, Row> orders = new LinkedHashMap<>();
    private final List<Row> feedback = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUser = 1;
    private int nextCart = 1;
    private int nextAddress = 1;
    private int nextOrder = 1;
    private int nextLine = 1;

    Shop(List<String> seed) {
        List<String[]> products = new ArrayList<>();
        for (String line : seed) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("village")) {
                villages.put(f[1], new Row().with("id", f[1], "name", f[2], "address", f[3], "latitude", f[4],
                        "longitude", f[5], "gps", f[4] + "," + f[5], "coordinate", null, "code", null,
                        "district_id", "1", "jointime", T0, "status", "1"));
            } else if (f[0].equals("store")) {
                stores.put(f[1], new Row().with("id", f[1], "seller_id", f[2], "sku", "S" + f[1],
                        "district_id", "1", "district_name", "锦江区", "village", f[3], "address", f[5],
                        "latitude", f[6], "longitude", f[7], "gps", f[6] + "," + f[7], "delivery", f[14],
                        "opentime", f[11], "norest", f[10], "renshu", "3", "mianji", "80", "storesname", f[4],
                        "phone", f[8], "qisong", f[13], "manager", f[9], "service", "送货上门",
                        "business_status", f[12], "delivery_time", f[15], "status", "1", "lasttime", T0,
                        "money", "0.00"));
            } else if (f[0].equals("goods")) {
                products.add(f);
            } else {
                throw new IllegalArgumentException("seed line: " + line);
            }
        }
        for (Row st : stores.values()) {
            for (String[] g : products) {
                String id = String.valueOf(Integer.parseInt(st.s("id")) * 1000 + Integer.parseInt(g[1]));
                goods.put(id, new Row().with("id", id, "goods_id", g[1], "stores_id", st.s("id"),
                        "seller_id", st.s("seller_id"), "storesname", st.s("storesname"), "name", g[3],
                        "picurl", "/pic/goods/" + g[1] + ".png", "current_price", g[4], "market_price", g[5],
                        "goods_category_id", g[2], "kouwei", g[6], "guige", g[7], "tuijian", g[8], "stock", g[9],
                        "description", g[10], "edittime", T0, "jointime", T0, "liulan", "0", "xiaoliang", "0",
                        "status", "1", "activity_id", "0", "maisong", "0", "banjia", "0",
                        "tiaoma", String.format("69%011d", Integer.parseInt(g[1])), "maizeng", "0", "maizeng_des", ""));
            }
        }
    }

    synchronized String codeFor(String mobile) {
        return codes.get(mobile);
    }

    /** Answers path (below /api/1); null for a path it does not know. */
    synchronized Row call(String path, Map<String, String> p) {
        try {
            Row u = tokens.get(p.get("token"));
            boolean open = path.equals("/userapi/get_userlogin_code") || path.equals("/userapi/login1")
                    || path.equals("/userapi/feedback");
            if (path.startsWith("/userapi/") && !open && u == null) {
                throw new Fail("请先登录");
            }
            switch (path) {
                case "/userapi/get_userlogin_code": return sendCode(p);
                case "/userapi/login1": return login(p);
                case "/commonapi/get_village_list": return villageList(p);
                case "/commonapi/get_village_list_by_keyword": return villageSearch(p);
                case "/commonapi/get_nearby_stores": return nearbyStores(p);
                case "/commonapi/get_stores_by_village": return villageStores(p);
                case "/commonapi/get_stores_goods": return storeGoods(p, false);
                case "/commonapi/search_goods": return storeGoods(p, true);
                case "/userapi/get_user_cart": return cart(u, p);
                case "/userapi/add_user_cart": return addCart(u, p);
                case "/userapi/set_user_cart": return setCart(u, p);
                case "/userapi/del_user_cart": return delCart(u, p);
                case "/userapi/get_address_list": return addressList(u);
                case "/userapi/add_user_address": return saveAddress(u, p, null);
                case "/userapi/edit_user_address": return saveAddress(u, p, mine(addresses, u, need(p, "id"), "地址不存在"));
                case "/userapi/order_create": return createOrder(u, p);
                case "/userapi/get_order_list": return orderList(u, p);
                case "/userapi/order_cancel": return moveOrder(u, p, -1, "当前订单不能取消", 0, 1);
                case "/userapi/order_confirm": return moveOrder(u, p, 5, "当前订单不能确认收货", 2, 3);
                case "/userapi/feedback": return feedback(u, p);
                default: return null;
            }
        } catch (Fail f) {
            return fail(f.getMessage());
        }
    }

    /** The store's back office: sets an order's status (id = order id or order_sn). */
    synchronized Row setOrderStatus(Map<String, String> p) {
        try {
            Row o = order(need(p, "id"));
            int st = num(p, "status", 99);
            if (st < -1 || st > 5) {
                throw new Fail("订单状态不正确");
            }
            setStatus(o, st);
            return ok(1, orderJson(o));
        } catch (Fail f) {
            return fail(f.getMessage());
        }
    }

    static Row ok(int total, Object data) {
        return new Row().with("status", "1", "total", total, "data", data);
    }

    static Row fail(String msg) {
        return new Row().with("status", "0", "msg", msg);
    }

    private Row sendCode(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (mobile == null || !mobile.matches("\\d{11}")) {
            throw new Fail("请输入11位手机号");
        }
        // In this stub no text message goes out: the four-digit code is kept in codes, printed to
        // standard output and readable through codeFor, which is how the tests log in.
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(mobile, code);
        System.out.println("[短信] " + mobile + " 的验证码: " + code);
        System.out.flush();
        return ok(0, null);
    }

    private Row login(Map<String, String> p) {
        String mobile = need(p, "mobile");
        String code = codes.get(mobile);
        if (code == null || !code.equals(p.get("code"))) {
            throw new Fail("验证码错误");
        }
        Row u = users.get(mobile);
        if (u == null) {
            u = new Row().with("id", String.valueOf(nextUser++), "mobile", mobile, "name", mobile, "token", null,
                    "u_money", "0.00", "u_value", "0", "u_rank", "1", "u_int", "0", "lasttime", null);
            users.put(mobile, u);
        }
        String token = String.format("%016x%016x", random.nextLong(), random.nextLong());
        u.with("token", token, "lasttime", String.valueOf(now()));
        tokens.put(token, u);
        return ok(1, u.copy());
    }

    private Row villageList(Map<String, String> p) {
        List<Row> list = new ArrayList<>();
        if (empty(p.get("lat")) || empty(p.get("lng"))) {
            list.addAll(villages.values());
        } else {
            list = near(villages, p);
        }
        return ok(list.size(), list);
    }

    private Row villageSearch(Map<String, String> p) {
        String k = p.get("keyword") == null ? "" : p.get("keyword").trim();
        int count = num(p, "count", 10);
        List<Row> list = new ArrayList<>();
        for (Row v : villages.values()) {
            if (list.size() < count && (v.s("name").contains(k) || v.s("address").contains(k))) {
                list.add(v);
            }
        }
        return ok(list.size(), list);
    }

    private Row nearbyStores(Map<String, String> p) {
        need(p, "lat");
        need(p, "lng");
        List<Row> list = near(stores, p);
        return ok(list.size(), list);
    }

    /** Copies of the rows within range km of lat / lng, nearest first, with distance in km. */
    private static List<Row> near(Map<String, Row> rows, Map<String, String> p) {
        double lat = dbl(p, "lat");
        double lng = dbl(p, "lng");
        double range = empty(p.get("range")) ? 10 : dbl(p, "range");
        List<Row> list = new ArrayList<>();
        for (Row r : rows.values()) {
            double d = km(lat, lng, Double.parseDouble(r.s("latitude")), Double.parseDouble(r.s("longitude")));
            if (d <= range) {
                list.add(r.copy().with("distance", String.format(Locale.ROOT, "%.2f", d)));
            }
        }
        Collections.sort(list, (a, b) -> Double.compare(Double.parseDouble(a.s("distance")),
                Double.parseDouble(b.s("distance"))));
        return list;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private Row villageStores(Map<String, String> p) {
        String v = need(p, "village_id");
        if (!villages.containsKey(v)) {
            throw new Fail("小区不存在");
        }
        List<Row> list = new ArrayList<>();
        for (Row st : stores.values()) {
            if (st.s("village").equals(v)) {
                list.add(st);
            }
        }
        return ok(list.size(), list);
    }

    private Row storeGoods(Map<String, String> p, boolean search) {
        String st = store(need(p, "stores_id")).s("id");
        String cat = p.get("goods_category_id");
        String k = p.get("keyword") == null ? "" : p.get("keyword").trim();
        boolean tuijian = !search && "1".equals(p.get("tuijian"));
        List<Row> all = new ArrayList<>();
        for (Row g : goods.values()) {
            if (g.s("stores_id").equals(st) && (!tuijian || g.s("tuijian").equals("1"))
                    && (search || empty(cat) || g.s("goods_category_id").equals(cat))
                    && (!search || g.s("name").contains(k))) {
                all.add(g);
            }
        }
        int tp = Math.max(1, num(p, "tp", 10));
        int from = (Math.max(1, num(p, "p", 1)) - 1) * tp;
        List<Row> page = from >= all.size() ? new ArrayList<Row>() : all.subList(from, Math.min(all.size(), from + tp));
        return ok(page.size(), page);
    }

    /** A store named by its id or its seller_id. */
    private Row store(String id) {
        Row st = stores.get(id);
        for (Row r : stores.values()) {
            if (st == null && r.s("seller_id").equals(id)) {
                st = r;
            }
        }
        if (st == null) {
            throw new Fail("门店不存在");
        }
        return st;
    }

    private Row cart(Row u, Map<String, String> p) {
        String st = empty(p.get("stores_id")) ? null : store(p.get("stores_id")).s("id");
        List<Row> list = new ArrayList<>();
        for (Row c : carts.values()) {
            if (c.s("user_id").equals(u.s("id")) && (st == null || c.s("stores_id").equals(st))) {
                list.add(cartJson(c));
            }
        }
        return ok(list.size(), list.isEmpty() ? null : list);
    }

    private Row cartJson(Row c) {
        Row g = goods.get(c.s("row"));
        return new Row().with("id", c.s("id"), "goods_id", g.s("goods_id"), "stores_id", g.s("stores_id"),
                "stores_goods_id", g.s("id"), "name", g.s("name"), "picurl", g.s("picurl"),
                "current_price", g.s("current_price"), "market_price", g.s("market_price"), "kouwei", g.s("kouwei"),
                "guige", g.s("guige"), "number", c.s("number"));
    }

    private Row addCart(Row u, Map<String, String> p) {
        Row g = goods.get(need(p, "id"));
        if (g == null) {
            throw new Fail("商品不存在");
        }
        if (!empty(p.get("stores_id")) && !store(p.get("stores_id")).s("id").equals(g.s("stores_id"))) {
            throw new Fail("该门店没有这个商品");
        }
        int n = count(p, g);
        Row c = null;
        for (Row r : carts.values()) {
            if (r.s("user_id").equals(u.s("id")) && r.s("row").equals(g.s("id"))) {
                c = r;
            }
        }
        if (c == null) {
            c = new Row().with("id", String.valueOf(nextCart++), "user_id", u.s("id"), "stores_id", g.s("stores_id"),
                    "row", g.s("id"));
            carts.put(c.s("id"), c);
        }
        c.put("number", String.valueOf(n));
        return ok(1, cartJson(c));
    }

    private Row setCart(Row u, Map<String, String> p) {
        Row c = mine(carts, u, need(p, "id"), "购物车中没有这个商品");
        c.put("number", String.valueOf(count(p, goods.get(c.s("row")))));
        return ok(1, cartJson(c));
    }

    private Row delCart(Row u, Map<String, String> p) {
        Row c = mine(carts, u, need(p, "id"), "购物车中没有这个商品");
        carts.remove(c.s("id"));
        return ok(1, cartJson(c));
    }

    private static int count(Map<String, String> p, Row g) {
        int n = num(p, "number", 1);
        if (n < 1) {
            throw new Fail("数量不正确");
        }
        if (n > Integer.parseInt(g.s("stock"))) {
            throw new Fail("库存不足");
        }
        return n;
    }

    /** The user's own record with that id in rows, else a failure with msg. */
    private static Row mine(Map<String, Row> rows, Row u, String id, String msg) {
        Row r = rows.get(id);
        if (r == null || !r.s("user_id").equals(u.s("id"))) {
            throw new Fail(msg);
        }
        return r;
    }

    private Row addressList(Row u) {
        List<Row> list = new ArrayList<>();
        for (Row a : addresses.values()) {
            if (a.s("user_id").equals(u.s("id"))) {
                list.add(a.copy().with("village_info", villages.get(a.s("village_id"))));
            }
        }
        return ok(list.size(), list);
    }

    /** Adds an address (a == null) or edits a; one default per user, the first one is default. */
    private Row saveAddress(Row u, Map<String, String> p, Row a) {
        String v = a == null ? need(p, "village_id") : p.get("village_id");
        if (!empty(v) && !villages.containsKey(v)) {
            throw new Fail("小区不存在");
        }
        boolean first = true;
        for (Row r : addresses.values()) {
            first &= !r.s("user_id").equals(u.s("id"));
        }
        if (a == null) {
            a = new Row().with("id", String.valueOf(nextAddress++), "user_id", u.s("id"), "name", need(p, "name"),
                    "phone", need(p, "phone"), "village_id", v, "address", need(p, "address"), "latitude", villages.get(v).s("latitude"),
                    "longitude", villages.get(v).s("longitude"), "gps", villages.get(v).s("gps"), "jointime", String.valueOf(now()), "moren", "0");
            addresses.put(a.s("id"), a);
        }
        for (String k : new String[] {"name", "phone", "village_id", "address"}) {
            if (!empty(p.get(k))) {
                a.put(k, p.get(k));
            }
        }
        if (!empty(p.get("lat")) && !empty(p.get("lng"))) {
            a.with("latitude", p.get("lat"), "longitude", p.get("lng"), "gps", p.get("lat") + "," + p.get("lng"));
        }
        if (first || "1".equals(p.get("moren"))) {
            for (Row r : addresses.values()) {
                if (r.s("user_id").equals(u.s("id"))) {
                    r.put("moren", "0");
                }
            }
            a.put("moren", "1");
        } else if ("0".equals(p.get("moren"))) {
            a.put("moren", "0");
        }
        return ok(1, a.copy().with("village_info", villages.get(a.s("village_id"))));
    }

    private Row createOrder(Row u, Map<String, String> p) {
        Row st = store(need(p, "stores_id"));
        String pickup = need(p, "pickup_type");
        String pay = need(p, "pay_type");
        if (!pickup.matches("[12]") || !pay.matches("[12]")) {
            throw new Fail("配送方式或支付方式不正确");
        }
        Row a = null;
        if (pickup.equals("1")) {
            if (empty(p.get("address_id"))) {
                throw new Fail("请选择收货地址");
            }
            a = mine(addresses, u, p.get("address_id"), "收货地址不存在");
        }
        List<Row> lines = new ArrayList<>();
        for (String id : need(p, "id").split(",")) {
            if (!id.trim().isEmpty()) {
                Row c = mine(carts, u, id.trim(), "购物车中没有这个商品");
                if (!c.s("stores_id").equals(st.s("id"))) {
                    throw new Fail("商品不属于该门店");
                }
                lines.add(c);
            }
        }
        if (lines.isEmpty()) {
            throw new Fail("请选择商品");
        }
        long amount = 0;
        long discount = 0;
        for (Row c : lines) {
            Row g = goods.get(c.s("row"));
            long cur = cents(g.s("current_price"));
            amount += Integer.parseInt(c.s("number")) * cur;
            discount += Integer.parseInt(c.s("number")) * (cents(g.s("market_price")) - cur);
        }
        int deliver = 0;
        if (a != null) {
            if (st.s("business_status").equals("1")) {
                throw new Fail("门店休息中，暂不配送");
            }
            if (amount < cents(st.s("qisong"))) {
                throw new Fail("未达到起送金额" + st.s("qisong") + "元");
            }
            deliver = Integer.parseInt(st.s("delivery"));
        }
        int id = nextOrder++;
        int now = now();
        List<Row> items = new ArrayList<>();
        for (Row c : lines) {
            Row g = goods.get(c.s("row"));
            items.add(new Row().with("id", String.valueOf(nextLine++), "order_id", String.valueOf(id),
                    "goods_id", g.s("goods_id"), "stores_id", g.s("stores_id"), "name", g.s("name"),
                    "picurl", g.s("picurl"), "activity_id", "0", "maizeng", "0", "maizeng_des", "", "banjia", "0",
                    "tiaoma", g.s("tiaoma"), "maisong", "0", "number", c.s("number"),
                    "current_price", g.s("current_price"), "description", g.s("description"),
                    "market_price", g.s("market_price"), "guige", g.s("guige"), "kouwei", g.s("kouwei"),
                    "subtotal", money(Integer.parseInt(c.s("number")) * cents(g.s("current_price"))),
                    "jointime", String.valueOf(now)));
        }
        String sn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", id);
        Row o = new Row().with("id", String.valueOf(id), "order_sn", sn, "seller_id", st.s("seller_id"),
                "user_id", u.s("id"), "stores_id", st.s("id"), "pay_type", pay, "pickup_type", pickup,
                "order_status", pay.equals("1") ? "0" : "1", "goods_amount", money(amount),
                "deliver_amount", String.valueOf(deliver), "order_amount", money(amount + deliver * 100L),
                "order_discount", money(discount), "integral", "0", "activity_id", "0",
                "name", a == null ? u.s("name") : a.s("name"), "phone", a == null ? u.s("mobile") : a.s("phone"),
                "address", a == null ? "" : villages.get(a.s("village_id")).s("name") + a.s("address"),
                "latitude", a == null ? "" : a.s("latitude"), "longitude", a == null ? "" : a.s("longitude"),
                "gps", a == null ? "" : a.s("gps"), "add_time", String.valueOf(now), "handle_time", "",
                "cancel_time", "", "finish_time", "", "deliver_time", "", "pay_time", "", "pay_status", "0",
                "pingjia", "0", "ping_status", "0", "remark", p.get("remark") == null ? "" : p.get("remark"),
                "goods", items);
        orders.put(o.s("id"), o);
        for (Row c : lines) {
            carts.remove(c.s("id"));
        }
        Row d = o.copy().with("id", id, "stores_id", Integer.parseInt(st.s("id")), "pay_type", Integer.parseInt(pay),
                "order_status", Integer.parseInt(o.s("order_status")), "goods_amount", amount / 100.0,
                "deliver_amount", deliver, "order_amount", (amount + deliver * 100L) / 100.0,
                "order_discount", discount / 100.0, "add_time", now);
        return ok(1, d);
    }

    private Row orderList(Row u, Map<String, String> p) {
        String s = p.get("status") == null ? "" : p.get("status");
        List<String> want = s.equals("0") ? Arrays.asList("0") : s.equals("1") ? Arrays.asList("1", "2", "3")
                : s.equals("2") ? Arrays.asList("5") : null;
        List<Row> all = new ArrayList<>();
        for (Row o : orders.values()) {
            if (o.s("user_id").equals(u.s("id")) && (want == null || want.contains(o.s("order_status")))) {
                all.add(0, o);
            }
        }
        int from = (Math.max(1, num(p, "p", 1)) - 1) * 10;
        List<Row> page = new ArrayList<>();
        for (int i = from; i < Math.min(all.size(), from + 10); i++) {
            page.add(orderJson(all.get(i)));
        }
        return ok(page.size(), page);
    }

    private Row orderJson(Row o) {
        return o.copy().with("stores_info", stores.get(o.s("stores_id")));
    }

    /** An order by its id or its order_sn. */
    private Row order(String id) {
        for (Row o : orders.values()) {
            if (o.s("id").equals(id) || o.s("order_sn").equals(id)) {
                return o;
            }
        }
        throw new Fail("订单不存在");
    }

    private Row moveOrder(Row u, Map<String, String> p, int to, String msg, int from1, int from2) {
        Row o = order(need(p, "id"));
        if (!o.s("user_id").equals(u.s("id"))) {
            throw new Fail("订单不存在");
        }
        int st = Integer.parseInt(o.s("order_status"));
        if (st != from1 && st != from2) {
            throw new Fail(msg);
        }
        setStatus(o, to);
        return ok(1, orderJson(o));
    }

    private static void setStatus(Row o, int st) {
        String t = String.valueOf(now());
        o.put("order_status", String.valueOf(st));
        o.put(st == -1 ? "cancel_time" : st == 5 ? "finish_time" : st == 3 ? "deliver_time" : "handle_time", t);
    }

    private Row feedback(Row u, Map<String, String> p) {
        String content = p.get("content");
        if (empty(content) || content.trim().isEmpty()) {
            throw new Fail("请填写反馈内容");
        }
        Row f = new Row().with("id", String.valueOf(feedback.size() + 1), "user_id", u == null ? "" : u.s("id"),
                "content", content, "jointime", String.valueOf(now()));
        feedback.add(f);
        return ok(1, f);
    }

    private static String need(Map<String, String> p, String k) {
        if (empty(p.get(k))) {
            throw new Fail("缺少参数 " + k);
        }
        return p.get(k);
    }

    private static int num(Map<String, String> p, String k, int def) {
        try {
            return empty(p.get(k)) ? def : Integer.parseInt(p.get(k).trim());
        } catch (NumberFormatException e) {
            throw new Fail("参数 " + k + " 不是整数");
        }
    }

    private static double dbl(Map<String, String> p, String k) {
        try {
            return Double.parseDouble(p.get(k).trim());
        } catch (NumberFormatException e) {
            throw new Fail("参数 " + k + " 不是数字");
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static long cents(String price) {
        return Math.round(Double.parseDouble(price) * 100);
    }

    private static String money(long cents) {
        return String.format(Locale.ROOT, "%.2f", cents / 100.0);
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
