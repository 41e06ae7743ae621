// Stand-in for the Contrast account backend SDK, which is not served: an Alipay order string.
package com.contrast.backend.entity.response;

public class AliPayOrderResponseData {
    public String sign;
}
