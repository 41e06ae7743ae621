// Stand-in for the Contrast account backend SDK, which is not served: an account's profile.
package com.contrast.backend.entity.response;

public class ObtainUserInfoResponseData {
    public String avatar;
    public String name;
    public String introduction;
}
