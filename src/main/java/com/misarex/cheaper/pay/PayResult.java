/*
 * Splits an Alipay result string of key={value} pairs joined by ";" into resultStatus, result and
 * memo. Other keys are skipped; missing keys, or a null input, leave their fields null.
 */
package com.misarex.cheaper.pay;

/**
 * 支付宝返回结果，形如 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        int p = 0;
        while (p < rawResult.length()) {
            int open = rawResult.indexOf("={", p);
            if (open < 0) {
                break;
            }
            String key = rawResult.substring(p, open);
            // 值以 "};" 或最后的 "}" 结束
            int close = rawResult.indexOf("};", open + 2);
            if (close < 0) {
                // Only the last value has no "};" after it; its closing "}" is dropped if present.
                close = rawResult.endsWith("}") ? rawResult.length() - 1 : rawResult.length();
            }
            String value = rawResult.substring(open + 2, Math.max(close, open + 2));
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("result")) {
                result = value;
            } else if (key.equals("memo")) {
                memo = value;
            }
            // Trace for "resultStatus={9000};memo={};result={ok}": the first pass reads "9000" and
            // moves p to 20, and the second reads an empty memo. The last pass finds no "};",
            // takes the text up to the final brace as result "ok", and leaves p past the end.
            p = close + 2;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
