/*
 * Stand-in for the VK SDK's VKAccessToken: the token of a signed-in account. The stand-in also
 * keeps the account's first and last name, which VKRequest "users.get" answers with.
 */
package com.vk.sdk;

public class VKAccessToken {
    public String accessToken;
    public String userId;
    public String email;
    public String firstName;
    public String lastName;

    @Override
    public String toString() {
        return "VKAccessToken{userId=" + userId + "}";
    }
}
