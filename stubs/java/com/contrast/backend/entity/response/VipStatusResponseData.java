// Stand-in for the Contrast account backend SDK, which is not served: an account's VIP status.
package com.contrast.backend.entity.response;

public class VipStatusResponseData {
    public boolean isVip;
}
