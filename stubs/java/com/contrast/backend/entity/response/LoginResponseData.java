// Stand-in for the Contrast account backend SDK, which is not served: the token of a sign-in.
package com.contrast.backend.entity.response;

public class LoginResponseData {
    public String token;
}
