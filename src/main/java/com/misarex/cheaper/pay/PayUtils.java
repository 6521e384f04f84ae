/*
 * Builds the Alipay mobile payment order string and signs it. getOrderInfo joins key="value" pairs
 * with "&", sign makes an RSA signature over that text with RSA_PRIVATE, and getSignType supplies
 * the matching sign_type pair.
 */
package com.misarex.cheaper.pay;

import android.util.Base64;

import com.misarex.cheaper.common.Bean.FinalVarible;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝订单信息和签名
 */
public class PayUtils {

    // 商户 PID、收款账号、商户私钥（PKCS8，base64）：发布时不带，需商户自己填写
    public static final String PARTNER = "";
    public static final String SELLER = "";
    public static final String RSA_PRIVATE = "";

    /**
     * 创建订单信息
     */
    public static String getOrderInfo(String orderno, String title, String detail, String price) {
        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + PARTNER + "\"";
        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + orderno + "\"";
        // 商品名称
        orderInfo += "&subject=" + "\"" + title + "\"";
        // 商品详情
        orderInfo += "&body=" + "\"" + detail + "\"";
        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";
        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + FinalVarible.main + FinalVarible.notifyurl + "\"";
        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";
        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";
        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";
        // 未付款交易的超时时间
        orderInfo += "&it_b_pay=\"30m\"";
        // 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
        orderInfo += "&return_url=\"m.alipay.com\"";
        // notify_url is built from the compiled FinalVarible.main, without the cheaper.server
        // override that HttpMethodUtil applies.
        return orderInfo;
    }

    /**
     * SHA1withRSA 签名，没有私钥或私钥无效时返回 ""
     */
    public static String sign(String content) {
        try {
            // RSA_PRIVATE is read as base64 text of a PKCS#8-encoded private key.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(RSA_PRIVATE, Base64.DEFAULT));
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(privateKey);
            // The content is signed as UTF-8 bytes, matching the _input_charset given in the order
            // string.
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the base64 signature on a single line with no newlines.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any exception, from decoding the key to signing, ends here; none reaches the caller.
            return "";
        }
    }

    /**
     * 签名方式
     */
    public static String getSignType() {
        // A ready pair in the same key="value" form as the order fields.
        return "sign_type=\"RSA\"";
    }
}
